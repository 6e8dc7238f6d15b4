/*
 * Keeps the server's settings, licence data and login sessions in public static fields that the
 * rest of the server reads directly. deploySuccess_loadConfig fills the settings from
 * configWizData.json, so it has to run before any code that reads them; each later call clears and
 * refills the same collections. Path settings are resolved to absolute, normalized paths against
 * the folder that holds configWizData.json. getDomainMapFolder and runBoForAPI use these fields to
 * route a request's host to its domain folder and to call an app's API.
 */
package master.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jwebui.entity.infoUserLogin;
import jwebui.objectContext.jwebuiObjectContext;

import master.entity.infoLoginJWebui;
import master.entity.infoUserLoginApi;
import master.entity.protectPostKey;
import master.entity.wizAlgorithm;
import master.lib.libJWebUI_CallAPI;
import master.lib.libLicense;
import master.lib.libSupport;

/**
 * The server's settings, read from configWizData.json, its licence state and its live sessions.
 * Paths in the settings may be relative: they are taken from the folder of configWizData.json and
 * kept absolute, because libSupport.db_getPath strips server_cg_path from paths by text.
 */
public class MasterProcess {

	// where the start finds configWizData.json
	public static String configWizData_path = "server/configWizData.json";

	/**
	 * Used as text between server_cg_path and a domain folder, e.g. /opt/app/server/cg + /System/
	 * + domain1. The load replaces this default with the setting's value and does not resolve it
	 * as a path.
	 */
	public static String system_apps = "/System/";
	public static String server_cg_path = "";
	public static String server_template = "";
	public static String server_login = "";
	public static String server_web = "";
	public static String server_core = "";
	public static String server_rsource = "";
	public static String server_create = "";
	public static String server_app = "";
	/**
	 * Kept as text; MasterServer removes its colons and parses the rest as the port.
	 */
	public static String hostPort = "";
	public static String template_host_dev = "";
	public static String mobi_app = "";
	public static boolean isDev = false;

	public static String client_rsa_public_key = "";
	public static String sever_rsa_private_key = "";
	public static String system_rsa_public_key = "";
	public static String system_rsa_private_key = "";
	public static String data_rsa_public_key = "";
	public static String data_rsa_private_key = "";

	public static boolean database_system_core_active = false;
	public static String database_system_core_JPA_name = "";
	public static JsonObject database_system_core_JPA_connect = new JsonObject();
	public static JsonObject database_system_core_config_subtype = new JsonObject();

	/**
	 * Holds the strings of the list_file_apply_request array, and stays empty when that key is
	 * missing.
	 */
	public static ArrayList<String> list_file_apply_request = new ArrayList<String>();
	public static HashMap<String, HashMap<String, String>> support_para_server = new HashMap<String, HashMap<String, String>>();
	public static HashMap<String, String> domain_map_folder = new HashMap<String, String>();
	public static HashMap<String, wizAlgorithm> wiz_algorithm = new HashMap<String, wizAlgorithm>();

	// licence
	public static JsonObject license_info = new JsonObject();
	public static HashMap<String, Long> license_app_date = new HashMap<String, Long>();
	public static HashMap<String, Long> license_package_date = new HashMap<String, Long>();
	public static String license_hd_SerialNumber = "";
	public static String license_hd_SerialNumber_inServer = "";

	// user_id -> app -> token_webui -> web session
	public static HashMap<String, HashMap<String, HashMap<String, infoLoginJWebui>>> session_web = new HashMap<String, HashMap<String, HashMap<String, infoLoginJWebui>>>();
	// token_webui -> {"user_id", "app"}
	public static HashMap<String, HashMap<String, String>> session_web_dir = new HashMap<String, HashMap<String, String>>();
	// user_id + "__" + app -> API session
	public static HashMap<String, infoUserLoginApi> session_api = new HashMap<String, infoUserLoginApi>();
	// session_webui -> protect key, written by the WebSocket threads
	public static ConcurrentHashMap<String, protectPostKey> protect_post = new ConcurrentHashMap<String, protectPostKey>();

	/**
	 * The parsed config, kept per instance. Only the getSetting helpers read it, after the load
	 * has parsed the file.
	 */
	public JsonObject configWizData = new JsonObject();

