/*
 * Exercises libSQL against a PostgreSQL database reached through the DATABASE_ settings of app1,
 * which the tests expect on localhost with the database test and user postgres. Before each test
 * the two tables are recreated and filled. Learn_sql files are then written for a select, a plain
 * update with a read-back query, a dynamic update, a list of ids and a field check. The tests
 * cover reading rows, updating, copying listed rows, field validation, date and parameter helpers,
 * response formats and notification lists, including the answers for a missing config and an app
 * without database settings.
 */
package master.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jwebui.objectContext.jwebuiObjectContext;

import master.MasterTestSupport;
import master.core.MasterProcess;

class libSQLTest {

	@TempDir
	Path temp;

	@BeforeEach
	void load() throws Exception {
		MasterTestSupport.loadSettings(temp, settings -> settings.add("support_para_server", JsonParser.parseString(
				"{\"app1\":{\"DATABASE_NAME\":\"test\",\"DATABASE_DRIVER\":\"org.postgresql.Driver\",\"DATABASE_IP\":\"localhost\","
						+ "\"DATABASE_PASS\":\"\",\"DATABASE_PORT\":\"5432\",\"DATABASE_USER\":\"postgres\"}}")));
		// Dropping and recreating both tables keeps each test independent of the others' writes;
		// rows 4 and 5 hold the same JSON text in info.
		try (Connection conn = libSQL.getConnection(context(new JsonObject())); Statement st = conn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS sql_items; DROP TABLE IF EXISTS sql_copy;"
					+ "CREATE TABLE sql_items (id int PRIMARY KEY, name text, info text, created timestamp);"
					+ "CREATE TABLE sql_copy (id int, name text);"
					+ "INSERT INTO sql_items VALUES (1, 'a', '{\"k\":1}', '2024-01-02 10:00:00'), (2, 'a', 'plain', '2024-02-03 00:00:00'), (3, 'c', null, null),"
					+ "(4, 'b', '{\"k\":2}', '2024-01-02 10:00:00'), (5, 'b', '{\"k\":2}', '2024-01-02 10:00:00')");
		}
		// @name binds the request field name to the single placeholder; learn_sql_data names the
		// key each row is wrapped in, and learn_sql_date_verify names the column read as a date.
		learnSql("items_select", "{\"learn_sql_query\":\"SELECT id, name, info, created FROM sql_items WHERE name = ? ORDER BY id\","
				+ "\"learn_sql_parameter\":\"@name\",\"learn_sql_data\":\"items\",\"learn_sql_date_verify\":\"created\"}");
		// After the update the sub query reads the row back by id, and its rows land in the answer
		// under sql_items.
		learnSql("items_update", "{\"learn_sql_query\":\"UPDATE sql_items SET name = ? WHERE id = ?\",\"learn_sql_parameter\":\"@name,#id\","
				+ "\"learn_sql_data\":\"sql_items\",\"learn_sql_date_verify\":\"\","
				+ "\"learn_sql_query_sub\":\"SELECT id, name FROM sql_items WHERE id = ?\",\"learn_sql_parameter_sub\":\"#id\"}");
		// No query text: dynamic_update names the key column, and the UPDATE is built from the
		// fields the request sends.
		learnSql("items_dynamic", "{\"learn_sql_query\":\"\",\"learn_sql_parameter\":\"\",\"learn_sql_data\":\"sql_items\","
				+ "\"learn_sql_date_verify\":\"created\",\"dynamic_update\":\"id\"}");
		// learn_sql_parameter_getlist names the column whose values form the list that
		// getListString returns.
		learnSql("items_ids", "{\"learn_sql_query\":\"SELECT id FROM sql_items WHERE name = ?\",\"learn_sql_parameter\":\"@name\","
				+ "\"learn_sql_parameter_getlist\":\"id\"}");
		// validation_para_api lists the fields a request must send, each non-empty.
		learnSql("items_validate", "{\"learn_sql_query\":\"\",\"learn_sql_parameter\":\"\",\"learn_sql_data\":\"t\","
				+ "\"validation_para_api\":\"name,code\"}");
	}

	private static void learnSql(String name, String content) throws Exception {
		MasterTestSupport.write(Path.of(MasterProcess.server_cg_path, "System/domain1/app1/data/learn_sql", name + ".txt"), content);
	}

	private static jwebuiObjectContext context(JsonObject bo_input) {
		return MasterTestSupport.context("app1", bo_input);
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/**
	 * Reads name and created straight from the table, joined by "|", to check what an update
	 * wrote.
	 */
	private static String nameOf(int id) throws Exception {
		try (Connection conn = libSQL.getConnection(context(new JsonObject())); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT name, created FROM sql_items WHERE id = " + id)) {
			rs.next();
			return rs.getString(1) + "|" + rs.getString(2);
		}
	}

	@Test
	void queryAnswersRows() throws Exception {
		JsonObject rows = libSQL.supportQueryData("items_select", "test", context(json("{\"name\":\"a\"}")));
		assertEquals("items", rows.get("table").getAsString());
		JsonArray data = rows.getAsJsonArray("data");
		assertEquals(2, data.size());
		// Each row sits under the key items; info text that parses as JSON becomes an object.
		JsonObject first = data.get(0).getAsJsonObject().getAsJsonObject("items");
		assertEquals(1, first.getAsJsonObject("info").get("k").getAsInt());
		// The created column drops its time of day: 2024-01-02 10:00:00 comes back as the
		// millisecond value of local midnight on 2024-01-02.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02").getTime(), first.get("created").getAsLong());
		// Text that is not JSON stays a string.
		assertEquals("plain", data.get(1).getAsJsonObject().getAsJsonObject("items").get("info").getAsString());
		// a second row holding the same JSON gets it as an object too
		JsonArray same = libSQL.supportQueryData("items_select", "test", context(json("{\"name\":\"b\"}"))).getAsJsonArray("data");
		assertEquals(2, same.get(1).getAsJsonObject().getAsJsonObject("items").getAsJsonObject("info").get("k").getAsInt());

		// A missing learn_sql file answers an empty object.
		assertEquals(0, libSQL.supportQueryData("missing", "test", context(new JsonObject())).size());
		// nodb has no database settings, so no connection is made and a query through it also
		// answers an empty object.
		assertNull(libSQL.getConnection(MasterTestSupport.context("nodb", new JsonObject())));
		assertEquals(0, libSQL.supportQueryData("items_select", "test", MasterTestSupport.context("nodb", new JsonObject())).size());
	}

	@Test
	void updatesThroughPlainAndDynamicQuery() throws Exception {
		jwebuiObjectContext plain = context(json("{\"data\":{\"id\":3,\"name\":\"renamed\"}}"));
		// The status 1 and the read-back rows go into the BO pack; the call itself only answers
		// true or false.
		assertTrue(libSQL.dymanicQuery_Update("items_update", plain));
		JsonObject pack = plain.BO.getPackFo().getAsJsonObject("data");
		assertEquals(1, pack.get("status").getAsInt());
		assertEquals("renamed", pack.getAsJsonArray("sql_items").get(0).getAsJsonObject().get("name").getAsString());

		// The dynamic update reads 05/03/2024 as day, month, year, so created becomes 2024-03-05
		// 00:00:00.
		assertTrue(libSQL.dymanicQuery_Update("items_dynamic", context(json("{\"data\":{\"id\":2,\"name\":\"dyn\",\"created\":\"05/03/2024\"}}"))));
		assertEquals("dyn|2024-03-05 00:00:00", nameOf(2));

		jwebuiObjectContext none = context(json("{\"data\":{\"id\":99,\"name\":\"x\"}}"));
		// No row has id 99, so nothing is updated and the pack carries an error message instead of
		// rows.
		assertFalse(libSQL.dymanicQuery_Update("items_update", none));
		assertEquals("Can not update!", none.BO.getPackFo().getAsJsonObject("data").get("Error").getAsString());
		jwebuiObjectContext no_db = MasterTestSupport.context("nodb", json("{\"data\":{}}"));
		assertFalse(libSQL.dymanicQuery_Update("items_update", no_db));
		assertEquals("cann't connect to Database", no_db.BO.getPackFo().getAsJsonObject("data").get("Error").getAsString());
	}

	@Test
	void copiesListedRows() throws Exception {
		jwebuiObjectContext context = context(new JsonObject());
		JsonObject data = json("{\"name\":\"a\"}");
		try (Connection conn = libSQL.getConnection(context)) {
			// Ids come back as strings in query order; a missing config gives null rather than an
			// empty list.
			assertEquals(Arrays.asList("1", "2"), libSQL.getListString(conn, data, "items_ids", context));
			assertNull(libSQL.getListString(conn, data, "missing", context));
		}
		// Each listed id is bound as text, so both queries cast it to int; query and query2 run
		// once per id.
		JsonObject config = json("{\"learn_sql_query\":\"INSERT INTO sql_copy (id, name) SELECT id, name FROM sql_items WHERE id = CAST(? AS int)\","
				+ "\"learn_sql_query2\":\"UPDATE sql_items SET info = 'copied' WHERE id = CAST(? AS int)\","
				+ "\"learn_sql_parameter\":\"@id\",\"learn_sql_parameter_getlist\":\"id\"}");
		assertTrue(libSQL.startCoppying(libSQL.getConnection(context), config, data, "items_ids", context));
		try (Connection conn = libSQL.getConnection(context); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT (SELECT count(*) FROM sql_copy), (SELECT count(*) FROM sql_items WHERE info = 'copied')")) {
			rs.next();
			// Rows 1 and 2 are named a, so two rows are copied and two are marked.
			assertEquals(2, rs.getInt(1));
			assertEquals(2, rs.getInt(2));
		}
	}

	@Test
	void validationAndDataRules() {
		jwebuiObjectContext context = context(new JsonObject());
		// A field missing from the data and a field present but empty give different messages;
		// with both present the answer is empty.
		assertEquals("Field code must be have for this function",
				libSQL.validation_fields_data_from_api(json("{\"name\":\"a\"}"), "items_validate", context).get("Error").getAsString());
		assertEquals("Field code don't allow is empty",
				libSQL.validation_fields_data_from_api(json("{\"name\":\"a\",\"code\":\"\"}"), "items_validate", context).get("Error").getAsString());
		assertEquals(0, libSQL.validation_fields_data_from_api(json("{\"name\":\"a\",\"code\":\"c\"}"), "items_validate", context).size());
		// items_ids has no validation_para_api, so it is reported as a wrong config.
		assertTrue(libSQL.validation_fields_data_from_api(json("{}"), "items_ids", context).get("Error").getAsString().startsWith("Config learn sql wrong"));

		// Accepted forms are dd/MM/yyyy, ddMMyyyy, a millisecond timestamp formatted in the local
		// time zone, and yyyy-MM-dd; all come out as yyyy-MM-dd HH:mm:ss.
		assertEquals("2024-01-02 00:00:00", libSQL.getDateFormat("02/01/2024"));
		assertEquals("2024-01-02 00:00:00", libSQL.getDateFormat("02012024"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1704153600000L)), libSQL.getDateFormat("1704153600000"));
		assertEquals("2024-01-02 00:00:00", libSQL.getDateFormat("2024-01-02"));
		// Day 32 is rejected rather than rolled over into February, so the answer is null.
		assertNull(libSQL.getDateFormat("32/01/2024"));

		// The date field d is reformatted, a present field keeps its value, missing b is filled
		// with an empty string and missing AMT with 0.00.
		JsonObject filled = libSQL.getData(json("{\"d\":\"02/01/2024\",\"a\":\"x\"}"), "@a,#b,@AMT", "d");
		assertEquals(json("{\"d\":\"2024-01-02 00:00:00\",\"a\":\"x\",\"b\":\"\",\"AMT\":\"0.00\"}"), filled);
		// One bad date makes the whole result null.
		assertNull(libSQL.getData(json("{\"d\":\"32/01/2024\"}"), "", "d"));

		// bad;drop is not a plain column name and is left out of the query.
		ArrayList<String> fields = new ArrayList<String>(List.of("id", "name", "created", "bad;drop"));
		// The key column goes to WHERE and the date column is wrapped in TO_TIMESTAMP.
		assertEquals("UPDATE t SET name=?,created=TO_TIMESTAMP(?,'YYYY-MM-DD HH24:MI:SS.') WHERE id=?",
				libSQL.geneDynamicUpdateQuerry("t", "id", "created", fields));
		// The list is reordered in place to match the placeholders: set columns first, key last.
		assertEquals(List.of("name", "created", "id"), fields);
		// A string value gets the @ prefix and a number the # prefix, in the order of the field
		// list.
		assertEquals("@name,#id", libSQL.geneDynamicParaUpdate(json("{\"name\":\"n\",\"id\":4}"), new ArrayList<String>(List.of("name", "id"))));

		// With code 0 the answer has errorcode 0, the description, and an empty data object for
		// null data.
		assertEquals(json("{\"errorcode\":0,\"errordesc\":\"ok\",\"data\":{}}"), libSQL.getFormatReponseAPI(0, null, "ok"));
		// Code 2 comes out as errorcode 1, and a null description leaves errordesc out.
		assertEquals(json("{\"errorcode\":1,\"data\":{\"x\":1}}"), libSQL.getFormatReponseAPI(2, json("{\"x\":1}"), null));
		// Reads a server parameter of the context's app; an unknown name gives null.
		assertEquals("localhost", libSQL.getDataParaServer("DATABASE_IP", context));
		assertNull(libSQL.getDataParaServer("NONE", context));
	}

	@Test
	void notifyJoinsTheRequestsList() {
		// Builds the message object that the notification carries under mess.
		JsonObject mess = libSQL.createNotifyDefault("icon", "red", "Title", "Text", new JsonArray(), new JsonObject());
		JsonObject alone = libSQL.foNotify("info", mess, context(new JsonObject()));
		assertEquals("info", alone.getAsJsonArray("notifyServer").get(0).getAsJsonObject().get("type_notify").getAsString());
		assertEquals("Title", alone.getAsJsonArray("notifyServer").get(0).getAsJsonObject().getAsJsonObject("mess").get("title").getAsString());

		jwebuiObjectContext context = context(new JsonObject());
		// When the request already holds a notifyServer array, the new entry is appended to it, so
		// the answer and the request both hold two entries.
		context.infoPackRequest.getRequestJson().add("notifyServer", JsonParser.parseString("[{\"type_notify\":\"old\"}]"));
		JsonObject joined = libSQL.foNotify("warn", mess, context);
		assertEquals(2, joined.getAsJsonArray("notifyServer").size());
		assertEquals(2, context.infoPackRequest.getRequestJson().getAsJsonArray("notifyServer").size());
	}
}
