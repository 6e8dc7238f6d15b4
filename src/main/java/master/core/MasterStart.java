/*
 * Runs the startup checks and copies file-based data into the database. MainStart loads the
 * configuration through MasterProcess, checks that the React template and login pages exist, and
 * prints host, license and JPA status. It then lists the problems gathered in error_start.
 * convertFileToDatabase first walks the sys user folder and then the whole server_cg_path tree
 * with listFiles_dataJson_ForFolder. That method recurses into folders not on the ignore list and
 * turns each file into user, password, PIN or user-config records through SysUserService, or else
 * into a stored configuration through SysConfigurationService. The counters and error arrays are
 * instance fields, so they accumulate across both walks and across repeated calls on the same
 * object.
 */
package master.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import master.database.SysConfigurationService;
import master.database.SysUserService;
import master.lib.libBasicAction;
import master.lib.libSupport;

public class MasterStart {

	// error convert database
	int convert_count = 0;
	/**
	 * Gets the normalized path of every folder skipped by an ignore name. Folders below a skipped
	 * one are never visited, so they are not listed.
	 */
	JsonArray convert_ignore = new JsonArray();
	/**
	 * Paths of files, or of folders whose walk threw, that failed to convert. The report built in
	 * convertFileToDatabase lists these.
	 */
	JsonArray error_convert = new JsonArray();
	/**
	 * Names of failed startup checks. They are printed at the end of MainStart, and startup
	 * carries on regardless.
	 */
	JsonArray error_start = new JsonArray();
	JsonArray warning_start = new JsonArray();

	public void MainStart() {
		MasterProcess mP = new MasterProcess();

		// Runs before the checks below, which read MasterProcess settings and mP.configWizData.
		mP.deploySuccess_loadConfig();
		System.out.println("System.out.println(\"vvvvvvvvvvvvvvvvvvvvvvvv|-> SYSTEM START <-|vvvvvvvvvvvvvvvvvvvvvvvv\");");
		System.out.println("|->Java Version:" + System.getProperty("java.version"));

		/// kiem rect templated, login
		System.out.println("==========|-> LOADING REACT TEMPLATE");
		String template_html_index_script = libSupport
				.getFile(MasterProcess.server_template + "/index.html");
		// Only an empty string counts as a missing page. The failure is recorded, and startup
		// continues.
		if (!template_html_index_script.equals("")) {
			System.out.println("|-> React template ok");
		} else {
			error_start.add("React template");
			System.out.println("Not found React template. Pls, Check physical path: " + MasterProcess.server_template
					+ "/index.html");
		}

		System.out.println("==========|-> LOADING REACT LOGIN");
		String login_html_index_script = libSupport
				.getFile(MasterProcess.server_login + "/index.html");
		if (!login_html_index_script.equals("")) {
			System.out.println("|-> React Login ok");
		} else {
			error_start.add("React login");
			System.out.println("Not found React Login. Pls, Check physical path: " + MasterProcess.server_login
					+ "/index.html");
		}

		String server_ip = "";
		String server_port = "";
		// get IP address
		try {

			// If the lookup fails, server_ip stays "" and the context block below is not printed.
			// It is printed only when both the IP and the port are known.
			server_ip = InetAddress.getLocalHost().getHostAddress();

		} catch (UnknownHostException e) {

		}

		if (mP.configWizData.has("hostPort"))
			server_port = mP.configWizData.get("hostPort").getAsString();

		if (!server_ip.equals("") && !server_port.equals("")) {
			System.out.println("====* parameter context *=====");
			System.out.println("server ip: " + server_ip);
			System.out.println("server port: " + server_port);
		}

		if (mP.configWizData.has("template_host_dev"))
			System.out
					.println("template_host_dev: " + mP.configWizData.get("template_host_dev").getAsString());

		System.out.println("===============System start parameter static===================");
		new MasterStartStaticForApp().start();

		System.out.println("===============System license dd/MM/yyyy===================");
		System.out.println("SerialNumber PC: " + MasterProcess.license_hd_SerialNumber_inServer);
		JsonObject ViewLicense = mP.startApp_ViewLicense();
		SimpleDateFormat format_date_from_long = new SimpleDateFormat("dd/MM/yyyy");

		// Each list entry is an object whose first key is the app or package code. The value under
		// that key is read as epoch milliseconds and printed as dd/MM/yyyy.
		if (ViewLicense.has("list_app")) {
			JsonArray arr_list_app = ViewLicense.get("list_app").getAsJsonArray();
			for (int i = 0; i < arr_list_app.size(); i++) {
				JsonObject ob_item = arr_list_app.get(i).getAsJsonObject();
				String key_ = getCodeLicense(ob_item);
				System.out.println("App " + key_ + ":" + format_date_from_long.format(ob_item.get(key_).getAsLong()));
			}
		}

		if (ViewLicense.has("list_package")) {
			JsonArray arr_list_package = ViewLicense.get("list_package").getAsJsonArray();
			for (int i = 0; i < arr_list_package.size(); i++) {
				JsonObject ob_item = arr_list_package.get(i).getAsJsonObject();
				String key_ = getCodeLicense(ob_item);
				System.out.println("Package " + key_ + ":" + format_date_from_long.format(ob_item.get(key_).getAsLong()));
			}
		}

		System.out.println("===============System end license===================");

		System.out.println("===============Check JPA System===================");
		// JPA is checked only when the core database is active. A null from getJPASystem is
		// recorded as a start error.
		if (MasterProcess.database_system_core_active) {
			System.out.println("JPA System is run, JPA Code" + MasterProcess.database_system_core_JPA_name);
			if (libSupport.getJPASystem() != null) {
				System.out.println("---CONNECT DATABASE WITH JPA SUCCESSFULLY---");
			} else {
				error_start.add("JPA System Connect Error");
			}

		} else {
			System.out.println("JPA System not run");
		}
		System.out.println("===============End JPA System===================");

		System.out.println("=====================STARTED WITH VERSION 2.1.3=======================");

		if (error_start.size() > 0) {
			System.out.println("START ERROR: " + error_start.size());
			for (int i = 0; i < error_start.size(); i++) {
				System.out.println("|->" + error_start.get(i));
			}
		}

	}

