/*
 * Static helpers that record per-user feedback traces, persist error records, read and write
 * files, and map file paths onto database-style paths, domains, apps and configured types. The
 * three logging entry points all build a small JSON payload and hand it to saveFeedback, which
 * stores it through SysLogService when MasterProcess.database_system_core_active is set and
 * otherwise writes a .log file under the domain's monitor folder. The path helpers chain together:
 * db_getPath strips the server root, the folder and file helpers cut pieces from its result, and
 * db_getType and db_getSubType combine domain, app and
 * MasterProcess.database_system_core_config_subtype. The only state held here is the lazily built
 * JPA factory; everything else reads MasterProcess static settings, and diagnostics go to standard
 * output through showErrorForDev.
 */
package master.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import jwebui.entity.infoUserLogin;
import jwebui.objectContext.jwebuiObjectContext;

import master.core.MasterProcess;
import master.database.SysLogService;

public class libSupport {
  /**
   * Shared factory built on the first getJPASystem call and reused for every EntityManager after
   * that; it stays null if creation fails, so the next call tries again.
   */
  static EntityManagerFactory emf = null;

  /**
   * Uses key_log itself as the JSON property name with mess_log as its value, and sends an empty
   * type, unlike logSystemWithContext.
   */
  public static void logSystem(String server_cg_path, String domain_, String app_, infoUserLogin info_user, String key_log,
      String mess_log) {
    JsonObject ob_ = new JsonObject();
    ob_.addProperty(key_log, mess_log);
    saveFeedback(server_cg_path, domain_, app_, info_user, ob_, "");
  }

  /**
   * Stores key_log under the fixed property "key_log" and passes mess_log through as the record's
   * "type" field rather than as trace content.
   */
  public static void logSystemWithContext(jwebuiObjectContext context, String key_log, String mess_log) {
    JsonObject ob_ = new JsonObject();
    ob_.addProperty("key_log", key_log);
    saveFeedback(context.infoSystem.getServerConfigData(), context.infoApp.getDomainAlias(),
        context.infoApp.getAppCode(), context.infoUser.getUserLogin(), ob_, mess_log);
  }

  /**
   * The exception message becomes the "key_log" value; only the message is kept, not the stack
   * trace.
   */
  public static void coreWriteLog(jwebuiObjectContext context, Exception ex, String indexFunction) {
    JsonObject ob_ = new JsonObject();
    ob_.addProperty("key_log", ex.getMessage());
    saveFeedback(context.infoSystem.getServerConfigData(), context.infoApp.getDomainAlias(),
        context.infoApp.getAppCode(), context.infoUser.getUserLogin(), ob_, "");
    if (MasterProcess.isDev) {
      System.out.println("===dev thì xuất ra để họ xem=");
    }

  }

  public static void showLogForDev(String title_, String log_) {
    if (MasterProcess.isDev) {
      showErrorForDev(null, "JWebUI thông báo:" + title_ + ":" + log_);
    }
  }

