/*
 * Checks the database storage mode end to end. A file-based config tree is seeded under a temp
 * folder, and a running server converts it through its /convertDatabase endpoint. The stored
 * values are then read back through SysUserService and SysConfigurationService. A second test
 * starts the program in database mode and expects the boStart entries stored as configuration to
 * be run, with the entries lacking an app or a bo reported as errors.
 */
package master.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import master.MasterTestSupport;
import master.database.SysConfigurationService;
import master.database.SysUserService;

class MasterDatabaseModeTest {

	@TempDir
	Path temp;

	@Test
	void convertFileStoreOnRunningServer() throws Exception {
		// loadMode with true selects database mode, and the config root is the "config" folder
		// under the returned path. The user, password, PIN, user config and user app files written
		// below are the ones read back after the conversion.
		Path cg = MasterTestSupport.loadMode(temp, true).resolve("config");
		Path domain = cg.resolve("System/domain1");
		MasterTestSupport.write(domain.resolve("sys/data/user/u1.json"),
				"{\"user_id\":\"u1\",\"full_name\":\"User One\",\"email\":\"u1@test\",\"AFGHkeyTime\":5,\"active\":true}");
		MasterTestSupport.write(cg.resolve("email_pass/u1@test.txt"), "pw-hash");
		MasterTestSupport.write(cg.resolve("email_pin/u1.txt"), "1234");
		MasterTestSupport.write(domain.resolve("app1/user_config/u1@test.json"), "{\"lang\":\"vi\"}");
		MasterTestSupport.write(domain.resolve("sys/user_app/u1.json"), "{\"app1\":true,\"app2\":false}");
		MasterTestSupport.write(domain.resolve("app2/data/user/u1.json"), "{\"user_id\":\"u1\",\"status\":\"on\"}");
		MasterTestSupport.write(domain.resolve("app1/settings.json"), "{ \"a\" : 1 }");
		MasterTestSupport.write(domain.resolve("app1/note.txt"), "plain text");
		// A monitor log file is seeded so the report can show that folder being passed over while
		// the rest is converted.
		MasterTestSupport.write(domain.resolve("sys/monitor/app1/1/k-1/u1#1.log"), "{}");

		// The server is stopped in finally so a failing request does not leave it running for
		// later tests.
		Server server = MasterServer.serve(MasterTestSupport.freePort());
		String report;
		try {
			report = MasterTestSupport.get("http://localhost:" + server.getURI().getPort() + "/convertDatabase").body();
		} finally {
			server.stop();
		}
		// the user folder is converted first and again in the whole walk; monitor is ignored
		assertTrue(report.contains("file total: 11"), report);
		assertTrue(report.contains("file error: 0"), report);
		assertTrue(report.contains("/System/domain1/sys/monitor"), report);

		SysUserService users = new SysUserService();
		assertEquals("User One", users.getUser(null, "domain1", "u1").get("full_name").getAsString());
		assertEquals("vi", users.getUserConfig(null, "domain1", "app1", "u1").get("lang").getAsString());
		assertEquals("on", users.getUserConfig(null, "domain1", "app2", "u1").get("status").getAsString());
		assertEquals(JsonParser.parseString("{\"app1\":true,\"app2\":false}"), users.getUserApp(null, "domain1", "u1"));
		assertEquals("1234", users.getUserPIN(null, "domain1", "u1"));
		assertEquals("pw-hash", users.getUserPwd(null, "domain1", "u1"));
		// JSON content comes back in compact form, so the spaced "{ \"a\" : 1 }" reads as {"a":1},
		// while plain text is returned unchanged.
		assertEquals("{\"a\":1}", SysConfigurationService.persist_read(null, domain.resolve("app1/settings.json").toString()));
		assertEquals("plain text", SysConfigurationService.persist_read(null, domain.resolve("app1/note.txt").toString()));
	}

	@Test
	void startInDatabaseModeRunsBoStartFromDatabase() throws Exception {
		Path cg = MasterTestSupport.loadMode(temp, true).resolve("config");
		// The first entry has no "app" and the second has no "bo", so each must reach one of the
		// two error lines asserted below. printedBy captures what MainStart prints.
		SysConfigurationService.persist_create(null, cg.resolve("System/domain1/boStart.json").toString(),
				"[{\"title\":\"no app\",\"bo\":{}},{\"app\":\"app1\",\"title\":\"no bo\"}]");
		String report = MasterTestSupport.printedBy(() -> new MasterStart().MainStart());
		assertTrue(report.contains("---CONNECT DATABASE WITH JPA SUCCESSFULLY---"));
		assertTrue(report.contains("Error-> No App, Require app!"));
		assertTrue(report.contains("Error-> No BO, Require BO!"));
	}
}
