/*
 * Keeps configuration text in Sysconfiguration rows whose primary key is a normalised full path,
 * and offers file-like operations on them: create, read, update, delete, an existence check, and
 * queries by type or by folder. Every method that touches the database opens its own EntityManager
 * from libSupport.getJPASystem() and closes it in a finally block, so no entity stays managed
 * between calls. persist_create chooses update or create by calling isHas first. update and delete
 * load the row through read(), which returns a detached instance. The two getDatasWith methods
 * turn the content of matching rows into a JsonArray of single-key JSON objects.
 */
package master.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jits.jwebui.sys.Sysconfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import jwebui.objectContext.jwebuiObjectContext;

import master.lib.libBasicAction;
import master.lib.libSupport;

public class SysConfigurationService {

    /**
     * Serves as the find target and, through getSimpleName, as the entity name in the JPQL of
     * readDatasWithType, so both of those queries follow this class.
     */
    private static final Class<Sysconfiguration> CONFIG_ENTITY = Sysconfiguration.class;

    /**
     * Inserts a new row for the path in one transaction and returns true only after the commit
     * succeeds. Any failure rolls back the open transaction, logs the path and returns false. It
     * does not look for an existing row, so callers that may overwrite a row go through
     * persist_create.
     */
    public static boolean create(jwebuiObjectContext context, String file_full_path, String file_content) {

        Boolean func_status = false;

        EntityManager eM = null;

        try {

            eM = libSupport.getJPASystem();

            eM.getTransaction().begin();

            Sysconfiguration new_elm_table = new Sysconfiguration();

            // The path is normalised once, and every other column (folder path, folder name, file
            // name, app, type, sub type) is derived from that normalised form, so the row's fields
            // match its key.
            String full_path = libSupport.db_getPath(file_full_path);

            String folderPath = libSupport.db_getFolderPath(full_path);

            String folderName = libSupport.db_getFolderName(full_path);

            String fileName = libSupport.db_getFileName(full_path);

            String app = libSupport.db_getApp(full_path);

            String type = libSupport.db_getType(full_path);

            String sub_type = libSupport.db_getSubType(full_path);

            // lastUpdated is stored as formatted text in the order day/month/year, then a 24-hour
            // time. A new SimpleDateFormat is made on each call because that class is not
            // thread-safe.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            Date now = new Date();

            String lastUpdated = formatter.format(now);

            new_elm_table.setApp(app);

            new_elm_table.setContent(file_content);

            new_elm_table.setFileName(fileName);

            new_elm_table.setFolderPath(folderPath);

            new_elm_table.setFolderName(folderName);

            new_elm_table.setFullPath(full_path);

            new_elm_table.setLastUpdated(lastUpdated);

            new_elm_table.setSubType(sub_type);

            new_elm_table.setType(type);

            eM.persist(new_elm_table);

            eM.getTransaction().commit();

            func_status = true;

        } catch (Exception e) {
            // Only a transaction that is still open is rolled back. If getJPASystem itself fails,
            // eM stays null and there is nothing to undo.
            if (eM != null && eM.getTransaction().isActive()) {
                eM.getTransaction().rollback();
            }
            libSupport.showErrorForDev(e, "file_full_path : " + file_full_path);

        } finally {

            if (eM != null) {
                eM.close();

            }
        }

        return func_status;

    }

    /**
     * Looks up one row by its normalised full path on a short-lived manager. The manager is closed
     * before the method returns, so the entity it gives back is detached. It returns null when no
     * row matches or when the lookup throws; in the second case the error is logged.
     */
    private static Sysconfiguration read(jwebuiObjectContext context, String file_full_path) {

        String full_path = libSupport.db_getPath(file_full_path);

        // This placeholder is always replaced, either by the result of find (null for a missing
        // row) or by null in the catch.
        Sysconfiguration result = new Sysconfiguration();

        EntityManager eM = null;

        try {

            eM = libSupport.getJPASystem();

            result = eM.find(CONFIG_ENTITY, full_path);

        } catch (Exception e) {

            result = null;

            libSupport.showErrorForDev(e, ("Error read ===>" + file_full_path));

        } finally {

            if (eM != null) {
                eM.close();

            }

        }

        return result;

    }

