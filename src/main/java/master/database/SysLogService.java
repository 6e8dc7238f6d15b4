/*
 * Stores log entries as Syslog rows keyed by a normalised full path. It offers the same create,
 * read, update, delete, existence and query operations as the configuration store, plus
 * persitCreateError for writing error records. Each operation that reaches the database opens its
 * own EntityManager and runs its work in a transaction. Most of them finish in rollbackAndClose,
 * which rolls back a transaction only if a failure left it open and then closes the manager. Reads
 * take PESSIMISTIC_READ locks that last only until the method's own commit. read, delete and isHas
 * have no catch, so their failures propagate to the caller after cleanup.
 */
package master.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jits.jwebui.sys.Syslog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

import jwebui.objectContext.jwebuiObjectContext;

import master.lib.libBasicAction;
import master.lib.libSupport;

public class SysLogService {

    /**
     * Serves as the find target and, through getSimpleName, as the entity name in the JPQL of
     * readDatasWithType.
     */
    private static final Class<Syslog> LOG_ENTITY = Syslog.class;

    /**
     * Rolls back a transaction that a failure left active, then closes the manager, so its
     * connection goes back to the pool.
     */
    private static void rollbackAndClose(EntityManager eM) {

        if (eM != null) {
            // After a successful commit the transaction is no longer active, so on the normal path
            // this only closes the manager.
            if (eM.getTransaction().isActive()) {
                eM.getTransaction().rollback();
            }
            eM.close();
        }

    }

    /**
     * Inserts a row for the path with createAt set to the current time. The folder, file, app,
     * type and sub type columns are derived from the normalised path. If anything fails, it logs
     * the path and returns false.
     */
    public static boolean create(jwebuiObjectContext context, String file_full_path, String file_content) {

        Boolean func_status = false;

        EntityManager eM = null;

        try {

            eM = libSupport.getJPASystem();

            eM.getTransaction().begin();

            Syslog new_elm_table = new Syslog();

            String full_path = libSupport.db_getPath(file_full_path);

            String folderPath = libSupport.db_getFolderPath(full_path);

            String folderName = libSupport.db_getFolderName(full_path);

            String fileName = libSupport.db_getFileName(full_path);

            String app = libSupport.db_getApp(full_path);

            String type = libSupport.db_getType(full_path);

            String sub_type = libSupport.db_getSubType(full_path);

            Timestamp now = new Timestamp(System.currentTimeMillis());

            new_elm_table.setApp(app);

            new_elm_table.setContent(file_content);

            new_elm_table.setFileName(fileName);

            new_elm_table.setFolderPath(folderPath);

            new_elm_table.setFolderName(folderName);

            new_elm_table.setFullPath(full_path);

            new_elm_table.setCreateAt(now);

            new_elm_table.setSubType(sub_type);

            new_elm_table.setType(type);

            eM.persist(new_elm_table);

            // This is set before the commit, but a commit that throws goes to the catch, which
            // resets it to false. So a true result means the row was committed.
            func_status = true;

            eM.getTransaction().commit();

        } catch (Exception e) {
            if (eM != null && eM.getTransaction().isActive()) {
                eM.getTransaction().rollback();
            }
            func_status = false;
            libSupport.showErrorForDev(e, file_full_path);
        } finally {

            if (eM != null) {
                eM.close();

            }
        }
        return func_status;
    }

    /**
     * Loads one row by normalised path under a PESSIMISTIC_READ lock, which is held only until the
     * commit right after. The returned entity is detached, because the manager is closed in
     * finally, and it is null when no row matches. Exceptions are not caught here and reach the
     * caller after rollbackAndClose.
     */
    private static Syslog read(jwebuiObjectContext context, String file_full_path) {

        String full_path = libSupport.db_getPath(file_full_path);

        // When the method returns normally, this placeholder has been overwritten by the result of
        // find.
        Syslog result = new Syslog();

        EntityManager eM = libSupport.getJPASystem();

        try {

            eM.getTransaction().begin();

            result = eM.find(LOG_ENTITY, full_path, LockModeType.PESSIMISTIC_READ);

            eM.getTransaction().commit();

        } finally {

            rollbackAndClose(eM);

        }

        return result;

    }

