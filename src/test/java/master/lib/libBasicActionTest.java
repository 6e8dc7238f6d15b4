package master.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import jwebui.objectContext.jwebuiObjectContext;

import master.MasterTestSupport;
import master.core.MasterProcess;
import master.database.SysUserService;

class libBasicActionTest {

	@TempDir
	Path temp;

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void persistedDataInBothModes(boolean database) throws Exception {
		MasterTestSupport.loadMode(temp, database);
		String folder = MasterProcess.server_cg_path + "/System/domain1/app1/data/items/";
		libBasicAction.check_create_Folder(folder);
		assertTrue(libBasicAction.PersistData_create(null, folder + "a.json", "{\"n\":1}"));
		libBasicAction.PersistData_create(null, folder + "b.txt", "{\"n\":2}");
		libBasicAction.PersistData_create(null, folder + "a.json", "{\"n\":3}");
		assertEquals("{\"n\":3}", libBasicAction.PersistData_read(null, folder + "a.json"));
		JsonArray all = libBasicAction.PersistData_reads(null, folder);
		assertEquals(2, all.size());
		assertEquals(3, libBasicAction.getFileJsonObject_ext_json(null, folder + "a.json").get("n").getAsInt());
		assertEquals(2, libBasicAction.getFileJsonObject_ext_data(null, folder + "b.txt").get("n").getAsInt());

		// a file read with the other extension's call is removed
		assertNull(libBasicAction.getFileJsonObject_ext_data(null, folder + "a.json"));
		assertEquals("", libBasicAction.PersistData_read(null, folder + "a.json"));
		assertTrue(libBasicAction.PersistData_delete(null, folder + "b.txt"));
		assertEquals(0, libBasicAction.PersistData_reads(null, folder).size());

		libBasicAction.PersistData_create(null, folder + "c.json", "{}");
		libBasicAction.PersistData_create(null, folder + "d.json", "{}");
		assertTrue(libBasicAction.deleteFolder(null, folder));
		assertEquals(0, libBasicAction.PersistData_reads(null, folder).size());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void userConfigInBothModes(boolean database) throws Exception {
		MasterTestSupport.loadMode(temp, database);
		jwebuiObjectContext context = MasterTestSupport.context("app1", new JsonObject());
		JsonObject config = JsonParser.parseString("{\"user_id\":\"u1\",\"lang\":\"en\"}").getAsJsonObject();
		if (database) {
			new SysUserService().createUser_force(context, "domain1", "u1",
					JsonParser.parseString("{\"full_name\":\"U\",\"email\":\"u1@test\",\"AFGHkeyTime\":1}").getAsJsonObject());
		} else {
			libBasicAction.check_create_Folder(MasterProcess.server_cg_path + "/System/domain1/app1/data/user/");
		}
		assertTrue(libBasicAction.PersistUserConfig_update(context, "domain1", "app1", "u1", config));
		assertEquals("en", libBasicAction.PersistUserConfig_read(context, "domain1", "app1", "u1").get("lang").getAsString());
		JsonArray all = libBasicAction.PersistUserConfig_reads(context, "domain1", "app1", "T");
		assertEquals(1, all.size());
		assertEquals("u1", all.get(0).getAsJsonObject().getAsJsonObject("T").get("user_id").getAsString());
	}
}
