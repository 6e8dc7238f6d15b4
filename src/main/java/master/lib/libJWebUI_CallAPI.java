/*
 * Builds and sends outbound HTTP or HTTPS API calls that are described by per-app learn_api text
 * files. getDataPostAPI takes the learn_api name from the BO input and asks txMapData to load that
 * file and build a request pack: link, method, header and body. Building the pack runs in order:
 * loopLoopMapConfigTheSame merges SuperConfig mappings, loopLoopMap and txCallMapS resolve "MapS."
 * directives, and txReplaceData fills @{...} and ${...} placeholders in the link. The pack then
 * goes to txPostAPI_Https or txPostAPI, which let a coreAPI object encode the body, adjust the
 * headers and check the response. Everything runs through the shared context and the static
 * session maps in MasterProcess, and debug mode records traces in the BO.
 */
package master.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jwebui.entity.errorType;
import jwebui.objectContext.jwebuiObjectContext;

import master.core.MasterProcess;
import master.entity.infoUserLoginApi;
import master.flowAPI.coreAPI;

public class libJWebUI_CallAPI {
	/**
	 * Set once by the constructor. Every method reads request, user, app, system paths and the BO
	 * from it, and writes errors and traces back into its BO.
	 */
	public jwebuiObjectContext context;

	/**
	 * When non-empty, this app code replaces the current app code in both senders when they look
	 * up the "<app>.flowAPI.api_" class. The empty default means the current app's own class is
	 * used.
	 */
	public String logic_app = "";
	public libJWebUI_CallAPI(jwebuiObjectContext con){
		context = con;
	}
	/**
	 * 	Hàm lấy dữ liệu được lưu trong BO_input được add vào từ các hàm trước.
		{
		    "appCode":"demo_app",
		    "actionPack":"C",
		    "learn_api":"Post_Create_Item",
		    "blockCode":"demo_block",
		    "data_select":{
		        "name_item":"value"      
		    }
		}
		Trong json trên bắt buộc phải tồn tại learn_api (để xác định phải đọc config API nào lên để gọi API)
		data_select của json trên là data được sử dụng để build các key tương ứng trong learn_api động (có thể set các key trong mapping API là động dựa vào các trường này) 
	 * @return
	 */
	public JsonObject getDataPostAPI(String action_name){
		// In debug mode one array of call traces lives in the action input. The first call
		// attaches a new array and later calls append to the existing one, so one action shows all
		// its API calls.
		JsonArray list_API_call = new JsonArray();
		JsonObject API_info = new JsonObject();
		if(context.infoUser.getIsDebug()){
			if(!context.BO.getActionInput().has("list_API_call")){
				context.BO.getActionInput().add("list_API_call", list_API_call);
			}else{
				list_API_call =  context.BO.getActionInput().get("list_API_call").getAsJsonArray();
			}
		}
		
		JsonObject data_rs = new JsonObject();
		// learn_api is required. With no BO input, or no learn_api key in it, nothing is sent and
		// null is returned.
		if(context.BO.getBO_input()!=null && context.BO.getBO_input().has("learn_api")){
			String learn_api__ = context.BO.getBO_input().get("learn_api").getAsString();	
			API_info.addProperty("learn_api", learn_api__);
			JsonObject ob_data_for_map = context.BO.getBO_input();
			// When data_select is present, it alone is the source for MapS and @{} lookups;
			// otherwise the whole BO input is used. Example:
			// {"learn_api":"X","data_select":{"name_item":"v"}} makes MapS.dataS(name_item) yield
			// "v".
			if(context.BO.getBO_input().has("data_select")){
				 ob_data_for_map = context.BO.getBO_input().get("data_select").getAsJsonObject();
			}
			JsonObject ob_ =  txMapData(learn_api__,ob_data_for_map,context.infoApp.getAppCode());
			// txMapData returns an empty object on every failure, so this check turns those
			// failures into null. header only has to exist as a key and may be JSON null; link,
			// method and app_code must be non-empty strings.
			if(ob_.has("link") && ob_.has("method") && ob_.has("header") && ob_.has("app_code") && !ob_.get("link").getAsString().equals("") && !ob_.get("method").getAsString().equals("") && !ob_.get("app_code").getAsString().equals("")){
				JsonElement ob_rss_ = null;
				if(!ob_.has("body")){
					ob_.add("body", new JsonObject());
				}
				if(ob_.get("link").getAsString().startsWith("https://")){
					 ob_rss_ = txPostAPI_Https(ob_.get("link").getAsString(), ob_.get("method").getAsString(), ob_.get("body"), "postAPI",(ob_.get("header").isJsonNull() ? null : ob_.get("header").getAsJsonObject()),ob_.get("app_code").getAsString(),action_name);
				}else{
					 ob_rss_ = txPostAPI(ob_.get("link").getAsString(), ob_.get("method").getAsString(), ob_.get("body"), "postAPI",(ob_.get("header").isJsonNull() ? null : ob_.get("header").getAsJsonObject()),ob_.get("app_code").getAsString(),action_name);

				}
				if(context.infoUser.getIsDebug()){
					API_info.add("API_Result", ob_rss_);
					API_info.add("API_call", ob_);
					API_info.add("bo_input", context.BO.getBO_input());
					list_API_call.add(API_info);
					context.BO.addPackFo("list_API_call", list_API_call);
				}
				// The trace holds the built request whether or not the call returned anything.
				context.BO.addAction_trace("send_api", ob_);
				// On success the result is {"data": response, "config": whole parsed learn_api
				// file}. A null response stores the request pack in the pack under a fixed key,
				// debug or not, and returns null.
				if(ob_rss_!=null){			
					data_rs.add("data", ob_rss_);
					data_rs.add("config", ob_.get("config").getAsJsonObject());
				}else{
					context.BO.addPackFo("getDataPostAPI_txMapData", ob_);
					return null;
				}
			}else{
				
				return null;
			}
		}else{
			return null;
		}
		return data_rs;
	}
	
