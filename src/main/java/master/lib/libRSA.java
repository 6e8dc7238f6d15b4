/*
 * Wraps RSA with Base64 X.509 public keys and PKCS#8 private keys held on MasterProcess, plus two
 * light encodings used with clients. In chunked mode, Encrypt splits text into pieces below 117
 * UTF-8 bytes and concatenates their Base64 blocks, and Decrypt cuts its input into 172-character
 * blocks, so each one reverses the other. Most failures return an empty string instead of
 * throwing. encrypt_server_jwebui_quick XORs text with a per-call key, and
 * fromClient_algorithm_drop splits a client string by a drop pattern.
 */
package master.lib;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import master.core.MasterProcess;
import master.entity.wizAlgorithm;

public class libRSA {

	/**
	 * Each of the four wrappers picks one MasterProcess key and uses chunked mode (not172 false).
	 */
	public static String Encrypt_System(String plain) {
		return Encrypt(plain, MasterProcess.system_rsa_public_key, false);
	}

	public static String Decrypt_System(String plain) {
		return Decrypt(plain, MasterProcess.system_rsa_private_key, false);
	}

	public static String Encrypt_Data(String plain) {
		return Encrypt(plain, MasterProcess.data_rsa_public_key, false);
	}

	public static String Decrypt_Data(String plain) {
		return Decrypt(plain, MasterProcess.data_rsa_private_key, false);
	}
	
