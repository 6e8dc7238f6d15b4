/*
 * Checks libLicense.check and infoLicense when the configured license is not accepted. No app
 * dates load and only login is allowed. With dev mode on, the messages name a package license that
 * is missing or expired.
 */
package master.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import master.MasterTestSupport;
import master.core.MasterProcess;

class libLicenseTest {

	@TempDir
	Path temp;

	/**
	 * isDev is static, so it is reset after the test to keep it from leaking into other tests.
	 */
	@AfterEach
	void reset() {
		MasterProcess.isDev = false;
	}

	@Test
	void onlyLoginPassesWithoutLicence() throws Exception {
		// A license value the loader does not accept, so no app or package dates are loaded.
		MasterTestSupport.loadSettings(temp, settings -> settings.addProperty("license", "bm90IGEgbGljZW5jZQ=="));
		assertTrue(MasterProcess.license_app_date.isEmpty());
		assertEquals(0, new MasterProcess().startApp_ViewLicense().size());
		assertTrue(libLicense.check("login", "base"));
		assertFalse(libLicense.check("shop", "base"));
		assertTrue(libLicense.infoLicense("shop", "base").has("license"));

		MasterProcess.isDev = true;
		assertFalse(libLicense.check("shop", "base"));
		assertEquals("license_package:base is not license", libLicense.infoLicense("shop", "base").get("license").getAsString());
		// One second in the past, so both dates count as expired.
		long past = System.currentTimeMillis() - 1000L;
		MasterProcess.license_app_date.put("shop", past);
		MasterProcess.license_package_date.put("base", past);
		assertFalse(libLicense.check("shop", "base"));
		assertEquals("license_date_package_expired:base", libLicense.infoLicense("shop", "base").get("license").getAsString());
		// Without a package date the message returns to the unlicensed form, even though the app
		// date is still set.
		MasterProcess.license_package_date.remove("base");
		assertEquals("license_package:base is not license", libLicense.infoLicense("shop", "base").get("license").getAsString());
	}
}
