/*
 * Runs MasterStartStaticForApp.start in both file and database mode against a local stub API
 * server and checks its printed report. The boStart list holds an entry without an app, one
 * without a bo, and one naming learn_api "hello", whose saved definition points at the stub. The
 * expected output shows the @{id} in the link filled from data_select and the request body built
 * by the mapping.
 */
package master.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import master.MasterTestSupport;
import master.lib.libBasicAction;

class MasterStartStaticForAppTest {

	@TempDir
	Path temp;

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void boStartCallsApiOfEachEntry(boolean database) throws Exception {
		MasterTestSupport.loadMode(temp, database);
		// app1 is given an empty map in the shared support_para_server before start runs.
		MasterProcess.support_para_server.put("app1", new java.util.HashMap<String, String>());
		HttpServer api = MasterTestSupport.apiServer(null);
		String domain = MasterProcess.server_cg_path + "/System/domain1/";
		libBasicAction.check_create_Folder(domain + "app1/data/learn_api/");
		JsonObject learn = new JsonObject();
		// "@{id}" is replaced from data_select, so the stub receives the path /start/5.
		learn.addProperty("learn_api_link", "http://localhost:" + api.getAddress().getPort() + "/start/@{id}");
		learn.addProperty("learn_api_method", "POST");
		learn.addProperty("learn_api_mapping", "{\"name\":\"MapS.dataS(name)\"}");
		learn.addProperty("app_code", "demo");
		libBasicAction.PersistData_create(null, domain + "app1/data/learn_api/hello.txt", learn.toString());
		libBasicAction.PersistData_create(null, domain + "boStart.json", "[{\"title\":\"no app\",\"bo\":{}},"
				+ "{\"app\":\"app1\",\"title\":\"no bo\"},"
				+ "{\"app\":\"app1\",\"title\":\"hello\",\"bo\":{\"learn_api\":\"hello\",\"data_select\":{\"id\":\"5\",\"name\":\"Bo\"}}}]");

		String printed;
		try {
			printed = MasterTestSupport.printedBy(() -> new MasterStartStaticForApp().start());
		} finally {
			// stop(0) closes the stub at once, also when start throws.
			api.stop(0);
		}
		assertTrue(printed.contains("Error-> No App, Require app!"), printed);
		assertTrue(printed.contains("Error-> No BO, Require BO!"), printed);
		assertTrue(printed.contains("Running:hello"), printed);
		assertTrue(printed.contains("Result BO:{\"data\":{\"method\":\"POST\",\"path\":\"/start/5\""), printed);
		assertTrue(printed.contains("\"body\":{\"name\":\"Bo\"}"), printed);
	}
}