    /**
     * Always filters on app as well as type and subType, with no shortcut for an empty app, and
     * read-locks the matched rows until the commit. Failures are logged and the list is returned
     * as it stood, which is empty unless the query had already run.
     */
    public static List<Syslog> readDatasWithType(String app, String type, String subType) {

        List<Syslog> datas = new ArrayList<Syslog>();

        EntityManager eM = libSupport.getJPASystem();

        try {

            eM.getTransaction().begin();

            TypedQuery<Syslog> sql = eM.createQuery("SELECT u FROM " + LOG_ENTITY.getSimpleName() + " u WHERE u.app = :app and u.type = :type and u.subType = :subType", LOG_ENTITY).setLockMode(LockModeType.PESSIMISTIC_READ).setParameter("app", app).setParameter("type", type).setParameter("subType", subType);

            datas = sql.getResultList();

            eM.getTransaction().commit();

        } catch (Exception e) {

            libSupport.showErrorForDev(e, (" |app:" + app + " |subType:" + subType));

        }

        // This is called after the catch, not in finally. Because the catch takes every Exception,
        // it still runs when the query fails and rolls back the open transaction.
        rollbackAndClose(eM);

        return datas;

    }

    /**
     * Returns rows whose folder path equals the normalised folder_path, read-locked until the
     * commit. An empty match is logged yet returned. Any failure is logged with only the exception
     * message and yields a new empty list. The finally block runs after either return.
     */
    public static List<Syslog> readDatasWithFolder(String folder_path) {

        EntityManager eM = null;

        try {

            String dbFolderPath = libSupport.db_getPath(folder_path);

            eM = libSupport.getJPASystem();

            eM.getTransaction().begin();

            TypedQuery<Syslog> sql = eM.createQuery("SELECT u FROM Syslog u WHERE u.folderPath = :folder_path", Syslog.class).setLockMode(LockModeType.PESSIMISTIC_READ).setParameter("folder_path", dbFolderPath);

            List<Syslog> dbj_files = sql.getResultList();

            eM.getTransaction().commit();

            if (dbj_files.size() == 0) {

                libSupport.showErrorForDev(null, ("Not find data in Folder: " + dbFolderPath));

            }

            return dbj_files;

        } catch (Exception e) {

            libSupport.showLogForDev((libBasicAction.class.getName() + ".dbj_getFolderDat"), e.getMessage());

            return new ArrayList<Syslog>();

        } finally {

            rollbackAndClose(eM);

        }

    }

    /**
     * Overwrites the content of an existing row and resets createAt to now, so createAt records
     * the latest write, not the first. read() runs on its own manager and transaction, so its lock
     * is released before this method merges the detached copy. A missing row makes the setter
     * throw, which is logged and returns false.
     */
    private static boolean update(jwebuiObjectContext context, String file_full_path, String file_content) {

        Boolean func_status = false;

        EntityManager eM = libSupport.getJPASystem();

        try {

            String full_path = libSupport.db_getPath(file_full_path);

            eM.getTransaction().begin();

            Syslog elm_table = read(context, full_path);

            Timestamp now = new Timestamp(System.currentTimeMillis());

            elm_table.setContent(file_content);

            elm_table.setCreateAt(now);

            eM.merge(elm_table);

            eM.getTransaction().commit();

            func_status = true;

        } catch (Exception e) {

            func_status = false;
            libSupport.showErrorForDev(e, file_full_path);

        }

        rollbackAndClose(eM);

        return func_status;

    }

    /**
     * Removes the row for the path and returns true. It never returns false: failures, including
     * those from read(), propagate as exceptions after rollbackAndClose.
     */
    public static boolean delete(jwebuiObjectContext context, String file_full_path) {

        EntityManager eM = libSupport.getJPASystem();

        try {

            eM.getTransaction().begin();

            Syslog db_row = read(context, file_full_path);

            // read() returns an entity detached from this manager
            eM.remove(eM.merge(db_row));

            eM.getTransaction().commit();

        } finally {

            rollbackAndClose(eM);

        }

        return true;

    }

    /**
     * Checks for a row under the path normalised by libBasicAction.dbj_getPath, without a lock.
     * Unlike the configuration store's version, a lookup failure is thrown to the caller rather
     * than reported as absent.
     */
    public static boolean isHas(jwebuiObjectContext context, String file_full_path) {

        boolean func_status = false;

        EntityManager eM = libSupport.getJPASystem();

        try {

            eM.getTransaction().begin();

            String full_path = libBasicAction.dbj_getPath(file_full_path);

            func_status = (eM.find(LOG_ENTITY, full_path)) != null;

            eM.getTransaction().commit();

        } finally {

            rollbackAndClose(eM);

        }

        return func_status;

    }

