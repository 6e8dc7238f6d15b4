/*
 * Helpers that run configured SQL for the current app and shape the results as Gson JSON.
 * Connection settings come per app code from MasterProcess.support_para_server, and each statement
 * comes from a JSON "learn_sql" config read from
 * <configPath><apps><domainAlias>/<appCode>/data/learn_sql/<name>.txt. Statement parameters are
 * written as a comma-separated string whose entries start with a type character (@ text, * JSON
 * object as text, # integer): getData fills in missing ones, geneDynamicParaUpdate builds one, and
 * supportSetParameter binds them by position. supportQueryData and dymanicQuery_Update chain these
 * steps into a select path and an update path. The same BO input object is read and rewritten
 * along the way, and the result or error is written into the BO pack.
 */
package master.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jwebui.objectContext.jwebuiObjectContext;

import master.core.MasterProcess;

public class libSQL {

	public static Connection getConnection(jwebuiObjectContext context) {
		try {
			
			if(!MasterProcess.support_para_server.containsKey(context.infoApp.getAppCode())
					|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_NAME")
					|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_DRIVER")
					|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_IP")
					|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_PASS")
					|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_PORT")
					|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_USER")
				) {
				return null;
			}
			String DATABASE_DRIVER = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_DRIVER");
			String DATABASE_IP = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_IP");
			String DATABASE_PASS = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_PASS");
			String DATABASE_PORT = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_PORT");
			String DATABASE_USER = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_USER");
			String DATABASE_NAME = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_NAME");
			// Loads the driver class by name so that DriverManager can find it; a wrong class name
			// ends in the ClassNotFoundException branch below.
			Class.forName(DATABASE_DRIVER);
			Properties props = new Properties();
			props.setProperty("user",DATABASE_USER);
			props.setProperty("password",DATABASE_PASS);
			// escapeSyntaxCallMode is a PostgreSQL JDBC connection option that controls how JDBC
			// {call} escapes are sent; it is set here for every driver type.
			props.setProperty("escapeSyntaxCallMode","callIfNoReturn");
			String sqlConnect = "";
			if(DATABASE_DRIVER.equals("org.postgresql.Driver")) {
				sqlConnect = new StringBuilder("jdbc:postgresql://").append(DATABASE_IP).append(":").append(DATABASE_PORT).append("/").append(DATABASE_NAME).toString();
			}else {
					// The Oracle thin URL puts a colon before the database name, not a slash. Any
					// driver other than the two named ones falls through to the MySQL URL form.
					if(DATABASE_DRIVER.equals("oracle.jdbc.OracleDriver")) { 
						sqlConnect = new StringBuilder("jdbc:oracle:thin:@").append(DATABASE_IP).append(":").append(DATABASE_PORT).append(":").append(DATABASE_NAME).toString();
					}else {
						sqlConnect = new StringBuilder("jdbc:mysql://").append(DATABASE_IP).append(":").append(DATABASE_PORT).append("/").append(DATABASE_NAME).toString();
					}
			}
			return DriverManager.getConnection(sqlConnect, props);
		}catch (ClassNotFoundException exClass) {
			exClass.printStackTrace();
			return null;
		}catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
			return null;
		}
	}
	/**
	 * Returns an empty object when the input passes and an object with a single "Error" member at
	 * the first problem, so callers test for "Error". The config must have the three learn_sql
	 * keys plus "validation_para_api", a comma list of required member names. After that check,
	 * every member present in data must have a non-empty string value.
	 */
	public static JsonObject validation_fields_data_from_api(JsonObject data,String learn_sql, jwebuiObjectContext context) {
		JsonObject rs_error = new JsonObject();
		JsonParser parser = new JsonParser();
		String url_lear_sql = new StringBuilder().append(context.infoSystem.getServerConfigPath())
				.append(context.infoSystem.getServerApps())
				.append(context.infoApp.getDomainAlias()).append("/")
			.append(context.infoApp.getAppCode()).append("/data/learn_sql/")
			.append(learn_sql).append(".txt").toString();
		JsonObject config_json = parser.parse(libBasicAction.PersistData_read(context, url_lear_sql)).getAsJsonObject();
		// The single & evaluates both sides, and both are plain key lookups, so the result is the
		// same as with &&.
		if(!(validation_file_learn_sql(config_json) & config_json.has("validation_para_api"))) {
			rs_error.addProperty("Error", new StringBuilder("Config learn sql wrong: ").append(learn_sql).toString());
			return rs_error;
		}
		String validation_para = config_json.get("validation_para_api").getAsString();
		String[] paras = validation_para.split(",");
			for (String s : paras) {
				if(!data.has(s)) {
					// Empty names are skipped, so a trailing comma such as "id,name," does not
					// make a field required. With "id,name" and data {"id":"1"}, the error names
					// "name".
					if(s.length() > 0) {
						rs_error.addProperty("Error", new StringBuilder("Field ").append(s).append(" must be have for this function").toString());
						return rs_error;
					}
				}
			}
		Set<String> keySet = data.keySet();
	    Iterator<String> keys = keySet.iterator();
	 
	    while(keys.hasNext()) {
	        String field = keys.next();
	        // A member holding a JSON object or array makes getAsString throw instead of adding an
	        // error entry.
	        if(data.get(field).getAsString().length() < 1) {
	        	rs_error.addProperty("Error", new StringBuilder("Field ").append(field).append(" don't allow is empty").toString());
				return rs_error;
	        }
	    }
		return rs_error;
	}
	/**
	 * True only when all three keys exist; the values themselves are not checked.
	 */
	public static boolean validation_file_learn_sql(JsonObject config_json) {
		if(config_json.has("learn_sql_query") && config_json.has("learn_sql_parameter") && config_json.has("learn_sql_data")) {
			return true;
		}
		return false;
	}
	/**
	 * Builds "UPDATE table SET col=?,... WHERE key=?". Columns listed in keys go only into the
	 * WHERE part, and the other fields go into SET. Date fields are wrapped in TO_TIMESTAMP. For
	 * example, table "acct", keys "id", no date fields and fields [id, name] give "UPDATE acct SET
	 * name=? WHERE id=?", and fields becomes [name, id]. Returns null when fields is empty.
	 */
	public static String geneDynamicUpdateQuerry(String tablename, String keys, String dateFieldsStr,
			ArrayList<String> fields) {
		ArrayList<String> listtmp = new ArrayList<>();
		if(fields.size() > 0 & tablename != "") {
			String rs = new StringBuilder("UPDATE ").append(tablename).append(" SET ").toString();
			String[] typeDateFields = dateFieldsStr.split(",");
			String[] s_key = keys.split(",");
			for (String field : fields) {
				boolean flag = false;
				for (String key : s_key) {
					if(key.equals(field)) {
						flag = true;
						break;
					}
				}
				// field names come from the request data and are written into the SQL text
				if(!flag && field.matches("[A-Za-z0-9_]+")) {
					// Only names made of letters, digits and underscore reach the SQL text. Other
					// request members are dropped from both the statement and the placeholder
					// list.
					if(Arrays.stream(typeDateFields).anyMatch(field::equals)) {
						rs = new StringBuilder(rs).append(field).append("=TO_TIMESTAMP(?,'YYYY-MM-DD HH24:MI:SS.'),").toString();
					}else {
						rs = new StringBuilder(rs).append(field).append("=?,").toString();
					}
					// listtmp records each column in the same order as its placeholder, SET
					// columns first, then keys.
					listtmp.add(field);
				}
			};
			// Removes the comma left after the last SET assignment.
			if(rs != null && rs.length() > 0) {
			    rs = rs.substring(0, rs.length() - 1);
			}
			rs = new StringBuilder(rs).append(" WHERE ").toString();
			// Key columns are added even when the request data lacks them; supportSetParameter
			// then binds NULL for them.
			for (String field : s_key) {
				if(Arrays.stream(typeDateFields).anyMatch(field::equals)) {
					rs = new StringBuilder(rs).append(field).append("=TO_TIMESTAMP(?,'YYYY-MM-DD HH24:MI:SS'),").toString();
				}else {
					rs = new StringBuilder(rs).append(field).append("=?,").toString();
				}
				listtmp.add(field);
			};
			if(rs != null && rs.length() > 0) {
			    rs = rs.substring(0, rs.length() - 1);
			}
			// hand the placeholder order back to the caller
	        fields.clear();
	        // The caller's list is replaced in place with the placeholder order.
	        // geneDynamicParaUpdate must be given this same list afterwards so that the parameter
	        // positions line up.
	        fields.addAll(listtmp);
			return rs;
		}else {
			return null;
		}
	}
	public static String geneDynamicParaUpdate(JsonObject ob_data, ArrayList<String> fields) {
		if(fields.size() > 0) {
			String rs = "";
			for (int i = 0; i < fields.size(); i++) {
				String field = fields.get(i);
		         JsonElement o = ob_data.get(field);
		         // Only a JSON number gets the integer prefix; a numeric string such as "5" is
		         // bound as text.
		         if( o.isJsonPrimitive() && o.getAsJsonPrimitive().isNumber()) {
		        	 rs = new StringBuilder(rs).append("#").append(field).append(",").toString();
		         }else {
		        	 rs = new StringBuilder(rs).append("@").append(field).append(",").toString();
		         }
			};
			if(rs != null && rs.length() > 0) {
			    rs = rs.substring(0, rs.length() - 1);
			}
			return rs;
		}else {
			return null;
		}
	}
	/**
	 * Current time in the JVM default time zone, formatted as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getDateNow() {
		Date date = new Date();
		SimpleDateFormat dtfmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dtfmt.format(date);
	}
	public static JsonObject getData(JsonObject data, String SQL_PARAMETER,String typeDateFields) {
		JsonObject newData=data;
		Date date = new Date();
		SimpleDateFormat dtfmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String txdt=dtfmt.format(date);
        if(!typeDateFields.trim().equals("")) {
        	String[] typeDateFieldlst = typeDateFields.split(",");
            for(int i=0;i<typeDateFieldlst.length;i++) {
            	String fieldName = typeDateFieldlst[i].trim();
            	if(!data.has(fieldName)) {
            		newData.addProperty(fieldName, txdt);
            	}else {
            		// If a value cannot be normalised, the whole method returns null. Date fields
            		// handled before it have already been rewritten in the object.
            		String datevalue = getDateFormat(data.get(fieldName).getAsString());
            		if(datevalue == null) {
            			return null;
            		}
            		newData.addProperty(fieldName, datevalue);
            	}
            }
        }
		if(!SQL_PARAMETER.trim().equals("")) {
			String[] s_SQL_PARAMETER = SQL_PARAMETER.split(",");
				for (int i = 0; i<s_SQL_PARAMETER.length;i++) {
					String key_para = s_SQL_PARAMETER[i].trim();
					if(!key_para.equals("")) {
						// The first character is the type prefix. replace then removes every
						// occurrence of that character, not only the first one, so "#id#2" becomes
						// "id2"; supportSetParameter strips the prefix the same way.
						String key_ = key_para.substring(0,1);
						key_para = key_para.replace(key_, "");
						if(!newData.has(key_para)) {
							// A parameter named AMT in any letter case defaults to "0.00"; every
							// other missing parameter defaults to an empty string.
							if(key_para.toUpperCase().equals("AMT")) {
								newData.addProperty(key_para, "0.00");
							}else {
								newData.addProperty(key_para, "");
							}
						}
					}
				}
				return newData;
		}else {
			return newData;
		}
	}

	/**
	 * Normalises a date string to yyyy-MM-dd HH:mm:ss. Without "-", it accepts dd/MM/yyyy (10
	 * characters), ddMMyyyy (8 characters without "/") or, for any other length, epoch
	 * milliseconds. With "-", it accepts only the 10-character yyyy-MM-dd form, and the time
	 * becomes 00:00:00. Every other shape returns null. A non-numeric part throws
	 * NumberFormatException, which is not caught here.
	 */
	public static String getDateFormat(String string_date) {
		Date date = null;
		String dt = null ;
		try {
				if(!string_date.contains("-")) {
					if(string_date.contains("/")) {
						if(string_date.length() == 10) {
							String[] check = string_date.split("/");
							// The day ≤ 31 and month ≤ 12 check runs before parsing.
							// SimpleDateFormat is lenient by default, so a day past the end of a
							// shorter month rolls over into the next month instead of failing.
							if(Integer.parseInt(check[0]) <= 31 && Integer.parseInt(check[1]) <= 12) {
								date = new SimpleDateFormat("dd/MM/yyyy").parse(string_date);
							}
						}
					}else {
						if(string_date.length() == 8) {
							if(Integer.parseInt(string_date.substring(0,2)) <= 31 && Integer.parseInt(string_date.substring(2,4)) <= 12) {
								date = new SimpleDateFormat("ddMMyyyy").parse(string_date);
							}
						}else {
							// A slash-free string of any length other than 8 is read as
							// milliseconds since the epoch.
							Long long_date = Long.parseLong(string_date);
							 date = new Date(long_date);
						}
					}	
					if(date != null) {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						dt = formatter.format(date);
					}
				}else if(string_date.length() == 10) {
					// already yyyy-MM-dd
					dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd").parse(string_date));
				}
			
		} catch (ParseException e) {
				// A ParseException is logged and turned into null, and getData passes that null on
				// to its own caller.
				libSupport.showErrorForDev(e, "NO MESSAGE");
				return null;
			}
		return dt;
	}
	/**
	 * errorcode is 0 only when succses is 0; every other value gives 1. errordesc is left out when
	 * null, and data is always present, as an empty object when response is null.
	 */
	public static JsonObject getFormatReponseAPI(int succses, JsonObject response, String erorDesc) {
		JsonObject rs_ = new JsonObject();
		if(succses == 0) {
			rs_.addProperty("errorcode", 0);
		}else {
			rs_.addProperty("errorcode", 1);
		}
		if(erorDesc != null) {
			rs_.addProperty("errordesc", erorDesc);
		}
		if(response != null) {
			rs_.add("data", response);
		}else {
			rs_.add("data", new JsonObject());
		}
		return rs_;
	}
	/**
	 * Returns null both when the app code has no settings and when the key is missing, without
	 * telling the two cases apart.
	 */
	public static String getDataParaServer(String key,jwebuiObjectContext context) {
		if(MasterProcess.support_para_server.containsKey(context.infoApp.getAppCode())) {
			if(MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey(key)) {
				return MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get(key);
			}else {
				return null;
			}
		}else {
			return null;
		}
	}
	/**
	 * Changes the row object in place and replaces each listed date field with epoch milliseconds
	 * at local midnight. An absent field gets today's midnight. SQL_PARAMETER does not affect the
	 * result.
	 */
	public static JsonObject getData_Output(JsonObject data, String SQL_PARAMETER,String typeDateFields) {
		JsonObject newData=data;
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String datenow = formatter.format(date);
        
        if(!typeDateFields.trim().equals("")) {
        	String[] typeDateFieldlst = typeDateFields.split(",");
            for(int i=0;i<typeDateFieldlst.length;i++) {
            	String fieldName = typeDateFieldlst[i].trim();
            	if(!data.has(fieldName)) {
            		newData.addProperty(fieldName, getDateLongFormat(datenow));
            	}else {
            		// getDateLongFormat parses only the leading yyyy-MM-dd part, because
            		// DateFormat.parse(String) ignores trailing text. A value such as "yyyy-MM-dd
            		// HH:mm:ss" therefore loses its time of day.
            		long datevalue = getDateLongFormat(data.get(fieldName).getAsString());
            		newData.addProperty(fieldName, datevalue);
            	}
            }
        }
		if(!SQL_PARAMETER.trim().equals("")) {
			return newData;
		}else {
			return newData;
		}
	}
	
	/**
	 * Returns epoch milliseconds for local midnight of a yyyy-MM-dd string, or 0 when parsing
	 * fails.
	 */
	public static long getDateLongFormat(String string_date) {
		Date date1 = null ;
		try {
			SimpleDateFormat format_date = new SimpleDateFormat("yyyy-MM-dd");
			date1 = format_date.parse(string_date);
			return date1.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
	public static PreparedStatement supportSetParameter(PreparedStatement preparedStatement, String SQL_PARAMETER, JsonObject ob_data) {
		String[] s_SQL_PARAMETER = SQL_PARAMETER.split(",");
			try {
				for (int i = 0; i<s_SQL_PARAMETER.length;i++) {
					String key_para = s_SQL_PARAMETER[i].trim();
					if(!key_para.equals("")) {
						String key_ = key_para.substring(0,1);
						key_para = key_para.replace(key_, "");
						switch (key_) {
						case "@":
							if(ob_data.has(key_para)) {
								preparedStatement.setString((i+1), ob_data.get(key_para).getAsString());
							}else {
								preparedStatement.setNull((i+1), Types.NVARCHAR);
							}
							break;
						case "*":
							if(ob_data.has(key_para)) {
								// The * prefix needs the member to be a JSON object; its
								// serialized text is bound as a string.
								preparedStatement.setString((i+1), ob_data.get(key_para).getAsJsonObject().toString());
							}else {
								preparedStatement.setNull((i+1), Types.NVARCHAR);
							}
							break;
						case "#":
							if(ob_data.has(key_para)) {
								if(ob_data.get(key_para).getAsString().equals("")) {
									preparedStatement.setNull((i+1), Types.INTEGER);
								}else {
									// A # value that is not a plain integer, such as "0.00", makes
									// parseInt throw NumberFormatException, which is not caught
									// here.
									preparedStatement.setInt(i+1, Integer.parseInt(ob_data.get(key_para).getAsString()));
								}
							}else {
								preparedStatement.setNull((i+1), Types.INTEGER);
							}
							break;
						default:
							break;
						}
					}
				}
				return preparedStatement;
				
			} catch (SQLException e) {
				libSupport.showErrorForDev(e, "NO MESSAGE");
			}
			return preparedStatement;
	}
	/**
	 * Select path. It reads the named config, connects, optionally normalises date fields in the
	 * BO input, binds parameters from that input and runs learn_sql_query. Each row is turned into
	 * an object keyed by lower-cased column label and wrapped as {table_code: row}. The result is
	 * {"data":[...],"table":table_code}. Any missing setting, empty config or caught exception
	 * ends in an empty JsonObject, with the error logged under call_from_function.
	 */
	public static JsonObject supportQueryData(String learn_sql,String call_from_function,jwebuiObjectContext context) {
		if(!learn_sql.equals("")) {
			String url_lear_sql = new StringBuilder().append(context.infoSystem.getServerConfigPath())
					.append(context.infoSystem.getServerApps())
					.append(context.infoApp.getDomainAlias()).append("/")
				.append(context.infoApp.getAppCode()).append("/data/learn_sql/")
				.append(learn_sql).append(".txt").toString();
			String content_file = libBasicAction.PersistData_read(context,url_lear_sql);
			if(!content_file.equals("")) {
				try {
					if(!MasterProcess.support_para_server.containsKey(context.infoApp.getAppCode())
							|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_NAME")
							|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_DRIVER")
							|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_IP")
							|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_PASS")
							|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_PORT")
							|| !MasterProcess.support_para_server.get(context.infoApp.getAppCode()).containsKey("DATABASE_USER")
						) {
						return new JsonObject();
					}
					String DATABASE_DRIVER = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_DRIVER");
					String DATABASE_IP = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_IP");
					String DATABASE_PASS = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_PASS");
					String DATABASE_PORT = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_PORT");
					String DATABASE_USER = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_USER");
					String DATABASE_NAME = MasterProcess.support_para_server.get(context.infoApp.getAppCode()).get("DATABASE_NAME");
					Class.forName(DATABASE_DRIVER);
					String sqlConnect = "";
					if(DATABASE_DRIVER.equals("org.postgresql.Driver")) {
						sqlConnect = new StringBuilder("jdbc:postgresql://").append(DATABASE_IP).append(":").append(DATABASE_PORT).append("/").append(DATABASE_NAME).toString();
					}else {
							if(DATABASE_DRIVER.equals("oracle.jdbc.OracleDriver")) { 
								sqlConnect = new StringBuilder("jdbc:oracle:thin:@").append(DATABASE_IP).append(":").append(DATABASE_PORT).append(":").append(DATABASE_NAME).toString();
							}else {
								sqlConnect = new StringBuilder("jdbc:mysql://").append(DATABASE_IP).append(":").append(DATABASE_PORT).append("/").append(DATABASE_NAME).toString();
							}
					}
						// This connection uses only user and password, not the extra properties
						// set in getConnection. Try-with-resources closes it on every path, and
						// the explicit close before the return does no harm because closing an
						// already closed connection does nothing.
						try (Connection conn = DriverManager.getConnection(sqlConnect, DATABASE_USER, DATABASE_PASS)){
							
						        System.out.println("==============Connect to DB successfully============");
						        if (conn != null) {
						        	JsonParser parser = new JsonParser();
						            JsonObject config_json = parser.parse(content_file).getAsJsonObject();
						            if(!config_json.has("learn_sql_query") || !config_json.has("learn_sql_data") || !config_json.has("learn_sql_parameter")) {
						            	return new JsonObject();		
						            }
						            String typeDateFields = "";
						            if(config_json.has("learn_sql_date_verify")) {
						            	typeDateFields = config_json.get("learn_sql_date_verify").getAsString();
						            	// The BO input itself is replaced. If a date value cannot
						            	// be parsed, getData returns null and that null becomes
						            	// the input. Binding then fails and falls into the generic
						            	// exception handler.
						            	context.BO.setBO_input(libSQL.getData(context.BO.getBO_input(), "", typeDateFields));
						            }
						            String SQL_SELECT = config_json.get("learn_sql_query").getAsString();
						            String SQL_PARAMETER = config_json.get("learn_sql_parameter").getAsString();
						            PreparedStatement preparedStatement = conn.prepareStatement(SQL_SELECT);
						            supportSetParameter(preparedStatement,SQL_PARAMETER, context.BO.getBO_input());
						            ResultSet resultSet_query = preparedStatement.executeQuery();
						            ResultSetMetaData col_ = resultSet_query.getMetaData();
						            JsonArray data_json = new JsonArray();
						            String table_code = config_json.get("learn_sql_data").getAsString();
						            JsonObject isJsonElemnt = new JsonObject();
						            while (resultSet_query.next()) {
						            	JsonObject data_of_table = new JsonObject();
						            	JsonObject data_ob = new JsonObject();
						            	for(int i = 1;i <= col_.getColumnCount();i++) {
						            		// a column holding a JSON object is added as an object, otherwise as text
						            		try {
						            			// Any failure, for example a numeric or null column
						            			// or text that is not a JSON object, drops into the
						            			// catch block. The catch adds the raw string, and a
						            			// null column becomes JsonNull.
						            			isJsonElemnt = parser.parse(resultSet_query.getString(i)).getAsJsonObject();
						            			data_ob.add(col_.getColumnLabel(i).toLowerCase(), isJsonElemnt);
						            		}catch (Exception e1) {
						            			data_ob.addProperty(col_.getColumnLabel(i).toLowerCase(), resultSet_query.getString(i));
						            		}
						            	}
						            	// Date columns named in learn_sql_date_verify come back as
						            	// epoch milliseconds, so callers receive numbers, not date
						            	// text.
						            	data_ob = getData_Output(data_ob, "",typeDateFields);
						            	data_of_table.add(table_code, data_ob);
						            	data_json.add(data_of_table);
						            }
						            JsonObject rs_data = new JsonObject();
						            rs_data.add("data", data_json);
						            rs_data.addProperty("table", table_code);
						            conn.close();
						            return rs_data;
						        }
						}catch (SQLException e) {
							libSupport.logSystemWithContext(context, new StringBuilder("#supportQueryData#1#").append(call_from_function).toString(), new StringBuilder("SQLState:").append(e.getSQLState()).append(" | ").append(e.getMessage()).toString());
					        System.out.println(e.getMessage());
						}catch (Exception e) {
							libSupport.logSystemWithContext(context, new StringBuilder("#supportQueryData#2#").append(call_from_function).toString(), e.getMessage());
					        System.out.println(e.getMessage());
						}
				}catch (ClassNotFoundException e) {
					libSupport.logSystemWithContext(context, new StringBuilder("#saveData#3#").append(call_from_function).toString(), e.getMessage());
				}
			}
		}
		return new JsonObject();
	}
	
	public static JsonObject createNotifyDefault(String icon_, String color_, String title_, String description_,JsonArray action_, JsonObject data_) {
		JsonObject ob_ = new JsonObject();
		ob_.addProperty("icon", icon_);
		ob_.addProperty("color", color_);
		ob_.addProperty("title", title_);
		ob_.addProperty("time", new StringBuilder().append(System.currentTimeMillis()).toString());
		ob_.addProperty("description", description_);
		ob_.add("action", action_);
		ob_.add("data", data_);
		return ob_;
	}
	public static JsonObject foNotify(String type_notify, JsonObject mess_,jwebuiObjectContext context) {
		JsonObject rs_ = new JsonObject();
		JsonObject ob_mess = new JsonObject();
		ob_mess.addProperty("type_notify", type_notify);
		ob_mess.add("mess", mess_);
		if(context.infoPackRequest.getRequestJson().has("notifyServer")) {
			rs_.add("notifyServer", context.infoPackRequest.getRequestJson().get("notifyServer"));
			rs_.get("notifyServer").getAsJsonArray().add(ob_mess);
		}else {
			JsonArray notifyServer_new = new JsonArray();
			notifyServer_new.add(ob_mess);
			rs_.add("notifyServer",notifyServer_new);
		}
		return rs_;
	}
	/**
	 * Update path. It needs BO input with a "data" object and a config with learn_sql_query,
	 * learn_sql_parameter, learn_sql_data and learn_sql_date_verify. It returns true only when the
	 * update changes at least one row; it then packs {"status":count} plus any follow-up select
	 * rows under "data". Every other outcome, including thrown exceptions, packs {"Error":message}
	 * under "data" and returns false.
	 */
	public static boolean dymanicQuery_Update(String learn_sql,jwebuiObjectContext context) {
		String err_string = "";
		try (Connection conn = libSQL.getConnection(context)){
			if (conn != null) {
				if(context.BO.getBO_input() != null) {
					if (!learn_sql.equals("")) {
						JsonObject ob_data = context.BO.getBO_input().get("data").getAsJsonObject();
						JsonParser parser = new JsonParser();
						String url_lear_sql = new StringBuilder().append(context.infoSystem.getServerConfigPath())
								.append(context.infoSystem.getServerApps())
								.append(context.infoApp.getDomainAlias()).append("/")
							.append(context.infoApp.getAppCode()).append("/data/learn_sql/")
							.append(learn_sql).append(".txt").toString();
						JsonObject config_json = parser.parse(libBasicAction.PersistData_read(context, url_lear_sql)).getAsJsonObject();
						if(config_json.has("learn_sql_query") && config_json.has("learn_sql_parameter") && config_json.has("learn_sql_data") && config_json.has("learn_sql_date_verify")) {
							String SQL_SELECT = "";
				            String table_code = "";
				            String SQL_PARAMETER = "";
				            String typeDateFields = config_json.get("learn_sql_date_verify").getAsString().trim();
				            // SQL_PARAMETER is still empty here, so this call only normalises or
				            // defaults the date fields and adds no parameter defaults.
				            ob_data = getData(ob_data, SQL_PARAMETER,typeDateFields);
							// A non-blank dynamic_update value holds the key column list and
							// switches to a statement generated from the members of the request
							// data; otherwise the fixed query and parameter string from the config
							// are used.
							if(config_json.has("dynamic_update") && !config_json.get("dynamic_update").getAsString().trim().equals("")) {
								ArrayList<String> fields = new ArrayList<>();
								// Gson keeps members in insertion order, so the SET columns follow
								// the order of the request, and any defaulted date fields come
								// last.
								Set<Map.Entry<String, JsonElement>> entries = ob_data.entrySet();//will return members of your object
							    for (Map.Entry<String, JsonElement> entry: entries) {
							        fields.add(entry.getKey());
							    }
								String keys = config_json.get("dynamic_update").getAsString();
								table_code = config_json.get("learn_sql_data").getAsString();
								SQL_SELECT = libSQL.geneDynamicUpdateQuerry(table_code, keys, typeDateFields , fields);
								SQL_PARAMETER = libSQL.geneDynamicParaUpdate(ob_data, fields);
							}else {
								SQL_SELECT = config_json.get("learn_sql_query").getAsString();
								table_code = config_json.get("learn_sql_data").getAsString();
								SQL_PARAMETER = config_json.get("learn_sql_parameter").getAsString();
							}
							PreparedStatement preparedStatement = conn.prepareStatement(SQL_SELECT);
							supportSetParameter(preparedStatement,SQL_PARAMETER, ob_data);
							int rs_query = preparedStatement.executeUpdate();
							JsonObject rs_data = new JsonObject();
							if(rs_query >= 1) {
								rs_data.addProperty("status", rs_query);
								// The optional follow-up select is bound from the same data. Its
								// rows are added as plain strings, with no JSON-object detection
								// and no date conversion.
								if(config_json.has("learn_sql_query_sub") && config_json.has("learn_sql_parameter_sub")) {
									String learn_sql_query_sub = config_json.get("learn_sql_query_sub").getAsString();
									String learn_sql_parameter_sub = config_json.get("learn_sql_parameter_sub").getAsString();
									if(!learn_sql_query_sub.equals("") && !learn_sql_parameter_sub.equals("")) {
										PreparedStatement preparedStatement_select = conn.prepareStatement(learn_sql_query_sub);
										supportSetParameter(preparedStatement_select,learn_sql_parameter_sub, ob_data);
										ResultSet resultSet_query = preparedStatement_select.executeQuery();
										ResultSetMetaData col_ = resultSet_query.getMetaData();
										JsonArray data_json = new JsonArray();
										while (resultSet_query.next()) {
							            	JsonObject data_ob = new JsonObject();
							            	for(int i = 1;i <= col_.getColumnCount();i++) {
							            		data_ob.addProperty(col_.getColumnLabel(i).toLowerCase(), resultSet_query.getString(i));
							            	}
							            	data_json.add(data_ob);
							            }
							            rs_data.add(table_code, data_json);
							            rs_data.addProperty("table", table_code);
									}
								}
								context.BO.addPackFo("data", rs_data);
								conn.close();
								return true;
							}else {
								err_string = "Can not update!";
							}
						}else {
							err_string = "Learn sql wrong format!";
						}
					}else {
						err_string = "Learn sql not exist!";
					}
			    }else {
			    	err_string = "Bo_input is null ";
			    }
			}else {
				err_string = "cann't connect to Database";
			}
		}catch (SQLException e) {
			libSupport.logSystemWithContext(context, "#saveData#1", new StringBuilder("SQLState:").append(e.getSQLState()).append(" | ").append(e.getMessage()).toString());
			System.out.println(new StringBuilder("Error update: ").append(e.getMessage()).toString());
			libSupport.logSystemWithContext(context, "#saveData#2", e.getMessage());
			err_string = e.getMessage();
		}catch (Exception e) {
			libSupport.logSystemWithContext(context, "#saveData#2", e.getMessage());
			err_string = e.getMessage();
		}
		JsonObject rs_data = new JsonObject();
		rs_data.addProperty("Error", err_string);
		context.BO.addPackFo("data", rs_data);
		return false;
	}
	/**
	 * For each value returned by getListString, the data member named by
	 * learn_sql_parameter_getlist is set to that value. Both statements are then bound with the
	 * same parameter string, and the second runs only when the first changed rows. A failure on
	 * one value is logged and the loop moves on. The passed connection is closed before returning.
	 * The result is true even when the list is empty or null, and false only when preparing the
	 * statements fails.
	 */
	public static boolean  startCoppying(Connection conn, JsonObject config_json,JsonObject ob_data1,String learn_sql_getlistString,jwebuiObjectContext context) {
		// All four config keys must exist. Gson get returns null for a missing key, and
		// getAsString on it throws, which this method does not catch.
		String SQL_INSERT = config_json.get("learn_sql_query").getAsString();
		String SQL_SUB = config_json.get("learn_sql_query2").getAsString();
        String SQL_PARAMETER = config_json.get("learn_sql_parameter").getAsString();
        String SQL_KEY_CONDITIONAL = config_json.get("learn_sql_parameter_getlist").getAsString();
        try {
			PreparedStatement preparedStatement = conn.prepareStatement(SQL_INSERT, Statement.RETURN_GENERATED_KEYS);
			PreparedStatement preparedStatement_sub = conn.prepareStatement(SQL_SUB);
			 int res_dele = 0;
			 List<String> strfList = getListString(conn, ob_data1, learn_sql_getlistString,context);
			 String descs = "";
			 if(strfList != null && strfList.size() > 0) {
				 for (int i=0; i<strfList.size(); i++) {
					 try {
					 	if(ob_data1.has(SQL_KEY_CONDITIONAL)) {
					 		ob_data1.remove(SQL_KEY_CONDITIONAL);
					 	}
					 	// Overwrites the same member on every pass, so each iteration binds only
					 	// the current list value.
					 	ob_data1.addProperty(SQL_KEY_CONDITIONAL, strfList.get(i));
					 	supportSetParameter(preparedStatement, SQL_PARAMETER, ob_data1);
					 	supportSetParameter(preparedStatement_sub,SQL_PARAMETER, ob_data1);
					 	int rs_query = preparedStatement.executeUpdate();
					 	if(rs_query != 0) {
							res_dele += preparedStatement_sub.executeUpdate();
					 		descs = new StringBuilder(descs).append(", ").append(strfList.get(i)).toString();
					 	}
					 }catch (SQLException e) {
						 libSupport.logSystemWithContext(context, "#saveData#1", new StringBuilder("SQLState:").append(e.getSQLState()).append(" | ").append(e.getMessage()).toString());
						 System.out.println(new StringBuilder("Err copy data ").append(e.getMessage()).append(" ").append(strfList.get(i)).toString());
					 }
				 }
			 }
			 conn.close();
			return true;
		} catch (SQLException e1) {
			e1.printStackTrace();
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * Runs the learn_sql_query of the named config, binding from ob_data. It collects from each
	 * row the column named by learn_sql_parameter_getlist. An empty config, missing keys or an
	 * SQLException give null; no matching rows give an empty list.
	 */
	public static List<String> getListString(Connection conn, JsonObject ob_data , String learn_sql,jwebuiObjectContext context) {
        ResultSet resultSet;
        PreparedStatement preparedStatement;
        List<String> strList =  new ArrayList<String>();
		try {
			JsonParser parser = new JsonParser();
			String url_lear_sql_log = new StringBuilder().append(context.infoSystem.getServerConfigPath())
					.append(context.infoSystem.getServerApps())
					.append(context.infoApp.getDomainAlias()).append("/")
				.append(context.infoApp.getAppCode()).append("/data/learn_sql/")
				.append(learn_sql).append(".txt").toString();
			String learn_sql_content = libBasicAction.PersistData_read(context, url_lear_sql_log);
			if(!learn_sql_content.equals("")) {
				JsonObject config_json_log = parser.parse(learn_sql_content).getAsJsonObject();
		        if(!config_json_log.has("learn_sql_query") || !config_json_log.has("learn_sql_parameter") || !config_json_log.has("learn_sql_parameter_getlist")) {
		        	return null;		
		        }
		        String SQL_SELECT = config_json_log.get("learn_sql_query").getAsString(); // cau lenh lay danh sach txrefid
		        String SQL_PARAMETER_LOG = config_json_log.get("learn_sql_parameter").getAsString();
		        String SQL_PARAMETER_GETLIST = config_json_log.get("learn_sql_parameter_getlist").getAsString().trim();
				preparedStatement = conn.prepareStatement(SQL_SELECT);
				supportSetParameter(preparedStatement, SQL_PARAMETER_LOG, ob_data);
				resultSet = preparedStatement.executeQuery();
				while (resultSet.next()) {
					String txrefid = resultSet.getString(SQL_PARAMETER_GETLIST);
					strList.add(txrefid);
				}
			}else {
				return null;
			}
		} catch (SQLException e) {
			libSupport.logSystemWithContext(context, "#saveData#1", new StringBuilder("SQLState:").append(e.getSQLState()).append(" | ").append(e.getMessage()).toString());
			System.out.println(new StringBuilder("getListString#err1: ").append(e.getMessage()).toString());
			return null;
		}
		return strList;
	}
	/**
	 * Resolves a dotted path such as "a.b" in {"a":{"b":"x"}} to "x". A JsonNull at the end gives
	 * null and an array gives "". A missing middle segment is skipped and the walk continues from
	 * the current object. A key without dots returns its string value, or "" when absent.
	 */
	protected static String getDataJsonForKey(String data_key,JsonObject data) {
		if(data_key.contains(".")) {
			String[] s_ = data_key.split("\\.");
			// A key made only of dots splits into an empty array, so the method returns "".
			if(s_.length > 0) {
				JsonObject ob_loop = data;
				for (int i = 0; i<s_.length;i++) {
					if(i == (s_.length - 1)) {
						if(ob_loop.get(s_[i]).isJsonNull()) {
							return null;
						}else {
							if(!ob_loop.get(s_[i]).isJsonArray()) {
								return ob_loop.get(s_[i]).getAsString();
							}else {
								return "";
							}
						}
					}else {
						if(ob_loop.has(s_[i])) {
							ob_loop = ob_loop.get(s_[i]).getAsJsonObject();
						}
					}
				}
				return "";
			}
		}else {
			if(data.has(data_key)) {
				return data.get(data_key).getAsString();
			}else{
				return "";
			}
		}
		return "";
	}
	protected static void saveToSessionWeb(String uid, String app, String key_save, String val) {
	}
	/**
	 * Creates the learnAPI object on first use; adding an existing id replaces its earlier detail.
	 */
	protected static void addPackResponseAPI(JsonObject request_json,String learn_api_id,JsonElement learn_api_detail) {
		if (!request_json.has("learnAPI")) {
			request_json.add("learnAPI", new JsonObject());
		}
		request_json.get("learnAPI").getAsJsonObject().add(learn_api_id, learn_api_detail);
	}
	/**
	 * Same pattern under pack_Response_auto: the holder is created on first use, and a repeated
	 * name replaces the earlier value.
	 */
	protected static void addPackResponseMutiDataAuto(JsonObject request_json,String name_,JsonElement detail_) {
		if (request_json.has("pack_Response_auto")) {
			request_json.get("pack_Response_auto").getAsJsonObject().add(name_, detail_);
		}else {
			JsonObject pack_Response = new JsonObject(); 
			pack_Response.add(name_, detail_);
			request_json.add("pack_Response_auto", pack_Response);
		}
	}
}