  /**
   * The two branches differ only in the final write: SysLogService.create in database mode,
   * writeFile otherwise. key_feedback carries the day folder after its first "-", for example
   * "abc-45" files under folder 45.
   */
  public static void saveFeedback(String server_cg_path, String domain_, String app_, infoUserLogin info_user,
      JsonElement trace, String type_request_response) {
    if (MasterProcess.database_system_core_active) {
      // An empty key_feedback turns logging off for this user; nothing is stored.
      if (info_user.key_feedback.equals("")) {
        return;
      }
      String[] s_data = info_user.key_feedback.split("-");
      // The default 6 is kept when there is no second part or it is not an integer, for example
      // "abc-x" leaves 6 and key_feedback unchanged.
      int dayOfYear = 6;
      if (s_data.length >= 2) {
        try {
          dayOfYear = Integer.parseInt(s_data[1]);
        } catch (Exception ex) {
        }
      } else {
        // A key without "-" is changed on the shared info_user object, so "abc" becomes "abc-6"
        // and later calls already find two parts.
        info_user.key_feedback += "-" + dayOfYear;
      }
      String folder_log = server_cg_path + MasterProcess.system_apps + domain_ + "/sys/monitor/";
      folder_log += app_ + "/";
      folder_log += dayOfYear + "/";
      String folder_day = folder_log;
      folder_log += info_user.key_feedback + "/";
      String file_log_name = folder_log + info_user.user_id + "#" + System.currentTimeMillis() + "-"
          + libSupport.createID() + ".log";
      // The normalized log folder and file must sit strictly below the day folder; a key_feedback
      // containing ".." segments that climb out of it drops the record silently.
      if (!isInsideFolder(folder_day, folder_log) || !isInsideFolder(folder_day, file_log_name)) {
        return;
      }
      // Folders are created only after the containment check passes, so no directory is made for a
      // rejected path.
      libSupport.check_create_Folder(folder_log);
      JsonObject ob_trace = new JsonObject();

      ob_trace.add("trace", trace);
      ob_trace.addProperty("form_code", info_user.form_code);
      ob_trace.addProperty("form_name", info_user.form_name);
      ob_trace.addProperty("from_action_code", info_user.from_action_code);
      ob_trace.addProperty("from_action_name", info_user.from_action_name);
      ob_trace.addProperty("type", type_request_response);

      ob_trace.addProperty("time", System.currentTimeMillis());
      ob_trace.addProperty("key_feedback", info_user.key_feedback);
      SysLogService.create(null, file_log_name, ob_trace + "");
    } else {
      if (info_user.key_feedback.equals("")) {
        return;
      }
      // Same key parsing as the database branch, including the in-place "-6" suffix on a key with
      // no dash.
      String[] s_data = info_user.key_feedback.split("-");
      int dayOfYear = 6;
      if (s_data.length >= 2) {
        try {
          dayOfYear = Integer.parseInt(s_data[1]);
        } catch (Exception ex) {
        }
      } else {
        info_user.key_feedback += "-" + dayOfYear;
      }
      String folder_log = server_cg_path + MasterProcess.system_apps + domain_ + "/sys/monitor/";
      folder_log += app_ + "/";
      folder_log += dayOfYear + "/";
      String folder_day = folder_log;
      folder_log += info_user.key_feedback + "/";
      String file_log_name = folder_log + info_user.user_id + "#" + System.currentTimeMillis() + "-"
          + libSupport.createID() + ".log";
      // Same containment check as above, now guarding a real file write on disk.
      if (!isInsideFolder(folder_day, folder_log) || !isInsideFolder(folder_day, file_log_name)) {
        return;
      }
      // The folder must exist before writeFile, because FileWriter does not create parent
      // directories.
      libSupport.check_create_Folder(folder_log);
      JsonObject ob_trace = new JsonObject();

      ob_trace.add("trace", trace);
      ob_trace.addProperty("form_code", info_user.form_code);
      ob_trace.addProperty("form_name", info_user.form_name);
      ob_trace.addProperty("from_action_code", info_user.from_action_code);
      ob_trace.addProperty("from_action_name", info_user.from_action_name);
      ob_trace.addProperty("type", type_request_response);
      ob_trace.addProperty("time", System.currentTimeMillis());
      ob_trace.addProperty("key_feedback", info_user.key_feedback);
      writeFile(file_log_name, ob_trace + "");
    }
  }

  /**
   * Resolves both paths against the working directory and removes "." and ".." before comparing,
   * so "/b/x/../y" counts as under "/b" while "/b" itself does not. Any invalid path string
   * returns false instead of throwing.
   */
  private static boolean isInsideFolder(String base_folder, String file_path) {
    try {
      Path base = Paths.get(base_folder).toAbsolutePath().normalize();
      Path target = Paths.get(file_path).toAbsolutePath().normalize();
      return target.startsWith(base) && !target.equals(base);
    } catch (RuntimeException ex) {
      return false;
    }
  }

  /**
   * Creates the file when missing, then FileOutputStream truncates and overwrites it; IOException
   * reaches the caller.
   */
  public static void writeFile(byte[] content, String urlfile) throws IOException {
    File file = new File(urlfile);
    if (!file.exists()) {
      file.createNewFile();
    }
    try (FileOutputStream fop = new FileOutputStream(file)) {
      // write
      fop.write(content);
      fop.flush();
    }
  }

  /**
   * getFile returns "" for a missing file, which yields an empty object here. The "relationship"
   * member is removed before the profile is returned.
   */
  public static JsonObject getProfileUser(String server_cg_path, String user_id) {

    String profile_user = libSupport
        .getFile(server_cg_path + "/chat/profile/" + user_id + ".json");
    if (!profile_user.equals("")) {
      JsonParser parser = new JsonParser();
      JsonObject rs_ = parser.parse(profile_user).getAsJsonObject();
      if (rs_.has("relationship")) {
        rs_.remove("relationship");
      }
      return rs_;

    } else {
      return new JsonObject();
    }

  }

