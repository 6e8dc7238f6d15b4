/*
 * Reads and writes system user data through JPA and turns it into Gson JSON: user rows keyed by
 * domain and user id, per-app config rows keyed by domain, app and user id, and one PIN row and
 * one password row per domain and user id. Each method that reaches the database takes its own
 * EntityManager from libSupport.getJPASystem() and closes it. Entities passed from one method to
 * another are therefore detached, and writes reattach them with merge. The public *_force methods
 * look a row up first and then call the matching update or create method. Converting a config to
 * JSON also reads the owning user to add that user's fields.
 */
package master.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jits.jwebui.sys.Sysuser;
import com.jits.jwebui.sys.SysuserPK;
import com.jits.jwebui.sys.Sysuserconfig;
import com.jits.jwebui.sys.SysuserconfigPK;
import com.jits.jwebui.sys.Sysuserpin;
import com.jits.jwebui.sys.SysuserpinPK;
import com.jits.jwebui.sys.Sysuserpwd;
import com.jits.jwebui.sys.SysuserpwdPK;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import jwebui.objectContext.jwebuiObjectContext;

import master.lib.libSupport;

/**
 * Create, read, update and delete operations for system users,
 * their per-app configs, PINs and passwords.
 */
public class SysUserService {
    /**
     * Class tokens used as the entity type for find and typed queries, and, through getSimpleName,
     * as the entity name inside the JPQL strings.
     */
    private final Class<Sysuser> USER_ENTITY = Sysuser.class;
    private final Class<Sysuserconfig> CONFIG_ENTITY = Sysuserconfig.class;
    private final Class<Sysuserpwd> PWD_ENTITY = Sysuserpwd.class;
    private final Class<Sysuserpin> PIN_ENTITY = Sysuserpin.class;

    /**
     * Converts a config entity to JSON, filled up with the fields of the owning user.
     *
     * @param user_config_entity config entity
     * @return config as JSON
     */
    private JsonObject convertUserConfig(Sysuserconfig user_config_entity) {
        // Optional config fields are copied only when non-null, so absent values are left out of
        // the JSON rather than written as JSON null.
        JsonObject user_config = new JsonObject();
        try {
            // The config's name goes under both "full_name" and "name". "full_name" is then
            // replaced below by the owning user's full name, so only "name" keeps the config
            // value. updateConfig accepts both keys back.
            if (user_config_entity.getName() != null) {
                user_config.addProperty("full_name", user_config_entity.getName());
            }
            if (user_config_entity.getName() != null) {
                user_config.addProperty("name", user_config_entity.getName());
            }
            if (user_config_entity.getStatus() != null) {
                user_config.addProperty("status", user_config_entity.getStatus());
            }
            if (user_config_entity.getLang() != null) {
                user_config.addProperty("lang", user_config_entity.getLang());
            }
            if (user_config_entity.getBranchcd() != null) {
                user_config.addProperty("branchcd", user_config_entity.getBranchcd());
            }
            if (user_config_entity.getBranchid() != null) {
                user_config.addProperty("branchid", user_config_entity.getBranchid());
            }
            if (user_config_entity.getBranchname() != null) {
                user_config.addProperty("branchname", user_config_entity.getBranchname());
            }
            if (user_config_entity.getAvatar() != null) {
                user_config.addProperty("avatar", user_config_entity.getAvatar());
            }
            if (user_config_entity.getLockScreenImage() != null) {
                user_config.addProperty("lock_screen_image", user_config_entity.getLockScreenImage());
            }
            if (user_config_entity.getUserApi() != null) {
                user_config.addProperty("user_api", user_config_entity.getUserApi());
            }
            if (user_config_entity.getAppStatus() != null) {
                user_config.addProperty("app_status", user_config_entity.getAppStatus());
            }
            if (user_config_entity.getAfghkeyindexwj() != null) {
                user_config.addProperty("AFGHkeyIndexWJ", user_config_entity.getAfghkeyindexwj());
            }
            // This getter is compared with 0, so a zero value is treated as unset and omitted. For
            // example, 0.0 produces no "AFGHkeyTime" property, while 12.5 is written as 12.5.
            if (user_config_entity.getAfghkeytime() != 0) {
                user_config.addProperty("AFGHkeyTime", user_config_entity.getAfghkeytime());
            }
            if (user_config_entity.getAfghkeyworkflow() != null) {
                user_config.addProperty("AFGHkeyWorkFlow", user_config_entity.getAfghkeyworkflow());
            }
            if (user_config_entity.getAfghtimewj() != 0) {
                user_config.addProperty("AFGHTimeWJ", user_config_entity.getAfghtimewj());
            }
            if (user_config_entity.getAfghkeyusercreatewj() != null) {
                user_config.addProperty("AFGHkeyUserCreateWJ", user_config_entity.getAfghkeyusercreatewj());
            }

            // The user fields come from the Sysuser row sharing this config's domain and user id.
            // That costs one extra read per converted config.
            String user_id = user_config_entity.getId().getUserId();
            String domain = user_config_entity.getId().getDomain();
            // readUser does not read its context argument, so null is passed. If the user row is
            // missing, sys_user is null and the next line throws. The catch logs that and
            // rethrows.
            Sysuser sys_user = readUser(null, domain, user_id);
            // addProperty with an existing key replaces its value, so this overwrites the
            // "full_name" set from the config name above. Unlike the optional fields, these user
            // fields are added even when their values are null.
            user_config.addProperty("full_name", sys_user.getFullName());
            user_config.addProperty("user_id", user_id);
            user_config.addProperty("email", sys_user.getEmail());
            user_config.addProperty("active", sys_user.getActive());
            user_config.addProperty("verify", sys_user.getVerify());
            user_config.addProperty("blocked", sys_user.getBlocked());
            user_config.addProperty("requestChangePass", sys_user.getRequestchangepass());
        } catch (Exception e) {
            // Logs the JSON built so far, which shows how far the conversion got before it failed.
            // The exception is then passed on to the caller.
            libSupport.showErrorForDev(e, "user_config=>" + user_config);
            throw e;
        }
        return user_config;
    }

