/*
 * Checks SysUserService in database mode. Force-creates of users, per-app configs, PINs and
 * passwords either merge with or replace stored values. The tests also cover lookups by id and
 * email, lists per domain and app, and deletes. Each test loads the mode into its own temp folder,
 * so rows from one test do not reach another.
 */
package master.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import master.MasterTestSupport;
import master.lib.libBasicAction;

class SysUserServiceTest {

	@TempDir
	Path temp;
	/**
	 * JUnit creates a new test instance for each method, so each test gets its own service and
	 * temp folder.
	 */
	SysUserService users = new SysUserService();

	@BeforeEach
	void load() throws Exception {
		MasterTestSupport.loadMode(temp, true);
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	@Test
	void usersConfigsPinsAndPasswords() {
		assertTrue(users.createUser_force(null, "d1", "u1",
				json("{\"full_name\":\"User One\",\"email\":\"u1@test\",\"AFGHkeyTime\":2,\"verify\":true}")));
		JsonObject user = users.getUser(null, "d1", "u1");
		assertEquals("u1@test", user.get("email").getAsString());
		assertTrue(user.get("verify").getAsBoolean());
		// AFGHkeyTime reads back as the number 2.0.
		assertEquals(2.0, user.get("AFGHkeyTime").getAsDouble());
		// a new user gets its sys and login configs
		assertEquals("User One", users.getUserConfig(null, "d1", "login", "u1").get("full_name").getAsString());

		// A second createUser_force merges: full_name is replaced, and the email from the first
		// call is kept.
		assertTrue(users.createUser_force(null, "d1", "u1", json("{\"full_name\":\"Renamed\"}")));
		assertEquals("Renamed", users.getUser(null, "d1", "u1").get("full_name").getAsString());
		assertEquals("u1@test", users.getUser(null, "d1", "u1").get("email").getAsString());
		assertEquals("u1", users.getUserIdWithEmail(null, "d1", "u1@test"));
		// An unknown email gives null.
		assertNull(users.getUserIdWithEmail(null, "d1", "nobody@test"));
		assertTrue(users.isHasUser(null, "d1", "u1"));

		assertTrue(users.createUserConfig_force(null, "d1", "app1", "u1", json("{\"lang\":\"en\",\"app_status\":true}")));
		// Config writes merge as well, and the returned config also carries the user's full_name.
		// Writing an app1 config sets app1 to true in the user's app map.
		assertTrue(users.createUserConfig_force(null, "d1", "app1", "u1", json("{\"branchcd\":\"B1\"}")));
		JsonObject config = users.getUserConfig(null, "d1", "app1", "u1");
		assertEquals("en", config.get("lang").getAsString());
		assertEquals("B1", config.get("branchcd").getAsString());
		assertEquals("Renamed", config.get("full_name").getAsString());
		assertEquals(json("{\"app1\":true}"), users.getUserApp(null, "d1", "u1"));

		users.createPin_force(null, "d1", "u1", "1111");
		users.createPin_force(null, "d1", "u1", "2222");
		// The last PIN written wins, and a user without a PIN gives "".
		assertEquals("2222", users.getUserPIN(null, "d1", "u1"));
		assertEquals("", users.getUserPIN(null, "d1", "u2"));
		String password = libBasicAction.encryptPassword("u1", "secret");
		// encryptPassword returns a 32-character string that is the same for the same user and
		// password and changes with the user id.
		assertEquals(32, password.length());
		assertEquals(password, libBasicAction.encryptPassword("u1", "secret"));
		assertNotEquals(password, libBasicAction.encryptPassword("u2", "secret"));
		users.createPassword_force(null, "d1", "u1", "old");
		users.createPassword_force(null, "d1", "u1", password);
		assertEquals(password, users.getUserPwd(null, "d1", "u1"));
	}

	@Test
	void listsAndDeletes() {
		for (String id : new String[] { "u1", "u2" }) {
			users.createUser_force(null, "d1", id, json("{\"full_name\":\"" + id + "\",\"email\":\"" + id + "@test\",\"AFGHkeyTime\":1}"));
			users.createUserConfig_force(null, "d1", "app1", id, json("{\"status\":\"on\"}"));
		}
		users.createUser_force(null, "d2", "u3", json("{\"full_name\":\"u3\",\"email\":\"u3@test\",\"AFGHkeyTime\":1}"));
		// Each config in the result is wrapped under the key "T". u3 belongs to d2, so only two
		// rows come back for d1.
		JsonArray configs = users.getAllUserConfig(null, "d1", "app1", "T");
		assertEquals(2, configs.size());
		assertEquals("on", configs.get(0).getAsJsonObject().getAsJsonObject("T").get("status").getAsString());
		assertEquals(2, users.getAllUserInDomain(null, "d1", "U").size());

		// deleteUserInApp removes only the app config, and the user row stays until deleteUser.
		assertTrue(users.deleteUserInApp(null, "d1", "app1", "u1"));
		assertEquals(0, users.getUserConfig(null, "d1", "app1", "u1").size());
		assertTrue(users.deleteUser(null, "d1", "u1"));
		assertFalse(users.isHasUser(null, "d1", "u1"));
		assertEquals(0, users.getUser(null, "d1", "u1").size());
		// deleting what is not there raises
		assertThrows(RuntimeException.class, () -> users.deleteUser(null, "d1", "u1"));
	}
}