  /**
   * Two-level lookup: app first, then key; null when either level is absent.
   */
  public static String getParaServer(String app_, String key_, HashMap<String, HashMap<String, String>> support_para_server) {
    if (support_para_server.containsKey(app_) && support_para_server.get(app_).containsKey(key_)) {
      return support_para_server.get(app_).get(key_);
    } else {
      return null;
    }

  }

  /**
   * Builds {"fo":[{"txcode":txCode,"input":foInput}]}, a one-entry action list.
   */
  public static JsonObject createFoQuick(String txCode, JsonObject foInput) {
    JsonObject rs_ = new JsonObject();
    JsonArray list_action = new JsonArray();
    JsonObject fo_one = new JsonObject();
    fo_one.addProperty("txcode", txCode);
    fo_one.add("input", foInput);
    list_action.add(fo_one);
    rs_.add("fo", list_action);
    return rs_;
  }

  public static String createID() {
    return UUID.randomUUID().toString();

  }

  /**
   * Makes all missing parent folders too; the result of mkdirs is not checked.
   */
  public static void check_create_Folder(String folder_order) {
    File directory = new File(folder_order);
    if (!directory.exists()) {
      directory.mkdirs();
    }

  }

  /**
   * True for any existing path, file or directory.
   */
  public static boolean hasFolder(String folder_) {
    File directory = new File(folder_);
    return directory.exists();
  }