	public JsonObject txMapData(String learn_api_, JsonObject data_, String app_request){
		// The folder is server config path + system_apps + domain alias + "/" + app +
		// "/data/learn_api/". A name that normalizes outside it, such as "../x", yields empty
		// content, the same as a missing file.
		String learn_api_folder = (new StringBuilder()).append(context.infoSystem.getServerConfigPath()).append(MasterProcess.system_apps).append(context.infoApp.getDomainAlias()).append("/").append(app_request).append("/data/learn_api/").toString();
		String learn_api_file = learn_api_folder + learn_api_ + ".txt";
		String learn_api_conent = isInsideFolder(learn_api_folder, learn_api_file) ? libBasicAction.PersistData_read(context, learn_api_file) : "";

		if(!learn_api_conent.equals("")){
			JsonObject info_ = context.infoPackRequest.getInfoRequest();
			// The request uid is the web session key that context, getToken and ${} lookups use to
			// find the logged-in user's API session.
			String uid = info_.get("uid").getAsString();
			JsonParser parser = new JsonParser();
			JsonObject json_learn_api = new JsonObject();
			// If parsing fails, json_learn_api stays empty, so the method falls through to return
			// an empty object.
			try{
				json_learn_api = parser.parse(learn_api_conent).getAsJsonObject();
			}catch(Exception e){
				if(context.infoUser.getIsDebug()){
			        JsonObject error_api = new JsonObject();
			        error_api.addProperty("data", learn_api_conent);
			        error_api.addProperty("mess", "Cant not parse API");
			        error_api.addProperty("function", "BasicAction.txMapData");
			        context.BO.addPackFo("error_api", error_api);
				}
			}
			if(json_learn_api.has("learn_api_mapping")){
				
				String str_learn_api_mapping = json_learn_api.get("learn_api_mapping").getAsString();	
				str_learn_api_mapping = str_learn_api_mapping.trim();
				String learn_api_data = "";
				if(json_learn_api.has("learn_api_data")){
					learn_api_data = json_learn_api.get("learn_api_data").getAsString();						
				}
				// Each "pdatap" in the mapping text becomes the learn_api_data value before
				// parsing. Example: with learn_api_data "dataFlow", MapS.dataS(pdatap.x) becomes
				// MapS.dataS(dataFlow.x).
				str_learn_api_mapping = str_learn_api_mapping.replace("pdatap", learn_api_data);
				JsonObject ob_mapp_ = null;
				try{
					if(!str_learn_api_mapping.equals("")){
						ob_mapp_ = parser.parse(str_learn_api_mapping).getAsJsonObject();
					}
				}catch(Exception e){
					if(context.infoUser.getIsDebug()){
				        JsonObject error_api = new JsonObject();
						error_api.addProperty("data", str_learn_api_mapping);
				        error_api.addProperty("mess", "Cant not parse learn_api_mapping");
				        error_api.addProperty("function", "BasicAction.txMapData");
				        context.BO.addPackFo("error_api", error_api);
					}
				}
				
				// An empty or unparsable mapping still yields a request, with an empty body.
				if(ob_mapp_==null){
					ob_mapp_ = new JsonObject();
				}
				
				//Config API The same
				ob_mapp_ = loopLoopMapConfigTheSame(ob_mapp_,context.infoPackRequest.getRequestJson(),context.infoSystem.getServerConfigPath(), context.infoSystem.getServerConfigPath(),context.infoApp.getDomainAlias(),app_request,uid);
				// loopLoopMap rewrites ob_mapp_ in place, so its return value is not needed here.
				loopLoopMap(ob_mapp_,context.infoPackRequest.getRequestJson(),context.infoSystem.getServerConfigPath(), context.infoSystem.getServerConfigData(),context.infoApp.getDomainAlias(),app_request,uid,data_,learn_api_data);
				JsonObject ob_pack_api = new JsonObject();
				if(json_learn_api.has("learn_api_header")){
					String str_header = json_learn_api.get("learn_api_header").getAsString().trim();
					if(!str_header.equals("")){
						JsonObject json_header = new JsonObject();
						// Header text holds one "Key:Value" pair per line.
						String[] header_api_= str_header.split("\n");
						for(String s_header_api : header_api_){
							// Each line splits at the first colon at or after index 1, so a
							// leading colon stays in the key, and any space after the colon stays
							// in the value.
							String header_key = s_header_api.substring(0, s_header_api.indexOf(":",1));
							String header_value = s_header_api.substring(s_header_api.indexOf(":",1)+1, s_header_api.length());
							json_header.addProperty(header_key,header_value );
						}
						
						// Header values may hold MapS directives too, resolved against the same
						// data as the body.
						loopLoopMap(json_header,context.infoPackRequest.getRequestJson(),context.infoSystem.getServerConfigPath(), context.infoSystem.getServerConfigData(),context.infoApp.getDomainAlias(),app_request,uid,data_,learn_api_data);
						ob_pack_api.add("header", json_header);
					}else{
						// A JSON null header makes the senders set default JSON Content-Type and
						// Accept headers, unless the coreAPI buildHeader call returns headers.
						ob_pack_api.add("header", null);
					}
				}else{
					ob_pack_api.add("header", null);
				}
				if(json_learn_api.has("learn_api_method")){
					ob_pack_api.addProperty("method", json_learn_api.get("learn_api_method").getAsString());
				}else{
					ob_pack_api.addProperty("method", "");
				}
				if(json_learn_api.has("learn_api_data")){
					ob_pack_api.addProperty("data", json_learn_api.get("learn_api_data").getAsString());
				}else{
					ob_pack_api.addProperty("data", "");
				}
				if(json_learn_api.has("learn_api_link")){
					// The link goes through $name$ server parameters first, then trimming, then
					// @{} and ${} placeholders. With no learn_api_link the link is "" and
					// getDataPostAPI rejects the pack.
					String rs_ = readLinkAPI(json_learn_api.get("learn_api_link").getAsString());
					if(rs_!=null){
						rs_ = rs_.trim();
						rs_ = txReplaceData(rs_,data_,uid);
					}
					ob_pack_api.addProperty("link",rs_);
				}else{
					ob_pack_api.addProperty("link", "");
				}
				if(json_learn_api.has("learn_api_node_data")){
					ob_pack_api.addProperty("node_data", json_learn_api.get("learn_api_node_data").getAsString());
				}else{
					ob_pack_api.addProperty("node_data", "");
				}
				ob_pack_api.add("body", ob_mapp_);
				
				// app_code comes only from the file and has no fallback. Without it getDataPostAPI
				// returns null.
				if(json_learn_api.has("app_code")){
					ob_pack_api.addProperty("app_code", json_learn_api.get("app_code").getAsString());
				}
				
				ob_pack_api.add("config", json_learn_api);
				return ob_pack_api;
			}
		}else{
			if(context.infoUser.getIsDebug()){
		        JsonObject error_api = new JsonObject();
				error_api.addProperty("data", (new StringBuilder()).append(context.infoSystem.getServerConfigPath()).append(MasterProcess.system_apps).append(context.infoApp.getDomainAlias()).append("/").append(app_request).append("/data/learn_api/").append(learn_api_).append(".txt").toString());
		        error_api.addProperty("mess", "Cant not read file API");
		        error_api.addProperty("function", "BasicAction.txMapData");
		        context.BO.addPackFo("error_api", error_api);
			}
		}
		// Reached for a missing file, unparsable file content, or a file without
		// learn_api_mapping.
		return new JsonObject();
	
	}
	
