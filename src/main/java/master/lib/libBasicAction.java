/*
 * Static helpers that store and fetch configuration text either on disk or in a JPA table, and
 * that manage the in-memory login sessions held in MasterProcess. The flag
 * MasterProcess.database_system_core_active is read again at each call to choose the back end, so
 * flipping it changes where later reads and writes go. Session state lives in two shared maps:
 * session_web nests user id, then app code, then token, and session_web_dir maps a token back to
 * its "app" and "user_id". addInfoLogin fills both maps, getInfoSession reads through both, and
 * changeAppOfLogin moves records out of the "login" bucket while keeping the directory in step.
 * The PersistData_* and PersistUserConfig_* methods are the switching front ends over file helpers
 * and dbj_* helpers, and dbj_getPath turns absolute paths into the keys stored in the table.
 */
package master.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.jits.jwebui.sys.Sysconfiguration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import jwebui.entity.infoUserLogin;
import jwebui.entity.tokenStatus;
import jwebui.objectContext.jwebuiObjectContext;

import master.core.MasterProcess;
import master.core.MasterWebSocket;
import master.database.SysConfigurationService;
import master.database.SysUserService;
import master.entity.infoLoginJWebui;

import org.apache.commons.io.FilenameUtils;

/**
 * Has no instance state; every member is static and works on MasterProcess fields, so all callers
 * share the same session maps.
 */
public class libBasicAction {
// JWEBUI BASIC ACTION

	private static String getFile(jwebuiObjectContext context, String file_path) {
		// Returns an empty string for a wildcard path, a missing file or a read error, so callers
		// cannot tell an empty file from a failure; the last two are logged through
		// showErrorForDev.
		String rs_ = "";
		// Paths containing '*' are turned away before Paths.get is reached.
		if (file_path.contains("*")) {
			return rs_;
		}
		try {
			Path path = Paths.get(file_path);
			if (Files.exists(path)) {
				// Reads the whole file into memory and decodes it as UTF-8.
				rs_ = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
			} else {
				libSupport.showErrorForDev(null, "file_path:" + file_path);
			}
		} catch (IOException e) {
			libSupport.showErrorForDev(e, "file_path:" + file_path);
		}
		return rs_;
	}