    /**
     * Converts a user entity to JSON.
     *
     * @param user_entity user entity
     * @return user as JSON
     */
    private JsonObject convertUser(
        Sysuser user_entity
    ) {
        // user_id, email and full_name are always added. The flag fields and the remaining fields
        // are added only when set.
        JsonObject user = new JsonObject();
        user.addProperty("user_id", user_entity.getId().getUserId());
        user.addProperty("email", user_entity.getEmail());
        user.addProperty("full_name", user_entity.getFullName());
        if (user_entity.getActive() != null) {
            user.addProperty("active", user_entity.getActive());
        }
        if (user_entity.getVerify() != null) {
            user.addProperty("verify", user_entity.getVerify());
        }
        if (user_entity.getBlocked() != null) {
            user.addProperty("blocked", user_entity.getBlocked());
        }
        if (user_entity.getRequestchangepass() != null) {
            user.addProperty("requestChangePass", user_entity.getRequestchangepass());
        }
        if (user_entity.getAfghkeyindexwj() != null) {
            user.addProperty("AFGHkeyIndexWJ", user_entity.getAfghkeyindexwj());
        }
        // As in convertUserConfig, a zero value counts as unset and the property is omitted.
        if (user_entity.getAfghkeytime() != 0) {
            user.addProperty("AFGHkeyTime", user_entity.getAfghkeytime());
        }
        if (user_entity.getAfghkeyworkflow() != null) {
            user.addProperty("AFGHkeyWorkFlow", user_entity.getAfghkeyworkflow());
        }

        return user;
    }