	private boolean isInsideFolder(String base_folder, String file_path){
		try{
			// Both paths are made absolute and normalized before comparing. Path.startsWith
			// compares whole name elements, so "/a/bc" is not inside "/a/b".
			Path base = Paths.get(base_folder).toAbsolutePath().normalize();
			Path target = Paths.get(file_path).toAbsolutePath().normalize();
			return target.startsWith(base);
		}catch(InvalidPathException e){
			return false;
		}
	}
	
	private String readLinkAPI(String link){
		HashMap<String,String> para_ = MasterProcess.support_para_server.get(context.infoApp.getAppCode());
		for (Map.Entry<String, String> entry : para_.entrySet()) {
			 link = link.replace("$" + entry.getKey() + "$",entry.getValue());
		}
		return link;
	}
	/**
	 * 	Thay các dữ liệu đặc biệt trong string
		@{dataFlow.learn_api_data.p} 
		-> Lấy dataFlow trong data input -> lấy learn_api_data -> lấy tiếp key p (Có được 1 string)
	 * @param para
	 * @param data
	 * @param uid
	 * @return
	 */
	private String txReplaceData(String para, JsonObject data, String uid){
		if(para!=null && data!=null && uid!=null){
			// @{a.b.c} is a dot path into data. The group excludes "{", so a nested brace is not
			// matched as one placeholder.
			String regex = "@\\{([^\\{]*)\\}";
			Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(para);
			String full_match ="";
			try{
				while (matcher.find()) {
					full_match = matcher.group(0);
					for (int group_i = 1; group_i <= matcher.groupCount(); group_i++) {
						String function_para = matcher.group(group_i);
						String[] s_ = function_para.split("\\.");
						// A missing middle key is skipped and the walk stays on the current
						// object. Example: "x.y" with no "x" reads "y" from the root.
						JsonObject ob_loop = data;
						for(int i =0 ;i<s_.length;i++){
							if(i==s_.length-1){
								String result = "";
								try{
									// A non-primitive value makes getAsString throw, so the
									// fallback encodes its JSON text instead.
									result = ob_loop.get(s_[i]).getAsString();
								}catch(Exception e){
									result = ob_loop.get(s_[i]).toString();
								}
								// String.replace swaps every occurrence of the same placeholder at
								// once, and the value is URL-encoded first.
								para = para.replace(full_match, encodeValue(result));
							}else{
								if(ob_loop.has(s_[i])){
									ob_loop = ob_loop.get(s_[i]).getAsJsonObject();
								}
							}
						}
					}
				}
			}catch(Exception e){
				// A failure stops the remaining @{} replacements but keeps those already made, and
				// the ${} pass still runs.
				if(context.infoUser.getIsDebug()){
					JsonObject error_api = new JsonObject();
					error_api.addProperty("data", para);
	   			 	error_api.addProperty("mess", "Cant not replace Data");
	   			 	error_api.addProperty("function", "BasicAction.txReplaceData");
	   			 	error_api.add("data_form", data);
	   			 	context.BO.addPackFo("error_api", error_api);
				}
			}
			
			
			
			
			// ${path} reads from the login data of the user's API session when there is one, else
			// from data.
			regex = "\\$\\{([^\\{]*)\\}";
			pattern = Pattern.compile(regex, Pattern.MULTILINE);
			matcher = pattern.matcher(para);
			try{
				while (matcher.find()) {
					full_match = matcher.group(0);
					for (int group_i = 1; group_i <= matcher.groupCount(); group_i++) {
						String function_para = matcher.group(group_i);
						JsonObject ob_loop = data;
						String user_id_getContext = getUserIdFromTokenWebui(uid);
						if(!user_id_getContext.equals("")){
							// The session key is user id + "__" + current app code. MapS.context
							// keys on the app passed in instead.
							if(MasterProcess.session_api.containsKey(user_id_getContext+"__"+context.infoApp.getAppCode())){
								JsonElement json_login_ex = MasterProcess.session_api.get(user_id_getContext+"__"+context.infoApp.getAppCode()).data_login;
								if(json_login_ex.isJsonObject()){
									JsonObject ob_login = json_login_ex.getAsJsonObject();
									ob_loop = ob_login;
								}
							}
						}
						
						
						String[] s_ = function_para.split("\\.");
						for(int i =0 ;i<s_.length;i++){
							if(i==s_.length-1){
								// Unlike the @{} pass there is no JSON text fallback here. A
								// non-primitive value throws and ends the ${} pass.
								String result = ob_loop.get(s_[i]).getAsString();
								para = para.replace(full_match, encodeValue(result));
							}else{
								if(ob_loop.has(s_[i])){
									ob_loop = ob_loop.get(s_[i]).getAsJsonObject();
								}
							}
						}
					}
				}
				return para;
			}catch(Exception e){
				if(context.infoUser.getIsDebug()){
					JsonObject error_api = new JsonObject();
					error_api.addProperty("data", para);
	   			 	error_api.addProperty("mess", "Cant not replace context URL");
	   			 	error_api.addProperty("function", "BasicAction.txReplaceData");
	   			 	error_api.add("data_form", data);
	   			 	context.BO.addPackFo("error_api", error_api);
				}
			}
			// On failure the replacements made so far are kept.
			return para;
		}else{
			// Any null argument yields "", not the original text.
			return "";
		}
	}
	protected String getUserIdFromTokenWebui(String uid){
		// The uid maps to session attributes; only their "user_id" entry is used. "" means no
		// logged-in user.
		if(MasterProcess.session_web_dir.containsKey(uid) && MasterProcess.session_web_dir.get(uid).containsKey("user_id")){
			return MasterProcess.session_web_dir.get(uid).get("user_id");
		}else{
			return "";
		}
	}
	protected JsonElement txCallMapS(JsonObject ob_mapp_,String map_key, String para,JsonObject request_json,String server_cg_path, String server_cg_data,String domain_, String app_, String uid, JsonObject data__,String learn_api_data){
		// para is the directive without "MapS.", e.g. "dataS(name_item)". The function name runs
		// to the first "(" and the argument sits between the first "(" and the last ")". These
		// lines are outside the try, so text without parentheses throws to the caller instead of
		// giving a null field.
		String function_ = para.substring(0,para.indexOf("("));
		String function_para = para.substring(para.indexOf("(")+1,para.lastIndexOf(")"));	
		// Empty parentheses default the argument to learn_api_data + "." + map_key. Example:
		// "dataS()" on key "qty" with learn_api_data "dataFlow" reads dataFlow.qty.
		if((para.indexOf("(")+1)==para.lastIndexOf(")")){
			function_para = learn_api_data+"."+map_key;
		}
		
		try{
			switch(function_){
				case "dataFile" :
					// The value is a file name under server config path/tempFile/<user id>/. Only
					// a file inside that folder that exists is read, and its bytes become Base64
					// text; otherwise the key keeps its directive text.
					String file_name = getDataJsonForKey(function_para, data__);
					String temp_folder = server_cg_path+"/tempFile/"+context.infoUser.getUserId()+"/";
					String url = temp_folder+file_name;
		
					Path path = Paths.get(url);
					if(isInsideFolder(temp_folder, url) && Files.exists(path)){
						
						String encoded = Base64.getEncoder().encodeToString(Files.readAllBytes(path));
						ob_mapp_.addProperty(map_key, encoded);					
					}
					break;	
					
				case "DataBoolean" :
					Boolean boolean_data = getDataJsonForKeyOfContext(function_para, data__).getAsBoolean();					
					ob_mapp_.addProperty(map_key, boolean_data);
					break;	
				
				case "dataS" :
					ob_mapp_.addProperty(map_key,getDataJsonForKey(function_para, data__));
					break;	
					
				// "" becomes JSON null and other text is parsed as a double, so "5" becomes 5.0.
				// Non-numeric text throws and the field ends up null.
				case "dataN" :
					String rs_N = getDataJsonForKey(function_para, data__);	
					if(!rs_N.equals("")){
						ob_mapp_.addProperty(map_key,Double.parseDouble(rs_N));
					}else{
						ob_mapp_.add(map_key,null);
					}
					break;	
				
				case "arrayJson" :
					// The argument is "path|{template}": a dot path to an array in data, then a
					// JSON object template. Example: items|{"id":"MapS.dataS(code)"} over
					// [{"code":"A"},{"code":"B"}] gives [{"id":"A"},{"id":"B"}].
					String[] para_convert = function_para.split("\\|");
					String para_data = para_convert[0];
					String para_arr = para_convert[1];
					
					JsonObject json_map = new JsonParser().parse(para_arr).getAsJsonObject();
					JsonElement data_arr = getDataJsonForKeyOfContext(para_data, data__);
					if(data_arr!=null){
						if(data_arr.isJsonArray()){
							JsonArray data_arr_is_array = data_arr.getAsJsonArray();
							JsonArray data_result = new JsonArray();
							for(int i =0 ;i< data_arr_is_array.size();i++){
								JsonObject data_elm_arr = data_arr_is_array.get(i).getAsJsonObject();
								// Each element gets a fresh copy of the template, since
								// loopLoopMap overwrites the values it resolves. A non-array value
								// leaves the key's directive text unchanged.
								JsonObject json_config_elm_arr = json_map.deepCopy();
								json_config_elm_arr  = loopLoopMap(json_config_elm_arr,request_json,server_cg_path, server_cg_data,domain_,app_,uid,data_elm_arr,learn_api_data);
								data_result.add(json_config_elm_arr);
							}
							ob_mapp_.add(map_key, data_result);
							
						}
					}else{
						ob_mapp_.add(map_key,null);
					}
					break;
				case "Numbervalue" :
					ob_mapp_.addProperty(map_key,Long.parseLong(function_para));
					break;	
					
				case "Textvalue" :
					ob_mapp_.addProperty(map_key,function_para);
					break;	
					
				case "context":
					String user_id_getContext = getUserIdFromTokenWebui(uid);
					if(!user_id_getContext.equals("")){
						// A session lookup that finds nothing writes "". Login data that is not an
						// object leaves the directive text unchanged.
						if(MasterProcess.session_api.containsKey(user_id_getContext+"__"+app_)){
							JsonElement json_login_ex = MasterProcess.session_api.get(user_id_getContext+"__"+app_).data_login;
							if(json_login_ex.isJsonObject()){
								JsonObject ob_login = json_login_ex.getAsJsonObject();							
								if(!function_para.equals("")){
									JsonElement key_value = getDataJsonForKeyOfContext(function_para, ob_login);
									ob_mapp_.add(map_key, key_value);
								}else{
									ob_mapp_.addProperty(map_key, "");
								}
							}
						}else{
							ob_mapp_.addProperty(map_key,"");
						}
					}else{
						ob_mapp_.addProperty(map_key,"");
					}
					break;
					
					case "getToken":
						String user_id = getUserIdFromTokenWebui(uid);
						if(!user_id.equals("")){
							if(MasterProcess.session_api.containsKey(user_id+"__"+app_)){
								// empty parentheses send the bare token, not the default path above
								if((para.indexOf("(")+1)==para.lastIndexOf(")")){
									ob_mapp_.addProperty(map_key, MasterProcess.session_api.get(user_id+"__"+app_).token);
								}else{
									// The argument acts as a prefix. Example: getToken(Bearer )
									// writes "Bearer " followed by the token. With no session the
									// key keeps its directive text.
									ob_mapp_.addProperty(map_key, function_para+MasterProcess.session_api.get(user_id+"__"+app_).token);
								}
								
							}
						}
						break;
						
						case "dateDDMMYYYY" :
							// The value is epoch milliseconds, formatted in the JVM default time
							// zone. Example: "0" gives 01/01/1970 when that zone is UTC.
							String str_long_date = getDataJsonForKey(function_para, data__);
							Long long_date = Long.parseLong(str_long_date);
				            DateFormat simple = new SimpleDateFormat("dd/MM/yyyy");
				            Date date_ = new Date(long_date);
				            String result_date = simple.format(date_);
						
							ob_mapp_.addProperty(map_key,result_date);
							break;	
						
						case "getID" :
							ob_mapp_.addProperty(map_key,libBasicAction.autoId());
							break;	
							
						case "getUserID" :
							ob_mapp_.addProperty(map_key,"buyer1");
							break;
							
						case "Textauth": {
							// Unlike context and getToken, these two find the session from
							// infoUser's user id and login app rather than from the request uid.
							if(MasterProcess.session_api.containsKey(context.infoUser.getUserId()+"__"+context.infoUser.getUserLogin().app)){
								infoUserLoginApi user_api = MasterProcess.session_api.get(context.infoUser.getUserId()+"__"+context.infoUser.getUserLogin().app);
								if(user_api.data_login.isJsonObject()){
									ob_mapp_.addProperty(map_key,getDataJsonForKeyOfContext(function_para,user_api.data_login.getAsJsonObject()).getAsString());
								}
							}
							break;
						}
							
						case "Numberauth": {
							if(MasterProcess.session_api.containsKey(context.infoUser.getUserId()+"__"+context.infoUser.getUserLogin().app)){
								infoUserLoginApi user_api = MasterProcess.session_api.get(context.infoUser.getUserId()+"__"+context.infoUser.getUserLogin().app);
								if(user_api.data_login.isJsonObject()){
									ob_mapp_.addProperty(map_key,getDataJsonForKeyOfContext(function_para,user_api.data_login.getAsJsonObject()).getAsNumber());
								}
							}
							break;
						}
				}
		}catch(Exception e){
			// Any exception in a case sets the field to JSON null. The other fields built so far
			// are kept.
			ob_mapp_.add(map_key, null);
			if(context.infoUser.getIsDebug()){
				JsonObject mapError = new JsonObject();
				mapError.addProperty("MapS_error", map_key);
				mapError.add("ob_mapp_", ob_mapp_);
				mapError.addProperty("map_key", map_key);
				mapError.addProperty("para", para);
				mapError.add("data__", data__);
				 context.BO.addPackFo("Map_Error", mapError);
			}
		}	
			return ob_mapp_;
	
	}
	protected String getDataJsonForKey(String data_key, JsonObject data){
		// A single key that is missing gives "". A dotted path whose last key is missing throws,
		// which txCallMapS turns into a null field.
		if(data_key.contains(".")){
			String[] s_ = data_key.split("\\.");
			
			// A key made only of dots splits into no parts and falls to "".
			if(s_.length>0){
				JsonObject ob_loop = data;
				for(int i =0 ;i<s_.length;i++){
					if(i==s_.length-1){
						// JSON null gives Java null, and an array gives "". Missing middle keys
						// are skipped as in txReplaceData.
						if(ob_loop.get(s_[i]).isJsonNull()){
							return null;
						}else{
							if(!ob_loop.get(s_[i]).isJsonArray()){
								return ob_loop.get(s_[i]).getAsString();
							}else{
								return "";
							}
						}
						
					}else{
						if(ob_loop.has(s_[i])){
							ob_loop = ob_loop.get(s_[i]).getAsJsonObject();	
						}
					}
				}
			}else{			
				return "";
			}
			return "";
		}else{
			if(data.has(data_key)){
				return data.get(data_key).getAsString();
			}else{
				return "";
			}
		}
	}
	