  /**
   * Overwrites the file using the platform default charset; returns false rather than throwing on
   * IOException.
   */
  public static boolean writeFile(String urlfile, String _content) {
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(urlfile));) {
      bw.write(_content);
      bw.close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Synchronized so concurrent first calls build a single factory; each string-valued entry of the
   * configured "properties" object becomes a JPA property. Returns null on any failure, so callers
   * must check for it.
   */
  public static synchronized EntityManager getJPASystem() {
    try {
      if (emf == null) {
        Map<String, String> properties_connectJPA_Data_Entity = new HashMap<>();
        JsonObject properties_ = MasterProcess.database_system_core_JPA_connect.get("properties").getAsJsonObject();
        for (String keyStr : properties_.keySet()) {
          properties_connectJPA_Data_Entity.put(keyStr, properties_.get(keyStr).getAsString());
        }
        emf = Persistence.createEntityManagerFactory(MasterProcess.database_system_core_JPA_name,
            properties_connectJPA_Data_Entity);
      }
      return emf.createEntityManager();

    } catch (Exception ex) {
      libSupport.showErrorForDev(ex, "***********CONNECT DATABASE WITH JPA ERROR!!!***********");
      return null;
    }
  }

  public static void deleteFile(String urlfile) {
    File directory_has_data = new File(urlfile);
    if (directory_has_data.exists()) {
      // The boolean from delete is ignored, so a failed delete, such as on a non-empty directory,
      // goes unnoticed.
      directory_has_data.delete();
    }
  }

  /**
   * Reads the whole file as UTF-8; a missing or unreadable file gives "" and a dev message, so
   * callers treat "" as absent.
   */
  public static String getFile(String url) {
    Path path = Paths.get(url);

    try {
      if (Files.exists(path)) {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
      } else {
        libSupport.showErrorForDev(null, "Not find==>" + url);
        return "";
      }
    } catch (IOException e) {
      libSupport.showErrorForDev(e, "Not find==>" + url);
      return "";
    }
  }

  /**
   * Returns byte[] when the file exists and the string "" otherwise, so callers must check the
   * runtime type.
   */
  public static Object getFile_Object(String url) {
    Path path = Paths.get(url);
    try {
      if (Files.exists(path)) {
        return Files.readAllBytes(path);

      } else {
        return "";
      }
    } catch (IOException e) {
      return "";
    }
  }

  /**
   * Prefers the cause: it searches the cause's stack for the first frame matching class_name and
   * function_name and appends that frame's location. Without a cause it uses the message, and with
   * neither it prints the full stack trace array.
   */
  public static String getException(String class_name, String function_name, Exception ex) {

    String line_error = "";
    String title = ", #Exception===>";
    if (ex.getCause() != null) {
      StackTraceElement[] list_ = ex.getCause().getStackTrace();
      StackTraceElement ext_;
      for (int i = 0; i < list_.length; i++) {
        ext_ = list_[i];
        if (ext_.getClassName().equals(class_name) && ext_.getMethodName().equals(function_name)) {
          line_error = "; Error at ===>File name: " + ext_.getFileName() + ", ClassName: " + ext_.getClassName()
              + ", MethodName: " + ext_.getMethodName() + ", line:" + ext_.getLineNumber();
          break;
        }
      }
      title += "Cause: " + ex.getCause().getMessage() + line_error;
      return title;
    } else if (ex.getMessage() != null) {
      title += "Message: " + ex.getMessage() + line_error;
      return title;
    } else {
      title += Arrays.toString(ex.getStackTrace());
      return title;
    }
  }

  /**
   * Only the folder that directly holds the file decides the table, for example "x/monitor/f.log"
   * gives "SysLog"; unknown folders and any path containing user_profile_default.txt give
   * "SysConfigruation".
   */
  public static String db_getTableType(String full_path) {
    full_path = libBasicAction.dbj_getPath(full_path);
    String folderPath = full_path.substring(0, full_path.lastIndexOf("/"));
    String table_type = "SysConfigruation";
    String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length());
    switch (folderName) {
      case "user":
        table_type = "user";
        break;
      case "user_config":
        table_type = "user_config";
        break;
      case "user_app":
        table_type = "user_app";
        break;
      case "monitor":
        table_type = "SysLog";
        break;
      case "email_pin":
        table_type = "email_pin";
        break;
      case "email_pass":
        table_type = "email_pass";
        break;
      default: {
        break;
      }

    }

    if (full_path.contains("user_profile_default.txt")) {
      table_type = "SysConfigruation";
    }

    return table_type;

  }

  /**
   * Backslashes become slashes on both sides, then every occurrence of the server path is removed
   * and one trailing slash is dropped; "C:\srv\apps\d\" with server "C:\srv" gives "/apps/d".
   */
  public static String db_getPath(String file_full_path) {
    if (file_full_path == null) {
      return null;
    }
    try {
      String server_path = MasterProcess.server_cg_path.replace("\\", "/");
      String db_path = file_full_path.replace("\\", "/");
      db_path = db_path.replace(server_path, "");
      if (db_path.isEmpty()) {
        return db_path;
      }
      if (db_path.lastIndexOf("/") == db_path.length() - 1) {
        db_path = db_path.substring(0, db_path.lastIndexOf("/"));
      }
      return db_path;

    } catch (Exception ex) {
      showErrorForDev(ex, "file_full_path: " + file_full_path);
      return "";
    }
  }

  /**
   * With a leading slash, splitting "/a/d1/crm/x" gives "", "a", "d1", "crm", "x", so word[3] is
   * "crm". A piece containing a dot counts as a file, not an app, and any exception yields "".
   */
  public static String db_getApp(String file_full_path) {
    try {
      String domain = db_getdomain(file_full_path);
      file_full_path = libBasicAction.dbj_getPath(file_full_path);
      if (!file_full_path.startsWith(MasterProcess.system_apps + domain)) {
        return "";
      }
      String[] word = file_full_path.split("/");
      if (word.length < 4) {
        return "";
      }
      if (word[3].contains(".")) {
        return "";
      }
      return word[3];
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Paths outside MasterProcess.system_apps have no domain; otherwise the third slash-separated
   * piece is taken, but only when there are more than three pieces.
   */
  public static String db_getdomain(String file_full_path) {
    String domain = "";

    file_full_path = libBasicAction.dbj_getPath(file_full_path);
    if (!file_full_path.startsWith(MasterProcess.system_apps)) {

      return domain;
    }

    String[] word = file_full_path.split("/");
    if (word.length > 3) {
      domain = word[2];
    }
    return domain;
  }

  /**
   * Name of the last folder in the path, or the whole folder path when it has no slash.
   */
  public static String db_getFolderName(String file_full_path) {

    String folder_path = db_getFolderPath(file_full_path);

    return folder_path.substring(folder_path.lastIndexOf("/") + 1, folder_path.length());

  }

  /**
   * Text after the last slash, or the whole path when there is none.
   */
  public static String db_getFileName(String file_full_path) {

    String full_path = db_getPath(file_full_path);

    return full_path.substring(full_path.lastIndexOf("/") + 1, full_path.length());

  }

  /**
   * Empty input stays empty; a non-empty path is expected to contain a slash, since lastIndexOf
   * returns -1 otherwise and substring throws.
   */
  public static String db_getFolderPath(String file_full_path) {

    String full_path = db_getPath(file_full_path);
    String folder_path = "";
    if (!full_path.isEmpty()) {
      folder_path = full_path.substring(0, full_path.lastIndexOf("/"));
    }
    return folder_path;

  }

  /**
   * Config keys are path prefixes with placeholders, tested with startsWith rather than compiled
   * as regular expressions. Keys are tried in the object's key order, and the first prefix that
   * matches decides the "type"; "" means no key matched.
   */
  public static String db_getType(String file_full_path) {
    String type = "";
    String full_path = db_getPath(file_full_path);
    String domain = db_getdomain(full_path);
    String app = db_getApp(full_path);
    JsonObject sub_type_config = MasterProcess.database_system_core_config_subtype;
    JsonObject sub_type_elm;
    String[] folders;
    int idx = -1;
    String[] paths;
    for (String regex_subtype : sub_type_config.keySet()) {
      sub_type_elm = sub_type_config.get(regex_subtype).getAsJsonObject();
      regex_subtype = regex_subtype.replace("@{domain}", domain);
      regex_subtype = regex_subtype.replace("@{app}", app);

      folders = regex_subtype.split("/");
      paths = full_path.split("/");
      idx = -1;
      // Each @{folder_parent} takes the path piece at the same index, for example key
      // "/x/@{domain}/@{folder_parent}/" with path "/x/d1/orders/o.json" becomes "/x/d1/orders/".
      for (String folder : folders) {
        idx += 1;
        if (folder.equals("@{folder_parent}")) {
          if (paths.length > idx) {
            regex_subtype = regex_subtype.replace("@{folder_parent}", paths[idx]);

          }
        }
      }

      if (full_path.startsWith(regex_subtype)) {
        type = sub_type_elm.get("type").getAsString();
        return type;
      }

    }
    return type;
  }

  /**
   * Matches exactly like db_getType but returns "sub_type" with its own @{domain}, @{app} and
   * @{folder_parent} placeholders filled in. folder_name starts as the file's parent folder and is
   * replaced by the matched piece when a key uses @{folder_parent}.
   */
  public static String db_getSubType(String file_full_path) {
    String sub_type = "";
    String full_path = db_getPath(file_full_path);
    String domain = db_getdomain(full_path);
    String app = db_getApp(full_path);
    String folder_name = db_getFolderName(full_path);
    JsonObject sub_type_config = MasterProcess.database_system_core_config_subtype;
    JsonObject sub_type_elm;
    String[] folders;
    int idx = -1;
    String[] paths;
    for (String regex_subtype : sub_type_config.keySet()) {
      sub_type_elm = sub_type_config.get(regex_subtype).getAsJsonObject();
      regex_subtype = regex_subtype.replace("@{domain}", domain);
      regex_subtype = regex_subtype.replace("@{app}", app);

      folders = regex_subtype.split("/");
      paths = full_path.split("/");
      idx = -1;
      for (String folder : folders) {
        idx += 1;
        if (folder.equals("@{folder_parent}")) {
          if (paths.length > idx) {
            regex_subtype = regex_subtype.replace("@{folder_parent}", paths[idx]);
            folder_name = paths[idx];
          }
        }
      }

      if (full_path.startsWith(regex_subtype)) {
        sub_type = sub_type_elm.get("sub_type").getAsString();
        sub_type = sub_type.replace("@{domain}", domain);
        sub_type = sub_type.replace("@{app}", app);
        sub_type = sub_type.replace("@{folder_parent}", folder_name);
        return sub_type;
      }

    }
    return sub_type;
  }

  /**
   * Prints stack frames 10 down to 1 of the current thread, the outermost caller first; frame 0 is
   * getStackTrace itself. A stack shorter than 11 frames throws, and the catch prints only a
   * fallback banner.
   */
  public static void showErrorForDev(Exception error, String message) {
    try {
      StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
      String methodName = "";
      StackTraceElement e_func;
      for (int i = 10; i > 0; i--) {
        e_func = stacktrace[i];
        methodName += "\n -->" + e_func.getFileName() + "." + e_func.getMethodName() + "=> line:"
            + e_func.getLineNumber();

      }
      System.out.println("==========================ERROR==========================");
      System.out.println("MESSAGE:--> " + message);
      System.out.println("FUNCTION LOG: --> " + methodName);
      if (error != null) {
        System.out
            .println("ERROR:--> " + error.getMessage() + "Line:" + error.getStackTrace()[0].getLineNumber());
        System.out
            .println("ERROR String:--> " + error.toString());
      }

      System.out.println("---------------------------------------------------------");
    } catch (Exception e) {
      System.out.println("*****************SHOW MESS ERROR****************");
    }

  }

  public static void showErrorMessage(String message) {

    System.out.println("==========================ERROR==========================");
    System.out.println("MESSAGE:--> " + message);
    System.out.println("---------------------------------------------------------");

  }

  /**
   * Returns "" when the key is absent.
   */
  public static String getKeyJsonStr(JsonObject obj, String key) {
    String result = "";
    if (obj.has(key)) {
      result = obj.get(key).getAsString();
    }
    return result;

  }

  /**
   * Returns false when the key is absent.
   */
  public static Boolean getKeyJsonBoolean(JsonObject obj, String key) {
    Boolean result = false;
    if (obj.has(key) && obj.get(key) != null) {
      result = obj.get(key).getAsBoolean();
    }
    return result;

  }

  /**
   * Always prints first, then persists with "DEV" in the domain, app and user slots. Any failure,
   * including a short stack in buildErrorInfo, is swallowed so the caller never sees an exception.
   */
  public static void createErrorSystem(Exception error, String error_type, String error_code, String message) {
    showErrorMessage(error_type + "|" + error_code + "|-->" + message);
    try {
      JsonObject error_info = buildErrorInfo(error, message);
      SysLogService.persitCreateError("DEV", "DEV",
          "DEV", error_type, error_code, error_info, message);
    } catch (Exception ex) {

    }

  }

  /**
   * Nothing is persisted when context is null; failures are printed through showErrorForDev
   * instead of being rethrown.
   */
  public static void createErrorUser(jwebuiObjectContext context, Exception error, String error_code, String message) {
    try {
      JsonObject error_info = buildErrorInfo(error, message);
      if (context != null) {
        JsonObject context_info = new JsonObject();

        String domain = context.infoApp.getDomainAlias();
        String app = context.infoApp.getAppCode();
        String user_id = context.infoUser.getUserId();
        context_info.addProperty("user_id", user_id);
        context_info.addProperty("user_email", context.infoUser.getEmail());
        context_info.addProperty("domain", domain);
        context_info.addProperty("app", app);
        SysLogService.persitCreateError(domain, app,
            user_id, "ERROR_USER", error_code, error_info, message);
      }
    } catch (Exception ex) {
      showErrorForDev(ex, "Save log error");

    }

  }

  /**
   * Produces {"message", "error_info", "list_function", "stack_trace"}, where list_function holds
   * up to ten caller frames, outermost first. A null error leaves error_info empty and stack_trace
   * "". There is no catch here, so a short stack throws to the caller.
   */
  private static JsonObject buildErrorInfo(Exception error, String message) {
    JsonObject sys_log_ob = new JsonObject();
    JsonArray list_function = new JsonArray();
    JsonObject function_info;
    JsonObject error_info = new JsonObject();
    String sStackTrace = "";
    StackTraceElement e_func;
    StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();

    for (int i = 10; i > 0; i--) {
      function_info = new JsonObject();
      e_func = stacktrace[i];
      function_info.addProperty("name", e_func.getFileName() + "." + e_func.getMethodName());
      function_info.addProperty("line", e_func.getLineNumber());
      list_function.add(function_info);
    }
    if (error != null) {
      error_info.addProperty("message", error.getMessage());
      error_info.addProperty("function", error.getStackTrace()[0].getFileName() + error.getStackTrace()[0].getMethodName());
      error_info.addProperty("line", error.getStackTrace()[0].getLineNumber());

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      error.printStackTrace(pw);

      sStackTrace = sw.toString(); // stack trace as a string
    }
    sys_log_ob.addProperty("message", message);
    sys_log_ob.add("error_info", error_info);
    sys_log_ob.add("list_function", list_function);
    sys_log_ob.addProperty("stack_trace", sStackTrace);
    return sys_log_ob;
  }

  /**
   * Inside the method, new JsonParser() still names the Gson class, because Java keeps method and
   * type names apart. Invalid JSON, or JSON that is not an object, returns null after a dev
   * message.
   */
  public static JsonObject JsonParser(String json_content) {
    try {
      return new JsonParser().parse(json_content).getAsJsonObject();
    } catch (Exception e) {
      showErrorForDev(e, "JSON parser error =>" + json_content);
      return null;
    }

  }
}