    /**
     * Chooses update or create based on isHas, in separate transactions. It returns true in both
     * branches without passing on their result, so a failed write shows up only in the developer
     * log.
     */
    public static boolean persist_create(jwebuiObjectContext context, String file_full_path, String file_content) {

        if (isHas(context, file_full_path)) {

            update(context, file_full_path, file_content);

        } else {

            create(context, file_full_path, file_content);

        }

        return true;

    }

    /**
     * Returns the content for the path, or logs and returns an empty string when no row exists. An
     * exception from read() is not caught and reaches the caller.
     */
    public static String persist_read(jwebuiObjectContext context, String file_full_path) {

        String full_path = libSupport.db_getPath(file_full_path);

        Syslog elm_table = read(context, full_path);

        if (elm_table != null) {

            return elm_table.getContent();

        } else {

            libSupport.showErrorForDev(null, ("full_path: " + full_path));

            return "";

        }

    }

    /**
     * Builds a JsonArray with one single-key object per row with non-empty content, keyed by
     * subType. For example, content {"n":2} with subType audit gives {"audit":{"n":2}}. Content
     * that is not a JSON object makes getAsJsonObject throw out of this method.
     */
    public static JsonArray getDatasWithType(jwebuiObjectContext context, String app, String type, String subType) {

        JsonArray folder_data = new JsonArray();

        List<Syslog> db_files = readDatasWithType(app, type, subType);

        for (Syslog db_f : db_files) {

            String file_content = db_f.getContent();

            if (!file_content.equals("")) {

                JsonParser parser = new JsonParser();

                JsonObject file_json = parser.parse(file_content).getAsJsonObject();

                if (file_json != null) {

                    JsonObject data_table = new JsonObject();

                    data_table.add(subType, file_json);

                    folder_data.add(data_table);

                }

            }

        }

        if (folder_data.size() == 0) {

            libSupport.showErrorForDev(null, ("Not find data!! |app: " + app + "|type: " + type + "|subType: " + subType));

        }

        return folder_data;

    }

    /**
     * Builds the same array as getDatasWithType, but the rows come from the folder query and every
     * element's key is table_code.
     */
    public static JsonArray getDatasWithFolder(jwebuiObjectContext context, String folder_path, String table_code) {

        JsonArray folder_data = new JsonArray();

        List<Syslog> db_files = readDatasWithFolder(folder_path);

        for (Syslog db_f : db_files) {

            String file_content = db_f.getContent();

            if (!file_content.equals("")) {

                JsonParser parser = new JsonParser();

                JsonObject file_json = parser.parse(file_content).getAsJsonObject();

                if (file_json != null) {

                    JsonObject data_table = new JsonObject();

                    data_table.add(table_code, file_json);

                    folder_data.add(data_table);

                }

            }

        }

        if (folder_data.size() == 0) {

            libSupport.showErrorForDev(null, ("Not find data!! |folder_path: " + folder_path));

        }

        return folder_data;

    }

    /**
     * Writes one error record. Its file name, folder path, folder name and full path all get the
     * same value: ERROR_, the domain, an underscore, and an ID from libSupport.createID(). The
     * content is error_info serialised as JSON, error_type goes to type, and error_code goes to
     * subType.
     */
    public static void persitCreateError(String domain, String app, String user_id, String error_type, String error_code, JsonObject error_info, String erro_message) {

        String folder_log = ("ERROR_" + domain + "_" + libSupport.createID());

        EntityManager eM = libSupport.getJPASystem();

        try {

            eM.getTransaction().begin();

            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            Syslog new_elm_table = new Syslog();

            new_elm_table.setApp(app);

            new_elm_table.setContent(error_info.toString());

            new_elm_table.setFileName(folder_log);

            new_elm_table.setFolderPath(folder_log);

            new_elm_table.setFolderName(folder_log);

            new_elm_table.setFullPath(folder_log);

            new_elm_table.setCreateAt(timestamp);

            new_elm_table.setSubType(error_code);

            new_elm_table.setType(error_type);

            eM.persist(new_elm_table);

            eM.getTransaction().commit();

        } catch (Exception e) {

            // On failure, the transaction is rolled back and a fixed message is logged without the
            // exception. Nothing is returned, so callers cannot tell whether the record was saved.
            eM.getTransaction().rollback();

            libSupport.showErrorForDev(null, "Save Log Error");

        }

        eM.close();

    }

}