	/**
	 * Walks the same path as getDataJsonForKey but returns the raw element, or null when it is
	 * missing.
	 */
	protected JsonElement getDataJsonForKeyOfContext(String data_key, JsonObject data){
		if(data_key.contains(".")){
			String[] s_ = data_key.split("\\.");
			
			if(s_.length>0){
				JsonObject ob_loop = data;
				for(int i =0 ;i<s_.length;i++){
					if(i==s_.length-1){
						return ob_loop.get(s_[i]);
					}else{
						if(ob_loop.has(s_[i])){
							ob_loop = ob_loop.get(s_[i]).getAsJsonObject();	
						}
					}
				}
			}else{			
				return null;
			}
			return null;
		}else{
			if(data.has(data_key)){
				return data.get(data_key);
			}else{
				return null;
			}
		}
	}
	 
	/**
	 * Hàm này chỉ dùng để trả ra Mapping Request của chính đơn vị này trả ra, không phải của hàm khác, vì thế mọi yêu cầu build mapp tới trường khác của hàm cha, ta có thể thay thế key or value mà  ko cần add key mới
		{
			"mrs":"1234",
			"companies_id": "$SuperConfig(mapConfig.mapRecord.companies_id)$",
			"recruitment_id":"$SuperConfig(mapConfig.mapRecord.recruitment_id)$",
			"uuuid":"MapS.context(user.token)",
			"ppp":"$SuperConfig(mapConfig.ccc)$"
		}
	 * @param ob_mapp_ là Config đang có của hàm này
	 * @param request_json là reqest
	 * @param server_cg_path là server.config.path (hàm này)
	 * @param server_cg_data là document context của api thuộc hàm này
	 * @param domain_ là domain (hàm này)
	 * @param app_ là app (hàm này)
	 * @param uid là uid (hàm này)
	 * @return
	 */
	private JsonObject loopLoopMapConfigTheSame(JsonObject ob_mapp_,JsonObject request_json,String server_cg_path, String server_cg_data,String domain_, String app_, String uid){
		// Builds a new object rather than editing ob_mapp_. Nested objects recurse, arrays and
		// JSON nulls are copied as they are, and only string values are checked for SuperConfig.
		Set<Map.Entry<String, JsonElement>> entries = ob_mapp_.entrySet();
		JsonObject ob_mapp_new = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : entries) {
			if(ob_mapp_.get(entry.getKey()).isJsonObject()){
				ob_mapp_new.add(entry.getKey(), loopLoopMapConfigTheSame(ob_mapp_.get(entry.getKey()).getAsJsonObject(),request_json,server_cg_path, server_cg_data,domain_,app_,uid));
			}else if(ob_mapp_.get(entry.getKey()).isJsonArray()){
				ob_mapp_new.add(entry.getKey(), ob_mapp_.get(entry.getKey()));
			}else if(ob_mapp_.get(entry.getKey()).isJsonNull()){
				ob_mapp_new.add(entry.getKey(),null);
			}else{
				String rs_ = ob_mapp_.get(entry.getKey()).getAsString();
				if(rs_!=null){
					rs_ = rs_.trim();
					if(rs_.contains("SuperConfig(")){
						// The learn_api name is the text left after removing "SuperConfig(" and
						// every ")". Example: SuperConfig(base_fields) loads base_fields.txt.
						rs_ = rs_.replace("SuperConfig(", "");
						rs_ = rs_.replace(")", "");
						JsonObject config_add = getConfigLearnAPI( server_cg_path,rs_ , domain_, app_);
						if(config_add!=null){
							Set<Map.Entry<String, JsonElement>> entries_add = config_add.entrySet();
							for (Map.Entry<String, JsonElement> entry_add : entries_add) {					
								// The loaded mapping's keys go into this level in place of the
								// original key, which is dropped. A later key with the same name
								// overwrites an earlier one.
								ob_mapp_new.add(entry_add.getKey(), config_add.get(entry_add.getKey()));													
							}
						}
					}else{
						ob_mapp_new.add(entry.getKey(), ob_mapp_.get(entry.getKey()));
					}
				}
			}
		}
		return ob_mapp_new;
	
	}
	  
	  private String encodeValue(String value) {
		    try {
		        // URLEncoder form-encodes, which turns a space into "+". A literal "+" in the
		        // value is already "%2B", so only spaces become "%20". Example: "a b+c" gives
		        // "a%20b%2Bc".
		        String encodeURL=URLEncoder.encode( value, StandardCharsets.UTF_8.toString() );
		        encodeURL= encodeURL.replace("+", "%20");
		        return encodeURL;
		    } catch (UnsupportedEncodingException ex) {
		        return "Issue while encoding" +ex.getMessage();
		    }
		}
	/**
	 * 	
	 * @param ob_mapp_ là cấu hình mapping cần build (hàm này)
	 * @param request_json là dữ liệu sẵn có của Request (có người dùng)
	 * @param server_cg_path là đường dẫn tới config.server
	 * @param domain_ là domain mới lấy (hàm này)
	 * @param app_ là app mới lấy mới lấy (hàm này)
	 * @param uid là uid mới lấy (hàm này)
	 * @param data__ là data Input mới lấy từ người sử dụng gửi vào (hàm này)
	 * 	
	 * @return 
	 */
	private JsonObject loopLoopMap(JsonObject ob_mapp_,JsonObject request_json,String server_cg_path, String server_cg_data,String domain_, String app_, String uid, JsonObject data__,String learn_api_data){
		// Rewrites values in place by key. Nested objects recurse; arrays, JSON nulls and strings
		// without "MapS." are left unchanged.
		Set<Map.Entry<String, JsonElement>> entries = ob_mapp_.entrySet();
		for (Map.Entry<String, JsonElement> entry : entries) {
			if(ob_mapp_.get(entry.getKey()).isJsonNull()){
				
			}else{
				if(ob_mapp_.get(entry.getKey()).isJsonObject()){
					ob_mapp_.add(entry.getKey(), loopLoopMap(ob_mapp_.get(entry.getKey()).getAsJsonObject(),request_json,server_cg_path, server_cg_data,domain_,app_,uid,data__,learn_api_data));
				}else if(ob_mapp_.get(entry.getKey()).isJsonArray()){
					
				}else{
					String rs_ = ob_mapp_.get(entry.getKey()).getAsString();
					if(rs_!=null){
						rs_ = rs_.trim();
						if(rs_.contains("MapS.")){
							// replaceFirst treats "MapS." as a regex, so its dot matches any
							// character. Text before the directive stays in rs_, e.g. "x
							// MapS.dataS(a)" gives the function name "x dataS", which matches no
							// case, so the value stays unchanged.
							rs_ = rs_.replaceFirst("MapS.", "");
							txCallMapS(ob_mapp_, entry.getKey(),rs_, request_json,server_cg_path, server_cg_data,domain_,app_,uid,data__,learn_api_data);
						}
					}
				}
			}
		}
		return ob_mapp_;
	}
	
	
	private JsonObject getConfigLearnAPI(String server_cg_path,String learn_api_, String domain_, String app_){
		JsonObject rs_ = new JsonObject();
		// Uses the same folder rules as txMapData but does no "pdatap" substitution. A parse error
		// here is not caught in this method.
		String learn_api_folder = (new StringBuilder()).append(server_cg_path).append(MasterProcess.system_apps).append(domain_).append("/").append(app_).append("/data/learn_api/").toString();
		String learn_api_file = learn_api_folder + learn_api_ + ".txt";
		String learn_api_conent = isInsideFolder(learn_api_folder, learn_api_file) ? libBasicAction.PersistData_read(context, learn_api_file) : "";

		if(!learn_api_conent.equals("")){
			JsonParser parser = new JsonParser();
			JsonObject json_learn_api = parser.parse(learn_api_conent).getAsJsonObject();
			if(json_learn_api.has("learn_api_mapping")){
				
				String str_learn_api_mapping = json_learn_api.get("learn_api_mapping").getAsString();	
				if(!str_learn_api_mapping.equals("")){
					rs_ = parser.parse(str_learn_api_mapping).getAsJsonObject();
				}
			}
			
		}
		return rs_;
	}
	/**
	 * Gọi API qua HTTPS, body được build bởi flowAPI của app
	 * @param urlParameters
	 * @return
	 */
	public JsonElement txPostAPI_Https(String url,String learn_api_method,JsonElement urlParameters,String call_from_function,JsonObject hearder_api,String learn_app_code, String action_name){
		try {
			URL myUrl = new URL(url);
			String str_urlParameters = "";	
			// Body encoding, headers and response checks come from the coreAPI object for this app
			// and learn_app_code. When there is none, the body stays "".
			String api_of_app = logic_app;
			if(api_of_app.equals("")){
				api_of_app = context.infoApp.getAppCode();
			}
			coreAPI cAPI =  libAPI.buildObjectCodeAPI( api_of_app+".flowAPI.api_",learn_app_code);
			if(cAPI!=null){
				cAPI.setContext(learn_app_code,action_name);
				str_urlParameters = cAPI.buildRequest(urlParameters,context.infoUser.getUserLogin());
				hearder_api = cAPI.buildHeader(hearder_api,context.infoUser.getUserLogin());

			}
			HttpsURLConnection con = (HttpsURLConnection) myUrl.openConnection();

			con.setDoOutput(true);
			con.setRequestMethod(learn_api_method);
			con.setRequestProperty("User-Agent", "jWebUI");
			// Headers from the config replace the defaults entirely, so Content-Type is set only
			// if the config or coreAPI supplies it.
			if(hearder_api!=null){
				Set<java.util.Map.Entry<String, JsonElement>> entrySet = hearder_api.entrySet();
				for(java.util.Map.Entry<String, JsonElement> entry : entrySet){
					con.setRequestProperty(entry.getKey(),entry.getValue().getAsString());
				}
			}else{
				con.setRequestProperty("Content-Type", "application/json");
				con.setRequestProperty("Accept", "application/json");			
			}
			if(con!=null){
			    con.getSSLSocketFactory();
			}
			// GET and DELETE send no body. For the other methods, getOutputStream opens the
			// connection, so the connect() call that follows has no further effect.
			if(!learn_api_method.equals("GET") && !learn_api_method.equals("DELETE")){
				byte[] postData = str_urlParameters.getBytes(StandardCharsets.UTF_8);
				try ( DataOutputStream wr = new DataOutputStream( con.getOutputStream())) {
					wr.write( postData );			             // all data is written once here
					wr.flush();					
				}catch(IOException er){
					context.BO.ActionError_add(errorType.errorSystem,"info", er.getMessage(), "postAPI_Https#1");
				}
			}
			con.connect();
			StringBuilder content = new StringBuilder();
			// HttpURLConnection throws from getInputStream on an HTTP error status. That error is
			// recorded, the content stays empty, and the method then returns null.
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					content.append(line);
				    content.append(System.lineSeparator());
				}			
			}catch(Exception r){
				context.BO.ActionError_add(errorType.errorSystem,"info", r.getMessage(), "postAPI_Https#2");
			}
			String content_rs = content.toString();
			content_rs = content_rs.trim();
			if(content_rs.equals("")){
				context.BO.ActionError_add(errorType.errorSystem,"info", "errorReponseAPI", "postAPI_Https#3.1");
				return null;
			}
			JsonParser parser = new JsonParser();
			try{
				JsonElement jE =  parser.parse(content_rs);
				// The parsed response must pass the coreAPI error check. Errors go to the BO as
				// action errors; otherwise buildResponse shapes the returned element.
				if(cAPI.checkHasError(jE)){
					context.BO.ActionError_addAll(cAPI.error(jE));
					return null;
				}else{
					return cAPI.buildResponse(jE);
				}
			}catch(Exception e){
				context.BO.ActionError_add(errorType.errorSystem,"info", e.getMessage(), "postAPI_Https#3");
				libSupport.logSystemWithContext(context,  "#txPostAPI_Https#1" +"#"+call_from_function, e.getMessage()+"--"+content_rs);
				return null;
			}
			
		} catch (IOException e) {
			context.BO.ActionError_add(errorType.errorSystem,"info", e.getMessage(), "postAPI_Https#4");
			libSupport.logSystemWithContext(context,  "#txPostAPI_Https#2" +"#"+call_from_function, e.getMessage()+", data:"+urlParameters);
		}
		return null;
	}
	
	/**
	 * 	Gọi API qua HTTP, body được build bởi flowAPI của app
	 * @param url
	 * @param learn_api_method
	 * @param urlParameters
	 * @param hearder_api
	 * @return
	 */
	public JsonElement txPostAPI(String url,String learn_api_method,JsonElement urlParameters,String call_from_function,JsonObject hearder_api,String learn_app_code, String action_name){
		// index_row_error records progress: 0 while building the request, 1 while setting up the
		// connection, 2 before connect, 3 while reading, 4 while parsing. It is appended to each
		// error tag to show where the call stopped.
		int index_row_error = 0;//Nếu chạy được tới 1 thì là đọc cấu hình ok, rồi xuống dưới mới chuẩn bị bắn API
		String str_urlParameters = "";
		try {
			URL myUrl = new URL(url);
			String api_of_app = logic_app;
			if(api_of_app.equals("")){
				api_of_app = context.infoApp.getAppCode();
			}
			coreAPI cAPI =  libAPI.buildObjectCodeAPI( api_of_app+".flowAPI.api_",learn_app_code);
			if(cAPI!=null){
				cAPI.setContext(learn_app_code,action_name);
				str_urlParameters = cAPI.buildRequest(urlParameters,context.infoUser.getUserLogin());
				hearder_api = cAPI.buildHeader(hearder_api,context.infoUser.getUserLogin());
				if(context.infoUser.getIsDebug()){
					JsonObject last_api = new JsonObject();
					last_api.add("header", hearder_api);
					last_api.addProperty("body", str_urlParameters);
					last_api.addProperty("function", "BasicAction.txPostAPI");
					context.BO.addPackFo("last_api_build", last_api);
				}
			}else{
				// A missing coreAPI object is recorded as an error, but the call still goes ahead
				// with an empty body.
				context.BO.ActionError_add(errorType.errorSystem,"info", "flowAPI("+learn_app_code+") is null", "postAPI_Http#3"+":IndexRowError:"+index_row_error);
			}
			index_row_error = 1;
			HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod(learn_api_method);
			con.setRequestProperty("User-Agent", "jWebUI");
			if(hearder_api!=null){
				Set<java.util.Map.Entry<String, JsonElement>> entrySet = hearder_api.entrySet();
				for(java.util.Map.Entry<String, JsonElement> entry : entrySet){
					con.setRequestProperty(entry.getKey(),entry.getValue().getAsString());
				}
			}else{
				con.setRequestProperty("Content-Type", "application/json");
				con.setRequestProperty("Accept", "application/json");			
			}
			if(!learn_api_method.equals("GET") && !learn_api_method.equals("DELETE")){
				byte[] postData = str_urlParameters.getBytes(StandardCharsets.UTF_8);
				try ( DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
					wr.write( postData );			             // all data is written once here

					wr.flush();					
				}catch(IOException er){
					context.BO.ActionError_add(errorType.errorSystem,"info", er.getMessage(), "postAPI_Http#1"+":IndexRowError:"+index_row_error);
				}
			}
			index_row_error = 2;
			con.connect();
			index_row_error = 3;
			StringBuilder content = new StringBuilder();
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					content.append(line);
				    content.append(System.lineSeparator());
				}			
			}catch(Exception r){
				context.BO.ActionError_add(errorType.errorSystem,"info", "Try catch read BufferedReader:"+r.getMessage(), "postAPI_Http#2"+":IndexRowError:"+index_row_error);
			}
			String content_rs = content.toString();
			content_rs = content_rs.trim();
			index_row_error = 4;
			if(content_rs.equals("")){
				context.BO.ActionError_add(errorType.errorSystem,"info", "Content API is null", "postAPI_Http#3.1"+":IndexRowError:"+index_row_error);
				return null;
			}
			JsonParser parser = new JsonParser();
			try{
				JsonElement jE =  parser.parse(content_rs);
				if(cAPI.checkHasError(jE)){
					context.BO.ActionError_addAll(cAPI.error(jE));
					return null;
				}else{
					return cAPI.buildResponse(jE);
				}
			}catch(Exception e){
				context.BO.ActionError_add(errorType.errorSystem,"info", "Try catch read Content:"+e.getMessage(), "postAPI_Http#3"+":IndexRowError:"+index_row_error);
				return null;
			}
			
		} catch (IOException e) {
			// MalformedURLException is an IOException, so a bad link also lands here. The built
			// body and headers are stored in the pack for inspection.
			context.BO.ActionError_add(errorType.errorSystem,"info", "Try catch of txPostAPI:"+e.getMessage(), "postAPI_Http#4"+":IndexRowError:"+index_row_error);
			JsonObject data_flow = new JsonObject();
			data_flow.addProperty("str_urlParameters", str_urlParameters);
			data_flow.add("hearder_api", hearder_api);
			context.BO.addPackFo("txPostAPI_http", data_flow);
		}
		return null;
	}
}