	/**
	 * Returns the first key in iteration order, which for a Gson JsonObject is insertion order. An
	 * object with no keys gives "".
	 */
	private String getCodeLicense(JsonObject ob) {
		for (String key : ob.keySet()) {
			return key;
		}
		return "";
	}

	public Response convertFileToDatabase() {
		System.out.println("vvvvvvvvvvvvvvvvvvvvvvvv|-> START CONVERT DATABASE <-|vvvvvvvvvvvvvvvvvvvvvvvv");
		// Ignore names are separated by ";". The leading ";" gives an empty first name, which the
		// walk skips.
		String CONVERT_IGNORE = ";supportDeployment;monitor;.git";

		// With the core database off, nothing is converted and the report shows only what earlier
		// calls on this object gathered.
		if (MasterProcess.database_system_core_active) {
			try {

				File user_sys = new File(
						MasterProcess.server_cg_path + MasterProcess.system_apps + "domain1/sys/data/user");
				System.out.println("==========|->CONVERT USER SYS");
				System.out.println("|->Running...");
				// The empty second argument is only passed along on recursion and is not otherwise
				// used by the walk.
				listFiles_dataJson_ForFolder(user_sys, "", CONVERT_IGNORE);
				System.out.println("|->Done");

				File conf_ = new File(MasterProcess.server_cg_path);
				System.out.println("==========|->CONVERT ALL");
				System.out.println("|->Running...");
				listFiles_dataJson_ForFolder(conf_, "", CONVERT_IGNORE);
				System.out.println("|->Done");
			} catch (Exception e) {
				// An exception here ends the remaining walk. For example, File.listFiles returns
				// null for a missing folder, so the loop throws and the "CONVERT ALL" pass is
				// skipped.
				System.out.println("error=>" + libSupport.getException("MasterStart", "convertFileToDatabase", e));
				libSupport.showErrorForDev(e, "");
			}
		}
		System.out.println("ERROR TOTAL: " + error_convert.size());
		System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^|-> END CONVERT DATABASE <-|^^^^^^^^^^^^^^^^^^^^^^^^");

		// With three files visited and one failure at path p, the report reads "file total: 3",
		// "file error: 1", then an "error: p" line, followed by the ignore list.
		String result_text = "";
		result_text += "---------- Convert Database info ----------";
		result_text += ("\nINFO |-> file total: " + convert_count);
		result_text += ("\nINFO |-> file error: " + error_convert.size());
		for (int i = 0; i < error_convert.size(); i++) {
			result_text += ("\n                error: " + error_convert.get(i).getAsString());
		}
		result_text += ("\nINFO |-> folder ignore: " + CONVERT_IGNORE);
		for (int i = 0; i < convert_ignore.size(); i++) {
			result_text += ("\n                ignore: " + convert_ignore.get(i).getAsString());
		}
		result_text += "\n---------- Finish ----------";

		Response response = Response.status(200).entity(result_text).build();
		if (MasterProcess.isDev == true) {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			response.getHeaders().add("Access-Control-Allow-Credentials", "true");
			response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
			response.getHeaders().add("Access-Control-Allow-Methods", "GET");
		}
		return response;
	}

