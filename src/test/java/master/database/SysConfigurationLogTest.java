/*
 * Exercises SysConfigurationService and SysLogService in database mode, where each path under
 * server_cg_path is a row. Create overwrites, read returns "" once a row is deleted, and rows can
 * be listed by type or by folder. It also checks that the libSupport error helpers leave log rows.
 * Feedback traces must land under a day folder taken from the key suffix in both file and database
 * mode, and a key containing "../" must leave nothing at the escaped location.
 */
package master.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jits.jwebui.sys.Syslog;

import jwebui.entity.infoUserLogin;
import jwebui.objectContext.jwebuiObjectContext;

import master.MasterTestSupport;
import master.core.MasterProcess;
import master.lib.libSupport;

class SysConfigurationLogTest {

	@TempDir
	Path temp;

	@Test
	void configurationAndLogRows() throws Exception {
		MasterTestSupport.loadMode(temp, true);
		String folder = MasterProcess.server_cg_path + "/System/domain1/app1/menu/";
		assertTrue(SysConfigurationService.persist_create(null, folder + "a.json", "{\"n\":1}"));
		// A second create on the same path still returns true and replaces the content, so the
		// read gives {"n":2}.
		assertTrue(SysConfigurationService.persist_create(null, folder + "a.json", "{\"n\":2}"));
		SysConfigurationService.persist_create(null, folder + "b.json", "{\"n\":3}");
		assertEquals("{\"n\":2}", SysConfigurationService.persist_read(null, folder + "a.json"));
		assertTrue(SysConfigurationService.isHas(null, folder + "a.json"));
		// type and sub type come from database_system_core_config_subtype
		JsonArray of_app = SysConfigurationService.getDatasWithType(null, "app1", "app", "app1");
		assertEquals(2, of_app.size());
		// Each entry is an object keyed by the sub type passed in, here app1; the two entries are
		// a.json and b.json.
		assertTrue(of_app.get(0).getAsJsonObject().has("app1"));
		assertEquals(2, SysConfigurationService.getDatasWithFolder(null, folder, "T").size());
		assertTrue(SysConfigurationService.delete(null, folder + "a.json"));
		// A deleted row reads back as "", not null.
		assertEquals("", SysConfigurationService.persist_read(null, folder + "a.json"));
		assertFalse(SysConfigurationService.isHas(null, folder + "a.json"));

		String logs = MasterProcess.server_cg_path + "/System/domain1/app1/logs/";
		SysLogService.persist_create(null, logs + "l.log", "{\"n\":1}");
		SysLogService.persist_create(null, logs + "l.log", "{\"n\":2}");
		assertEquals("{\"n\":2}", SysLogService.persist_read(null, logs + "l.log"));
		assertEquals(1, SysLogService.getDatasWithType(null, "app1", "app", "app1").size());
		assertEquals(1, SysLogService.getDatasWithFolder(null, logs, "T").size());
		assertTrue(SysLogService.delete(null, logs + "l.log"));
		assertEquals("", SysLogService.persist_read(null, logs + "l.log"));
		// deleting a missing row fails without keeping its connection from the pool
		for (int i = 0; i < 25; i++) {
			assertThrows(IllegalArgumentException.class, () -> SysLogService.delete(null, logs + "l.log"));
		}
		assertEquals("", SysLogService.persist_read(null, logs + "l.log"));
	}

	@Test
	void errorsLeaveLogRows() throws Exception {
		MasterTestSupport.loadMode(temp, true);
		// The system error row is filed under app "DEV", type ERROR_SYSTEM and the given code. It
		// holds the message, and the exception text sits in error_info.
		libSupport.createErrorSystem(new IllegalStateException("boom"), "ERROR_SYSTEM", "CODE_S", "system failed");
		JsonArray system = SysLogService.getDatasWithType(null, "DEV", "ERROR_SYSTEM", "CODE_S");
		assertEquals(1, system.size());
		JsonObject logged = system.get(0).getAsJsonObject().getAsJsonObject("CODE_S");
		assertEquals("system failed", logged.get("message").getAsString());
		assertEquals("boom", logged.getAsJsonObject("error_info").get("message").getAsString());

		jwebuiObjectContext context = MasterTestSupport.context("app1", new JsonObject());
		context.infoUser.getUserLogin().user_id = "u9";
		// With a context, the user error row is filed under the context's app, app1. With a null
		// context, no row is found under app "".
		libSupport.createErrorUser(context, null, "CODE_U", "user failed");
		assertEquals(1, SysLogService.getDatasWithType(null, "app1", "ERROR_USER", "CODE_U").size());
		libSupport.createErrorUser(null, null, "CODE_N", "no context");
		assertEquals(0, SysLogService.getDatasWithType(null, "", "ERROR_USER", "CODE_N").size());
	}

	private static infoUserLogin feedbackUser(String key_feedback) {
		infoUserLogin user = new infoUserLogin();
		user.user_id = "u1";
		user.key_feedback = key_feedback;
		user.form_code = "F1";
		return user;
	}

	@Test
	void feedbackTracesInBothModes() throws Exception {
		MasterTestSupport.loadMode(temp, false);
		String cg = MasterProcess.server_cg_path;
		libSupport.logSystem(cg, "domain1", "app1", feedbackUser("kf-45"), "#key", "message");
		// The suffix "-45" of kf-45 picks day folder 45, and the file path holds /kf-45/u1#: the
		// key folder, then the user id followed by '#'.
		Path day = Path.of(cg, "System/domain1/sys/monitor/app1/45");
		try (Stream<Path> files = Files.walk(day)) {
			List<Path> logs = files.filter(Files::isRegularFile).toList();
			assertEquals(1, logs.size());
			assertTrue(logs.get(0).toString().contains("/kf-45/u1#"));
			JsonObject trace = JsonParser.parseString(Files.readString(logs.get(0))).getAsJsonObject();
			assertEquals("message", trace.getAsJsonObject("trace").get("#key").getAsString());
			assertEquals("F1", trace.get("form_code").getAsString());
		}
		infoUserLogin no_day = feedbackUser("kf");
		libSupport.saveFeedback(cg, "domain1", "app1", no_day, new JsonObject(), "request");
		// A key without a day suffix gets one appended (kf becomes kf-6 here), and the matching
		// folder is created.
		assertEquals("kf-6", no_day.key_feedback);
		assertTrue(Files.isDirectory(Path.of(cg, "System/domain1/sys/monitor/app1/6/kf-6")));
		libSupport.logSystem(cg, "domain1", "app1", feedbackUser("../../escape-45"), "#key", "message");
		assertFalse(Files.exists(Path.of(cg, "System/domain1/sys/monitor/escape-45")));
		// An empty key is only expected not to throw.
		libSupport.logSystem(cg, "domain1", "app1", feedbackUser(""), "#key", "message");

		MasterTestSupport.loadMode(temp.resolve("db"), true);
		cg = MasterProcess.server_cg_path;
		libSupport.logSystem(cg, "domain1", "app1", feedbackUser("kf-45"), "#key", "message");
		libSupport.logSystem(cg, "domain1", "app1", feedbackUser("../../escape-45"), "#key", "message");
		// In database mode the trace is a row found by its folder path, with the key and message
		// inside its content.
		List<Syslog> rows = SysLogService.readDatasWithFolder(cg + "/System/domain1/sys/monitor/app1/45/kf-45");
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).getContent().contains("\"#key\":\"message\""));
		assertEquals(0, SysLogService.readDatasWithFolder(cg + "/System/domain1/sys/monitor/escape-45").size());
	}
}
