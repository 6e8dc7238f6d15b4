/*
 * Gathers the script and style groups of one app for a map key: the app's top map.json lists group
 * codes under that key, each group's own map.json lists file entries, and each complete entry gets
 * its file's text attached as content.
 */
package master.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jwebui.entity.infoUserLogin;
import jwebui.objectContext.jwebuiObjectContext;

import master.core.MasterProcess;

public class libDynamicJS {
	public static JsonArray getMap(jwebuiObjectContext context, String server_cg_path, String domain_, String app_, infoUserLogin info_user, String key_map, String key_position){
		JsonArray rs = new JsonArray();
		
		//---key_position: cho sau: for context
		
		String map_ = libBasicAction.PersistData_read(context, server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/dy_js/map.json");
		// A missing or empty top map, or a key_map it lacks, yields the empty array.
		if(!map_.equals("")){
			JsonParser parser = new JsonParser();
			JsonObject map_json = parser.parse(map_).getAsJsonObject();
			//có key map trong này ko
			if(map_json.has(key_map)){
				JsonArray arr_group_code = map_json.get(key_map).getAsJsonArray();
				for(int i=0;i<arr_group_code.size();i++){//theo group code
					JsonArray code_js_css = new JsonArray();
					String map_isUse = libBasicAction.PersistData_read(context, server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/dy_js/"+arr_group_code.get(i).getAsString()+"/map.json");
					// A group with no map.json of its own still appears, holding an empty array.
					if(!map_isUse.equals("")){
						JsonArray list_file_name = parser.parse(map_isUse).getAsJsonArray();
						for(int k=0;k<list_file_name.size();k++){
							JsonObject ob__ = list_file_name.get(k).getAsJsonObject();
							// Entries missing file, type or queue are dropped.
							if(//has enough
								ob__.has("file")==true &&
								ob__.has("type")==true &&
								ob__.has("queue")==true
								){
								
								// Adds the text to the parsed entry itself, so the output keeps
								// every field the entry already had.
								ob__.addProperty(
									"content", 
									libBasicAction.PersistData_read(context, server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/dy_js/"+arr_group_code.get(i).getAsString()+"/"+ob__.get("file").getAsString())
								);
								code_js_css.add(ob__);
							}
						}
					}
					// Group codes ["g1","g2"] give [{"g1":[...]},{"g2":[...]}], in the same order.
					JsonObject ob_group = new JsonObject();
					ob_group.add(arr_group_code.get(i).getAsString(), code_js_css);
					rs.add(ob_group);
				}
				return rs;
			}
				
		}
		
		
		return rs;
	}
}
