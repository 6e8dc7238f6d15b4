/*
 * Defines the base for per-app API handlers. Callers set the app code, action name, request and
 * response. Subclasses implement validation, building the outgoing request body and headers,
 * shaping the response, and detecting and listing errors. addActionError gives subclasses one
 * shape for error entries.
 */
package master.flowAPI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jwebui.entity.errorMainForm;
import jwebui.entity.errorType;
import jwebui.entity.infoUserLogin;

public abstract class coreAPI {
	/**
	 * These fields are package-private, so only classes inside master.flowAPI read them directly.
	 */
	String app_ = "";
	String action_name = "";
	JsonObject request = new JsonObject();
	JsonObject response = new JsonObject();

	public void setContext(String app_code, String action_name) {
		this.app_ = app_code;
		this.action_name = action_name;
	}

	public void setRequest(JsonObject request) {
		this.request = request;
	}

	public void setResponse(JsonObject response) {
		this.response = response;
	}

	public abstract JsonElement validate(JsonElement data);
	public abstract String buildRequest(JsonElement data, infoUserLogin info_user);
	public abstract JsonObject buildHeader(JsonObject data, infoUserLogin info_user);
	public abstract JsonElement buildResponse(JsonElement data);
	public abstract JsonArray error(JsonElement data);
	public abstract boolean checkHasError(JsonElement data);
	
	/**
	 * Error entry keys: key, typeError from eMF.t, info, code, and type from eT.t.
	 */
	protected JsonObject addActionError(errorType eT, errorMainForm eMF, String infoError, String codeError,
			String key) {
		JsonObject ob_error = new JsonObject();
		ob_error.addProperty("key", key);
		ob_error.addProperty("typeError", eMF.t);
		ob_error.addProperty("info", infoError);
		ob_error.addProperty("code", codeError);
		ob_error.addProperty("type", eT.t);
		return ob_error;
	}

}