	/**
	 * Empty input returns "". 172 Base64 characters are the padded encoding of 128 bytes, one
	 * block of a 1024-bit key. Leftover characters past the last full block are ignored: 350
	 * characters give 2 blocks, and the last 6 are dropped.
	 */
	public static String Decrypt(String result, String pk_rsa, boolean not172) {
		String rsp = "";
		if (result.length() == 0) {
			return rsp;
		}
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = null;
			try {
				// An invalid key spec leaves privateKey null, so init throws into the outer
				// handler and "" is returned.
				privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pk_rsa)));
			} catch (InvalidKeySpecException e) {

			}
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			if (not172) {
				return new String(cipher.doFinal(Base64.getDecoder().decode(result.getBytes(StandardCharsets.UTF_8))),
						"UTF-8");
			} else {
				ArrayList<String> arr_ = new ArrayList<>();
				String rs_new = result;
				if (!rs_new.equals("")) {
					// the input is a sequence of 172-character Base64 blocks
					int max_rsa_ = (int) (rs_new.length() / 172);
					for (int i_c = 0; i_c < max_rsa_; i_c++) {
						arr_.add(rs_new.substring(i_c * 172, (i_c + 1) * 172));
					}
					for (int i = 0; i < arr_.size(); i++) {
						try {
							rsp += new String(
									cipher.doFinal(
											Base64.getDecoder().decode(arr_.get(i).getBytes(StandardCharsets.UTF_8))),
									"UTF-8");
						} catch (Exception e) {
							// a block that fails to decrypt fails the whole text
							return "";
						}
					}

					return rsp;
				}
			}
		} catch (Exception e) {

		}
		return rsp;
	}

	/**
	 * Key parse errors are printed and leave publicKey null; init then throws, is caught, and ""
	 * is returned.
	 */
	public static String Encrypt(String plain, String kPublic, boolean not172) {
		String encrypted = "";
		PublicKey publicKey = null;
		X509EncodedKeySpec keySpec;
		try {
			keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(kPublic));

			KeyFactory keyFactory;
			keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			if (not172) {
				encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
			} else {
				// encrypt in chunks that stay below 117 UTF-8 bytes
				int int_slipt = 117;
				int a_index;
				int utf_length;
				String a__;
				String a_cut = plain;
				// Each pass sums estimated UTF-8 lengths and stops before the character that
				// brings the count to 117, so a chunk holds at most 116 bytes. For example, 200
				// ASCII characters become chunks of 116 and 84.
				while (a_cut.length() > 0) {
					a__ = "";
					utf_length = 0;
					for (a_index = 0; a_cut.length() > a_index; a_index++) {
						int c = a_cut.codePointAt(a_index);
						if (c < 128) {
							utf_length++;
						} else if (c > 127 && c < 2048) {
							utf_length += 2;
						} else {
							utf_length += 3;
						}
						if (utf_length >= int_slipt) {
							break;
						}
						a__ += a_cut.charAt(a_index);
					}
					a_cut = a_cut.substring(a_index, a_cut.length());
					// Java reads the old value of encrypted before the inner assignment runs, so
					// this appends the new block instead of doubling it.
					encrypted += (encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(a__.getBytes(StandardCharsets.UTF_8))));
				}
			}

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {

		} catch (IllegalBlockSizeException e) {
			System.out.println(e.getMessage());
			// no part of a text is answered when a chunk fails
			encrypted = "";
		} catch (BadPaddingException e) {
			encrypted = "";
		}

		return encrypted;
	}

	/**
	 * 
	 * From client send to server
	 * 
	 */
	public static String Decrypt_Client(String result) {
		return Decrypt(result, MasterProcess.sever_rsa_private_key, false);
	}

	/**
	 * XORs each char with one int, keeping its low 16 bits, and prefixes the time string and "-".
	 * The key depends only on that time string and the token's bitwise value.
	 */
	public static String encrypt_server_jwebui_quick(String result, String token_webui) {
		StringBuilder b = new StringBuilder(result.length());
		HashMap<String, String> bitwiseX = getKeyX(token_webui);
			char[] byte_from_string = result.toCharArray();
			int bitwise_int = Integer.parseInt(bitwiseX.get("bitwise"));
			for (int i_data = 0; i_data < byte_from_string.length; i_data++) {
				b.append((char) (byte_from_string[i_data] ^ bitwise_int));
			}
			return bitwiseX.get("time") + "-" + b.toString();
	}

	/**
	 * The time string is a random int below 734220045 XORed with the current millis. The key
	 * starts as the token's nonzero bitwise value, or 15, and each digit c applies key += c ^ key.
	 * With 15 and '1' (49): 49^15 = 62, so the key becomes 77.
	 */
	private static HashMap<String, String> getKeyX(String token_webui) {
		Random rand = new Random();
		String time_ = (rand.nextInt(734220045) ^ System.currentTimeMillis()) + "";
		HashMap<String, String> rs_ = new HashMap<>();
		char[] byte_from_string = time_.toCharArray();
		int bitwise_protect = 0;
		if (MasterProcess.protect_post.containsKey(token_webui) && MasterProcess.protect_post.get(token_webui).getBitwise()!=0) {
			bitwise_protect = MasterProcess.protect_post.get(token_webui).getBitwise();
		}
		if (bitwise_protect==0) {
			bitwise_protect=15;
		}
		for (int i_data = 0; i_data < byte_from_string.length; i_data++) {
			bitwise_protect += byte_from_string[i_data] ^ bitwise_protect;
		}
		rs_.put("time", time_ + "");
		rs_.put("bitwise", bitwise_protect + "");
		return rs_;
	}

	/**
	 * Returns an empty map unless alg.drop is non-empty and splitting on alg.crack, a regex, gives
	 * at least two parts; only the first two are used.
	 */
	public static HashMap<String, String> fromClient_algorithm_drop(String rsa_slip, wizAlgorithm alg) {

		HashMap<String, String> rs_ = new HashMap<>();
		ArrayList<Integer> v_drop_ = alg.drop;
		String crack_drop = alg.crack;
			if (v_drop_ != null && v_drop_.size() > 0) {
				String[] str_re_drop = rsa_slip.split(crack_drop);
				if (str_re_drop.length > 1) {
					String str_1 = str_re_drop[0];
					String str_2 = str_re_drop[1];
					int jump_redrop_up = 0;
					int redrop_index = -1;
					String str_1_new = "";
					// pull out the characters at the cyclic drop offsets and mark their places with ']'
					while (jump_redrop_up < str_1.length()) {
						// Offsets accumulate cyclically, and replacing with ']' keeps positions
						// fixed. With drop [2,3] and "abcdefgh", positions 2, 5 and 7 are taken,
						// and 10 ends the loop, so private is "cfh" and data is "abdeg" plus
						// str_2.
						redrop_index++;
						if (redrop_index >= v_drop_.size()) {
							redrop_index = 0;
						}
						jump_redrop_up += v_drop_.get(redrop_index);
						if (str_1.length() > jump_redrop_up) {
							str_1_new += str_1.charAt(jump_redrop_up);
							if (str_1.length() - 1 > jump_redrop_up) {
								str_1 = str_1.substring(0, jump_redrop_up) + "]" + str_1.substring(jump_redrop_up + 1);
							} else {
								str_1 = str_1.substring(0, jump_redrop_up) + "]";
							}
						}
					}
					str_1 = str_1.replaceAll("]", "");
					rs_.put("private", str_1_new);
					rs_.put("data", str_1 + str_2);
					return rs_;
				}
			}
		return rs_;
	}

}
