/*
 * Parses one algorithm entry from Gson: an integer list named drop and a crack string, tagged with
 * the caller's id.
 */
package master.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class wizAlgorithm {
	public ArrayList<Integer> drop = new ArrayList<Integer>();
	public String id = "";
	public String crack = "";

	/**
	 * Returns true only when both keys exist, drop ends non-empty and crack is non-empty. Fields
	 * can be set even when it returns false, and repeated calls append to drop.
	 */
	public boolean getJson(JsonObject o, String id_) {
		if (o.has("drop") && o.has("crack")) {
			crack = o.get("crack").getAsString();
			id = id_;
			JsonArray ar_drop = o.get("drop").getAsJsonArray();
			for (int i = 0; i < ar_drop.size(); i++) {
				drop.add(ar_drop.get(i).getAsInt());
			}
			if (drop.size() > 0 && !crack.equals("")) {
				return true;
			}
		}
		return false;
	}
}
