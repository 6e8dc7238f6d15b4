/*
 * Builds a chat participant record from a Gson object. It copies two timestamps, a name and a list
 * of user ids when those keys are present, and otherwise leaves the defaults.
 */
package master.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class chatUser {

	public ArrayList<String> user_ids = new ArrayList<String>();
	public long time_open = 0L;
	public long time_action = 0L;
	public String name = "";

	/**
	 * A null argument leaves every field at its default. A missing key leaves only its own field
	 * at its default.
	 */
	public chatUser(JsonObject infoUser) {
		if (infoUser != null) {
			if (infoUser.has("time_open")) {
				time_open = infoUser.get("time_open").getAsLong();
			}
			if (infoUser.has("time_action")) {
				time_action = infoUser.get("time_action").getAsLong();
			}
			if (infoUser.has("name")) {
				name = infoUser.get("name").getAsString();
			}
			if (infoUser.has("user_ids")) {
				JsonArray arr_ = infoUser.get("user_ids").getAsJsonArray();
				for (int i = 0; i < arr_.size(); i++) {
					// Entries without a user_id key are skipped, so user_ids can be shorter than
					// the source array. Each entry must be a JSON object, or getAsJsonObject
					// throws.
					if (arr_.get(i).getAsJsonObject().has("user_id")) {
						user_ids.add(arr_.get(i).getAsJsonObject().get("user_id").getAsString());
					}
				}
			}
		}
	}

}