	/**
	 * FileWriter creates or truncates the file and encodes with the platform default charset; a
	 * missing parent folder ends in the IOException branch and false.
	 */
	public static boolean writeFile(jwebuiObjectContext context, String urlfile, String _content) {
		// try-with-resources flushes and closes before the true result leaves the method, so a
		// failure on close is also reported as false.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(urlfile))) {
			bw.write(_content);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static Boolean deleteFile(jwebuiObjectContext context, String file_name) {
		// With the database back end on, the path is treated as a table key and handed to
		// dbj_delete; otherwise false covers both a file that was not deleted and any exception.
		if (MasterProcess.database_system_core_active) {
			return dbj_delete(context, file_name);
		} else {
			try {
				File f = new File(file_name);
				if (f.delete()) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;

	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty folder; the result reports only
	 * the delete of the given directory itself, and failures on children are ignored.
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			// listFiles returns null for a plain file or on an I/O error, in which case only the
			// final delete runs.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}

	public static Boolean deleteFolder(jwebuiObjectContext context, String folder_path) {
		if (MasterProcess.database_system_core_active) {
			return dbj_deleteFolder(context, folder_path);
		} else {
			File directory = new File(folder_path);
			return deleteDirectory(directory);

		}
	}

	/**
	 * Hashes a fixed prefix, the user id, '#' and the password, so the same password gives
	 * different hashes for different users; returns 32 lowercase hex digits, or an empty string if
	 * MD5 is unavailable.
	 */
	public static String encryptPassword(String user_id, String user_pass) {
		String code_password = "salt.example" + user_id + "#" + user_pass;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the same input must be hashed under
			// the same charset to match stored values.
			byte[] messageDigest = md.digest(code_password.getBytes());
			// Signum 1 reads the 16 digest bytes as a non-negative number.
			BigInteger no = new BigInteger(1, messageDigest);
			String hashtext = no.toString(16);
			// toString(16) drops leading zeros: a digest whose first byte is 0x0a prints as 31
			// digits starting "a", and one pass here restores "0a" and length 32.
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
			return hashtext;
		} catch (NoSuchAlgorithmException e) {
			libSupport.getException("libBasicAction", "getMD5", e);
			return "";
		}
	}

	/**
	 * Resolves the token through session_web_dir to its user and app, then walks session_web; if
	 * any level is missing it returns a new empty infoLoginJWebui, never null.
	 */
	public static infoLoginJWebui getInfoSession(String token_webui) {
		infoLoginJWebui ob_ = new infoLoginJWebui();

		if (MasterProcess.session_web_dir.containsKey(token_webui)) {
			HashMap<String, String> info_dir = MasterProcess.session_web_dir.get(token_webui);
			String user_id = info_dir.get("user_id");
			String app = info_dir.get("app");
			if (MasterProcess.session_web.containsKey(user_id)) {
				if (MasterProcess.session_web.get(user_id).containsKey(app)) {
					if (MasterProcess.session_web.get(user_id).get(app).containsKey(token_webui)) {
						ob_ = MasterProcess.session_web.get(user_id).get(app).get(token_webui);
					}
				}
			}
		}
		return ob_;
	}

	/**
	 * Moves every session this user still has under the app code "login" to app_code_new, renaming
	 * each record, restarting its expiry timer for the new app and repointing its token in
	 * session_web_dir.
	 */
	public static void changeAppOfLogin(String app_code_new, String user_id, String server_cg_path, String domain_,
			infoUserLogin info_user) {
		if (MasterProcess.session_web.containsKey(user_id)) {
			if (MasterProcess.session_web.get(user_id).containsKey("login")) {
				// remove detaches the bucket first, so the moved records are no longer reachable
				// under "login" whatever happens below.
				HashMap<String, infoLoginJWebui> data__ = MasterProcess.session_web.get(user_id).remove("login");
				String token_webui = "";
				for (Map.Entry<String, infoLoginJWebui> entry : data__.entrySet()) {
					data__.get(entry.getKey()).app_name = app_code_new;
					data__.get(entry.getKey()).info.app = app_code_new;
					data__.get(entry.getKey()).setTimerExpiredTime(server_cg_path, domain_, app_code_new, info_user);
					token_webui = entry.getValue().token_webui;
					// Only non-empty tokens are looked up in the directory.
					if (!token_webui.equals("")) {
						if (MasterProcess.session_web_dir.containsKey(token_webui)) {
							// An existing directory entry without an "app" key is left unchanged.
							if (MasterProcess.session_web_dir.get(token_webui).containsKey("app")) {
								MasterProcess.session_web_dir.get(token_webui).put("app", app_code_new);
							}
						}
					}
				}
				// putAll merges into the existing bucket; a token already present there is
				// replaced by the moved record.
				if (MasterProcess.session_web.get(user_id).containsKey(app_code_new)) {
					MasterProcess.session_web.get(user_id).get(app_code_new).putAll(data__);
				} else {
					// Otherwise the detached map itself becomes the new app's bucket.
					MasterProcess.session_web.get(user_id).put(app_code_new, data__);
				}

			}
		}
	}

	/**
	 * Loads a JSON object from a ".json" path; a row or file with any other extension is deleted
	 * instead of read, and the result is null.
	 */
	public static JsonObject getFileJsonObject_ext_json(jwebuiObjectContext context, String url) {
		try {
			if (MasterProcess.database_system_core_active) {
				// dbj_getFileInFolder gives null when no row matches or the query fails, which
				// falls through to the final null.
				Sysconfiguration file = dbj_getFileInFolder(url);
				if (file != null) {
					String file_name = file.getFileName();
					if (file_name.endsWith(".json")) {
						JsonParser parser = new JsonParser();
						return parser.parse(file.getContent()).getAsJsonObject();
					} else {
						dbj_delete(context, url);
					}
				}
			} else {
				File directory = new File(url);
				if (!directory.exists()) {
					return null;
				}
				// getExtension returns the text after the last dot without the dot, and this test
				// is case-sensitive.
				if (!FilenameUtils.getExtension(url).equals("json")) {
					directory.delete();
					return null;
				}
				String content = new String(Files.readAllBytes(directory.toPath()), StandardCharsets.UTF_8);
				// In file mode an empty file or a top level that is not an object both give null.
				if (content.equals("")) {
					return null;
				} else {
					JsonParser parser = new JsonParser();
					JsonElement json_data = parser.parse(content);
					if (!json_data.isJsonObject()) {
						return null;
					} else {
						return json_data.getAsJsonObject();
					}
				}
			}
		} catch (IOException | JsonParseException e) {
			// Read and parse errors are logged only in dev mode; the caller always gets null.
			if (MasterProcess.isDev) {
				libSupport.showErrorForDev(e,
						"getFileJsonObject url=>" + url + " - IOException" + e.getMessage());
			}
			return null;
		}
		return null;
	}
	/**
	 * Same flow as getFileJsonObject_ext_json, but for ".txt" paths whose content is parsed as
	 * JSON; other extensions are deleted.
	 */
	public static JsonObject getFileJsonObject_ext_data(jwebuiObjectContext context, String url) {
		try {
			if (MasterProcess.database_system_core_active) {
				Sysconfiguration file = dbj_getFileInFolder(url);
				if (file != null) {
					String file_name = file.getFileName();
					if (file_name.endsWith(".txt")) {
						JsonParser parser = new JsonParser();
						return parser.parse(file.getContent()).getAsJsonObject();
					} else {
						dbj_delete(context, url);
					}
				}
			} else {
				File directory = new File(url);
				if (!directory.exists()) {
					return null;
				}
				if (!FilenameUtils.getExtension(url).equals("txt")) {
					directory.delete();
					return null;
				}
				String content = new String(Files.readAllBytes(directory.toPath()), StandardCharsets.UTF_8);
				if (content.equals("")) {
					return null;
				} else {
					JsonParser parser = new JsonParser();
					JsonElement json_data = parser.parse(content);
					if (!json_data.isJsonObject()) {
						return null;
					} else {
						return json_data.getAsJsonObject();
					}
				}
			}
		} catch (IOException | JsonParseException e) {
			if (MasterProcess.isDev) {
				libSupport.showErrorForDev(e,
						"getFileJsonObject url=>" + url + " - IOException" + e.getMessage());
			}
			return null;
		}
		return null;
	}
	/**
	 * Sets the status only when user, app and token all exist in session_web; otherwise it does
	 * nothing, and session_web_dir is never touched.
	 */
	public static void setStatusToken(String user_id,String app_,String token_jwebui,String status_token) {
			if (MasterProcess.session_web.containsKey(user_id)) {
				if (MasterProcess.session_web.get(user_id).containsKey(app_)) {
					if(MasterProcess.session_web.get(user_id).get(app_).containsKey(token_jwebui)) {
						MasterProcess.session_web.get(user_id).get(app_).get(token_jwebui).status=status_token;
					}
				}
			}
	}

	/**
	 * mkdirs also creates missing parent folders; its result is ignored.
	 */
	public static void check_create_Folder(String folder_order) {
		File directory = new File(folder_order);
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}

	/**
	 * A random UUID string; addInfoLogin uses it as the session token.
	 */
	public static String createID() {
		return UUID.randomUUID().toString();
	}


	/**
	 * Starts from the current epoch millis followed by a random number below 6,000,000, then
	 * replaces digit pairs from 01 to 29 with letters from list_content, copying the other digits,
	 * so the length of the result varies.
	 */
	public static String autoId() {
		String d = String.valueOf(System.currentTimeMillis());
		Random rand = new Random();
		String s = d + rand.nextInt(6000000);
		char[] alphabet = s.toCharArray();
		String s_new = "";
		char[] list_content = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		for (int i = 0; i < alphabet.length; i++) {
			// Each character is a decimal digit, since the string is built only from a positive
			// time and a non-negative random number.
			int num_10 = Integer.parseInt(String.valueOf(alphabet[i]));
			// A pair must start with 0, 1 or 2, so its value is at most 29: "17" gives index 17,
			// 'r', and "05" gives 'f', so "1705" becomes "rf".
			if (num_10 >= 0 && num_10 <= 2) {
				if (alphabet.length > i + 1) {
					int num_0 = Integer.parseInt(String.valueOf(alphabet[i + 1]));
					int num = (num_10 * 10) + num_0;
					// Index 0 is excluded, so "00" is not replaced and its first '0' is copied,
					// then the next digit starts a new pair.
					if (num > 0 && num < list_content.length) {
						s_new += String.valueOf(list_content[num]);
						// Skips the second digit, which the letter already stands for.
						i++;
						continue;
					}
				}
			}
			s_new += String.valueOf(alphabet[i]);
		}
		return s_new;
	}

	/**
	 * Walks the folder recursively and wraps each loaded object as {table_code: object}; entries
	 * from subfolders are flattened into the same array.
	 */
	public static JsonArray listFiles_dataJson_ForFolder(jwebuiObjectContext context, File folder, String table_code) {
		JsonArray arr_data = new JsonArray();
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				arr_data.addAll(listFiles_dataJson_ForFolder(context, fileEntry, table_code));
			} else {
				// In file mode getFileJsonObject_ext_data deletes any file without a ".txt"
				// extension while walking.
				JsonObject content_json = getFileJsonObject_ext_data(context, fileEntry.getPath());
				if (content_json != null) {
					JsonObject data_table = new JsonObject();
					data_table.add(table_code, content_json);
					arr_data.add(data_table);
				}
			}
		}
		return arr_data;
	}
	
	/**
	 * Same move as the overload above, but the config path, domain alias and login info come from
	 * context.
	 */
	public static void changeAppOfLogin(jwebuiObjectContext context, String app_code_new, String user_id) {
		if (MasterProcess.session_web.containsKey(user_id)) {
			if (MasterProcess.session_web.get(user_id).containsKey("login")) {
				HashMap<String, infoLoginJWebui> data__ = MasterProcess.session_web.get(user_id).remove("login");
				String token_webui = "";
				for (Map.Entry<String, infoLoginJWebui> entry : data__.entrySet()) {
					data__.get(entry.getKey()).app_name = app_code_new;
					data__.get(entry.getKey()).info.app = app_code_new;
					data__.get(entry.getKey()).setTimerExpiredTime(context.infoSystem.getServerConfigPath(),
							context.infoApp.getDomainAlias(), app_code_new,context.infoUser.getUserLogin());
					token_webui = entry.getValue().token_webui;
					if (!token_webui.equals("")) {
						if (MasterProcess.session_web_dir.containsKey(token_webui)) {
							if (MasterProcess.session_web_dir.get(token_webui).containsKey("app")) {
								MasterProcess.session_web_dir.get(token_webui).put("app", app_code_new);
							}
						}
					}
				}
				if (MasterProcess.session_web.get(user_id).containsKey(app_code_new)) {
					MasterProcess.session_web.get(user_id).get(app_code_new).putAll(data__);
				} else {
					MasterProcess.session_web.get(user_id).put(app_code_new, data__);
				}
			}
		}
	}

	/**
	 * Registers a new session under a fresh UUID token in both session_web and session_web_dir,
	 * and fills only the blank fields of the context's user login.
	 */
	public static infoUserLogin addInfoLogin(jwebuiObjectContext context, String user_id_find,
			String app, String email_, JsonArray role_user,JsonObject info) {
		// Creates the user's app map on first login so the lookups below can use get without a
		// null check.
		if (!MasterProcess.session_web.containsKey(user_id_find)) {
			HashMap<String, HashMap<String, infoLoginJWebui>> ob_sesion = new HashMap<String, HashMap<String, infoLoginJWebui>>();
			MasterProcess.session_web.put(user_id_find, ob_sesion);
		}

		// Create infoLogin
		String token_webui =createID();
		
		infoLoginJWebui session_info_new = new infoLoginJWebui();
		session_info_new.app_name = app;
		session_info_new.email = email_;	
		// String.valueOf stores the roles as their JSON text.
		session_info_new.role_user = String.valueOf(role_user);
		session_info_new.user_id = user_id_find;
		infoUserLogin info_user=context.infoUser.getUserLogin();
		if(info_user.user_id.equals("")) {
			info_user.user_id=user_id_find;
		}
		if(info_user.email.equals("")) {
			info_user.email=email_;
		}
		if(info_user.app.equals("")) {
			info_user.app=app;
		}
		// A token already set on the context is kept, so the returned object may carry a different
		// token than the session created here.
		if(info_user.token.equals("")) {
			info_user.token=token_webui;
		}
		session_info_new.info.setJson(info);
		session_info_new.token_webui = token_webui;
		session_info_new.status = tokenStatus.tokenActive.t;
		// Login time in epoch milliseconds.
		session_info_new.logined = System.currentTimeMillis();
		if (MasterProcess.session_web.get(user_id_find).containsKey(app)) {
			MasterProcess.session_web.get(user_id_find).get(app).put(token_webui, session_info_new);
		} else {
			HashMap<String, infoLoginJWebui> session_app_new = new HashMap<String, infoLoginJWebui>();
			session_app_new.put(token_webui, session_info_new);
			MasterProcess.session_web.get(user_id_find).put(app, session_app_new);
		}
		// The directory entry is what getInfoSession and changeAppOfLogin use to find this token's
		// user and app.
		HashMap<String, String> dir_ = new HashMap<String, String>();
		dir_.put("app", app);
		dir_.put("user_id", user_id_find);
		MasterProcess.session_web_dir.put(token_webui, dir_);
		return info_user;
	}
	
	/**
	 * Builds {"fo":[{"txcode":txCode,"input":foInput}]}, a list holding one action.
	 */
	public static JsonObject createFoQuick(String txCode,JsonObject foInput) {
		JsonObject rs_=new JsonObject();
		JsonArray list_action=new JsonArray();
		JsonObject fo_one=new JsonObject();
		fo_one.addProperty("txcode", txCode);
		fo_one.add("input", foInput);
		list_action.add(fo_one);
		rs_.add("fo", list_action);
		return rs_;
	}

	/**
	 * Sends the JSON text to the client that MasterWebSocket maps to this token.
	 */
	public static void sendFoToWebsocket(JsonObject _fo_,String token_webui) {
		MasterWebSocket.serverSendToClient(token_webui, _fo_.toString());
	}

	/**
	 * Collects every file whose content parses to a JSON object, keyed by bare file name, so
	 * same-named files in different subfolders overwrite each other and the one visited later
	 * wins.
	 */
	public static HashMap<String, JsonObject> listFiles_data_ForFolder(jwebuiObjectContext context, File folder) {
		HashMap<String, JsonObject> arr_data = new HashMap<String, JsonObject>();
		JsonParser parser=new JsonParser();
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				arr_data.putAll(listFiles_data_ForFolder(context, fileEntry));
			} else {
				// getFile returns an empty string on failure, and such files are skipped.
				String content_ = getFile(context, fileEntry.getPath());
				if (!content_.equals("")) {
					try {
						JsonElement content_json = parser.parse(content_);
						if (content_json.isJsonObject()) {
							arr_data.put(fileEntry.getName(), content_json.getAsJsonObject());
						}
					} catch (JsonParseException e) {
						// a file that is not JSON is left out
					}
				}
			}
		}
		return arr_data;
	}

		/**
		 * Turns an absolute path into the table key: backslashes become slashes, each occurrence
		 * of the server config path is removed, and one trailing slash is dropped.
		 */
		public static String dbj_getPath(String file_path) {
			if (file_path == null)
				return null;
			String server_path = MasterProcess.server_cg_path.replace("\\", "/");
			String db_path = file_path.replace("\\", "/");
			// With a server path of "C:\cfg\", "C:\cfg\app\x.json" becomes "app/x.json".
			db_path = db_path.replace(server_path, "");
			// A folder path such as "C:\cfg\app\" ends as "app" after this step.
			if (db_path.lastIndexOf("/") == db_path.length() - 1) {
				db_path = db_path.substring(0, db_path.lastIndexOf("/"));
			}
			return db_path;
		}

		/**
		 * Any read or parse exception is logged and gives null.
		 */
		public static JsonObject dbj_getFileJSON(String file_path) {
			try {
				String file_content = PersistData_read(null, file_path);
				return libSupport.JsonParser(file_content);
			} catch (Exception e) {
				libSupport.showErrorForDev(e, "file_path:" + file_path);
				return null;
			}

		}

		/**
		 * getSingleResult throws on zero or several matching rows; both are logged and give null,
		 * and the EntityManager is closed in every case.
		 */
		public static Sysconfiguration dbj_getFileInFolder(String file_full_path) {

			Sysconfiguration dbj_files = null;
			EntityManager eM = null;
			try {
				String fullPath = dbj_getPath(file_full_path);
				eM = libSupport.getJPASystem();
				dbj_files = eM
						.createQuery("SELECT u FROM Sysconfiguration u WHERE u.fullPath = :fullPath",
								Sysconfiguration.class)
						.setParameter("fullPath", fullPath).getSingleResult();

			} catch (Exception e) {
				libSupport.showLogForDev(libBasicAction.class.getName() + ".dbj_getFolderDat", e.getMessage());
			} finally {
				if (eM != null) {
					eM.close();
				}
			}
			return dbj_files;
		}

		/**
		 * True when at least one row has this folderPath; a query error is logged and gives false.
		 */
		public static boolean dbj_isHasFolder(jwebuiObjectContext context, String folder_path) {
			EntityManager eM = null;
			Boolean func_status = false;
			try {
				folder_path = dbj_getPath(folder_path);
				eM = libSupport.getJPASystem();
				Boolean isEmty = eM.createQuery("SELECT u FROM Sysconfiguration u WHERE u.folderPath = :path",
						Sysconfiguration.class).setParameter("path", folder_path).getResultList().isEmpty();
				func_status = !isEmty;
			} catch (Exception e) {
				libSupport.showErrorForDev(e, "folder_path :" + folder_path);
			} finally {
				if (eM != null) {
					eM.close();
				}
			}
			return func_status;
		}

		/**
		 * Deletes the one row whose fullPath matches while holding a pessimistic write lock in the
		 * transaction; no match or several matches make getSingleResult throw, which rolls back
		 * and returns false.
		 */
		public static boolean dbj_delete(jwebuiObjectContext context, String file_path) {
			file_path = dbj_getPath(file_path);
			EntityManager eM = libSupport.getJPASystem();
			Boolean func_status = false;
			try {
				eM.getTransaction().begin();
				Sysconfiguration dbj_row = eM
						.createQuery("SELECT u FROM Sysconfiguration u WHERE u.fullPath=?1", Sysconfiguration.class)
						.setParameter(1, file_path).setLockMode(LockModeType.PESSIMISTIC_WRITE).getSingleResult();

				if (dbj_row != null) {
					eM.remove(dbj_row);
				}
				eM.getTransaction().commit();
				func_status = true;
			} catch (Exception e) {
				if (eM != null) {
					if (eM.getTransaction().isActive()) {
						eM.getTransaction().rollback();
					}
				}
				libSupport.showErrorForDev(e, "file_path: " + file_path);
			} finally {
				if (eM != null) {
					eM.close();
				}
			}
			return func_status;
		}

		/**
		 * Removes every row that readDatasWithFolder returns in one transaction; eM did not load
		 * those entities, so remove is applied to the managed copy merge returns.
		 */
		public static boolean dbj_deleteFolder(jwebuiObjectContext context, String folder_path) {
			folder_path = dbj_getPath(folder_path);
			EntityManager eM = null;
			try {
				eM = libSupport.getJPASystem();
				List<Sysconfiguration> files = SysConfigurationService.readDatasWithFolder(folder_path);
				if (files != null) {
					eM.getTransaction().begin();
					for (Sysconfiguration file : files) {
						eM.remove(eM.merge(file));
					}
					eM.getTransaction().commit();
				}
			} catch (Exception e) {
				if (eM != null) {
					if (eM.getTransaction().isActive()) {
						eM.getTransaction().rollback();
					}
				}
				// Errors are rolled back and rethrown, so the method either returns true or
				// throws; no throws clause is needed because the try block throws only unchecked
				// exceptions.
				throw e;
			} finally {
				if (eM != null) {
					eM.close();
				}
			}
			return true;
		}

		/**
		 * In file mode writes the text to disk; in database mode always uses
		 * SysConfigurationService.persist_create, only adding a warning when the table type is not
		 * "SysConfigruation".
		 */
		public static boolean PersistData_create(jwebuiObjectContext context, String file_full_path, String content) {
			String data_type = (MasterProcess.database_system_core_active) ? "DATABASE" : "FILE";
			boolean is_saved = false;
			switch (data_type) {
			case "FILE":
				is_saved = writeFile(context, file_full_path, content);
				break;
			case "DATABASE":
				String table_type = libSupport.db_getTableType(file_full_path);
				switch (table_type) {
				case "SysConfigruation":
					is_saved = SysConfigurationService.persist_create(context, file_full_path, content);
					break;

				default:
					libSupport.showErrorForDev(null, "TABLE WARNING=>" + table_type + "==>" + file_full_path);
					is_saved = SysConfigurationService.persist_create(context, file_full_path, content);
					break;
				}
				break;
			}
			return is_saved;
		}

		/**
		 * File mode returns getFile's text, where failures show as an empty string; database mode
		 * reads through SysConfigurationService even for other table types, which are logged.
		 */
		public static String PersistData_read(jwebuiObjectContext context, String file_full_path) {
			String data_type = (MasterProcess.database_system_core_active) ? "DATABASE" : "FILE";
			String file_content = null;
			switch (data_type) {
			case "FILE":
				file_content = getFile(context, file_full_path);
				break;
			case "DATABASE":
				String table_type = libSupport.db_getTableType(file_full_path);
				switch (table_type) {
				case "SysConfigruation":
					file_content = SysConfigurationService.persist_read(context, file_full_path);
					return file_content;
				default:
					file_content = SysConfigurationService.persist_read(context, file_full_path);
					libSupport.showErrorForDev(null, "TABLE ERROR=>" + table_type + "==>" + file_full_path);
					break;
				}
				break;
			}
			return file_content;
		}

		/**
		 * In file mode deleteFile sees the flag off and removes the file from disk; in database
		 * mode only the "SysConfigruation" type is deleted, other types are logged and give false.
		 */
		public static boolean PersistData_delete(jwebuiObjectContext context, String file_full_path) {
			String data_type = (MasterProcess.database_system_core_active) ? "DATABASE" : "FILE";
			boolean isDeleted = false;
			switch (data_type) {
			case "FILE":
				isDeleted = deleteFile(context, file_full_path);
				break;
			case "DATABASE":
				String table_type = libSupport.db_getTableType(file_full_path);
				switch (table_type) {
				case "SysConfigruation":
					isDeleted = SysConfigurationService.delete(context, file_full_path);
					return isDeleted;
				default:
					libSupport.showErrorForDev(null, "TABLE ERROR=>" + table_type + "==>" + file_full_path);
					break;
				}
				break;
			}
			return isDeleted;
		}

		/**
		 * Returns one {file_name, content} object per entry of a folder.
		 */
		public static JsonArray PersistData_reads(jwebuiObjectContext context, String file_full_path) {
			JsonArray datas = new JsonArray();
			String data_type = (MasterProcess.database_system_core_active) ? "DATABASE" : "FILE";
			switch (data_type) {
			case "FILE":
				File directory = new File(file_full_path);
				if (directory.exists()) {
					String[] files = directory.list();
					for (String file_name : files) {
						// The name is appended with no separator, so file_full_path must end with
						// a slash; subfolders fail readAllBytes and are skipped silently.
						File file = new File(file_full_path + file_name);
						try {
							if (file.exists()) {
								JsonObject data = new JsonObject();
								data.addProperty("file_name", file.getName());
								data.addProperty("content",
										new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
								datas.add(data);
							}
						} catch (IOException e) {
						}
					}
				}
				break;
			case "DATABASE":
				String table_type = libSupport.db_getTableType(file_full_path);
				switch (table_type) {
				case "SysConfigruation":
					// The path goes to readDatasWithFolder as given, without dbj_getPath.
					List<Sysconfiguration> files = SysConfigurationService.readDatasWithFolder(file_full_path);
					for (Sysconfiguration file : files) {
						JsonObject data = new JsonObject();
						data.addProperty("file_name", file.getFileName());
						data.addProperty("content", file.getContent());
						datas.add(data);
					}
					return datas;
				default:
					// Unknown table types give an empty array.
					libSupport.showErrorForDev(null, "TABLE ERROR=>" + table_type + "==>" + file_full_path);
					break;
				}
				break;
			}
			return datas;
		}


	/**
	 * File mode reads every ".txt" user file under the app's data/user folder as {table_code:
	 * config}; database mode asks SysUserService.
	 */
	public static JsonArray PersistUserConfig_reads(jwebuiObjectContext context,String domain,String app,String table_code) {
		JsonArray datas= new JsonArray();
		String data_type = (MasterProcess.database_system_core_active) ? "DATABASE" : "FILE";
		switch (data_type) {
		case "FILE": 
			 // Parts are joined directly, so the config path and apps part must carry their own
			 // trailing separators.
			 String file_users=context.infoSystem.getServerConfigPath()+context.infoSystem.getServerApps()+domain+"/"+app+"/data/user/";
			 datas = listFiles_dataJson_ForFolder(context, new File(file_users), table_code);
			 break;
		case "DATABASE":
			SysUserService user_service= new SysUserService();
			datas = user_service.getAllUserConfig(context, domain, app,table_code);
			
			break;
		}
		return datas;
	}
	/**
	 * File mode reads <user_id>.txt in the app's data/user folder; database mode asks
	 * SysUserService.
	 */
	public static JsonObject PersistUserConfig_read(jwebuiObjectContext context,String domain,String app,String user_id) {
		JsonObject user_config=new JsonObject();
		String data_type = (MasterProcess.database_system_core_active) ? "DATABASE" : "FILE";
		switch (data_type) {
		case "FILE": 
			 String file_path=context.infoSystem.getServerConfigPath()+context.infoSystem.getServerApps()+domain+"/"+app+"/data/user/"+user_id+".txt";
			 user_config= libSupport.JsonParser(PersistData_read(context, file_path));
			 break;
		case "DATABASE":
			SysUserService user_service= new SysUserService();
			 user_config=user_service.getUserConfig(context, domain, app, user_id);
			 break;
		}
		return user_config;
	}
	/**
	 * File mode overwrites the user's whole file with the serialized config; database mode uses
	 * createUserConfig_force.
	 */
	public static Boolean PersistUserConfig_update(jwebuiObjectContext context,String domain,String app,String user_id,JsonObject user_config) {
		Boolean func_status=false;
		String data_type = (MasterProcess.database_system_core_active) ? "DATABASE" : "FILE";
		switch (data_type) {
		case "FILE": 
			 String file_path=context.infoSystem.getServerConfigPath()+context.infoSystem.getServerApps()+domain+"/"+app+"/data/user/"+user_id+".txt";
			 func_status= PersistData_create(context, file_path,user_config.toString());
			 break;
		case "DATABASE":
			SysUserService user_service= new SysUserService();
			func_status=user_service.createUserConfig_force(context, domain, app, user_id,user_config);
			 break;
		}
		return func_status;
	}
}