	public void listFiles_dataJson_ForFolder(final File folder, String server_cg_path, String CONVERT_IGNORE) {
		Boolean MD5_convert = false;
		System.out.println("convert_count=>" + convert_count);

		SysUserService user_service = new SysUserService();
		// If a nested folder's listFiles returns null, the exception surfaces in the parent's
		// catch below. The folder path is then recorded in error_convert.
		for (final File fileEntry : folder.listFiles()) {
			Boolean migration_status = false;
			Boolean isDirectory = false;
			try {
				if (fileEntry.isDirectory()) {
					isDirectory = true;
					Boolean isIgnore = false;
					String folder_full_path = libSupport.db_getPath(fileEntry.getPath()) + "/";
					String[] list_ignore = CONVERT_IGNORE.split(";");
					for (String folder_ignore : list_ignore) {
						if (!folder_ignore.isEmpty()) {
							// Matching is by substring with a slash on each side, so "monitor"
							// skips ".../app/monitor/" at any depth but not ".../monitoring/".
							if (folder_full_path.contains("/" + folder_ignore + "/")) {
								isIgnore = true;
								convert_ignore.add(folder_full_path);
							}
						}
					}

					if (!isIgnore) {
						listFiles_dataJson_ForFolder(fileEntry, server_cg_path, CONVERT_IGNORE);
					}
				} else {
					// /System/domain1/sys/data/user/adminadmin.json
					convert_count++;
					String file_full_path = fileEntry.getPath();
					String full_path = libBasicAction.dbj_getPath(file_full_path);
					String folder_path = libSupport.db_getFolderPath(file_full_path);

					String domain = libSupport.db_getdomain(full_path);
					// app sys
					// for sys folder app null
					String app = libSupport.db_getApp(file_full_path);

					String file_name = libSupport.db_getFileName(file_full_path);
					// A file name with no dot makes lastIndexOf return -1, so substring throws.
					// The catch below then records the file.
					String file_name_only = file_name.substring(0, file_name.lastIndexOf("."));

					String file_content = libSupport.getFile(file_full_path);

					// A valid JSON object or array is rewritten in compact form. Other content,
					// such as a plain-text password, is kept as read. The read-back comparison at
					// the end uses this normalized text.
					try {
						JsonParser parser = new JsonParser();
						JsonObject file_json = parser.parse(file_content).getAsJsonObject();
						file_content = file_json.toString();
					} catch (Exception e) {
						try {
							JsonParser parser = new JsonParser();
							JsonArray file_json = parser.parse(file_content).getAsJsonArray();
							file_content = file_json.toString();
						} catch (Exception e2) {

						}
					}

					// Stays true only if no rule below claims the file. Several rules can match
					// one file, and migration_status keeps the result of the last one that ran.
					Boolean isJwebuiConfig = true;

					// A file directly inside a sys/data/user folder normally meets this test and
					// also the folder_path test below. It then produces both a user record and a
					// user-config record.
					if (full_path.contains("/sys/data/user")) {
						isJwebuiConfig = false;
						JsonParser parser = new JsonParser();
						JsonObject user_info = parser.parse(file_content).getAsJsonObject();
						String user_id = user_info.get("user_id").getAsString();
						migration_status = user_service.createUser_force(null, domain, user_id, user_info);
					}

					// The password, PIN and other /data/user rules use this fixed domain, not the
					// domain taken from the path.
					String FIX_DOMAIN = "domain1";

					// The file name without its extension is the email used to find the user id,
					// and the file content is the password. An unknown email leaves
					// migration_status false, so the file is counted as an error.
					if (full_path.startsWith("/email_pass")) {
						isJwebuiConfig = false;
						String user_id = user_service.getUserIdWithEmail(null, FIX_DOMAIN, file_name_only);
						String pass = file_content;
						if (MD5_convert) {
							pass = libBasicAction.encryptPassword(user_id, file_content);
							libBasicAction.writeFile(null, file_full_path, pass);
						}
						if (user_id != null) {
							migration_status = user_service.createPassword_force(null, FIX_DOMAIN, user_id, pass);
						} else {
							libSupport.showErrorForDev(null, "URL==>" + file_full_path);
						}

					}

					if (full_path.startsWith("/email_pin")) {
						isJwebuiConfig = false;
						// The file name itself is taken as the user id, and the content is stored
						// as the PIN.
						String user_id = file_name_only;
						migration_status = user_service.createPin_force(null, FIX_DOMAIN, user_id, file_content);

					}

					if (folder_path.endsWith("sys/data/user")) {
						isJwebuiConfig = false;
						JsonParser parser = new JsonParser();
						JsonObject user_config = parser.parse(file_content).getAsJsonObject();
						String user_id = user_config.get("user_id").getAsString();
						migration_status = user_service.createUserConfig_force(null, domain, app, user_id, user_config);
					} else if (folder_path.endsWith("/data/user")) {
						isJwebuiConfig = false;
						JsonParser parser = new JsonParser();
						JsonObject user_config = parser.parse(file_content).getAsJsonObject();
						String user_id = user_config.get("user_id").getAsString();
						if (user_service.isHasUser(null, FIX_DOMAIN, user_id)) {
							migration_status = user_service.createUserConfig_force(null, domain, app, user_id,
									user_config);
						} else {
							libSupport.createErrorSystem(null, "ERROR_LOG", "CONVERT_DATABASE",
									"e#userid_config_notfound | File name: " + file_full_path);
						}
					}

					if (folder_path.endsWith("/user_config")) {
						isJwebuiConfig = false;
						JsonParser parser = new JsonParser();
						JsonObject user_config = parser.parse(file_content).getAsJsonObject();
						String email = file_name_only;
						// The user_profile_default file is skipped here. When it is named
						// user_profile_default.txt, it is stored as configuration further down.
						if (!email.equals("user_profile_default")) {
							String user_id = user_service.getUserIdWithEmail(null, domain, email);
							if (user_id != null) {
								migration_status = user_service.createUserConfig_force(null, domain, app, user_id,
										user_config);
							} else {
								libSupport.showErrorForDev(null, "URL==>" + file_full_path);
							}
						}

					}

					if (folder_path.endsWith("/sys/user_app")) {
						isJwebuiConfig = false;
						JsonParser parser = new JsonParser();
						JsonObject user_app = parser.parse(file_content).getAsJsonObject();
						// Each key is an app code with a boolean value, and each becomes a config
						// {"app_status": value} for the user named by the file. An empty object
						// leaves migration_status false.
						Set<Map.Entry<String, JsonElement>> app_codes = user_app.entrySet();
						for (Map.Entry<String, JsonElement> app_code_elm : app_codes) {
							String app_code = app_code_elm.getKey();
							Boolean app_status = user_app.get(app_code).getAsBoolean();

							JsonObject user_config = new JsonObject();
							user_config.addProperty("app_status", app_status);

							String user_id = file_name_only;
							migration_status = user_service.createUserConfig_force(null, domain, app_code, user_id,
									user_config);
						}
					}

					if (isJwebuiConfig || file_name.equals("user_profile_default.txt")) {
						// The file is stored and then read back. A stored copy that differs from
						// the normalized content marks the file as failed.
						migration_status = SysConfigurationService.persist_create(null, file_full_path, file_content);

						// kiem tra co giong nhau khong
						String file_content_database = SysConfigurationService.persist_read(null, file_full_path);
						if (!file_content.equals(file_content_database)) {
							migration_status = false;
							error_convert.add(libSupport.db_getPath(fileEntry.getPath()));
							libSupport.createErrorSystem(null, "ERROR_LOG", "CONVERT_DATABASE",
									"e#content_diff |-> File name: " + fileEntry.getPath());
						}
					}

				}
			} catch (Exception e) {
				// Any exception lands here, including a parse failure in one of the rules or a
				// failure inside a nested folder's walk. The entry is recorded with the tag "1" so
				// it can be told apart from the check below.
				error_convert.add(libSupport.db_getPath(fileEntry.getPath()));
				libSupport.createErrorSystem(e, "ERROR_LOG", "CONVERT_DATABASE",
						"e#empty |-> 1File name: " + fileEntry.getPath());

			}

			// A file that the catch or the content check above listed already is not listed again.
			if (!migration_status && !isDirectory && !error_convert.contains(new JsonPrimitive(libSupport.db_getPath(fileEntry.getPath())))) {
				// Reached when a rule returned false or no rule set a status. The "2" tag marks
				// this path in the error log.
				error_convert.add(libSupport.db_getPath(fileEntry.getPath()));
				libSupport.createErrorSystem(null, "ERROR_LOG", "CONVERT_DATABASE",
						"e#empty |-> 2File name: " + fileEntry.getPath());
			}

		}
	}
}
