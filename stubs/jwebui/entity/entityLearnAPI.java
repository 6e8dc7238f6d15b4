// Stand-in (stubs/) for the jwebui engine, outside code that cannot be had here: see README "stubs/".
package jwebui.entity;

import com.google.gson.JsonObject;

/**
 * Stand-in for the jwebui engine's learn_api entity (outside code that can't be had). A learn_api
 * file builds into a usable API only when it names a link and a method.
 */
public class entityLearnAPI {

	public boolean build(JsonObject learn_api_json) {
		return learn_api_json.has("learn_api_link") && learn_api_json.has("learn_api_method");
	}
}
