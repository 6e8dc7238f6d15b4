/*
 * Reads an integer translation list from a Gson object into a list that persists across calls.
 */
package master.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class wizAlgorithmResponse {
	public ArrayList<Integer> translation = new ArrayList<Integer>();

	/**
	 * id_ is ignored. Entries append across calls, so after an earlier non-empty fill, an empty
	 * array still returns true.
	 */
	public boolean getJson(JsonObject o, String id_) {
		if (o.has("translation")) {
			JsonArray ar_translation = o.get("translation").getAsJsonArray();
			for (int i = 0; i < ar_translation.size(); i++) {
				translation.add(ar_translation.get(i).getAsInt());
			}
			if (translation.size() > 0) {
				return true;
			}
		}
		return false;
	}
}
