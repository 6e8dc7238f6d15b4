/*
 * Drives libJWebUI_CallAPI.getDataPostAPI against a local test server started by
 * MasterTestSupport.apiServer, which, as the assertions expect, answers with the method, path,
 * headers and body it received. Each test writes a learn_api file under the app's data folder. It
 * builds a context whose request carries a web session token and whose user holds an API login. It
 * then checks how the link, headers and body mapping were filled in. The same expectations are
 * checked over HTTPS with a generated self-signed certificate, and error answers, names leading
 * out of the learn_api folder and missing files are checked to give null.
 */
package master.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jwebui.objectContext.jwebuiObjectContext;

import master.MasterTestSupport;
import master.core.MasterProcess;
import master.entity.infoUserLoginApi;

class libJWebUI_CallAPITest {

	@TempDir
	Path temp;
	/**
	 * The plain HTTP server started before each test and stopped after it.
	 */
	HttpServer api;
	/**
	 * Folder holding the learn_api files of app1 in domain1.
	 */
	String learn_api;

	@BeforeEach
	void load() throws Exception {
		// SHOP is a server parameter of app1; it fills the $SHOP$ part of the link so the path
		// starts with /items/S1.
		MasterTestSupport.loadSettings(temp, settings -> settings.add("support_para_server",
				JsonParser.parseString("{\"app1\":{\"SHOP\":\"S1\"}}")));
		api = MasterTestSupport.apiServer(null);
		learn_api = MasterProcess.server_cg_path + "/System/domain1/app1/data/learn_api/";
		// Each value names a mapping rule: dataS and dataN copy a field of data_select as text or
		// number, Textvalue and Numbervalue give constants, and arrayJson maps every item of lines
		// through the inner mapping. context reads from the API login data, getToken gives the
		// login token, SuperConfig(shared) merges the mapping of shared.txt, and a value with no
		// rule is sent as is.
		JsonObject mapping = JsonParser.parseString("{\"name\":\"MapS.dataS(pdatap.name)\",\"count\":\"MapS.dataN(pdatap.count)\","
				+ "\"kind\":\"MapS.Textvalue(order)\",\"size\":\"MapS.Numbervalue(12)\","
				+ "\"lines\":\"MapS.arrayJson(pdatap.lines|{\\\"sku\\\":\\\"MapS.dataS(sku)\\\"})\","
				+ "\"user\":\"MapS.context(profile.code)\",\"token\":\"MapS.getToken()\",\"shared\":\"SuperConfig(shared)\",\"fixed\":\"plain\"}").getAsJsonObject();
		// The link resolves to /items/S1/42?u=P7: $SHOP$ from the server parameter, @{id} from
		// data_select and ${profile.code} from the API login data.
		writeLearnApi("orders", "http://localhost:" + api.getAddress().getPort() + "/items/$SHOP$/@{id}?u=${profile.code}", mapping);
		// shared.txt holds only a mapping, so SuperConfig(shared) adds branch with the constant B1
		// to the body.
		MasterTestSupport.write(Path.of(learn_api + "shared.txt"),
				"{\"learn_api_mapping\":\"{\\\"branch\\\":\\\"MapS.Textvalue(B1)\\\"}\"}");
	}

	/**
	 * Writes one learn_api file; the mapping is stored as JSON text inside the file's JSON, so it
	 * is escaped once more.
	 */
	private void writeLearnApi(String name, String link, JsonObject mapping) throws Exception {
		JsonObject file = new JsonObject();
		file.addProperty("learn_api_link", link);
		file.addProperty("learn_api_method", "POST");
		file.addProperty("learn_api_data", "dataFlow");
		// Two header lines separated by a newline; the X-Token value comes out as the prefix
		// "Bearer " followed by the login token.
		file.addProperty("learn_api_header", "Content-Type:application/json\nX-Token:MapS.getToken(Bearer )");
		file.addProperty("learn_api_mapping", mapping.toString());
		file.addProperty("app_code", "demo");
		MasterTestSupport.write(Path.of(learn_api + name + ".txt"), file.toString());
	}

	@AfterEach
	void stop() {
		// Stops the server at once so its port is freed before the next test.
		api.stop(0);
	}

