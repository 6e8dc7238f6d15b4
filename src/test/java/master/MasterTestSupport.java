/*
 * Test helpers around MasterProcess and a running server. loadSettings and loadMode give each test
 * its own edited copy of the server tree, loaded into MasterProcess's static fields, so tests in
 * one JVM see whichever load ran last. The other helpers write files, capture console output, find
 * a port, send GETs, run a local echo API, and drive a WebSocket through a queue of received
 * messages.
 */
package master;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.persistence.EntityManager;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.commons.io.FileUtils;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jwebui.entity.infoUserLogin;
import jwebui.objectContext.jwebuiObjectContext;

import master.core.MasterProcess;
import master.lib.libSupport;

/**
 * Loads a copy of the shipped server/ tree, with changes to its configWizData.json, into
 * MasterProcess; and talks to a started server over HTTP and WebSocket.
 */
public class MasterTestSupport {

	public static Path loadSettings(Path temp, Consumer<JsonObject> change) throws IOException {
		Path server = temp.resolve("server");
		// The source folder "server" is taken relative to the working directory, so it has to
		// exist there.
		FileUtils.copyDirectory(new File("server"), server.toFile());
		Path config = server.resolve("configWizData.json");
		JsonObject settings = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
		change.accept(settings);
		// Written back as compact JSON. The copy is what gets loaded, so the shipped file stays
		// unchanged.
		Files.writeString(config, settings.toString());
		// The path has to be set before the load, which reads it; relative paths in the settings
		// then resolve inside the copy.
		MasterProcess.configWizData_path = config.toString();
		new MasterProcess().deploySuccess_loadConfig();
		return server;
	}

	/** Loads the shipped settings in file or database mode; database mode starts from empty tables. */
	public static Path loadMode(Path temp, boolean database) throws IOException {
		Path server = loadSettings(temp, settings -> settings.addProperty("database_system_core_active", database));
		if (database) {
			// The six deletes run in one transaction and commit together, so a test starts with
			// every system table empty.
			EntityManager eM = libSupport.getJPASystem();
			eM.getTransaction().begin();
			for (String entity : new String[] { "Sysconfiguration", "Syslog", "Sysuser", "Sysuserconfig", "Sysuserpin", "Sysuserpwd" }) {
				eM.createQuery("DELETE FROM " + entity).executeUpdate();
			}
			eM.getTransaction().commit();
			eM.close();
		}
		return server;
	}

	/** The context an app's logic gets for app in domain1. */
	public static jwebuiObjectContext context(String app, JsonObject bo_input) {
		// The domain folder is fixed to domain1, the user info is empty, and debug is off.
		return new jwebuiObjectContext(app, "domain1", MasterProcess.server_cg_path, MasterProcess.system_apps,
				new infoUserLogin(), false, bo_input, new JsonObject(), new JsonObject());
	}

	/** What run prints on System.out. */
	public static String printedBy(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is global, so output printed by other threads during run is captured too.
		System.setOut(new PrintStream(printed, true));
		try {
			run.run();
		} finally {
			// Restored in finally, so a run that throws doesn't leave the output captured.
			System.setOut(out);
		}
		return printed.toString();
	}

	public static int freePort() throws IOException {
		// Binding port 0 lets the system choose a free port, which is closed again before
		// returning so the caller can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, content, StandardCharsets.UTF_8);
	}

	public static HttpResponse<String> get(String url) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A local API: answers {"method","path","headers","body"} of each request, or {"error":...} when
	 * the body holds "fail". Over HTTPS when ssl is given.
	 */
	public static HttpServer apiServer(SSLContext ssl) throws IOException {
		// Port 0 picks a free port, which callers read from getAddress; a backlog of 0 means the
		// system default.
		HttpServer server = ssl == null ? HttpServer.create(new InetSocketAddress("localhost", 0), 0)
				: HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		if (ssl != null) {
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonObject answer = new JsonObject();
			// Matches the text anywhere in the body, so a body such as {"name":"failover"} is
			// refused too.
			if (body.contains("fail")) {
				answer.addProperty("error", "refused");
			} else {
				answer.addProperty("method", exchange.getRequestMethod());
				answer.addProperty("path", exchange.getRequestURI().toString());
				JsonObject headers = new JsonObject();
				// Header names are lower-cased, and for a repeated header only its first value is
				// kept.
				exchange.getRequestHeaders().forEach((key, values) -> headers.addProperty(key.toLowerCase(), values.get(0)));
				answer.add("headers", headers);
				// An empty body is reported as JSON null instead of being parsed.
				answer.add("body", body.isEmpty() ? null : JsonParser.parseString(body));
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			// The body length is sent first, so the reply is sent with a fixed length and not
			// chunked.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** A WebSocket client whose received messages queue up. */
	public static class SocketClient extends Endpoint {
		public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		public Session session;

		public SocketClient(String url) throws Exception {
			ContainerProvider.getWebSocketContainer().connectToServer(this, URI.create(url));
		}

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			this.session = session;
			session.addMessageHandler(new MessageHandler.Whole<String>() {
				@Override
				public void onMessage(String message) {
					messages.add(message);
				}
			});
		}

		/**
		 * Returns the next queued message, which may be one that arrived before this text was sent
		 * rather than its reply.
		 */
		public String say(String text) throws Exception {
			session.getBasicRemote().sendText(text);
			return next();
		}

		public String next() throws InterruptedException {
			// Waits up to ten seconds and returns null if nothing arrives.
			return messages.poll(10, TimeUnit.SECONDS);
		}
	}
}
