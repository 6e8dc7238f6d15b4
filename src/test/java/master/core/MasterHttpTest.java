/*
 * Runs a live server on a free port and checks its HTTP answers: the generated window.mainstart
 * client config, the script loaders for the template, core, AI and mobile pages, and static files
 * served from per-prefix folders. Settings are loaded before the server starts, so hostPort and
 * the template links point at the chosen port. Each test gets its own server, and the static isDev
 * flag is reset afterwards because MasterProcess state is shared by all tests.
 */
package master.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import master.MasterTestSupport;

class MasterHttpTest {

	@TempDir
	Path temp;
	/**
	 * root is the server folder returned by loadSettings, and the web files of each test are
	 * written under it.
	 */
	Path root;
	Server server;
	String base;

	@BeforeEach
	void start() throws Exception {
		int port = MasterTestSupport.freePort();
		base = "http://localhost:" + port;
		root = MasterTestSupport.loadSettings(temp, settings -> {
			settings.addProperty("hostPort", ":" + port);
			settings.addProperty("mobi_app", base + "/login/index.html");
			settings.addProperty("template_host_dev", base + "/create/dev.html");
		});
		server = MasterServer.serve(port);
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
		// isDev is a static flag that the tests switch on. Resetting it keeps the CORS header and
		// the dev template behaviour out of later tests.
		MasterProcess.isDev = false;
	}

	@Test
	void clientConfigOfDomain() throws Exception {
		HttpResponse<String> rsp = MasterTestSupport.get(base + "/mainstart.js");
		// The body is a script assignment, so stripping the "window.mainstart = " prefix leaves
		// the JSON object.
		JsonObject config = JsonParser.parseString(rsp.body().replaceFirst("^window.mainstart = ", "")).getAsJsonObject();
		assertEquals(MasterProcess.hostPort, config.get("host_port").getAsString());
		assertEquals(MasterProcess.client_rsa_public_key, config.get("rsa").getAsString());
		assertEquals(base + "/create/dev.html", config.get("template_host_dev").getAsString());
		// Without dev mode no CORS header is sent, and with isDev on every origin is allowed.
		assertFalse(rsp.headers().firstValue("Access-Control-Allow-Origin").isPresent());

		MasterProcess.isDev = true;
		assertEquals("*", MasterTestSupport.get(base + "/mainstart.js").headers().firstValue("Access-Control-Allow-Origin").get());

		HttpResponse<String> unmapped = MasterTestSupport.get(base.replace("localhost", "127.0.0.1") + "/mainstart.js");
		assertNotEquals(200, unmapped.statusCode());
		assertFalse(unmapped.body().contains("window.mainstart"));
	}

	@Test
	void templateCoreAndMobileScripts() throws Exception {
		// host keeps the leading "//", so the loader URLs are protocol-relative, for example
		// "//localhost:8080/fwcss/static/js/template.js".
		String host = base.substring("http:".length());
		assertEquals("!function(){window.template_ready=true}();addSriptTemplate('" + host + "/fwcss/static/js/template.js')",
				MasterTestSupport.get(base + "/template").body());
		assertEquals("!function(){window.core_ready=true}();addSriptTemplate('" + host + "/core/static/js/core.js')",
				MasterTestSupport.get(base + "/reactcore").body());
		assertEquals("!function(){window.core_ready=true}();addSriptTemplate('" + host + "/ai/static/js/core.js')",
				MasterTestSupport.get(base + "/reactai").body());
		// The mobile loader keeps the template_auto_ip_port placeholder as it is instead of
		// filling in the request host.
		assertEquals("!function(){window.login_ready=true}();addSriptTemplate('template_auto_ip_port/static/js/login.js')",
				MasterTestSupport.get(base + "/mobiapp").body());

		// In dev mode the template answer is built from create/dev.html. Inline script text
		// becomes code, each src becomes an addSriptTemplate call, and the placeholder is replaced
		// by the template_host_dev link, so "template_auto_ip_port/a.js" turns into base +
		// "/create/dev.html/a.js".
		MasterTestSupport.write(root.resolve("create/dev.html"),
				"<html><script>!dev()</script><script src=\"template_auto_ip_port/a.js\"></script>\n<script src=\"b.js\"></script></html>");
		MasterProcess.isDev = true;
		assertEquals("!dev();addSriptTemplate('" + base + "/create/dev.html/a.js');addSriptTemplate('b.js')",
				MasterTestSupport.get(base + "/template").body());
	}

	@Test
	void webFilesOfEachRoot() throws Exception {
		// Each pair is a URL prefix and the folder it is served from. An unlisted prefix such as
		// "anything" is served from rsource.
		String[][] roots = { { "app", "app" }, { "product", "web" }, { "template", "template" },
				{ "create", "create" }, { "login", "login" }, { "anything", "rsource" } };
		for (String[] r : roots) {
			MasterTestSupport.write(root.resolve(r[1] + "/js/" + r[0] + ".js"), "var root='" + r[1] + "';");
			HttpResponse<String> rsp = MasterTestSupport.get(base + "/" + r[0] + "/js/" + r[0] + ".js");
			assertEquals("var root='" + r[1] + "';", rsp.body());
			assertEquals("*", rsp.headers().firstValue("Access-Control-Allow-Origin").get());
		}
		// A root-level path is served from the web folder.
		MasterTestSupport.write(root.resolve("web/page.css"), "body{}");
		assertEquals("body{}", MasterTestSupport.get(base + "/page.css").body());

		HttpResponse<String> page = MasterTestSupport.get(base + "/login/index.html");
		// login/index.html answers with an HTML page that names domain1, although the test wrote
		// no such file.
		assertTrue(page.body().contains("<title>Master web server</title>"));
		assertTrue(page.body().contains("content=\"Web UI of domain1\""));
		assertEquals("text/html", page.headers().firstValue("Content-Type").get());

		MasterTestSupport.write(root.resolve("web/secret.txt"), "secret");
		// A .txt file and a missing page both come back with an empty body; only the body is
		// checked, not the status.
		assertEquals("", MasterTestSupport.get(base + "/secret.txt").body());
		assertEquals("", MasterTestSupport.get(base + "/login/missing.html").body());
	}
}
