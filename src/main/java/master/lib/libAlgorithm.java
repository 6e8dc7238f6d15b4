/*
 * Mixes a private key into a data string using a wizAlgorithm's drop offsets and crack marker, and
 * picks algorithms from the shared MasterProcess.wiz_algorithm map.
 */
package master.lib;

import java.util.Random;

import master.core.MasterProcess;
import master.entity.wizAlgorithm;

public class libAlgorithm {
	public static String drop(String data, String private_key, wizAlgorithm alg) {
		String rsa_slip = data;
		if (alg.drop.size() > 0) {
			// insert each private key char after a growing offset taken from the drop steps
			int jump_drop_up = 0;
			int drop_index = -1;
			for (int private_key_index = 0; private_key_index < private_key.length(); private_key_index++) {
				drop_index++;
				// The drop offsets repeat cyclically when the key is longer than the list.
				if (drop_index >= alg.drop.size()) {
					drop_index = 0;
				}
				jump_drop_up = jump_drop_up + alg.drop.get(drop_index);
				// Offsets clamp at the current length, so any overflow characters are appended at
				// the end.
				if (jump_drop_up > rsa_slip.length()) {
					jump_drop_up = rsa_slip.length();
				}
				// Example: data "ABCD", key "xy" and drop [1,2] give "AxBCD" at offset 1, then
				// "AxByCD" at offset 3. With crack "#", the final step gives "AxBy#CD".
				rsa_slip = rsa_slip.substring(0, jump_drop_up) + private_key.charAt(private_key_index)
						+ rsa_slip.substring(jump_drop_up);

			}
			// Crack lands right after the last inserted key character. With an empty key,
			// jump_drop_up stays 0, so crack follows the first data character.
			rsa_slip = rsa_slip.substring(0, jump_drop_up + 1) + alg.crack + rsa_slip.substring(jump_drop_up + 1);
		}
		return rsa_slip;
	}

	public static wizAlgorithm getAutoAlgorithm(String val_alg) {
		// A known name returns its entry. An empty name picks a random key from "0" to "9". An
		// unknown name or a missing random key falls back to "1", which is null if absent.
		if (!val_alg.equals("")) {
			if (MasterProcess.wiz_algorithm.containsKey(val_alg)) {
				return MasterProcess.wiz_algorithm.get(val_alg);
			} 
		}else {
			int rd = new Random().nextInt(10);
			if (MasterProcess.wiz_algorithm.containsKey(rd + "")) {
				return MasterProcess.wiz_algorithm.get(rd + "");
			} 
		}
		return MasterProcess.wiz_algorithm.get("1");
	}

}
