/*
 * Carries the client details attached to a web UI login: the fields d and u, language, app, uid, a
 * device object and an optional protect_request value. setJson fills them from a Gson object, and
 * getJson writes them back out.
 */
package master.entity;

import com.google.gson.JsonObject;

public class infoLoginJWebui_Info {

	public String d = "";
	public String u = "";
	public String lang = "";
	public String app = "";
	public String uid = "";
	public JsonObject my_device = new JsonObject();
	public String protect_request = "";

	/**
	 * Fields change only when all six required keys are present, and then it answers true;
	 * otherwise nothing is touched. protect_request is optional.
	 */
	public boolean setJson(JsonObject info) {
		if (info.has("d") && info.has("u") && info.has("lang") && info.has("app") && info.has("uid")
				&& info.has("my_device")) {
			// getAsString throws on a JSON object or array value, which can leave some fields
			// updated before the exception.
			d = info.get("d").getAsString();
			u = info.get("u").getAsString();
			lang = info.get("lang").getAsString();
			app = info.get("app").getAsString();
			uid = info.get("uid").getAsString();
			if (info.has("protect_request")) {
				protect_request = info.get("protect_request").getAsString();
			}
			my_device = info.get("my_device").getAsJsonObject();
			return true;
		}
		return false;
	}

	/**
	 * protect_request is not written, so a round trip through setJson and getJson drops it.
	 */
	public JsonObject getJson() {
		JsonObject rs_ = new JsonObject();
		rs_.addProperty("d", d);
		rs_.addProperty("u", u);
		rs_.addProperty("lang", lang);
		rs_.addProperty("app", app);
		rs_.addProperty("uid", uid);
		rs_.add("my_device", my_device);
		return rs_;
	}

	/**
	 * Ignores its argument and returns true for any input.
	 */
	public boolean checkJson(JsonObject info) {
		return true;
	}

}
