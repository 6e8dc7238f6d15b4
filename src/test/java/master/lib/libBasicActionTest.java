/*
 * Checks libBasicAction helpers against both storage modes and the login session store. Data and
 * user-config persistence run once with files and once with the database, and give the same
 * answers except for a write into a missing folder. The login test builds sessions with
 * addInfoLogin, moves every tab of a user to another app, and checks expiry lengths taken from
 * support_para_server. Finally it sends an fo message to a websocket opened with a session token.
 */
package master.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import jwebui.entity.infoUserLogin;
import jwebui.objectContext.jwebuiObjectContext;

import master.MasterTestSupport;
import master.core.MasterProcess;
import master.core.MasterServer;
import master.database.SysUserService;
import master.entity.infoLoginJWebui;
import master.entity.infoUserLoginApi;

class libBasicActionTest {

	@TempDir
	Path temp;

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void persistedDataInBothModes(boolean database) throws Exception {
		MasterTestSupport.loadMode(temp, database);
		String folder = MasterProcess.server_cg_path + "/System/domain1/app1/data/items/";
		// The folder is created first so the file store has somewhere to write; the database mode
		// runs the same call.
		libBasicAction.check_create_Folder(folder);
		assertTrue(libBasicAction.PersistData_create(null, folder + "a.json", "{\"n\":1}"));
		libBasicAction.PersistData_create(null, folder + "b.txt", "{\"n\":2}");
		libBasicAction.PersistData_create(null, folder + "a.json", "{\"n\":3}");
		assertEquals("{\"n\":3}", libBasicAction.PersistData_read(null, folder + "a.json"));
		// reads lists both a.json and b.txt, whatever their extension.
		JsonArray all = libBasicAction.PersistData_reads(null, folder);
		assertEquals(2, all.size());
		// _ext_json reads the .json file and _ext_data reads the .txt file.
		assertEquals(3, libBasicAction.getFileJsonObject_ext_json(null, folder + "a.json").get("n").getAsInt());
		assertEquals(2, libBasicAction.getFileJsonObject_ext_data(null, folder + "b.txt").get("n").getAsInt());

		// a file read with the other extension's call is removed
		assertNull(libBasicAction.getFileJsonObject_ext_data(null, folder + "a.json"));
		assertEquals("", libBasicAction.PersistData_read(null, folder + "a.json"));
		assertTrue(libBasicAction.PersistData_delete(null, folder + "b.txt"));
		assertEquals(0, libBasicAction.PersistData_reads(null, folder).size());

		libBasicAction.PersistData_create(null, folder + "c.json", "{}");
		libBasicAction.PersistData_create(null, folder + "d.json", "{}");
		// One deleteFolder call removes both c.json and d.json.
		assertTrue(libBasicAction.deleteFolder(null, folder));
		assertEquals(0, libBasicAction.PersistData_reads(null, folder).size());
		// a write that fails answers false: the file store has no folder missing/
		assertEquals(database, libBasicAction.PersistData_create(null, folder + "missing/e.json", "{}"));
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void userConfigInBothModes(boolean database) throws Exception {
		MasterTestSupport.loadMode(temp, database);
		jwebuiObjectContext context = MasterTestSupport.context("app1", new JsonObject());
		JsonObject config = JsonParser.parseString("{\"user_id\":\"u1\",\"lang\":\"en\"}").getAsJsonObject();
		// Each mode is given what it stores user configs against: a user row in the database, or
		// the app's data/user folder on disk.
		if (database) {
			new SysUserService().createUser_force(context, "domain1", "u1",
					JsonParser.parseString("{\"full_name\":\"U\",\"email\":\"u1@test\",\"AFGHkeyTime\":1}").getAsJsonObject());
		} else {
			libBasicAction.check_create_Folder(MasterProcess.server_cg_path + "/System/domain1/app1/data/user/");
		}
		assertTrue(libBasicAction.PersistUserConfig_update(context, "domain1", "app1", "u1", config));
		assertEquals("en", libBasicAction.PersistUserConfig_read(context, "domain1", "app1", "u1").get("lang").getAsString());
		// Each config in the result is wrapped under the key "T".
		JsonArray all = libBasicAction.PersistUserConfig_reads(context, "domain1", "app1", "T");
		assertEquals(1, all.size());
		assertEquals("u1", all.get(0).getAsJsonObject().getAsJsonObject("T").get("user_id").getAsString());
	}

	@Test
	void webLoginSessions() throws Exception {
		// shop sets an API session length of 30 minutes. bad holds a non-number, which is expected
		// to give an expiry length of 0 further down.
		MasterTestSupport.loadSettings(temp, settings -> settings.add("support_para_server",
				JsonParser.parseString("{\"shop\":{\"sessionAPIExpiredTime\":\"30\"},\"bad\":{\"sessionAPIExpiredTime\":\"soon\"}}")));
		jwebuiObjectContext context = MasterTestSupport.context("login", new JsonObject());
		JsonArray roles = new JsonArray();
		roles.add("admin");
		infoUserLogin user = libBasicAction.addInfoLogin(context, "u5", "login", "u5@test", roles, JsonParser.parseString(
				"{\"d\":\"domain1\",\"u\":\"u5\",\"lang\":\"vi\",\"app\":\"login\",\"uid\":\"x\",\"my_device\":{}}").getAsJsonObject());
		assertEquals("u5", user.user_id);
		// Sessions are looked up by token, and the role list is kept as JSON text. An unknown
		// token gives an empty session with user_id "", not null.
		infoLoginJWebui session = libBasicAction.getInfoSession(user.token);
		assertEquals("u5@test", session.email);
		assertEquals("[\"admin\"]", session.role_user);
		assertEquals("vi", session.info.lang);
		assertEquals("", libBasicAction.getInfoSession("unknown").user_id);

		// every login tab of the user moves to the new app
		String tab = libBasicAction.addInfoLogin(MasterTestSupport.context("login", new JsonObject()), "u5", "login", "u5@test", roles, new JsonObject()).token;
		// Every tab of u5 moves to shop. The session's info gets the new app, the expiry length
		// comes from shop (30 × 60 × 1000 = 1800000 ms), and the user's "login" entry is dropped
		// from session_web.
		libBasicAction.changeAppOfLogin(context, "shop", "u5");
		assertEquals("shop", libBasicAction.getInfoSession(tab).app_name);
		session = libBasicAction.getInfoSession(user.token);
		assertEquals("shop", session.app_name);
		assertEquals("shop", session.info.app);
		assertEquals(30L * 60L * 1000L, session.timer_expired_time);
		assertFalse(MasterProcess.session_web.get("u5").containsKey("login"));

		jwebuiObjectContext other = MasterTestSupport.context("login", new JsonObject());
		String token = libBasicAction.addInfoLogin(other, "u6", "login", "u6@test", new JsonArray(), new JsonObject()).token;
		// Logging in with an empty info object leaves lang as "".
		assertEquals("", libBasicAction.getInfoSession(token).info.lang);
		tab = libBasicAction.addInfoLogin(MasterTestSupport.context("login", new JsonObject()), "u6", "login", "u6@test", roles, new JsonObject()).token;
		// This overload takes the app, user id, config path, domain and a login object, and it
		// also moves both tabs of u6 to shop.
		libBasicAction.changeAppOfLogin("shop", "u6", MasterProcess.server_cg_path, "domain1", other.infoUser.getUserLogin());
		assertEquals("shop", libBasicAction.getInfoSession(token).app_name);
		assertEquals("shop", libBasicAction.getInfoSession(tab).app_name);
		// setStatusToken sets the status of the session found by the given token.
		libBasicAction.setStatusToken("u6", "shop", token, "tokenBlocked");
		assertEquals("tokenBlocked", libBasicAction.getInfoSession(token).status);

		// expiry: a session with an expiry length is valid only after a reset, until its deadline
		assertFalse(session.checkExpiredTime());
		session.resetExpiredTime();
		assertTrue(session.checkExpiredTime());
		// Putting timer_refresh 1 ms in the past makes the check fail, so timer_refresh holds the
		// deadline.
		session.timer_refresh = System.currentTimeMillis() - 1;
		assertFalse(session.checkExpiredTime());
		// infoUserLoginApi reads the same setting. shop gives 1800000 ms and bad gives 0, and an
		// app with no entry, "none", passes checkExpiredTime without a reset.
		infoUserLoginApi api = new infoUserLoginApi(MasterProcess.server_cg_path, "domain1", "shop", user);
		assertEquals(30L * 60L * 1000L, api.timer_expired_time);
		api.resetExpiredTime();
		assertTrue(api.checkExpiredTime());
		assertEquals(0L, new infoUserLoginApi(MasterProcess.server_cg_path, "domain1", "bad", user).timer_expired_time);
		assertTrue(new infoUserLoginApi(MasterProcess.server_cg_path, "domain1", "none", user).checkExpiredTime());

		Server server = MasterServer.serve(MasterTestSupport.freePort());
		try {
			MasterTestSupport.SocketClient client = new MasterTestSupport.SocketClient(
					"ws://localhost:" + server.getURI().getPort() + "/websocket/" + token);
			// createFoQuick wraps a txcode and an input into {"fo":[{"txcode":...,"input":...}]}.
			// sendFoToWebsocket delivers it to the socket whose path carries the token.
			libBasicAction.sendFoToWebsocket(libBasicAction.createFoQuick("#sys:fo-test", new JsonObject()), token);
			assertEquals("{\"fo\":[{\"txcode\":\"#sys:fo-test\",\"input\":{}}]}", client.next());
			client.session.close();
		} finally {
			server.stop();
		}
	}
}