    /**
     * Returns rows that match type and subType, and also app unless app is empty, so an empty app
     * spans all apps. Any failure is logged and yields an empty list, including a null app failing
     * at isEmpty.
     */
    public static List<Sysconfiguration> readDatasWithType(String app, String type, String subType) {

        List<Sysconfiguration> datas = new ArrayList<Sysconfiguration>();

        EntityManager eM = null;

        try {

            eM = libSupport.getJPASystem();

            if (app.isEmpty()) {

                TypedQuery<Sysconfiguration> sql = eM.createQuery("SELECT u FROM " + CONFIG_ENTITY.getSimpleName() + " u WHERE u.type = :type and u.subType = :subType", CONFIG_ENTITY).setParameter("type", type).setParameter("subType", subType);

                datas = sql.getResultList();

            } else {

                TypedQuery<Sysconfiguration> sql = eM.createQuery("SELECT u FROM " + CONFIG_ENTITY.getSimpleName() + " u WHERE u.app = :app and u.type = :type and u.subType = :subType", CONFIG_ENTITY).setParameter("app", app).setParameter("type", type).setParameter("subType", subType);

                datas = sql.getResultList();

            }

        } catch (Exception e) {

            libSupport.showErrorForDev(e, (" |app:" + app + " |subType:" + subType));

        } finally {

            if (eM != null) {
                eM.close();

            }

        }

        return datas;

    }

    /**
     * Returns every row whose stored folder path equals the normalised folder_path. An empty match
     * is logged as an error but still returned. A query failure is logged with only the exception
     * message and yields an empty list.
     */
    public static List<Sysconfiguration> readDatasWithFolder(String folder_path) {

        String dbFolderPath = libSupport.db_getPath(folder_path);

        List<Sysconfiguration> dbj_files = new ArrayList<Sysconfiguration>();

        EntityManager eM = null;

        try {

            eM = libSupport.getJPASystem();

            TypedQuery<Sysconfiguration> sql = eM.createQuery("SELECT u FROM Sysconfiguration u WHERE u.folderPath = :folder_path", Sysconfiguration.class).setParameter("folder_path", dbFolderPath);

            dbj_files = sql.getResultList();

            if (dbj_files.size() == 0) {

                libSupport.showErrorForDev(null, ("Not find data in Folder: " + dbFolderPath));

            }

        } catch (Exception e) {

            // The log label uses the libBasicAction class name, not this class, so these messages
            // appear under that name.
            libSupport.showLogForDev((libBasicAction.class.getName() + ".dbj_getFolderDat"), e.getMessage());

        } finally {

            if (eM != null) {
                eM.close();

            }

        }

        return dbj_files;

    }

    /**
     * Replaces the content and lastUpdated of an existing row and returns true after the commit.
     * The row comes from read(), which uses its own manager, so the detached copy is written back
     * with merge. If no row exists, read returns null, the setter throws inside the try, and the
     * method rolls back and returns false.
     */
    private static boolean update(jwebuiObjectContext context, String file_full_path, String file_content) {

        Boolean func_status = false;

        EntityManager eM = null;

        try {

            eM = libSupport.getJPASystem();

            eM.getTransaction().begin();

            String full_path = libSupport.db_getPath(file_full_path);

            Sysconfiguration elm_table = read(context, full_path);

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            Date now = new Date();

            String lastUpdated = formatter.format(now);

            elm_table.setContent(file_content);

            elm_table.setLastUpdated(lastUpdated);

            eM.merge(elm_table);

            eM.getTransaction().commit();

            func_status = true;

        } catch (Exception e) {

            func_status = false;

            if (eM != null && eM.getTransaction().isActive()) {
                eM.getTransaction().rollback();
            }

            libSupport.showErrorForDev(e, ("file_full_path: " + file_full_path));

        } finally {

            if (eM != null) {
                eM.close();

            }
        }

        return func_status;

    }

