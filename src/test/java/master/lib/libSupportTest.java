/*
 * Covers small helpers of libSupport and nearby classes. A file path under server_cg_path is
 * mapped to its storage path, type, sub type, app and domain through the path templates set in
 * loadSettings. The tests also read user profiles and server parameters, parse JSON objects, and
 * build chatUser and wizAlgorithmResponse from JSON. They collect dynamic JS per page, run the
 * deployment version calls and load app classes by name.
 */
package master.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jwebui.entity.infoUserLogin;

import master.MasterTestSupport;
import master.core.MasterProcess;
import master.entity.chatUser;
import master.entity.wizAlgorithmResponse;

class libSupportTest {

	@TempDir
	Path temp;
	String cg;

	@BeforeEach
	void load() throws Exception {
		// Each key is a path template whose @{...} parts match path segments; the matching entry
		// gives the type and a sub type filled from the same segments.
		MasterTestSupport.loadSettings(temp, settings -> settings.add("database_system_core_config_subtype", JsonParser.parseString(
				"{\"/System/@{domain}/@{app}/data/@{folder_parent}/\":{\"type\":\"data\",\"sub_type\":\"@{app}_@{folder_parent}\"},"
						+ "\"/System/@{domain}/sys/\":{\"type\":\"sys\",\"sub_type\":\"@{domain}\"},"
						+ "\"/System/@{domain}/\":{\"type\":\"config\",\"sub_type\":\"DOMAIN_CONFIG\"}}")));
		cg = MasterProcess.server_cg_path;
	}

	@Test
	void pathTypeAndSubTypeRules() {
		// The path is reduced to the part after server_cg_path, without the trailing slash.
		assertEquals("/System/domain1/app1/data/orders", libSupport.db_getPath(cg + "/System/domain1/app1/data/orders/"));
		assertEquals("data", libSupport.db_getType(cg + "/System/domain1/app1/data/orders/o1.json"));
		// @{app} is app1 and @{folder_parent} is orders, so the sub type is app1_orders.
		assertEquals("app1_orders", libSupport.db_getSubType(cg + "/System/domain1/app1/data/orders/o1.json"));
		assertEquals("sys", libSupport.db_getType(cg + "/System/domain1/sys/monitor/a.log"));
		assertEquals("domain1", libSupport.db_getSubType(cg + "/System/domain1/sys/monitor/a.log"));
		// A file directly in the domain folder matches only the domain template and gets its fixed
		// sub type.
		assertEquals("DOMAIN_CONFIG", libSupport.db_getSubType(cg + "/System/domain1/boStart.json"));
		// Paths outside System match no template and give empty strings.
		assertEquals("", libSupport.db_getType(cg + "/chat/relationship/r1.json"));

		assertEquals("app1", libSupport.db_getApp(cg + "/System/domain1/app1/data/orders/o1.json"));
		// App and domain come from fixed segments after System; a path too short to hold them, or
		// outside System, gives an empty string.
		assertEquals("", libSupport.db_getApp(cg + "/System/domain1/boStart.json"));
		assertEquals("", libSupport.db_getApp(cg + "/chat/relationship/r1.json"));
		assertEquals("domain1", libSupport.db_getdomain(cg + "/System/domain1/app1/x.json"));
		assertEquals("", libSupport.db_getdomain(cg + "/System/x.json"));
		assertEquals("", libSupport.db_getdomain(cg + "/chat/relationship/r1.json"));
	}

