/*
 * Checks the primary-key index that libDatabase.savePK, updatePK and deletePK keep under an app's
 * indexData folder, once with the file store and once with the database mode chosen by
 * MasterTestSupport.loadMode. The test first saves before any key definition exists. It then
 * writes database.txt marking id and shop as key fields, and checks the key file, the stored
 * key-field list, repeated and look-alike keys, and rows without key fields. It ends by repointing
 * and removing a key.
 */
package master.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import master.MasterTestSupport;
import master.core.MasterProcess;

class libDatabaseTest {

	@TempDir
	Path temp;

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void primaryKeyIndexInBothModes(boolean database) throws Exception {
		MasterTestSupport.loadMode(temp, database);
		String cg = MasterProcess.server_cg_path;
		JsonObject row = JsonParser.parseString("{\"id\":\"7\",\"shop\":\"s1\",\"note\":\"x\"}").getAsJsonObject();
		// No database.txt exists yet, so the orders type has no key fields and savePK answers 0.
		assertEquals(0, libDatabase.savePK(row, "orders", "order_7.txt", "app1", "domain1", cg));

		String app = cg + "/System/domain1/app1/";
		libBasicAction.check_create_Folder(app);
		// Declares id and shop as key parts and note as ordinary data, in that order.
		libBasicAction.PersistData_create(null, app + "database.txt", "{\"all_id_button\":[{\"type\":\"orders\",\"detail\":["
				+ "{\"code\":\"id\",\"datapk\":\"true\"},{\"code\":\"shop\",\"datapk\":\"true\"},{\"code\":\"note\",\"datapk\":\"false\"}]}]}");
		assertEquals(1, libDatabase.savePK(row, "orders", "order_7.txt", "app1", "domain1", cg));
		// The key file name is the one the index builds from id 7 and shop s1; its content is the
		// name of the data file it points to.
		String pk_file = app + "indexData/pk/orders/1_72_s1.txt";
		assertEquals("order_7.txt", libBasicAction.PersistData_read(null, pk_file));
		// The path file keeps only the codes of the key fields, in declared order.
		assertEquals("[{\"code\":\"id\"},{\"code\":\"shop\"}]", libBasicAction.PersistData_read(null, app + "indexData/path/orders.json"));
		// only the file store sees a duplicate key
		assertEquals(database ? 1 : 2, libDatabase.savePK(row, "orders", "order_7.txt", "app1", "domain1", cg));
		// keys whose parts join to the same text are still two keys
		assertEquals(1, libDatabase.savePK(JsonParser.parseString("{\"id\":\"1\",\"shop\":\"23\"}").getAsJsonObject(), "orders", "order_1.txt", "app1", "domain1", cg));
		assertEquals(1, libDatabase.savePK(JsonParser.parseString("{\"id\":\"12\",\"shop\":\"3\"}").getAsJsonObject(), "orders", "order_12.txt", "app1", "domain1", cg));
		// a row without key fields answers 0 every time and writes no index entry
		JsonObject no_key = JsonParser.parseString("{\"note\":\"y\"}").getAsJsonObject();
		assertEquals(0, libDatabase.savePK(no_key, "orders", "order_8.txt", "app1", "domain1", cg));
		assertEquals(0, libDatabase.savePK(no_key, "orders", "order_8.txt", "app1", "domain1", cg));
		// No file exists for the empty key, so the read gives an empty string.
		assertEquals("", libBasicAction.PersistData_read(null, app + "indexData/pk/orders/.txt"));

		// updatePK rewrites the same key file with the new data file name; after deletePK the key
		// file reads as empty.
		libDatabase.updatePK(row, "orders", "order_7b.txt", "app1", "domain1", cg);
		assertEquals("order_7b.txt", libBasicAction.PersistData_read(null, pk_file));
		libDatabase.deletePK(row, "orders", "order_7b.txt", "app1", "domain1", cg);
		assertEquals("", libBasicAction.PersistData_read(null, pk_file));
	}
}
