/*
 * Drives the /websocket endpoint of a live server with SocketClient. One test checks that protect
 * keys rotate while the previous key is still accepted. The other logs in two chat users and
 * checks that a chat message gets a status for the sender, is relayed to the other member and is
 * stored under its relationship and week folder. Refusals are expected for a missing relationship,
 * a relationship name containing "../", sending as another user, and a relationship that does not
 * list the sender.
 */
package master.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jwebui.objectContext.jwebuiObjectContext;

import master.MasterTestSupport;
import master.MasterTestSupport.SocketClient;
import master.entity.protectPostKey;
import master.lib.libBasicAction;

class MasterWebSocketTest {

	@TempDir
	Path temp;
	Server server;
	String base;

	@BeforeEach
	void start() throws Exception {
		// The empty callback keeps the test settings as they are, and loading happens before serve
		// so server_cg_path points into temp.
		MasterTestSupport.loadSettings(temp, settings -> {
		});
		server = MasterServer.serve(MasterTestSupport.freePort());
		base = "ws://localhost:" + server.getURI().getPort() + "/websocket/";
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
	}

	/**
	 * Takes "input" of the first fo entry of a server message, which has the shape
	 * {"fo":[{"txcode":...,"input":{...}}]}.
	 */
	private static JsonObject input(String fo) {
		return JsonParser.parseString(fo).getAsJsonObject().getAsJsonArray("fo").get(0).getAsJsonObject()
				.getAsJsonObject("input");
	}

	@Test
	void protectKeyRotates() throws Exception {
		SocketClient client = new SocketClient(base + "p1");
		String key_start = input(client.say("#protectPostStart")).get("key_protect").getAsString();
		// #protectPost asks for a new key, and the answer carries txcode #sys:fo-protect-key.
		String fo_key = client.say("#protectPost");
		assertTrue(fo_key.contains("#sys:fo-protect-key"));
		String key_new = input(fo_key).get("key_protect").getAsString();
		assertNotEquals(key_start, key_new);

		protectPostKey key = MasterProcess.protect_post.get("p1");
		// After one rotation both the new key and the start key pass checkKey, and an unknown
		// string does not.
		assertTrue(key.checkKey(key_new));
		assertTrue(key.checkKey(key_start));
		assertFalse(key.checkKey("another"));

		// the previous key stays valid after a rotation, however old the session is
		key.timer_update_key -= 600000L;
		String key_before = key.getProtectCurrent();
		key.resetKey();
		assertTrue(key.checkKey(key_before));
		client.session.close();
	}

	/**
	 * Reads messages until a chat status arrives and skips the others. It returns null when next()
	 * gives null before any status.
	 */
	private static String statusOf(SocketClient client) throws InterruptedException {
		String message;
		while ((message = client.next()) != null) {
			if (message.contains("#sys:fo-chat-statusSend")) {
				return input(message).get("statusSend").getAsString();
			}
		}
		return null;
	}

	@Test
	void chatIsStoredAndRelayed() throws Exception {
		// r1 lists u1 as admin and u2 as user, so both are members of the relationship.
		MasterTestSupport.write(Path.of(MasterProcess.server_cg_path, "chat/relationship/r1.json"),
				"[{\"admin\":\"u1\"},{\"user\":\"u2\"}]");
		String[] tokens = new String[2];
		for (int i = 0; i < 2; i++) {
			// Each login gets its own context. The token from addInfoLogin is the last segment of
			// the websocket URL, which ties each socket to its user.
			jwebuiObjectContext context = MasterTestSupport.context("chat", new JsonObject());
			tokens[i] = libBasicAction.addInfoLogin(context, "u" + (i + 1), "chat", "u" + (i + 1) + "@test",
					new com.google.gson.JsonArray(), new JsonObject()).token;
		}
		SocketClient u1 = new SocketClient(base + tokens[0]);
		SocketClient u2 = new SocketClient(base + tokens[1]);

		u1.session.getBasicRemote().sendText("{\"type\":\"chat\",\"relationship\":\"r1\",\"user_create\":\"u1\",\"app\":\"chat\",\"id\":\"m1\",\"text\":\"hello\"}");
		// The sender receives status #027, and the other member gets a showChat message carrying
		// the text.
		assertEquals("#027", statusOf(u1));
		String relayed = u2.next();
		assertTrue(relayed.contains("#sys:fo-chat-showChat"));
		assertEquals("hello", input(relayed).get("text").getAsString());
		// The stored path is chat/content/<relationship>/<week of year>/<id>.json, so m1 sent in
		// week 12 lands in r1/12/m1.json.
		Path stored = Path.of(MasterProcess.server_cg_path, "chat/content/r1",
				"" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), "m1.json");
		assertEquals("hello", JsonParser.parseString(Files.readString(stored)).getAsJsonObject().get("text").getAsString());

		// A message without a relationship is answered with #401, and one with "../r1" is answered
		// with #404.
		u1.session.getBasicRemote().sendText("{\"type\":\"chat\",\"user_create\":\"u1\",\"app\":\"chat\",\"id\":\"m2\"}");
		assertEquals("#401", statusOf(u1));
		u1.session.getBasicRemote().sendText("{\"type\":\"chat\",\"relationship\":\"../r1\",\"user_create\":\"u1\",\"app\":\"chat\",\"id\":\"m3\"}");
		assertEquals("#404", statusOf(u1));
		// chat as another user, or into a relationship the sender is not in, is refused
		u1.session.getBasicRemote().sendText("{\"type\":\"chat\",\"relationship\":\"r1\",\"user_create\":\"u2\",\"app\":\"chat\",\"id\":\"m4\"}");
		assertEquals("#401", statusOf(u1));
		// r2 lists only u2, so u1 sending into it gets #404.
		MasterTestSupport.write(Path.of(MasterProcess.server_cg_path, "chat/relationship/r2.json"), "[{\"admin\":\"u2\"}]");
		u1.session.getBasicRemote().sendText("{\"type\":\"chat\",\"relationship\":\"r2\",\"user_create\":\"u1\",\"app\":\"chat\",\"id\":\"m5\"}");
		assertEquals("#404", statusOf(u1));
		u1.session.close();
		u2.session.close();
	}
}
