// Stand-in (stubs/) for the jwebui engine, outside code that cannot be had here: see README "stubs/".
package jwebui.objectContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jwebui.entity.errorType;
import jwebui.entity.infoUserLogin;

/**
 * Stand-in for the jwebui engine's context (outside code that can't be had): what the engine hands
 * an app's logic for one request. The BO keeps the real state of the action: its input, the
 * action input, the FO pack returned to the client, the trace and the errors.
 */
public class jwebuiObjectContext {

	public final infoUser infoUser;
	public final BO BO;
	public final infoApp infoApp;
	public final infoSystem infoSystem;
	public final infoPackRequest infoPackRequest;

	public jwebuiObjectContext(String app_code, String domain_alias, String server_config_path, String server_apps,
			infoUserLogin user_login, boolean is_debug, JsonObject bo_input, JsonObject info_request,
			JsonObject request_json) {
		infoUser = new infoUser(user_login, is_debug);
		BO = new BO(bo_input);
		infoApp = new infoApp(app_code, domain_alias);
		infoSystem = new infoSystem(server_config_path, server_apps);
		infoPackRequest = new infoPackRequest(info_request, request_json);
	}

	public static class infoUser {
		private final infoUserLogin user_login;
		private final boolean is_debug;

		infoUser(infoUserLogin user_login, boolean is_debug) {
			this.user_login = user_login;
			this.is_debug = is_debug;
		}

		public boolean getIsDebug() {
			return is_debug;
		}

		public infoUserLogin getUserLogin() {
			return user_login;
		}

		public String getUserId() {
			return user_login.user_id;
		}

		public String getEmail() {
			return user_login.email;
		}
	}

	public static class BO {
		private JsonObject bo_input;
		private final JsonObject action_input = new JsonObject();
		private final JsonObject pack_fo = new JsonObject();
		private final JsonArray action_trace = new JsonArray();
		private final JsonArray action_error = new JsonArray();

		BO(JsonObject bo_input) {
			this.bo_input = bo_input;
		}

		public JsonObject getBO_input() {
			return bo_input;
		}

		public void setBO_input(JsonObject bo_input) {
			this.bo_input = bo_input;
		}

		public JsonObject getActionInput() {
			return action_input;
		}

		public JsonObject getPackFo() {
			return pack_fo;
		}

		public void addPackFo(String key, JsonElement value) {
			pack_fo.add(key, value);
		}

		public void addAction_trace(String key, JsonElement value) {
			JsonObject trace = new JsonObject();
			trace.add(key, value);
			action_trace.add(trace);
		}

		public JsonArray getActionError() {
			return action_error;
		}

		public void ActionError_add(errorType type, String key, String info, String code) {
			JsonObject error = new JsonObject();
			error.addProperty("key", key);
			error.addProperty("info", info);
			error.addProperty("code", code);
			error.addProperty("type", type.t);
			action_error.add(error);
		}

		public void ActionError_addAll(JsonArray errors) {
			action_error.addAll(errors);
		}
	}

	public static class infoApp {
		private final String app_code;
		private final String domain_alias;

		infoApp(String app_code, String domain_alias) {
			this.app_code = app_code;
			this.domain_alias = domain_alias;
		}

		public String getAppCode() {
			return app_code;
		}

		public String getDomainAlias() {
			return domain_alias;
		}
	}

	public static class infoSystem {
		private final String server_config_path;
		private final String server_apps;

		infoSystem(String server_config_path, String server_apps) {
			this.server_config_path = server_config_path;
			this.server_apps = server_apps;
		}

		public String getServerConfigPath() {
			return server_config_path;
		}

		/** The folder that holds the config data: the same server config folder. */
		public String getServerConfigData() {
			return server_config_path;
		}

		public String getServerApps() {
			return server_apps;
		}
	}

	public static class infoPackRequest {
		private final JsonObject info_request;
		private final JsonObject request_json;

		infoPackRequest(JsonObject info_request, JsonObject request_json) {
			this.info_request = info_request;
			this.request_json = request_json;
		}

		public JsonObject getInfoRequest() {
			return info_request;
		}

		public JsonObject getRequestJson() {
			return request_json;
		}
	}
}
