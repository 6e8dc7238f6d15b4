package master.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import master.core.MasterProcess;

public class libDatabase {
	//1 = NORMAL
	//0 = NOT PK
	//2 = duplicate pk
	public static int savePK(JsonObject data, String table_code, String file_name_save, String app_, String domain_,String server_cg_path){
		if(MasterProcess.database_system_core_active==true){//x1 --gen path for R database
			//1 = NORMAL
			//0 = NOT PK
			JsonParser parser = new JsonParser();
			String path_=server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/indexData/";		
			//Bước 1 __ check table has in path
			String json_info_path_pk = libBasicAction.PersistData_read(null, path_+"path/"+table_code+".json");
			JsonArray arr_list_table_path = new JsonArray();
			if(json_info_path_pk.equals("")){
				//path không có: xem trong database có chưa
				String json_database = libBasicAction.PersistData_read(null, server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/database.txt");
				if(json_database.equals("")){
					//không có
					return 0;
				}
				JsonObject ob_data = parser.parse(json_database).getAsJsonObject();
				if(ob_data.has("all_id_button")==false){
					return 0;
				}
				//có database --> tìm ra thôi
				arr_list_table_path = findPK_From_Database(ob_data.get("all_id_button").getAsJsonArray(),table_code);
				//lưu vào file------------
				libBasicAction.PersistData_create(null, path_+"path/"+table_code+".json", arr_list_table_path+"");
			}else{
				//path có
				arr_list_table_path = parser.parse(json_info_path_pk).getAsJsonArray();
			}
			//Ta đc bảng định dạng path của table
			//check file: nếu không có: tạo 1 file
			String pk = "";
			for(int i=0;i<arr_list_table_path.size();i++){
				//xử lý tên 
				String for_key_code = arr_list_table_path.get(i).getAsJsonObject().get("code").getAsString();
				if(data.has(for_key_code)){
					// a key of several columns gives each part its length, so ("1","23") and ("12","3") stay apart
					pk = pk + (arr_list_table_path.size() > 1 ? data.get(for_key_code).getAsString().length() + "_" : "") + data.get(for_key_code).getAsString();
				}
			}
			if(pk.equals("") || !isInsideFolder(path_+"pk/"+table_code+"/", path_+"pk/"+table_code+"/"+pk+".txt")){
				return 0;
			}
			libBasicAction.PersistData_create(null, path_+"pk/"+table_code+"/"+pk+".txt", file_name_save);
			return 1;
		}else{
			//1 = NORMAL
			//0 = NOT PK
			//2 = duplicate pk
			JsonParser parser = new JsonParser();
			String path_=server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/indexData/";		
			//tạo path/, table code
			libBasicAction.check_create_Folder(path_+"path/");
			libBasicAction.check_create_Folder(path_+"pk/"+table_code+"/");
			//Bước 1 __ check table has in path
			String json_info_path_pk = libBasicAction.PersistData_read(null, path_+"path/"+table_code+".json");
			JsonArray arr_list_table_path = new JsonArray();
			if(json_info_path_pk.equals("")){
				//path không có: xem trong database có chưa
				String json_database = libBasicAction.PersistData_read(null, server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/database.txt");
				if(json_database.equals("")){
					//không có
					return 0;
				}
				JsonObject ob_data = parser.parse(json_database).getAsJsonObject();
				if(ob_data.has("all_id_button")==false){
					return 0;
				}
				//có database --> tìm ra thôi
				arr_list_table_path = findPK_From_Database(ob_data.get("all_id_button").getAsJsonArray(),table_code);
				//lưu vào file------------
				libBasicAction.PersistData_create(null, path_+"path/"+table_code+".json", arr_list_table_path+"");
			}else{
				//path có
				arr_list_table_path = parser.parse(json_info_path_pk).getAsJsonArray();
			}
			//Ta đc bảng định dạng path của table
			//check file: nếu không có: tạo 1 file
			String pk = "";
			for(int i=0;i<arr_list_table_path.size();i++){
				//xử lý tên 
				String for_key_code = arr_list_table_path.get(i).getAsJsonObject().get("code").getAsString();
				if(data.has(for_key_code)){
					// a key of several columns gives each part its length, so ("1","23") and ("12","3") stay apart
					pk = pk + (arr_list_table_path.size() > 1 ? data.get(for_key_code).getAsString().length() + "_" : "") + data.get(for_key_code).getAsString();
				}
			}
			if(pk.equals("") || !isInsideFolder(path_+"pk/"+table_code+"/", path_+"pk/"+table_code+"/"+pk+".txt")){
				return 0;
			}
			//check file/ tồn tại
			File folder = new File(path_+"pk/"+table_code+"/");
			for (final File file : folder.listFiles()) {
				if (file.getName().equals(pk+".txt")) {
					return 2;
				}
			}
			libBasicAction.PersistData_create(null, path_+"pk/"+table_code+"/"+pk+".txt", file_name_save);
			return 1;
		}
	}
	public static boolean dataCoffeeShop_createFolder(JsonObject data, JsonObject data_old, String app_, String domain_,String server_cg_path){
		if(data!=null){
			return true;
		}
		return false;
	}
	public static void updatePK(JsonObject data, String table_code, String file_name_save, String app_, String domain_,String server_cg_path){
		JsonParser parser = new JsonParser();
		String path_=server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/indexData/";		
		//tạo path/, table code
		libBasicAction.check_create_Folder(path_+"path/");
		libBasicAction.check_create_Folder(path_+"pk/"+table_code+"/");
		//Bước 1 __ check table has in path
		String json_info_path_pk = libBasicAction.PersistData_read(null, path_+"path/"+table_code+".json");
		JsonArray arr_list_table_path = new JsonArray();
		if(json_info_path_pk.equals("")){
			//path không có: xem trong database có chưa
			String json_database = libBasicAction.PersistData_read(null, server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/database.txt");
			if(json_database.equals("")){
				//không có
				return ;
			}
			JsonObject ob_data = parser.parse(json_database).getAsJsonObject();
			if(ob_data.has("all_id_button")==false){
				return ;
			}
			//có database --> tìm ra thôi
			arr_list_table_path = findPK_From_Database(ob_data.get("all_id_button").getAsJsonArray(),table_code);
			//lưu vào file------------
			libBasicAction.PersistData_create(null, path_+"path/"+table_code+".json", arr_list_table_path+"");
		}else{
			//path có
			arr_list_table_path = parser.parse(json_info_path_pk).getAsJsonArray();
		}
		//Ta đc bảng định dạng path của table
		//check file: nếu không có: tạo 1 file
		String pk = "";
		for(int i=0;i<arr_list_table_path.size();i++){
			//xử lý tên 
			String for_key_code = arr_list_table_path.get(i).getAsJsonObject().get("code").getAsString();
			if(data.has(for_key_code)){
				// a key of several columns gives each part its length, so ("1","23") and ("12","3") stay apart
				pk = pk + (arr_list_table_path.size() > 1 ? data.get(for_key_code).getAsString().length() + "_" : "") + data.get(for_key_code).getAsString();
			}
		}
		if(!isInsideFolder(path_+"pk/"+table_code+"/", path_+"pk/"+table_code+"/"+pk+".txt")){
			return ;
		}
		libBasicAction.PersistData_create(null, path_+"pk/"+table_code+"/"+pk+".txt", file_name_save);
	}
	public static void deletePK(JsonObject data, String table_code, String file_name_save, String app_, String domain_,String server_cg_path){
		JsonParser parser = new JsonParser();
			String path_=server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/indexData/";		
			//Bước 1 __ check table has in path
			String json_info_path_pk = libBasicAction.PersistData_read(null, path_+"path/"+table_code+".json");
			JsonArray arr_list_table_path = new JsonArray();
			if(json_info_path_pk.equals("")){
				//path không có: xem trong database có chưa
				String json_database = libBasicAction.PersistData_read(null, server_cg_path+MasterProcess.system_apps+domain_+"/"+app_+"/database.txt");
				if(json_database.equals("")){
					//không có
					return ;
				}
				JsonObject ob_data = parser.parse(json_database).getAsJsonObject();
				if(ob_data.has("all_id_button")==false){
					return;
				}
				//có database --> tìm ra thôi
				arr_list_table_path = findPK_From_Database(ob_data.get("all_id_button").getAsJsonArray(),table_code);
				//lưu vào file------------
				libBasicAction.PersistData_create(null, path_+"path/"+table_code+".json", arr_list_table_path+"");
			}else{
				//path có
				arr_list_table_path = parser.parse(json_info_path_pk).getAsJsonArray();
			}
			//Ta đc bảng định dạng path của table
			String pk = "";
			for(int i=0;i<arr_list_table_path.size();i++){
				//xử lý tên 
				String for_key_code = arr_list_table_path.get(i).getAsJsonObject().get("code").getAsString();
				if(data.has(for_key_code)){
					// a key of several columns gives each part its length, so ("1","23") and ("12","3") stay apart
					pk = pk + (arr_list_table_path.size() > 1 ? data.get(for_key_code).getAsString().length() + "_" : "") + data.get(for_key_code).getAsString();
				}
			}
			if(!isInsideFolder(path_+"pk/"+table_code+"/", path_+"pk/"+table_code+"/"+pk+".txt")){
				return;
			}
			//Xóa
			libBasicAction.PersistData_delete(null, path_+"pk/"+table_code+"/"+pk+".txt");
	}
	
	private static boolean isInsideFolder(String folder, String file_path){
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(file_path).getCanonicalFile();
			return target.toPath().startsWith(base.toPath()) && !target.equals(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private static JsonArray findPK_From_Database(JsonArray arr_list_table, String table_code){
		JsonArray ob = new JsonArray();
		for(int i=0;i<arr_list_table.size();i++){
			//check là table nào
			JsonObject ob_item_database = arr_list_table.get(i).getAsJsonObject();
			if(ob_item_database.has("type")){
				if(ob_item_database.get("type").getAsString().equals(table_code)){
					//check pk
					JsonArray arr_ = ob_item_database.get("detail").getAsJsonArray();
					for(int j=0;j<arr_.size();j++){
						JsonObject ob_col_table = arr_.get(j).getAsJsonObject();
						if(ob_col_table.has("datapk") && ob_col_table.has("code")){
							if(ob_col_table.get("datapk").getAsString().equals("true")){
								JsonObject ob_new_col = new JsonObject();
								ob_new_col.addProperty("code", ob_col_table.get("code").getAsString());
								ob.add(ob_new_col);
							}
						}
					}
				}
			}	
		}
		return ob;
	}
}
