package app1.flowAPI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jwebui.entity.errorMainForm;
import jwebui.entity.errorType;
import jwebui.entity.infoUserLogin;

import master.flowAPI.coreAPI;

/**
 * The flowAPI class that app "app1" supplies for its learn_api files with app_code "demo": the body
 * is the mapped JSON, and a reply holding "error" is an error.
 */
public class api_demo extends coreAPI {

	@Override
	public JsonElement validate(JsonElement data) {
		return data;
	}

	@Override
	public String buildRequest(JsonElement data, infoUserLogin info_user) {
		return data.toString();
	}

	@Override
	public JsonObject buildHeader(JsonObject data, infoUserLogin info_user) {
		return data;
	}

	@Override
	public JsonElement buildResponse(JsonElement data) {
		return data;
	}

	@Override
	public JsonArray error(JsonElement data) {
		JsonArray errors = new JsonArray();
		errors.add(addActionError(errorType.errorSystem, errorMainForm.showError,
				data.getAsJsonObject().get("error").getAsString(), "demo#1", "api"));
		return errors;
	}

	@Override
	public boolean checkHasError(JsonElement data) {
		return data.isJsonObject() && data.getAsJsonObject().has("error");
	}
}