	public void deploySuccess_loadConfig() {
		// A relative configWizData_path is taken against the working directory, so
		// server/configWizData.json run from /opt/app gives the base folder /opt/app/server.
		File config_file = new File(configWizData_path).getAbsoluteFile();
		// getAsJsonObject throws when the file's top level is not a JSON object, so the load stops
		// before any static field is set.
		configWizData = new JsonParser().parse(libSupport.getFile(config_file.getPath())).getAsJsonObject();
		String base_folder = config_file.getParent();

		system_apps = getSetting("system_apps");
		server_cg_path = getSettingPath(base_folder, "server_cg_path");
		server_template = getSettingPath(base_folder, "server_template");
		server_login = getSettingPath(base_folder, "server_login");
		server_web = getSettingPath(base_folder, "server_web");
		server_core = getSettingPath(base_folder, "server_core");
		server_rsource = getSettingPath(base_folder, "server_rsource");
		server_create = getSettingPath(base_folder, "server_create");
		server_app = getSettingPath(base_folder, "server_app");
		hostPort = getSetting("hostPort");
		template_host_dev = getSetting("template_host_dev");
		mobi_app = getSetting("mobi_app");
		isDev = libSupport.getKeyJsonBoolean(configWizData, "isDev");

		client_rsa_public_key = getSetting("client_rsa_public_key");
		sever_rsa_private_key = getSetting("sever_rsa_private_key");
		system_rsa_public_key = getSetting("system_rsa_public_key");
		system_rsa_private_key = getSetting("system_rsa_private_key");
		data_rsa_public_key = getSetting("data_rsa_public_key");
		data_rsa_private_key = getSetting("data_rsa_private_key");

		database_system_core_active = libSupport.getKeyJsonBoolean(configWizData, "database_system_core_active");
		database_system_core_JPA_name = getSetting("database_system_core_JPA_name");
		database_system_core_JPA_connect = getSettingObject("database_system_core_JPA_connect");
		database_system_core_config_subtype = getSettingObject("database_system_core_config_subtype");

		// Clearing before refilling means that a key removed from the file leaves no stale entries
		// after a reload.
		list_file_apply_request.clear();
		if (configWizData.has("list_file_apply_request")) {
			for (JsonElement extension : configWizData.get("list_file_apply_request").getAsJsonArray()) {
				list_file_apply_request.add(extension.getAsString());
			}
		}
		support_para_server.clear();
		// Each app's value has to be a JSON object; otherwise getAsJsonObject throws partway
		// through the load, after earlier fields have already been replaced.
		for (Map.Entry<String, JsonElement> app_ : getSettingObject("support_para_server").entrySet()) {
			HashMap<String, String> para_ = new HashMap<String, String>();
			for (Map.Entry<String, JsonElement> para_item : app_.getValue().getAsJsonObject().entrySet()) {
				para_.put(para_item.getKey(), para_item.getValue().getAsString());
			}
			support_para_server.put(app_.getKey(), para_);
		}
		domain_map_folder.clear();
		for (Map.Entry<String, JsonElement> domain_ : getSettingObject("domain_map_folder").entrySet()) {
			domain_map_folder.put(domain_.getKey(), domain_.getValue().getAsString());
		}
		wiz_algorithm.clear();
		for (Map.Entry<String, JsonElement> alg_ : getSettingObject("wiz_algorithm").entrySet()) {
			wizAlgorithm alg = new wizAlgorithm();
			// Only algorithms whose getJson returns true are kept; the others are dropped without
			// a message.
			if (alg.getJson(alg_.getValue().getAsJsonObject(), alg_.getKey())) {
				wiz_algorithm.put(alg_.getKey(), alg);
			}
		}

		// The licence fields are reset before buildLicense runs, so values from an earlier load
		// don't carry over.
		license_info = new JsonObject();
		license_app_date.clear();
		license_package_date.clear();
		license_hd_SerialNumber = "";
		try {
			new libLicense().buildLicense(configWizData);
		} catch (Exception e) {
			libSupport.showErrorMessage("LICENSE|-->" + libSupport.getException("libLicense", "buildLicense", e));
		}
	}

	private String getSetting(String key) {
		return libSupport.getKeyJsonStr(configWizData, key);
	}

	private JsonObject getSettingObject(String key) {
		// A missing key gives a new empty object, so the loops over it add nothing; a key that
		// holds a non-object throws.
		return configWizData.has(key) ? configWizData.get(key).getAsJsonObject() : new JsonObject();
	}

	private String getSettingPath(String base_folder, String key) {
		String path_ = getSetting(key);
		// An empty setting stays "", because resolving "" would give the base folder itself.
		// Otherwise, with base /opt/app/server, "cg" gives /opt/app/server/cg, "../cg" gives
		// /opt/app/cg, and an absolute path is kept as it is.
		return path_.equals("") ? "" : Paths.get(base_folder).resolve(path_).normalize().toString();
	}

	/**
	 * The apps and packages of the licence read at start, each {code: expiry in epoch ms}; empty
	 * when there is no licence.
	 */
	public JsonObject startApp_ViewLicense() {
		// Each of the two keys is copied over only when the licence holds it.
		JsonObject rs_ = new JsonObject();
		if (license_info.has("list_app")) {
			rs_.add("list_app", license_info.get("list_app"));
		}
		if (license_info.has("list_package")) {
			rs_.add("list_package", license_info.get("list_package"));
		}
		return rs_;
	}

	/**
	 * The folder of server_cg_path + system_apps that serves a request host, or "" for a host that
	 * no domain_map_folder entry names.
	 */
	public static String getDomainMapFolder(String domain) {
		// An unmapped host gives "", so callers then build paths directly under server_cg_path +
		// system_apps.
		return domain_map_folder.getOrDefault(domain, "");
	}

	/**
	 * Runs a BO for an app: its learn_api names the API file that is called, with the BO as input.
	 */
	public static JsonObject runBoForAPI(JsonObject bo, JsonObject info, infoLoginJWebui session, String app,
			String domain, boolean isDebug, HttpServletRequest req) {
		// The user info comes from the web session, and app and key_feedback come from the
		// arguments; session is read without a check, so it must not be null.
		infoUserLogin info_user = new infoUserLogin();
		info_user.user_id = session.user_id;
		info_user.email = session.email;
		info_user.app = app;
		info_user.token = session.token_webui;
		info_user.key_feedback = libSupport.getKeyJsonStr(info, "key_feedback");
		jwebuiObjectContext context = new jwebuiObjectContext(app, getDomainMapFolder(domain), server_cg_path,
				system_apps, info_user, isDebug, bo, info, new JsonObject());
		// learn_api in the BO names the API file, and the reply of getDataPostAPI is returned
		// unchanged.
		return new libJWebUI_CallAPI(context).getDataPostAPI(libSupport.getKeyJsonStr(bo, "learn_api"));
	}
}
