/*
 * Starts the program with the settings file shipped in the server folder and then checks the
 * running server. The mainstart.js config carries the RSA public key, and a websocket client that
 * sends #protectPostStart gets a protect key equal to the one stored for its session. A second
 * test loads settings through MasterTestSupport.loadSettings, checks that each setting lands in a
 * MasterProcess static field, and checks that host names resolve to domain folders.
 */
package master.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import master.MasterTestSupport;

class MasterStartTest {

	@TempDir
	Path temp;

	@Test
	void startWithShippedSettingsAnswersConfigAndProtectKey() throws Exception {
		// The path is relative, so it resolves against the working directory the tests run in.
		MasterProcess.configWizData_path = "server/configWizData.json";
		String report = MasterTestSupport.printedBy(() -> new MasterStart().MainStart());
		assertTrue(report.contains("|-> React template ok"));
		assertTrue(report.contains("STARTED WITH VERSION"));
		assertFalse(report.contains("START ERROR"), report);

		Server server = MasterServer.serve(MasterTestSupport.freePort());
		try {
			String base = "localhost:" + server.getURI().getPort();
			String config = MasterTestSupport.get("http://" + base + "/mainstart.js").body();
			assertTrue(config.startsWith("window.mainstart = "));
			// 19 is the length of "window.mainstart = ", so the substring is the JSON object.
			JsonObject mainstart = JsonParser.parseString(config.substring(19)).getAsJsonObject();
			assertEquals(MasterProcess.client_rsa_public_key, mainstart.get("rsa").getAsString());

			// The last path segment, s1, is the key under which the server keeps this session's
			// protect key in MasterProcess.protect_post.
			MasterTestSupport.SocketClient client = new MasterTestSupport.SocketClient("ws://" + base + "/websocket/s1");
			JsonObject fo = JsonParser.parseString(client.say("#protectPostStart")).getAsJsonObject()
					.getAsJsonArray("fo").get(0).getAsJsonObject();
			assertEquals("#sys:fo-protect-start", fo.get("txcode").getAsString());
			assertEquals(MasterProcess.protect_post.get("s1").getProtectCurrent(),
					fo.getAsJsonObject("input").get("key_protect").getAsString());
			client.session.close();
		} finally {
			server.stop();
		}
	}

	@Test
	void loadConfigFillsSettings() throws Exception {
		Path server = MasterTestSupport.loadSettings(temp, settings -> {
			settings.addProperty("isDev", true);
			settings.add("support_para_server", JsonParser.parseString("{\"demo\":{\"HOST\":\"h1\"}}"));
			settings.add("domain_map_folder", JsonParser.parseString("{\"localhost\":\"domain1\",\"shop.test\":\"domain2\"}"));
			// Algorithm "3" is added to the settings, but the assertions below expect it to be
			// missing after the load, while entry "1" keeps crack "#@#".
			settings.getAsJsonObject("wiz_algorithm").add("3", JsonParser.parseString("{\"drop\":[],\"crack\":\"x\"}"));
		});
		assertEquals(server.resolve("config").toString(), MasterProcess.server_cg_path);
		assertEquals(server.resolve("template").toString(), MasterProcess.server_template);
		assertTrue(MasterProcess.isDev);
		assertEquals("h1", MasterProcess.support_para_server.get("demo").get("HOST"));
		assertTrue(MasterProcess.list_file_apply_request.contains("html"));
		assertEquals("#@#", MasterProcess.wiz_algorithm.get("1").crack);
		assertFalse(MasterProcess.wiz_algorithm.containsKey("3"));
		// isDev is static and shared, so it is reset before the domain checks and later tests.
		MasterProcess.isDev = false;

		assertEquals("domain1", MasterProcess.getDomainMapFolder("localhost"));
		assertEquals("domain2", MasterProcess.getDomainMapFolder("shop.test"));
		// An unmapped host yields an empty string, not null.
		assertEquals("", MasterProcess.getDomainMapFolder("unknown.test"));
	}
}
