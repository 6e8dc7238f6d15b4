/*
 * Loads license data from an RSA-encrypted JSON config into shared static fields on MasterProcess
 * and answers whether an app and a package may run. buildLicense must run first: it fills the app
 * and package expiry maps and the licensed serial, then stores the serial read from the host
 * through an OS-specific shell command. check and infoLicense read that state. They accept when
 * the two serials match or dev mode is set, and both codes map to an expiry time not yet passed.
 */
package master.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import master.core.MasterProcess;

public class libLicense {
	/**
	 * The app code "login" passes with no license state; any other code needs every condition.
	 * Expiry values are compared with System.currentTimeMillis, so they are epoch milliseconds,
	 * and a time equal to now still passes. containsKey runs before get, so get never unboxes a
	 * null.
	 */
	public static boolean check(String app_code, String package_code) {
		if (app_code.equals("login")) {
			return true;
		} else
			return (MasterProcess.license_hd_SerialNumber.equals(MasterProcess.license_hd_SerialNumber_inServer) ||MasterProcess.isDev)
					&& MasterProcess.license_app_date.containsKey(app_code)
					&& MasterProcess.license_package_date.containsKey(package_code)
					&& MasterProcess.license_app_date.get(app_code) >= System.currentTimeMillis()
					&& MasterProcess.license_package_date.get(package_code) >= System.currentTimeMillis();
	}

	/**
	 * Returns an empty object when everything holds, otherwise one "license" property. The package
	 * checks run after the app checks and overwrite that property, so when both fail only the
	 * package reason is reported.
	 */
	public static JsonObject infoLicense(String app_code, String package_code) {
		JsonObject rs_ = new JsonObject();

		if (MasterProcess.license_hd_SerialNumber.equals(MasterProcess.license_hd_SerialNumber_inServer) ||MasterProcess.isDev) {

			if (!MasterProcess.license_app_date.containsKey(app_code)) {
				rs_.addProperty("license", "license_app:" + app_code + " is not license");
			} else if (MasterProcess.license_app_date.get(app_code) < System.currentTimeMillis()) {
				rs_.addProperty("license", "license_date_app_expired:" + app_code);
			}

			if (!MasterProcess.license_package_date.containsKey(package_code)) {
				rs_.addProperty("license", "license_package:" + package_code + " is not license");
			} else if (MasterProcess.license_package_date.get(package_code) < System.currentTimeMillis()) {
				rs_.addProperty("license", "license_date_package_expired:" + package_code);
			}

		} else {
			// A serial mismatch outside dev mode skips the per-code checks entirely.
			rs_.addProperty("license", "SerialNumber");
		}

		return rs_;
	}
	
	
	
	/**
	 * Decrypts with not172 true, so the license must be a single Base64 RSA block. Entries are
	 * merged into the existing maps, so codes from an earlier call stay unless overwritten. The
	 * host serial is read whether or not a license was present.
	 */
	public void buildLicense(JsonObject configWizData) {
		String RSA_private_key_license="RSA_PRIVATE_KEY_PLACEHOLDER";
		
		if(configWizData.has("license")) {
			String str_license = libRSA.Decrypt(configWizData.get("license").getAsString(), RSA_private_key_license, true);
			JsonParser jP_ = new JsonParser();
			JsonObject ob_license = jP_.parse(str_license).getAsJsonObject();
			// Stored before the field check, so license_info holds the parsed object even when the
			// three required fields are missing.
			MasterProcess.license_info=ob_license;
			if (ob_license.has("list_app") && ob_license.has("SerialNumber") && ob_license.has("list_package")) {
				
				// Each array element is an object mapping codes to expiry longs, e.g.
				// {"sales":5000,"hr":6000} adds two entries from one element.
				JsonArray ar_list_app = ob_license.get("list_app").getAsJsonArray();
				for (int i = 0; i < ar_list_app.size(); i++) {
					JsonObject ob_item_ar_list_app = ar_list_app.get(i).getAsJsonObject();
					for (String keyStr : ob_item_ar_list_app.keySet()) {
						MasterProcess.license_app_date.put(keyStr, ob_item_ar_list_app.get(keyStr).getAsLong());
					}
				}
				JsonArray ar_list_package = ob_license.get("list_package").getAsJsonArray();
				for (int i = 0; i < ar_list_package.size(); i++) {
					JsonObject ob_item_ar_list_package = ar_list_package.get(i).getAsJsonObject();
					for (String keyStr : ob_item_ar_list_package.keySet()) {
						MasterProcess.license_package_date.put(keyStr, ob_item_ar_list_package.get(keyStr).getAsLong());
					}
				}
				MasterProcess.license_hd_SerialNumber= ob_license.get("SerialNumber").getAsString();
			}
		}
		// A null here, from failed detection, never equals a non-null license serial, so check
		// then passes only in dev mode.
		MasterProcess.license_hd_SerialNumber_inServer = getSystemMotherBoard_SerialNumber();


	
	}

	/**
	 * Chooses the reader by the os.name property; any exception thrown in the chosen reader gives
	 * null.
	 */
	private String getSystemMotherBoard_SerialNumber() {
		try {
			String OSName = System.getProperty("os.name");
			if (OSName.contains("Windows")) {
				return GetWindowsMotherboard_SerialNumber();
			} else if (OSName.contains("Mac OS")) {
				return GetMacMotherBoard_SerialNumber();
			} else {
				return GetLinuxMotherBoard_SerialNumber();
			}
		} catch (Exception E) {
		}
		return null;
	}

	private String GetMacMotherBoard_SerialNumber() {
		// awk prints the fourth field of the ioreg line containing IOPlatformSerialNumber; only
		// the first output line is read, and its quotes are removed.
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", "ioreg -l | awk '/IOPlatformSerialNumber/ { print $4;}'");
		pb.redirectErrorStream(true);
		String rs = "";
		try {
			Process p = pb.start();
			BufferedReader stdout = new BufferedReader(new

			InputStreamReader(p.getInputStream()));
			rs = stdout.readLine();
			rs=rs.replace("\"", "");
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();

		} catch (Exception e) {
		}

		return rs;
	}

	private String GetWindowsMotherboard_SerialNumber() {
		String result = "";
		try {
			// wmic prints a "UUID" header and then the value; the lines are joined, and cutting
			// the first four characters drops that header.
			Process p = Runtime.getRuntime().exec("wmic PATH Win32_ComputerSystemProduct GET UUID");
			BufferedReader input = new BufferedReader(new

			InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				result += line;
			}
			input.close();
		} catch (Exception E) {
			System.err.println("Windows MotherBoard Exp : " + E.getMessage());
		}
		result = result.substring(4).trim();
		return result.trim();
	}

	private String GetLinuxMotherBoard_SerialNumber() {
		String command = "dmidecode -s system-serial-number";
		String sNum = null;
		try {
			Process SerNumProcess = Runtime.getRuntime().exec(command);
			BufferedReader sNumReader = new BufferedReader(new

			InputStreamReader(SerNumProcess.getInputStream()));
			// Keeps only the first output line; any failure returns null.
			sNum = sNumReader.readLine().trim();
			SerNumProcess.waitFor();
			sNumReader.close();
		} catch (Exception ex) {
			System.err.println("Linux Motherboard Exp : " + ex.getMessage());
			sNum = null;
		}

		return sNum;
	}

}