	@Test
	void profilesParametersAndJson() throws Exception {
		MasterTestSupport.write(Path.of(cg, "chat/profile/u1.json"), "{\"name\":\"A\",\"relationship\":[\"r1\"]}");
		// The profile is read without its relationship list; an unknown user gives an empty
		// object, not null.
		assertEquals(JsonParser.parseString("{\"name\":\"A\"}"), libSupport.getProfileUser(cg, "u1"));
		assertEquals(0, libSupport.getProfileUser(cg, "nobody").size());

		HashMap<String, HashMap<String, String>> para = new HashMap<String, HashMap<String, String>>();
		para.put("app1", new HashMap<String, String>());
		para.get("app1").put("K", "v");
		assertEquals("v", libSupport.getParaServer("app1", "K", para));
		// A missing key or a missing app both give null.
		assertNull(libSupport.getParaServer("app1", "X", para));
		assertNull(libSupport.getParaServer("app2", "K", para));

		assertEquals(0, libSupport.JsonParser("{}").size());
		// Only a JSON object is accepted: an array or text that does not parse gives null.
		assertNull(libSupport.JsonParser("[1]"));
		assertNull(libSupport.JsonParser("{bad"));

		chatUser chat = new chatUser(JsonParser.parseString(
				"{\"time_open\":5,\"name\":\"room\",\"user_ids\":[{\"user_id\":\"a\"},{\"other\":1},{\"user_id\":\"b\"}]}").getAsJsonObject());
		assertEquals(5L, chat.time_open);
		assertEquals(java.util.List.of("a", "b"), chat.user_ids);
		// A null source leaves name as an empty string.
		assertEquals("", new chatUser(null).name);

		wizAlgorithmResponse response = new wizAlgorithmResponse();
		assertTrue(response.getJson(JsonParser.parseString("{\"translation\":[3,1]}").getAsJsonObject(), "r"));
		assertEquals(java.util.List.of(3, 1), response.translation);
		// getJson answers false when translation is empty.
		assertFalse(new wizAlgorithmResponse().getJson(JsonParser.parseString("{\"translation\":[]}").getAsJsonObject(), "r"));
	}

	@Test
	void dynamicJsMap() throws Exception {
		String dy_js = cg + "/System/domain1/app1/dy_js/";
		// The page entry lists groups g1 and g2; each group folder has its own map.json of script
		// entries.
		MasterTestSupport.write(Path.of(dy_js + "map.json"), "{\"page\":[\"g1\",\"g2\"]}");
		MasterTestSupport.write(Path.of(dy_js + "g1/map.json"),
				"[{\"file\":\"a.js\",\"type\":\"js\",\"queue\":1},{\"file\":\"half.js\"}]");
		MasterTestSupport.write(Path.of(dy_js + "g1/a.js"), "alert(1)");
		// The entry with file, type and queue gets its script text added as content; half.js, with
		// no type, no queue and no file, is left out, and g2 with no map gives an empty list.
		assertEquals(JsonParser.parseString("[{\"g1\":[{\"file\":\"a.js\",\"type\":\"js\",\"queue\":1,\"content\":\"alert(1)\"}]},{\"g2\":[]}]"),
				libDynamicJS.getMap(null, cg, "domain1", "app1", new infoUserLogin(), "page", ""));
		// An unknown page gives an empty array.
		assertEquals(0, libDynamicJS.getMap(null, cg, "domain1", "app1", new infoUserLogin(), "other", "").size());
	}

	@Test
	void deploymentVersionsAreHeldOff() throws Exception {
		Path file = Path.of(cg, "System/domain1/app1/page.json");
		MasterTestSupport.write(file, "{}");
		// After saving and deleting a version, no supportDeployment folder exists and the page
		// file is untouched.
		libSupportDeployment.saveVersion("{}", "/app1/", "page.json", new infoUserLogin(), "domain1", "app1", cg);
		libSupportDeployment.deleteVersion("/app1/", "page.json", new infoUserLogin(), "domain1", "app1", cg);
		assertFalse(Files.exists(Path.of(cg, "System/domain1/sys/supportDeployment")));
		assertTrue(Files.exists(file));
	}

	@Test
	void appClassesByName() {
		// Classes are found by app name or by prefix plus code; unknown names give null.
		assertNotNull(libGatewayConnect_Project.connectAPI("app1"));
		assertNull(libGatewayConnect_Project.connectAPI("missing"));
		assertNotNull(libAPI.buildObjectCodeAPI("app1.flowAPI.api_", "demo"));
		assertNull(libAPI.buildObjectCodeAPI("app1.flowAPI.api_", "missing"));
	}
}
