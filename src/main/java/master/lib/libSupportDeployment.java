/*
 * Keeps per-file copies of deployed content in a versioned folder tree for one domain, under its
 * sys/supportDeployment area. Both methods return at once while IS_BLOCK is true. Otherwise they
 * read version.json, write a default when it is empty, stop if hasVersion is true, and build a
 * folder name from the five versionCurrent fields. saveVersion writes a copy and clears the
 * matching marker in the parallel "_del" tree. deleteVersion writes an empty marker in the "_del"
 * tree and removes the copy.
 */
package master.lib;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jwebui.entity.infoUserLogin;

import master.core.MasterProcess;

public class libSupportDeployment {

    /**
     * Shared switch checked first by both methods; while it is true neither one reads or writes
     * anything.
     */
    static Boolean IS_BLOCK = true;
		
	/**
	 * Both methods use the same version.json and the same path layout, so a save after a delete of
	 * the same file removes that delete's marker.
	 */
	public static void saveVersion(String content, String path_folder, String file_name_save_has_extend, infoUserLogin info_user, String _domain_, String app_name_for_log, String server_cg_path) {
		if (IS_BLOCK == true) return;
        String version_ = libBasicAction.PersistData_read(null, server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/version.json");
		JsonParser parser = new JsonParser();
		JsonObject version_json = new JsonObject();
		// An empty read means no version file yet: a default versionCurrent of 1.2020.1.1.1 is
		// written to disk, and the in-memory object is used for this call without reading it back.
		if (version_.equals("")) {
			//chua co dinh dang version theo, hệ thống có thể khởi tạo laisnf đầu
			
			JsonObject ob_item_version = new JsonObject();
			
			ob_item_version.addProperty("const", 1);
			ob_item_version.addProperty("year", 2020);
			ob_item_version.addProperty("month", 1);
			ob_item_version.addProperty("day", 1);
			ob_item_version.addProperty("count", 1);
			version_json.add("versionCurrent", ob_item_version);
			
			libBasicAction.check_create_Folder(server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/");
			libBasicAction.PersistData_create(null, server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/version.json", version_json + "");

		} else {
			// The stored text must be a JSON object, otherwise getAsJsonObject throws.
			version_json = parser.parse(version_).getAsJsonObject();
		}
		
		// A true hasVersion ends the call before any copy is written; a missing or false flag lets
		// it go on.
		if (version_json.has("hasVersion")) {
			//trường hợp version json hợp lệ, tạm block ko tạo bản sao lưu phát triển
			if (version_json.get("hasVersion").getAsBoolean() == true) {
				return;
			}
		}
		if (version_json.has("versionCurrent")) {
			JsonObject version_current = version_json.get("versionCurrent").getAsJsonObject();
			// All five keys must be present, otherwise the method does nothing further and logs
			// nothing.
			if (version_current.has("const") && version_current.has("year") && version_current.has("month") && version_current.has("day") && version_current.has("count")) {
				
				// With the default fields this gives "1.2020.1.1.1", and the marker tree becomes
				// "1.2020.1.1.1_del".
				String folder_version_name = version_current.get("const").getAsString() + "." + version_current.get("year").getAsString() + "." + version_current.get("month").getAsString() + "." + version_current.get("day").getAsString() + "." + version_current.get("count").getAsString();
				String folder_version_name_check_del = folder_version_name + "_del";
				// path_folder must be non-empty, since substring(0, 1) throws on an empty string.
				// A leading slash is kept as the separator, otherwise one is added, so "a/" and
				// "/a/" both give .../deployment/1.2020.1.1.1/a/.
				if (path_folder.substring(0, 1).equals("/")) {
					folder_version_name = server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/deployment/" + folder_version_name + path_folder;
					folder_version_name_check_del = server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/deployment/" + folder_version_name_check_del + path_folder;
				} else {
					folder_version_name = server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/deployment/" + folder_version_name + "/" + path_folder;
					folder_version_name_check_del = server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/deployment/" + folder_version_name_check_del + "/" + path_folder;
				}
				// Only the copy folder is created here; the marker path is used only to delete, so
				// its folder is not needed.
				libBasicAction.check_create_Folder(folder_version_name);
				// The file name is stripped of every "/" and then concatenated with no separator,
				// so path_folder "/a/" with "x.txt" gives .../a/x.txt, while "/a" gives
				// .../ax.txt.
				file_name_save_has_extend = file_name_save_has_extend.replace("/", "");
				folder_version_name += file_name_save_has_extend;
				folder_version_name_check_del += file_name_save_has_extend;
				// Once the write succeeds, the matching deletion marker under the "_del" version tree
				// is removed.
				if (libBasicAction.PersistData_create(null, folder_version_name, content) == false) {
					// A failed write is logged and the deletion marker is left in place.
					libSupport.logSystem(server_cg_path, _domain_, app_name_for_log, info_user, "libSupportDeployment.saveVersion#1", "save file deployment error");
				} else {
					libBasicAction.PersistData_delete(null, folder_version_name_check_del);
				}
				
			}
		}
		

		
	}
	
	/**
	 * Mirrors saveVersion: same version handling and path rules, but it records a deletion instead
	 * of a copy.
	 */
	public static void deleteVersion(String path_folder, String file_name_save_has_extend, infoUserLogin info_user, String _domain_, String app_name_for_log, String server_cg_path) {
		if (IS_BLOCK == true) return;
        String version_ = libBasicAction.PersistData_read(null, server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/version.json");
		JsonParser parser = new JsonParser();
		JsonObject version_json = new JsonObject();
		if (version_.equals("")) {
			//chua co dinh dang version theo, hệ thống có thể khởi tạo laisnf đầu
			
			JsonObject ob_item_version = new JsonObject();
			
			ob_item_version.addProperty("const", 1);
			ob_item_version.addProperty("year", 2020);
			ob_item_version.addProperty("month", 1);
			ob_item_version.addProperty("day", 1);
			ob_item_version.addProperty("count", 1);
			version_json.add("versionCurrent", ob_item_version);
			
			libBasicAction.check_create_Folder(server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/");
			libBasicAction.PersistData_create(null, server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/version.json", version_json + "");

		} else {
			version_json = parser.parse(version_).getAsJsonObject();
		}
		
		if (version_json.has("hasVersion")) {
			//trường hợp version json hợp lệ, tạm block ko tạo bản sao lưu phát triển
			if (version_json.get("hasVersion").getAsBoolean() == true) {
				return;
			}
		}
		if (version_json.has("versionCurrent")) {
			JsonObject version_current = version_json.get("versionCurrent").getAsJsonObject();
			if (version_current.has("const") && version_current.has("year") && version_current.has("month") && version_current.has("day") && version_current.has("count")) {
				
				String folder_version_name = version_current.get("const").getAsString() + "." + version_current.get("year").getAsString() + "." + version_current.get("month").getAsString() + "." + version_current.get("day").getAsString() + "." + version_current.get("count").getAsString();
				String folder_version_name_del = folder_version_name + "_del";
				if (path_folder.substring(0, 1).equals("/")) {
					folder_version_name = server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/deployment/" + folder_version_name + path_folder;
					folder_version_name_del = server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/deployment/" + folder_version_name_del + path_folder;
					
				} else {
					folder_version_name = server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/deployment/" + folder_version_name + "/" + path_folder;
					folder_version_name_del = server_cg_path + MasterProcess.system_apps + _domain_ + "/sys/supportDeployment/deployment/" + folder_version_name_del + "/" + path_folder;
				}
				libBasicAction.check_create_Folder(folder_version_name);
				// Both folders are created here, because the marker file is written into the
				// "_del" tree.
				libBasicAction.check_create_Folder(folder_version_name_del);
				file_name_save_has_extend = file_name_save_has_extend.replace("/", "");
				folder_version_name += file_name_save_has_extend;
				folder_version_name_del += file_name_save_has_extend;
				// The empty marker is written first, and the saved copy is removed only if that
				// write succeeds. On failure the copy stays and the error is logged.
				if (libBasicAction.PersistData_create(null, folder_version_name_del, "") == true) {
					//thành công
					libBasicAction.PersistData_delete(null, folder_version_name);
				} else {
					libSupport.logSystem(server_cg_path, _domain_, app_name_for_log, info_user, "libSupportDeployment.deleteVersion#1", "delete file deployment error");
				}
				
			}
		}
		

		
	}

	
	
}
