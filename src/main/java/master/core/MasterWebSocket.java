/*
 * WebSocket endpoint at /websocket/{session_webui}. On open it stores the socket in
 * all_session_socket under the session id from the path, and serverSendToClient later pushes text
 * to sockets by that id. Incoming text is either one of two fixed commands that issue a protect
 * key from MasterProcess.protect_post, or a JSON object whose "type" is "chat", which goes to
 * sendChat. sendChat checks the sender against the session's login, stores the message in the
 * relationship's week folder and pushes it to every open socket of each member logged into the
 * same app. It then answers with a status code, and any other message gets an empty reply.
 */
package master.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import master.entity.infoLoginJWebui;
import master.entity.protectPostKey;
import master.lib.libBasicAction;
import master.lib.libSupport;

@ServerEndpoint("/websocket/{session_webui}")
public class MasterWebSocket {

	/**
	 * Keyed by the session id from the socket path, which sendChat matches against the token_webui
	 * of logged-in sessions. Entries stay after a socket closes, so serverSendToClient checks
	 * isOpen before sending.
	 */
	public static ConcurrentHashMap<String, Session> all_session_socket = new ConcurrentHashMap<String, Session>();
	
	@OnMessage
	public String clientSay(@PathParam("session_webui") String session_webui,String name) {
		
		// The two protect commands are matched as exact strings before any JSON parsing.
		switch (name) {
		// protect
		case "#protectPostStart":

			return runProtect(true,session_webui).toString();

		case "#protectPost":

			return runProtect(false,session_webui).toString();

		}
		
		JsonParser parser = new JsonParser();
		try {
			// Malformed text makes parse throw JsonParseException, which falls through to the
			// empty reply; the same exception thrown inside sendChat ends up there too.
			if (parser.parse(name).isJsonObject()) {
				JsonObject ob_name = parser.parse(name).getAsJsonObject();
				if (ob_name != null && ob_name.has("type")) {
					switch (ob_name.get("type").getAsString()) {
					case "chat":					
						return sendChat(ob_name,session_webui).toString();
					}
				}
			}
		} catch (JsonParseException e) {
			// a message that is not JSON gets no answer
		}
		
		return "";
		
	}
	JsonObject sendChat(JsonObject ob_,String session_webui) {
		
		JsonParser parser = new JsonParser();
		
		// #401 stays when the sender check fails, when "id" is missing, or when no member other
		// than the sender is reached. #404 is set when the relationship is empty, resolves outside
		// its folders, or does not include the sender. #027 is set once at least one member other
		// than the sender had sessions for the app.
		String _status_mess_ = "#401";
		
		JsonObject rs_temp_ = new JsonObject();
		rs_temp_.add("data_chat", ob_);
		
		// the sender must be the user logged in on this socket's session
		String user_session_ = libBasicAction.getInfoSession(session_webui).user_id;
		if(!ob_.has("relationship") || !ob_.has("user_create") || !ob_.has("app")
				|| user_session_.equals("") || !ob_.get("user_create").getAsString().equals(user_session_)) {			
			
		} else {
			String relationship = ob_.get("relationship").getAsString();
			String app_ = ob_.get("app").getAsString();
			String user_create = ob_.get("user_create").getAsString();
			String chat_content_base_ = MasterProcess.server_cg_path+"/chat/content/";
			String chat_relationship_base_ = MasterProcess.server_cg_path+"/chat/relationship/";
			// Both isInsideFolder checks reject relationship values such as "../x" that would
			// resolve outside the chat folders.
			if(!relationship.equals("")
					&& isInsideFolder(chat_content_base_, chat_content_base_+relationship+"/")
					&& isInsideFolder(chat_relationship_base_, chat_relationship_base_+relationship+".json")
					&& isInRelationship(chat_relationship_base_+relationship+".json", user_create)) {
				String folder_content_ = MasterProcess.server_cg_path+"/chat/content/"+relationship+"/";
				libBasicAction.check_create_Folder(folder_content_);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				// Messages are grouped in a subfolder named by the server's current week of the
				// year, for example week 7 gives ".../chat/content/r1//7/".
				folder_content_ += "/"+calendar.get(Calendar.WEEK_OF_YEAR)+"/";
				libBasicAction.check_create_Folder(folder_content_);
				// Without an "id", or with one that would resolve outside the week folder, nothing
				// is stored or sent.
				if(ob_.has("id") && isInsideFolder(folder_content_, folder_content_+"/"+ob_.get("id").getAsString()+".json")) {
					folder_content_+="/"+ob_.get("id").getAsString()+".json";
					libBasicAction.PersistData_create(null,folder_content_, ob_.toString());
					
					//START //STORE //SEND MS
					//read content relationship
					String file_relationship = libBasicAction.PersistData_read(null,MasterProcess.server_cg_path+"/chat/relationship/"+relationship+".json");
					// The relationship file is read and parsed again here after isInRelationship
					// has already read it.
					JsonArray json_relationship = parser.parse(file_relationship).getAsJsonArray();
					if(json_relationship != null) {
						
						for (int i = 0; i < json_relationship.size(); i++) {
							JsonObject ob__relationship = json_relationship.get(i).getAsJsonObject();
							// Each member entry names a user under "admin" or "user"; when both
							// keys are present, "user" wins.
							if(ob__relationship.has("admin") || ob__relationship.has("user")) {
								String user_id = "";
								if(ob__relationship.has("admin")) {
									user_id = ob__relationship.get("admin").getAsString();
								}
								if(ob__relationship.has("user")) {
									user_id = ob__relationship.get("user").getAsString();
								}
								
								if(!user_id.equals("") && MasterProcess.session_web.containsKey(user_id) && MasterProcess.session_web.get(user_id).containsKey(app_)) {
									
									
									//Loop send chat 
									HashMap<String, infoLoginJWebui> all_token = MasterProcess.session_web.get(user_id).get(app_);
				
									boolean has_send = false;
									
										Iterator<Map.Entry<String, infoLoginJWebui>> ite_server = all_token.entrySet().iterator();
										while (ite_server.hasNext()) {
											Map.Entry<String, infoLoginJWebui> entry = ite_server.next();
											// Every token the member has for this app gets the
											// message, including the sender's own sessions.
											serverSendToClient(entry.getValue().token_webui,libSupport.createFoQuick("#sys:fo-chat-showChat", ob_).toString());
											//If one send, return #027
											if(!has_send) {
												// Only delivery to a member other than the sender
												// counts, and once one member sets #027 no later
												// member resets it.
												if(!user_id.equals(user_create)) {
													has_send = true;
												}
											}
										}
									
									if(has_send) {
										_status_mess_ = "#027";
									} 
								} 
							}
							
						}
					}
					//END //STORE //SEND MS
									
				} 
				
			} else {
				_status_mess_ = "#404";
			}
		}
		
		rs_temp_.addProperty("statusSend", _status_mess_);
		
		return libSupport.createFoQuick("#sys:fo-chat-statusSend", rs_temp_);
	}
	/**
	 * Returns true when any object in the relationship array has "admin" or "user" equal to
	 * user_id. A file that is not an array gives false, and one that cannot be parsed throws
	 * JsonParseException up to clientSay.
	 */
	private static boolean isInRelationship(String file_relationship, String user_id) {
		JsonElement json_relationship = new JsonParser().parse(libBasicAction.PersistData_read(null, file_relationship));
		if (json_relationship.isJsonArray()) {
			for (JsonElement member_ : json_relationship.getAsJsonArray()) {
				if (member_.isJsonObject() && (user_id.equals(libSupport.getKeyJsonStr(member_.getAsJsonObject(), "admin"))
						|| user_id.equals(libSupport.getKeyJsonStr(member_.getAsJsonObject(), "user")))) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
	 * The trailing separator stops a sibling such as "content2" from matching base "content", and
	 * it also rejects the base path itself. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String base_folder, String path) {
		try {
			String base_ = new File(base_folder).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base_);
		} catch (IOException e) {
			return false;
		}
	}
	/***
	 * 
	 * @param isStart
	 * @param session_webui
	 * @return Execute protect key
	 */
	JsonObject runProtect(boolean isStart,String session_webui) {
		
		JsonObject rs_temp_ = new JsonObject();
		// A session that already has a protectPostKey gets the result of resetKey; a new session
		// first gets a fresh key stored. Both commands therefore issue a key, and only the reply
		// tag differs.
		if (MasterProcess.protect_post.containsKey(session_webui)) {
			rs_temp_.addProperty("key_protect", MasterProcess.protect_post.get(session_webui).resetKey());
		} else {
			protectPostKey pP_start = new protectPostKey();
			MasterProcess.protect_post.put(session_webui, pP_start);
			rs_temp_.addProperty("key_protect", pP_start.getProtectCurrent());
		}

		if (isStart) {
			return libSupport.createFoQuick("#sys:fo-protect-start", rs_temp_);
		} else {
			return libSupport.createFoQuick("#sys:fo-protect-key", rs_temp_);
		}

	}
	
	/**
	 * Sends synchronously through getBasicRemote. Unknown tokens and closed sockets are skipped
	 * without notice, and send errors are only printed.
	 */
	public static void serverSendToClient(String token_webui,String info_) {		
		if(all_session_socket.containsKey(token_webui)) {
			try {
				if(all_session_socket.get(token_webui)!=null && all_session_socket.get(token_webui).isOpen()) {
					all_session_socket.get(token_webui).getBasicRemote().sendText(info_);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
	
	@OnOpen
	public void openConnectWebSocket(@PathParam("session_webui") String session_webui, Session session) {		
		// A reconnect with the same session id replaces the earlier socket in the map.
		all_session_socket.put(session_webui, session);
		
	}
	@OnClose
	public void closeConnectWebSocket(CloseReason reason) {		
	}
}