    /**
     * Creates a new user and its "sys" and "login" configs.
     *
     * @param context jwebui provides
     * @return <code>Boolean</code> status
     */
    private boolean createUser(
        jwebuiObjectContext context,
        String domain,
        String user_id,
        JsonObject user_info
    ) {
        // user_info must contain "full_name", "email" and "AFGHkeyTime". A missing key makes get
        // return null and the getAs call throw, which rolls nothing back because nothing has been
        // persisted yet.
        Boolean func_status = false;
        EntityManager eM = libSupport.getJPASystem();
        try {
            eM.getTransaction().begin();
            Sysuser new_user = new Sysuser();
            SysuserPK user_pk = new SysuserPK();
            user_pk.setUserId(user_id);
            user_pk.setDomain(domain);
            new_user.setId(user_pk);
            new_user.setFullName(user_info.get("full_name").getAsString());
            new_user.setEmail(user_info.get("email").getAsString());
            // The four flags are read through libSupport.getKeyJsonBoolean, while the updateUser
            // path reads them with getAsBoolean.
            new_user.setActive(libSupport.getKeyJsonBoolean(user_info, "active"));
            new_user.setVerify(libSupport.getKeyJsonBoolean(user_info, "verify"));
            new_user.setBlocked(libSupport.getKeyJsonBoolean(user_info, "blocked"));
            new_user.setRequestchangepass(libSupport.getKeyJsonBoolean(user_info, "requestChangePass"));
            // The email value is stored in this field as well, matching what updateUser does when
            // "email" is present.
            new_user.setAfghkeyindexwj(user_info.get("email").getAsString());
            new_user.setAfghkeytime(user_info.get("AFGHkeyTime").getAsDouble());
            new_user.setAfghkeyworkflow(libSupport.getKeyJsonStr(user_info, "AFGHkeyWorkFlow"));

            // The user row is committed on its own before any config is written. If a config write
            // below throws, the user row stays in place, and the exception reaches the caller.
            eM.persist(new_user);
            func_status = true;
            eM.getTransaction().commit();
            eM.close();

            // The same user_info object feeds both configs, so any config keys in it, such as
            // "lang" or "status", are written identically to the "sys" and "login" rows.
            createUserConfig_force(context, domain, "sys", user_id, user_info);
            createUserConfig_force(context, domain, "login", user_id, user_info);
        } catch (Exception e) {
            func_status = false;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |domain:" + domain +
                " |user_info:" + user_info
            );
            eM.close();
            throw e;
        }
        return func_status;
    }

    /**
     * Creates a new config row for the user in the app, then fills it from user_config.
     *
     * @param context jwebui provides
     * @return <code>Boolean</code> status
     */
    private boolean createConfig(
        jwebuiObjectContext context,
        String domain,
        String app,
        String user_id,
        JsonObject user_config
    ) {
        Boolean func_status = false;
        // Runs in two steps. A bare row holding only its key and this one field is committed
        // first. updateConfig then fills it in its own transaction, and its result becomes this
        // method's result.
        EntityManager eM = libSupport.getJPASystem();
        try {
            eM.getTransaction().begin();

            SysuserconfigPK user_config_pk = new SysuserconfigPK();
            Sysuserconfig user_config_entity = new Sysuserconfig();

            user_config_pk.setUserId(user_id);
            user_config_pk.setDomain(domain);
            user_config_pk.setApp(app);
            user_config_entity.setId(user_config_pk);
            // The user id is stored in this field on creation. updateConfig later replaces it with
            // the "email" value if user_config carries one.
            user_config_entity.setAfghkeyindexwj(user_id);

            eM.persist(user_config_entity);
            eM.getTransaction().commit();
            eM.close();
            // The insert above is already committed, so the row exists even when this update
            // throws.
            func_status = updateConfig(context, domain, app, user_id, user_config);
        } catch (Exception e) {
            func_status = false;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |domain:" + domain +
                " |user_config:" + user_config
            );
            eM.close();
            throw e;
        }
        return func_status;
    }

    /**
     * Persists a new PIN row. A row that already exists for the key makes the persist or commit
     * throw; nothing here catches it, but the transaction is rolled back and the EntityManager
     * closed first.
     */
    private boolean createPin(
        jwebuiObjectContext context,
        String domain,
        String user_id,
        String pin
    ) {
        // No catch is present, so a persist or commit failure propagates. The true below is
        // reached only after a successful commit.
        EntityManager eM = libSupport.getJPASystem();
        try {
            eM.getTransaction().begin();

            SysuserpinPK pin_pk = new SysuserpinPK();
            Sysuserpin new_pin = new Sysuserpin();
            pin_pk.setUserId(user_id);
            pin_pk.setDomain(domain);
            new_pin.setId(pin_pk);
            new_pin.setPin(pin);

            eM.persist(new_pin);
            eM.getTransaction().commit();
        } finally {
            // The transaction is still active here only when commit was not reached. Rolling it
            // back before close keeps the failed insert from persisting.
            if (eM.getTransaction().isActive()) {
                eM.getTransaction().rollback();
            }
            eM.close();
        }
        return true;
    }

    /**
     * Persists a new password row. There is no catch, so a failure propagates, after the
     * transaction is rolled back and the EntityManager closed.
     */
    private boolean createPassword(
        jwebuiObjectContext context,
        String domain,
        String user_id,
        String password
    ) {
        // Same pattern as createPin: the finally block rolls back an unfinished transaction and
        // closes the EntityManager in every case.
        EntityManager eM = libSupport.getJPASystem();
        try {
            eM.getTransaction().begin();

            SysuserpwdPK pwd_pk = new SysuserpwdPK();
            Sysuserpwd new_pwd = new Sysuserpwd();
            pwd_pk.setUserId(user_id);
            pwd_pk.setDomain(domain);
            new_pwd.setId(pwd_pk);
            new_pwd.setPassword(password);

            eM.persist(new_pwd);
            eM.getTransaction().commit();
        } finally {
            // Still active only when persist or commit failed, so this rollback runs just on the
            // failure path.
            if (eM.getTransaction().isActive()) {
                eM.getTransaction().rollback();
            }
            eM.close();
        }
        return true;
    }

    /**
     * Finds a user by domain and id.
     *
     * @param context jwebui provides
     * @return <code>Sysuser</code> entity, or null if not found
     */
    public Sysuser readUser(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        Sysuser user_sys = new Sysuser();
        SysuserPK user_sys_PK = new SysuserPK();
        EntityManager eM = libSupport.getJPASystem();
        // The pessimistic read lock is taken by find and released by the commit right after, so it
        // covers only this lookup. The returned entity is detached once the EntityManager closes.
        eM.getTransaction().begin();
        user_sys_PK.setDomain(domain);
        user_sys_PK.setUserId(user_id);
        user_sys = eM.find(USER_ENTITY, user_sys_PK, LockModeType.PESSIMISTIC_READ);
        eM.getTransaction().commit();
        eM.close();
        return user_sys;
    }

    public List<Sysuser> readUserInDomain(
        jwebuiObjectContext context,
        String domain
    ) {
        List<Sysuser> datas = new ArrayList<>();
        EntityManager eM = libSupport.getJPASystem();
        try {
            eM.getTransaction().begin();
            // The JPQL entity name comes from the class's simple name, and the domain is bound as
            // a parameter rather than concatenated into the query.
            datas = eM.createQuery(
                "SELECT u FROM " + USER_ENTITY.getSimpleName() + " u "
                + "WHERE u.id.domain = :domain",
                USER_ENTITY
            )
            .setLockMode(LockModeType.PESSIMISTIC_READ)
            .setParameter("domain", domain)
            .getResultList();
            eM.getTransaction().commit();
        } catch (Exception e) {
            // Errors are logged and not rethrown. The method then returns the list it still holds,
            // which is the initial empty list when the query itself failed.
            libSupport.showErrorForDev(e, 
                " |domain:" + domain
            );
        }

        eM.close();
        return datas;
    }

    /**
     * Finds a user's config in an app.
     *
     * @param context jwebui provides
     * @return <code>Sysuserconfig</code> entity, or null if not found
     */
    private Sysuserconfig readConfig(
        jwebuiObjectContext context,
        String domain,
        String app,
        String user_id) {
        // JPA find returns null when no row has this three-part key. Callers use that null as the
        // "does not exist" signal.
        Sysuserconfig user_config = new Sysuserconfig();
        SysuserconfigPK user_config_PK = new SysuserconfigPK();

        EntityManager eM = libSupport.getJPASystem();
        eM.getTransaction().begin();
        user_config_PK.setApp(app);
        user_config_PK.setDomain(domain);
        user_config_PK.setUserId(user_id);
        user_config = eM.find(CONFIG_ENTITY, user_config_PK, LockModeType.PESSIMISTIC_READ);
        eM.getTransaction().commit();
        eM.close();
        return user_config;
    }
    
    public List<Sysuserconfig> readConfigInApp(
        jwebuiObjectContext context,
        String domain,
        String app
    ) {
        List<Sysuserconfig> datas = new ArrayList<>();
        EntityManager eM = libSupport.getJPASystem();
        try {
            eM.getTransaction().begin();
            datas = eM.createQuery(
                "SELECT u FROM " + CONFIG_ENTITY.getSimpleName() + " u "
                + "WHERE u.id.domain = :domain and u.id.app = :app",
                CONFIG_ENTITY
            )
            .setLockMode(LockModeType.PESSIMISTIC_READ)
            .setParameter("domain", domain)
            .setParameter("app", app)
            .getResultList();
            eM.getTransaction().commit();
        } catch (Exception e) {
            libSupport.showErrorForDev(e, 
                " |domain:" + domain +
                " |app:" + app
            );
        }

        eM.close();
        return datas;
    }

    private List<Sysuserconfig> readConfigWithUser(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        List<Sysuserconfig> list_user_config = new ArrayList<>();
        EntityManager eM = libSupport.getJPASystem();
        try {
            eM.getTransaction().begin();
            // Selects every app config of one user. Unlike readConfigInApp, this method rethrows
            // failures after logging them.
            list_user_config = eM.createQuery(
                "SELECT u FROM Sysuserconfig u "
                + "WHERE u.id.domain= :domain "
                + " AND u.id.userId= :user_id", CONFIG_ENTITY
            )
            .setParameter("domain", domain)
            .setParameter("user_id", user_id)
            .setLockMode(LockModeType.PESSIMISTIC_READ)
            .getResultList();

            eM.getTransaction().commit();
            eM.close();
            return list_user_config;
        } catch (Exception e) {
            // Only the local variable is cleared. The method still ends by rethrowing, so callers
            // never receive null from this path.
            list_user_config = null;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |domain:" + domain
            );
            eM.close();
            throw e;
        }
    }

    /**
     * Returns null when the user has no password row. getUserPwd and createPassword_force depend
     * on that.
     */
    public Sysuserpwd readPassword(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        SysuserpwdPK pwd_pk = new SysuserpwdPK();
        Sysuserpwd pwd_entity = new Sysuserpwd();
        pwd_pk.setUserId(user_id);
        pwd_pk.setDomain(domain);

        EntityManager eM = libSupport.getJPASystem();
        eM.getTransaction().begin();
        // The lock ends at the commit two lines below, and the returned entity is detached.
        pwd_entity = eM.find(PWD_ENTITY, pwd_pk, LockModeType.PESSIMISTIC_READ);

        eM.getTransaction().commit();
        eM.close();
        return pwd_entity;
    }

    /**
     * Returns null when the user has no PIN row. getUserPIN and createPin_force depend on that.
     */
    public Sysuserpin readPin(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        SysuserpinPK pin_pk = new SysuserpinPK();
        Sysuserpin pin_entity = new Sysuserpin();
        pin_pk.setUserId(user_id);
        pin_pk.setDomain(domain);

        EntityManager eM = libSupport.getJPASystem();
        eM.getTransaction().begin();
        pin_entity = eM.find(PIN_ENTITY, pin_pk, LockModeType.PESSIMISTIC_READ);

        eM.getTransaction().commit();
        eM.close();
        return pin_entity;
    }

    /**
     * Changes only the fields whose keys are present in user_info; absent keys leave the stored
     * values as they are. If the user row is missing, readUser returns null, the first setter
     * throws, and the exception is logged and rethrown.
     */
    private boolean updateUser(
        jwebuiObjectContext context,
        String domain,
        String user_id,
        JsonObject user_info
    ) {
        Boolean func_status = false;
        EntityManager eM = libSupport.getJPASystem();

        try {
            eM.getTransaction().begin();
            // The user is read in readUser's own EntityManager and comes back detached. The merge
            // below copies its changed state into this transaction.
            Sysuser user = readUser(context, domain, user_id);

            // A key that is present with a JSON null value makes the getAs call throw. So a field
            // cannot be cleared to null through this method.
            if (user_info.has("full_name")) {
                user.setFullName(user_info.get("full_name").getAsString());
            }
            if (user_info.has("email")) {
                user.setEmail(user_info.get("email").getAsString());
            }
            if (user_info.has("active")) {
                user.setActive(user_info.get("active").getAsBoolean());
            }
            if (user_info.has("verify")) {
                user.setVerify(user_info.get("verify").getAsBoolean());
            }
            if (user_info.has("blocked")) {
                user.setBlocked(user_info.get("blocked").getAsBoolean());
            }
            if (user_info.has("requestChangePass")) {
                user.setRequestchangepass(user_info.get("requestChangePass").getAsBoolean());
            }
            if (user_info.has("email")) {
                user.setAfghkeyindexwj(user_info.get("email").getAsString());
            }
            if (user_info.has("AFGHkeyTime")) {
                user.setAfghkeytime(user_info.get("AFGHkeyTime").getAsDouble());
            }
            if (user_info.has("AFGHkeyWorkFlow")) {
                user.setAfghkeyworkflow(user_info.get("AFGHkeyWorkFlow").getAsString());
            }

            // merge copies the detached entity's state into a managed instance of eM, and the
            // commit writes it.
            eM.merge(user);
            func_status = true;
            eM.getTransaction().commit();
            eM.close();
        } catch (Exception e) {
            func_status = false;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |domain:" + domain +
                " |user_info:" + user_info
            );
            eM.close();
            throw e;
        }
        return func_status;
    }

    public boolean updateConfig(
        jwebuiObjectContext context,
        String domain,
        String app,
        String user_id,
        JsonObject user_config
    ) {
        Boolean func_status = false;
        EntityManager eM = libSupport.getJPASystem();

        try {
            eM.getTransaction().begin();
            // The config is read detached through readConfig. A missing config yields null, and
            // the first setter that runs throws.
            Sysuserconfig user_config_entity = readConfig(context, domain, app, user_id);

            // Both "full_name" and "name" write the same name column. "name" is applied second, so
            // it wins when both keys are present. For example, {"full_name":"A","name":"B"} stores
            // B.
            if (user_config.has("full_name")) {
                user_config_entity.setName(user_config.get("full_name").getAsString());
            }
            if (user_config.has("name")) {
                user_config_entity.setName(user_config.get("name").getAsString());
            }
            if (user_config.has("status")) {
                user_config_entity.setStatus(user_config.get("status").getAsString());
            }
            if (user_config.has("lang")) {
                user_config_entity.setLang(user_config.get("lang").getAsString());
            }
            if (user_config.has("branchcd")) {
                user_config_entity.setBranchcd(user_config.get("branchcd").getAsString());
            }
            if (user_config.has("branchid")) {
                user_config_entity.setBranchid(user_config.get("branchid").getAsString());
            }
            if (user_config.has("branchname")) {
                user_config_entity.setBranchname(user_config.get("branchname").getAsString());
            }
            if (user_config.has("avatar")) {
                user_config_entity.setAvatar(user_config.get("avatar").getAsString());
            }
            if (user_config.has("lock_screen_image")) {
                user_config_entity.setLockScreenImage(user_config.get("lock_screen_image").getAsString());
            }
            if (user_config.has("user_api")) {
                user_config_entity.setUserApi(user_config.get("user_api").getAsString());
            }
            if (user_config.has("app_status")) {
                user_config_entity.setAppStatus(user_config.get("app_status").getAsBoolean());
            }

            // The "email" key feeds this field, so a config may hold an email-derived value here
            // while createConfig initially stores the user id.
            if (user_config.has("email")) {
                user_config_entity.setAfghkeyindexwj(user_config.get("email").getAsString());
            }
            if (user_config.has("AFGHkeyTime")) {
                user_config_entity.setAfghkeytime(user_config.get("AFGHkeyTime").getAsDouble());
            }
            if (user_config.has("AFGHkeyWorkFlow")) {
                user_config_entity.setAfghkeyworkflow(user_config.get("AFGHkeyWorkFlow").getAsString());
            }
            if (user_config.has("AFGHkeyUserCreateWJ")) {
                user_config_entity.setAfghkeyusercreatewj(user_config.get("AFGHkeyUserCreateWJ").getAsString());
            }

            // merge attaches the changed detached entity to eM, and the commit writes only what
            // the setters above changed.
            eM.merge(user_config_entity);
            func_status = true;
            eM.getTransaction().commit();
            eM.close();
        } catch (Exception e) {
            func_status = false;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |domain:" + domain +
                " |user_config:" + user_config
            );
            eM.close();
            throw e;
        }
        return func_status;
    }

    private boolean updatePin(
        jwebuiObjectContext context,
        String domain,
        String user_id,
        String pin
    ) {
        Boolean func_status = false;
        EntityManager eM = libSupport.getJPASystem();

        try {
            eM.getTransaction().begin();
            SysuserpinPK pin_pk = new SysuserpinPK();
            Sysuserpin new_pin = new Sysuserpin();
            pin_pk.setUserId(user_id);
            pin_pk.setDomain(domain);
            // The PIN row is read detached through readPin. A missing row makes the setter throw,
            // which is logged and rethrown.
            new_pin = readPin(context, domain, user_id);
            new_pin.setPin(pin);

            eM.merge(new_pin);
            func_status = true;
            eM.getTransaction().commit();
            eM.close();
        } catch (Exception e) {
            func_status = false;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |domain:" + domain
            );
            eM.close();
            throw e;
        }
        return func_status;
    }

    private boolean updatePassword(
        jwebuiObjectContext context,
        String domain,
        String user_id,
        String password
    ) {
        Boolean func_status = false;
        EntityManager eM = libSupport.getJPASystem();

        try {
            eM.getTransaction().begin();
            SysuserpwdPK pwd_pk = new SysuserpwdPK();
            Sysuserpwd new_pwd = new Sysuserpwd();
            pwd_pk.setUserId(user_id);
            pwd_pk.setDomain(domain);
            // Unlike updatePin, the row is found through eM itself, without a lock, so it is
            // already managed. The change is flushed at commit, and the merge only returns the
            // same instance.
            new_pwd = eM.find(PWD_ENTITY, pwd_pk);
            new_pwd.setPassword(password);

            eM.merge(new_pwd);
            func_status = true;
            eM.getTransaction().commit();
            eM.close();
        } catch (Exception e) {
            func_status = false;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |domain:" + domain
            );
            eM.close();
            throw e;
        }
        return func_status;
    }

    /**
     * Deletes a user.
     *
     * @param context jwebui provides
     * @return <code>Boolean</code> status
     */
    public boolean deleteUser(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        Boolean func_status = false;
        EntityManager eM = libSupport.getJPASystem();
        try {
            // The user is read before this transaction begins. If no user exists, the null passed
            // to the calls below cannot be removed, and the exception is logged and rethrown.
            Sysuser user = readUser(context, domain, user_id);
            eM.getTransaction().begin();
            // the entity was read by another EntityManager and must be attached before removal
            if (!eM.contains(user)) {
                user = eM.merge(user);
            }
            // Only the Sysuser row is removed here; this method issues no removes for the user's
            // configs, PIN or password rows.
            eM.remove(user);
            eM.getTransaction().commit();

            func_status = true;
            eM.close();
        } catch (Exception e) {
            func_status = false;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |domain:" + domain
            );
            eM.close();
            throw e;
        }
        return func_status;
    }

    /**
     * Deletes a user's config in an app.
     *
     * @param context jwebui provides
     * @return <code>Boolean</code> status
     */
    public boolean deleteUserInApp(
        jwebuiObjectContext context,
        String domain,
        String app,
        String user_id
    ) {
        Boolean func_status = false;
        EntityManager eM = libSupport.getJPASystem();
        try {
            Sysuserconfig user = readConfig(context, domain, app, user_id);
            eM.getTransaction().begin();
            // The config from readConfig was loaded by another EntityManager, so it is merged into
            // eM before remove will accept it.
            if (!eM.contains(user)) {
                user = eM.merge(user);
            }
            eM.remove(user);
            eM.getTransaction().commit();

            func_status = true;
            eM.close();
        } catch (Exception e) {
            func_status = false;
            libSupport.showErrorForDev(e,
                " |user_id:" + user_id +
                " |app:" + app +
                " |domain:" + domain
            );
            eM.close();
            throw e;
        }
        return func_status;
    }

    public boolean isHasUser(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        // Existence is decided only by the user row; configs, PIN and password are not checked.
        if (readUser(context, domain, user_id) != null) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the user id for an email in a domain.
     *
     * @param context jwebui provides
     * @param email
     * @return user id, or null if not found
     */
    public String getUserIdWithEmail(
        jwebuiObjectContext context,
        String domain,
        String email
    ) {
        String user_id = null;
        EntityManager eM = libSupport.getJPASystem();
        try {
            eM.getTransaction().begin();
            // getSingleResult throws when no user matches and also when more than one user in the
            // domain shares this email. Both cases land in the catch and return null.
            Sysuser user_entity = eM.createQuery(
                "SELECT u FROM " + USER_ENTITY.getSimpleName() + " u "
                + "WHERE u.email= :email AND u.id.domain= :domain",
                USER_ENTITY
            )
            .setParameter("email", email)
            .setParameter("domain", domain)
            .setLockMode(LockModeType.PESSIMISTIC_READ)
            .getSingleResult();

            eM.getTransaction().commit();
            user_id = user_entity.getId().getUserId();
            eM.close();
        } catch (Exception e) {
            user_id = null;
            libSupport.showErrorForDev(e,
                " |email:" + email +
                " |domain:" + domain
            );
            // Rolls back the read transaction before closing, so the failure path ends with no
            // open transaction.
            eM.getTransaction().rollback();
            eM.close();
        }
        return user_id;
    }

    /**
     * A missing PIN row makes readPin return null and getPin throw. That is caught, logged without
     * the exception, and reported as an empty string rather than an error.
     */
    public String getUserPIN(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        try {
            Sysuserpin user_pin = readPin(context, domain, user_id);
            return user_pin.getPin();
        } catch (Exception e) {
            libSupport.showErrorForDev(null,
                " |domain:" + domain + 
                " |user_id:" + user_id
            );
            return "";
        }
    }

    /**
     * There is no catch here, so a missing password row ends in a NullPointerException for the
     * caller.
     */
    public String getUserPwd(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        Sysuserpwd user_pwd = readPassword(context, domain, user_id);
        return user_pwd.getPassword();
    }

    public JsonObject getUserConfig(
        jwebuiObjectContext context,
        String domain,
        String app,
        String user_id
    ) {
        // Starts as an empty object, so a missing config or a failed conversion returns {} instead
        // of null or an exception.
        JsonObject user_config = new JsonObject();
        try {
            Sysuserconfig user_config_entity = readConfig(context, domain, app, user_id);
            // convertUserConfig also needs the owning user row. A config whose user is missing
            // fails there and yields the empty object.
            user_config = convertUserConfig(user_config_entity);
        } catch (Exception e) {
            libSupport.showErrorForDev(e,
                " |domain:" + domain +
                " |app:" + app +
                " |user_id:" + user_id
            );
        }
        return user_config;
    }

    public JsonObject getUser(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        // A missing user makes convertUser throw on the null entity. The error is logged, and {}
        // is returned.
        JsonObject user = new JsonObject();
        try {
            Sysuser user_entity = readUser(context, domain, user_id);
            user = convertUser(user_entity);
        } catch (Exception e) {
            libSupport.showErrorForDev(e,
                " |domain:" + domain +
                " |user_id:" + user_id
            );
        }
        return user;
    }

    public JsonObject getUserApp(
        jwebuiObjectContext context,
        String domain,
        String user_id
    ) {
        JsonObject user_app = new JsonObject();
        // Builds a map from app name to app_status over all of the user's configs. For example,
        // configs sys=true and login with no status give {"sys":true}. Exceptions from
        // readConfigWithUser are not caught here.
        List<Sysuserconfig> user_configs = readConfigWithUser(context, domain, user_id);
        for (Sysuserconfig user_cf : user_configs) {
            // Configs without an app status are skipped, so they do not appear as keys.
            if (user_cf.getAppStatus() != null) {
                user_app.addProperty(user_cf.getId().getApp(), user_cf.getAppStatus());
            }
        }
        return user_app;
    }

    public boolean createUserConfig_force(
        jwebuiObjectContext context,
        String domain,
        String app,
        String user_id,
        JsonObject user_config
    ) {
        Boolean func_status = false;

        // An upsert: the existence check and the write run in separate EntityManagers and
        // transactions, and the result comes from whichever write method runs.
        if (readConfig(context, domain, app, user_id) != null) {
            func_status = updateConfig(context, domain, app, user_id, user_config);
        } else {
            func_status = createConfig(context, domain, app, user_id, user_config);
        }
        return func_status;
    }

    public boolean createUser_force(
        jwebuiObjectContext context, 
        String domain,
        String user_id, 
        JsonObject user_config
    ) {
        Boolean func_status = false;

        // The same JSON object serves as the user fields on update and on create. On create it
        // also seeds the "sys" and "login" configs, while the update path leaves configs
        // untouched.
        if (readUser(context, domain, user_id) != null) {
            func_status = updateUser(context, domain, user_id, user_config);
        } else {
            func_status = createUser(context, domain, user_id, user_config);
        }
        return func_status;
    }

    public boolean createPin_force(
        jwebuiObjectContext context, 
        String domain,
        String user_id,
        String pin
    ) {
        Boolean func_status = false;

        // Chooses update when a PIN row exists and create otherwise. createPin either returns true
        // or throws.
        if (readPin(context, domain, user_id) != null) {
            func_status = updatePin(context, domain, user_id, pin);
        } else {
            func_status = createPin(context, domain, user_id, pin);
        }
        return func_status;
    }

    public boolean createPassword_force(
        jwebuiObjectContext context, 
        String domain,
        String user_id,
        String password_encrypt
    ) {
        Boolean func_status = false;

        // The value is stored as given in both branches; this class does not transform it.
        if (readPassword(context, domain, user_id) != null) {
            func_status = updatePassword(context, domain, user_id, password_encrypt);
        } else {
            func_status = createPassword(context, domain, user_id, password_encrypt);
        }
        return func_status;
    }

    public JsonArray getAllUserConfig(
        jwebuiObjectContext context, 
        String domain,
        String app,
        String table_code
    ) {
        JsonArray folder_data = new JsonArray();
        try {
            // Each config is wrapped in its own object under table_code. For example, table_code
            // "t" and two configs give [{"t":{...}},{"t":{...}}]. Each conversion also reads that
            // config's user row.
            List<Sysuserconfig> ucf_entitys = readConfigInApp(context, domain, app);
            for (Sysuserconfig ucf_entity : ucf_entitys) {
                JsonObject user_config = convertUserConfig(ucf_entity);
                JsonObject data_table = new JsonObject();
                data_table.add(table_code, user_config);
                folder_data.add(data_table);
            }
            return folder_data;
        } catch (Exception e) {
            libSupport.showErrorForDev(e,
                " |domain:" + domain +
                " |app:" + app +
                " |table_code:" + table_code
            );
            // Any conversion failure, such as a config whose user row is missing, discards the
            // rows built so far and returns null. readConfigInApp itself logs its own errors and
            // returns a list instead of throwing.
            return null;
        }
    }

    public JsonArray getAllUserInDomain(
            jwebuiObjectContext context, 
            String domain,
            String table_code
        ) {
            JsonArray folder_data = new JsonArray();
            try {
                // Same wrapping as getAllUserConfig, one object per user keyed by table_code, but
                // built from user rows only, with no config lookups.
                List<Sysuser> user_entitys = readUserInDomain(context, domain);

                for (Sysuser user_entity : user_entitys) {
                    JsonObject user = convertUser(user_entity);
                    JsonObject data_table = new JsonObject();
                    data_table.add(table_code, user);
                    folder_data.add(data_table);
                }
            } catch (Exception e) {
                libSupport.showErrorForDev(e,
                    " |domain:" + domain +
                    " |table_code:" + table_code
                );
            }

            // Unlike getAllUserConfig, a failure does not return null. The array built up to that
            // point is returned, and it may be empty.
            return folder_data;
        }
}
