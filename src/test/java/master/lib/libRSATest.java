/*
 * Checks libRSA one-block and chunked round trips with the keys loaded by loadSettings, as well as
 * the separate system and data key pairs. It also checks the quick XOR encoding keyed by a
 * protectPostKey, and the drop algorithm that hides a private key inside data text.
 */
package master.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import master.MasterTestSupport;
import master.core.MasterProcess;
import master.entity.protectPostKey;
import master.entity.wizAlgorithm;

class libRSATest {

	@TempDir
	Path temp;

	@BeforeEach
	void load() throws Exception {
		MasterTestSupport.loadSettings(temp, settings -> {
		});
	}

	@Test
	void encryptDecryptInOneBlockAndChunks() {
		// With true the text goes in one RSA block; with false it is split and each piece
		// encrypted separately.
		String one = libRSA.Encrypt("hello", MasterProcess.client_rsa_public_key, true);
		assertEquals("hello", libRSA.Decrypt(one, MasterProcess.sever_rsa_private_key, true));

		// Long multi-byte text, repeated so that it needs more than one block.
		String text = "Xin chào thế giới, đây là dữ liệu dài — ".repeat(8);
		String chunks = libRSA.Encrypt(text, MasterProcess.client_rsa_public_key, false);
		assertTrue(chunks.length() > 172);
		// Every chunk encodes to 172 characters, so a chunked text is always a multiple of 172
		// long.
		assertEquals(0, chunks.length() % 172);
		assertEquals(text, libRSA.Decrypt_Client(chunks));
		assertEquals(text, libRSA.Decrypt_System(libRSA.Encrypt_System(text)));
		assertEquals(text, libRSA.Decrypt_Data(libRSA.Encrypt_Data(text)));
		// Text encrypted with the system key cannot be read with the data key; the decrypt answers
		// an empty string instead of throwing.
		assertEquals("", libRSA.Decrypt_Data(libRSA.Encrypt_System(text)));
		assertEquals("", libRSA.Decrypt("", MasterProcess.data_rsa_private_key, false));
	}

	/**
	 * Undoes the quick encoding: the part before the first "-" is a time string, each of its
	 * characters updates the key as bitwise += c ^ bitwise, then every following character is
	 * XORed with the final key; for a start of 15 and time "1", 49 ^ 15 = 62 gives a key of 77.
	 */
	private static String unXor(String sent, int bitwise) {
		String time = sent.substring(0, sent.indexOf("-"));
		for (char c : time.toCharArray()) {
			bitwise += c ^ bitwise;
		}
		StringBuilder data = new StringBuilder();
		for (char c : sent.substring(time.length() + 1).toCharArray()) {
			data.append((char) (c ^ bitwise));
		}
		return data.toString();
	}

	@Test
	void quickEncryptionXorsWithProtectKey() {
		protectPostKey key = new protectPostKey();
		key.getProtectCurrent();
		MasterProcess.protect_post.put("t1", key);
		assertEquals("{\"a\":\"dữ liệu\"}", unXor(libRSA.encrypt_server_jwebui_quick("{\"a\":\"dữ liệu\"}", "t1"), key.getBitwise()));
		// without a protect key the start value is 15
		assertEquals("plain", unXor(libRSA.encrypt_server_jwebui_quick("plain", "none"), 15));
	}

	@Test
	void dropHidesKeyInData() {
		wizAlgorithm alg = libAlgorithm.getAutoAlgorithm("1");
		String data = "abcdefghijklmnopqrstuvwxyz0123456789";
		// drop mixes KEY123 into the data; fromClient_algorithm_drop splits it back into the
		// private and data entries.
		HashMap<String, String> back = libRSA.fromClient_algorithm_drop(libAlgorithm.drop(data, "KEY123", alg), alg);
		assertEquals("KEY123", back.get("private"));
		assertEquals(data, back.get("data"));

		wizAlgorithm two = new wizAlgorithm();
		two.getJson(JsonParser.parseString("{\"drop\":[2],\"crack\":\"~\"}").getAsJsonObject(), "two");
		// With drop [2] and crack "~", XY is spread through abcdef as shown, and the crack follows
		// the last hidden character.
		assertEquals("abXcY~def", libAlgorithm.drop("abcdef", "XY", two));
		// a text without the crack answers an empty map
		assertTrue(libRSA.fromClient_algorithm_drop("abcdef", two).isEmpty());

		// Known ids answer the registered algorithm; an unknown id falls back to algorithm 1 and
		// an empty id answers one of the registered ones.
		assertSame(MasterProcess.wiz_algorithm.get("2"), libAlgorithm.getAutoAlgorithm("2"));
		assertSame(MasterProcess.wiz_algorithm.get("1"), libAlgorithm.getAutoAlgorithm("unknown"));
		assertTrue(MasterProcess.wiz_algorithm.containsValue(libAlgorithm.getAutoAlgorithm("")));
	}
}