	/** A context whose request comes from a web session of u1 that holds an API login. */
	private jwebuiObjectContext loggedInContext(String learn, String name) {
		jwebuiObjectContext context = MasterTestSupport.context("app1", JsonParser.parseString("{\"learn_api\":\"" + learn
				+ "\",\"data_select\":{\"id\":\"42\",\"name\":\"" + name + "\",\"count\":\"3\",\"lines\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}}")
				.getAsJsonObject());
		// addInfoLogin opens the web session for u1 and returns the token that the request later
		// sends as uid.
		String token = libBasicAction.addInfoLogin(context, "u1", "app1", "u1@test", new JsonArray(), new JsonObject()).token;
		infoUserLoginApi login = new infoUserLoginApi(MasterProcess.server_cg_path, "domain1", "app1", context.infoUser.getUserLogin());
		login.token = "tok-1";
		login.data_login = JsonParser.parseString("{\"profile\":{\"code\":\"P7\"}}");
		// The API login is looked up under the user and the app joined by a double underscore.
		MasterProcess.session_api.put("u1__app1", login);
		context.infoPackRequest.getInfoRequest().addProperty("uid", token);
		return context;
	}

	/**
	 * Expectations shared by the HTTP and HTTPS tests; count arrives as a JSON number, so 3 is
	 * read back as 3.0.
	 */
	private static void assertSentOrder(JsonObject data) {
		assertEquals("POST", data.get("method").getAsString());
		assertEquals("/items/S1/42?u=P7", data.get("path").getAsString());
		assertEquals("Bearer tok-1", data.getAsJsonObject("headers").get("x-token").getAsString());
		JsonObject body = data.getAsJsonObject("body");
		assertEquals("Ann B", body.get("name").getAsString());
		assertEquals(3.0, body.get("count").getAsDouble());
		assertEquals("order", body.get("kind").getAsString());
		assertEquals(12, body.get("size").getAsInt());
		assertEquals(JsonParser.parseString("[{\"sku\":\"a\"},{\"sku\":\"b\"}]"), body.get("lines"));
		assertEquals("P7", body.get("user").getAsString());
		assertEquals("tok-1", body.get("token").getAsString());
		assertEquals("B1", body.get("branch").getAsString());
		assertEquals("plain", body.get("fixed").getAsString());
	}

	@Test
	void callsApiOfLearnApiFileOverHttp() {
		jwebuiObjectContext context = loggedInContext("orders", "Ann B");
		// The answer holds the echoed request under data and the learn_api file itself under
		// config.
		JsonObject result = new libJWebUI_CallAPI(context).getDataPostAPI("create_order");
		assertSentOrder(result.getAsJsonObject("data"));
		assertEquals("demo", result.getAsJsonObject("config").get("app_code").getAsString());
		assertNotNull(libDataFileToEntity.readLearnAPI(context, "orders"));
	}

	@Test
	void callsApiOverHttps() throws Exception {
		Path keystore = temp.resolve("test.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "test", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keystore.toFile()), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

		HttpServer tls = MasterTestSupport.apiServer(ssl);
		// The default socket factory is JVM-wide, so the old one is kept and put back in the
		// finally block to leave other tests unaffected.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		try {
			// Reuses the mapping of orders.txt, reparsed from its text form, so both tests send
			// the same body.
			JsonObject mapping = JsonParser.parseString(libSupport.getFile(learn_api + "orders.txt")).getAsJsonObject();
			writeLearnApi("orders_tls", "https://localhost:" + tls.getAddress().getPort() + "/items/$SHOP$/@{id}?u=${profile.code}",
					JsonParser.parseString(mapping.get("learn_api_mapping").getAsString()).getAsJsonObject());
			assertSentOrder(new libJWebUI_CallAPI(loggedInContext("orders_tls", "Ann B")).getDataPostAPI("create_order")
					.getAsJsonObject("data"));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			tls.stop(0);
		}
	}

	@Test
	void errorAnswerAndForeignFilesGiveNull() throws Exception {
		// With the name fail the test server refuses the call; getDataPostAPI answers null and
		// records the refusal as an action error.
		jwebuiObjectContext context = loggedInContext("orders", "fail");
		assertNull(new libJWebUI_CallAPI(context).getDataPostAPI("create_order"));
		JsonObject error = context.BO.getActionError().get(0).getAsJsonObject();
		assertEquals("refused", error.get("info").getAsString());
		assertEquals("demo#1", error.get("code").getAsString());

		// A valid learn_api file placed one folder above learn_api, reachable only through
		// "../outside".
		MasterTestSupport.write(Path.of(MasterProcess.server_cg_path, "System/domain1/app1/data/outside.txt"),
				libSupport.getFile(learn_api + "orders.txt"));
		jwebuiObjectContext outside = loggedInContext("../outside", "Ann B");
		// Names that lead out of the learn_api folder, and names with no file, give null without
		// adding an action error.
		assertNull(new libJWebUI_CallAPI(outside).getDataPostAPI("create_order"));
		assertNull(libDataFileToEntity.readLearnAPI(outside, "../outside"));
		assertNull(libDataFileToEntity.readLearnAPI(outside, "missing"));
		assertTrue(outside.BO.getActionError().isEmpty());
	}
}
