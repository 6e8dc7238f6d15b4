/*
 * Gives resource classes shared helpers: an extension check against
 * MasterProcess.list_file_apply_request, lenient JSON parsing, SEO placeholder replacement, CORS
 * headers on responses, and mapping a path prefix to a server root held in MasterProcess.
 */
package master.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import master.core.MasterProcess;

public class coreMaterHtml {


	protected boolean fireWall(HashMap<String, String> para_path, HttpServletRequest req, String request) {
		// "page.html" gives "html". With no dot, lastIndexOf returns -1, so the whole string is
		// treated as the extension.
		String check_extend = request.substring(request.lastIndexOf(".") + 1);
		if (MasterProcess.list_file_apply_request.contains(check_extend)) {
			return true;
		}
		return false;
	}

	protected JsonObject parserJson_Object(String json_content) {
		// An empty string or JSON that is not an object, such as an array, gives an empty object.
		// Malformed text makes the parser throw.
		if (!json_content.equals("")) {
			JsonElement json_element = new JsonParser().parse(json_content);
			if (json_element.isJsonObject()) {
				return json_element.getAsJsonObject();
			}
		}
		return new JsonObject();
	}

	protected String replace_SEO(String content, JsonObject seo) {
		// Each key containing SEO is replaced literally in content by its value, so
		// {"SEO_TITLE":"Home"} turns SEO_TITLE into Home. Object values add their own SEO keys,
		// one level deep.
		for (String key : seo.keySet()) {
			if (key.contains("SEO")) {
				if (seo.get(key).isJsonObject()) {
					JsonObject ob_item = seo.get(key).getAsJsonObject();
					for (String key_item : ob_item.keySet()) {
						if (key_item.contains("SEO")) {
							content = content.replace(key_item, ob_item.get(key_item).getAsString());
						}
					}
				} else {
					content = content.replace(key, seo.get(key).getAsString());
				}
			}
		}
		return content;
	}

	protected Response rebuildResponse(Response response) {
		// Headers are added, not set, so calling this twice on one response duplicates them.
		response.getHeaders().add("Access-Control-Allow-Origin", "*");
		response.getHeaders().add("Access-Control-Allow-Credentials", "true");
		response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
		response.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
		return response;
	}

	protected String getRoot(String path_root) {
		// "" and "product" both map to server_web, and any unknown prefix falls to server_rsource.
		switch (path_root) {
		case "":
			return MasterProcess.server_web;
		case "app":
			return MasterProcess.server_app;
		case "product":
			return MasterProcess.server_web;
		case "template":
			return MasterProcess.server_template;
		case "create":
			return MasterProcess.server_create;
		case "login":
			return MasterProcess.server_login;
		default:
			return MasterProcess.server_rsource;
		}
	}

	protected Response rpDefault() {
		// An empty 200 response that still carries the CORS headers.
		Response rsp = Response.status(200).entity("").build();
		return rebuildResponse(rsp);
	}

}