    /**
     * Returns false for a missing row and a failed delete, which also show up in the developer
     * log.
     */
    public static boolean delete(jwebuiObjectContext context, String file_full_path) {

        EntityManager eM = null;

        try {

            eM = libSupport.getJPASystem();

            eM.getTransaction().begin();

            // read() closes its own manager, so the row it returns is detached from eM. remove
            // accepts only managed instances, which is why the row is merged when eM does not
            // contain it.
            Sysconfiguration db_row = read(context, file_full_path);

            if (!eM.contains(db_row)) {
                db_row = eM.merge(db_row);
            }

            if (db_row != null) {
                eM.remove(db_row);
            } else {

                libSupport.showErrorForDev(null, ("Delete NULL=>" + file_full_path));
            }

            // The commit also runs when no row was found, which ends an empty transaction.
            eM.getTransaction().commit();

        } catch (Exception e) {

            if (eM != null && eM.getTransaction().isActive()) {
                eM.getTransaction().rollback();
            }

            libSupport.showErrorForDev(e, ("Delete error=>" + file_full_path));

            return false;

        } finally {

            if (eM != null) {
                eM.close();

            }

        }

        return true;

    }

    /**
     * Reports whether a row exists for the path. It normalises the path with
     * libBasicAction.dbj_getPath, not libSupport.db_getPath, and does no locking or transaction.
     */
    public static boolean isHas(jwebuiObjectContext context, String file_full_path) {

        boolean func_status = false;

        EntityManager eM = null;

        String full_path = libBasicAction.dbj_getPath(file_full_path);

        try {

            eM = libSupport.getJPASystem();

            func_status = eM.find(CONFIG_ENTITY, full_path) != null;

        } catch (Exception e) {

            // a failed lookup counts as not found

        } finally {

            if (eM != null) {
                eM.close();

            }

        }

        return func_status;

    }

    /**
     * Works as an upsert: it updates the row when isHas finds it, otherwise it inserts one, and it
     * passes on the result of that call. The existence check and the write run on separate
     * managers, not in one transaction.
     */
    public static boolean persist_create(jwebuiObjectContext context, String file_full_path, String file_content) {

        if (isHas(context, file_full_path)) {

            return update(context, file_full_path, file_content);

        } else {

            return create(context, file_full_path, file_content);

        }

    }

    /**
     * Returns the stored content for the path. When no row is found or the lookup failed, it logs
     * and returns an empty string, so callers cannot tell empty stored content from a missing row.
     */
    public static String persist_read(jwebuiObjectContext context, String file_full_path) {

        String full_path = libSupport.db_getPath(file_full_path);

        Sysconfiguration elm_table = read(context, full_path);

        if (elm_table != null) {

            return elm_table.getContent();

        } else {

            libSupport.showErrorForDev(null, ("full_path: " + full_path));

            return "";

        }

    }

    /**
     * Wraps each row's content in an object keyed by subType. For example, content {"a":1} with
     * subType grid becomes the element {"grid":{"a":1}}. Rows with empty content are skipped.
     * Non-empty content must parse to a JSON object, because getAsJsonObject throws otherwise and
     * nothing here catches it.
     */
    public static JsonArray getDatasWithType(jwebuiObjectContext context, String app, String type, String subType) {

        JsonArray folder_data = new JsonArray();

        List<Sysconfiguration> db_files = readDatasWithType(app, type, subType);

        for (Sysconfiguration db_f : db_files) {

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

        // An empty result is logged but still returned as an empty array. This covers no rows,
        // only empty contents, or a failed query.
        if (folder_data.size() == 0) {

            libSupport.showErrorForDev(null, ("Not find data!! |app: " + app + "|type: " + type + "|subType: " + subType));

        }

        return folder_data;

    }

    /**
     * Wraps rows the same way as getDatasWithType, but the rows come from the folder query and
     * every element's key is the caller's table_code. So all entries share one key, e.g.
     * table_code menu gives [{"menu":{...}},{"menu":{...}}].
     */
    public static JsonArray getDatasWithFolder(jwebuiObjectContext context, String folder_path, String table_code) {

        JsonArray folder_data = new JsonArray();

        List<Sysconfiguration> db_files = readDatasWithFolder(folder_path);

        for (Sysconfiguration db_f : db_files) {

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

}
