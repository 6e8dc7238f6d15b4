/*
 * Runs the start-up business operations set up for each domain when the server starts. It loads
 * every boStart.json, either from database configuration rows when the core database is active, or
 * from each folder under the apps path whose name starts with "domain". Each entry goes to
 * MasterProcess.runBoForAPI and must be a JSON object with a non-empty "app" and a "bo" object.
 * "title" is only printed, and "info" falls back to a fixed default. Failures are logged through
 * libSupport.createErrorSystem per entry, per file parse and for the whole run, so one bad entry
 * or file does not stop the others.
 */
package master.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.jits.jwebui.sys.Sysconfiguration;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import master.database.SysConfigurationService;
import master.entity.infoLoginJWebui;
import master.lib.libBasicAction;
import master.lib.libSupport;

public class MasterStartStaticForApp {
	
	
	/**
	 * Reverse lookup in MasterProcess.domain_map_folder: returns the first key met in the map's
	 * iteration order whose mapped folder equals domainAlias. For a map {"a.example" -> "domain1"}
	 * and alias "domain1" it returns "a.example". When nothing matches it logs a BO_START error
	 * and returns an empty string, which the callers still pass on to runBoForAPI.
	 */
	private String getDomainFromDomainAlias(String domainAlias) {
		
		Iterator<String> ite_domains_ = MasterProcess.domain_map_folder.keySet().iterator();
		while (ite_domains_.hasNext()) {
			String domain_ = ite_domains_.next();
			if (MasterProcess.domain_map_folder.get(domain_).equals(domainAlias)) {
				return domain_;
			}
		}
		
		libSupport.createErrorSystem(null,"ERROR_SYSTEM","BO_START", "e#domain_notfound |-> domainAlias:"+domainAlias);
		return "";
	}
	
	public void start() {

		try {
			JsonParser parser = new JsonParser();

			// url_f is only used by the file-system branch below.
			String url_f = MasterProcess.server_cg_path + MasterProcess.system_apps;
			System.out.println("================BEGIN RUN BO START================");
			// This flag picks the source: database rows of type DOMAIN_CONFIG, or folders on disk.
			if(MasterProcess.database_system_core_active) {
				List<Sysconfiguration> files = SysConfigurationService.readDatasWithType("", "config", "DOMAIN_CONFIG");
				
				for (Sysconfiguration file : files) {
					String file_name = file.getFileName();
					// Only rows named exactly boStart.json are run, and other DOMAIN_CONFIG rows
					// are skipped. The domain alias comes from the row's full path through
					// libSupport.db_getdomain.
					if(file_name.equals("boStart.json")) {
						String file_content = file.getContent();
						String domain_ = libSupport.db_getdomain(file.getFullPath());
						if (!file_content.equals("")) {			
							JsonElement json_parse = null;
							try {
								json_parse = parser.parse(file_content);
							} catch (JsonParseException e) {
								// A parse failure leaves json_parse null, so the isJsonArray check
								// below skips this file instead of aborting the loop; a valid
								// document that is not an array is skipped without any log.
								libSupport.createErrorSystem(e,"ERROR_SYSTEM","BO_START", "e#parse |-> domain:"+domain_);
							}
							if(json_parse != null && json_parse.isJsonArray()) {
								JsonArray arr_bo = json_parse.getAsJsonArray();
								for (int i = 0; i < arr_bo.size(); i++) {
									try {
									
										// getAsJsonObject throws for an element that is not an
										// object, and the per-entry catch logs it with the domain
										// and index.
										JsonObject request_json = arr_bo.get(i).getAsJsonObject();
									
									
									
										String app_ = "";
										if(request_json.has("app")) {
											app_ = request_json.get("app").getAsString();
										}
										String title_ = "";
										if(request_json.has("title")) {
											title_ = request_json.get("title").getAsString();
										}
										if(!app_.equals("")) {
											if(request_json.has("bo")) {
											
												JsonObject run_BO = request_json.get("bo").getAsJsonObject();
												JsonObject info = new JsonObject();
												// With no "info" in the entry, a fixed request-info
												// object parsed from the literal below is used; a
												// supplied "info" replaces it whole, not field by
												// field.
												if(!request_json.has("info")) {
													info = parser
															.parse("{\"lang\":\"en\",\"uid\":\"264a3971-9e86-4ae3-8ade-fea5a363f486\",\"my_device\":{\"browser\":\"Chrome\",\"browserVersion\":\"79.0.3945.88\",\"browserMajorVersion\":79,\"cookies\":true},\"request_time\":1580804624914,\"protect_request\":\"\",\"key_feedback\":\"258cf4c8b9b184d3-45\"}")
															.getAsJsonObject();
												} else {
													info = request_json.get("info").getAsJsonObject();
												}
											
												System.out.println("==============App:"+app_+"==============");
												System.out.println("Running:"+title_);
												// Each operation runs with a freshly created
												// infoLoginJWebui and the domain resolved from the
												// alias; the result is only printed, not kept.
												System.out.println("Result BO:"+MasterProcess.runBoForAPI(run_BO, info, new infoLoginJWebui(), app_,getDomainFromDomainAlias(domain_),false,null));																	
											} else {
												System.out.println("Error-> No BO, Require BO!");
											}
										
										} else {
											System.out.println("Error-> No App, Require app!");
										}
									} catch (Exception e) {
										// one failing entry does not end the run of the others
										libSupport.createErrorSystem(e,"ERROR_SYSTEM","BO_START", "e#entry |-> domain:"+domain_+" index:"+i);
									}
								}
								
							}
						}
					}
				}

				
			} else {
				File directory = new File(url_f);
				// A missing apps directory means nothing runs and nothing is logged.
				if (directory.exists()) {
		
					// File.listFiles gives no guaranteed order, so domains may run in any order.
					for (final File fileEntry : directory.listFiles()) {
						
						if (fileEntry.isDirectory()) {
					
							if (fileEntry.getName().startsWith("domain")) {																
								String file_content = libBasicAction.PersistData_read(null,
										fileEntry.getPath() + "/boStart.json");
								// Here the folder name itself is the alias passed to
								// getDomainFromDomainAlias.
								String domain_ = fileEntry.getName();
								if (!file_content.equals("")) {			
									JsonElement json_parse = null;
									try {
										json_parse = parser.parse(file_content);
									} catch (JsonParseException e) {
										libSupport.createErrorSystem(e,"ERROR_SYSTEM","BO_START", "e#parse |-> domain:"+domain_);
									}
									if(json_parse != null && json_parse.isJsonArray()) {
										
										JsonArray arr_bo = json_parse.getAsJsonArray();
										for (int i = 0; i < arr_bo.size(); i++) {
											try {
											
												JsonObject request_json = arr_bo.get(i).getAsJsonObject();
											
												String app_ = "";
												if(request_json.has("app")) {
													app_ = request_json.get("app").getAsString();
												}
												String title_ = "";
												if(request_json.has("title")) {
													title_ = request_json.get("title").getAsString();
												}
												if(!app_.equals("")) {
													if(request_json.has("bo")) {
													
														JsonObject run_BO = request_json.get("bo").getAsJsonObject();
														JsonObject info = new JsonObject();
														if(!request_json.has("info")) {
															info = parser
																	.parse("{\"lang\":\"en\",\"uid\":\"264a3971-9e86-4ae3-8ade-fea5a363f486\",\"my_device\":{\"browser\":\"Chrome\",\"browserVersion\":\"79.0.3945.88\",\"browserMajorVersion\":79,\"cookies\":true},\"request_time\":1580804624914,\"protect_request\":\"\",\"key_feedback\":\"258cf4c8b9b184d3-45\"}")
																	.getAsJsonObject();
														} else {
															info = request_json.get("info").getAsJsonObject();
														}													
													
														System.out.println("==============App:"+app_+"==============");
														System.out.println("Running:"+title_);
														System.out.println("Result BO:"+MasterProcess.runBoForAPI(run_BO, info, new infoLoginJWebui(), app_,getDomainFromDomainAlias(domain_),false,null));																	
													} else {
														System.out.println("Error-> No BO, Require BO!");
													}
												
												} else {
													System.out.println("Error-> No App, Require app!");
												}
											} catch (Exception e) {
												// one failing entry does not end the run of the others
												libSupport.createErrorSystem(e,"ERROR_SYSTEM","BO_START", "e#entry |-> domain:"+domain_+" index:"+i);
											}
										}
										
									}
								} 
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Anything the inner catches do not handle, such as a failing database read, ends the
			// whole run and is logged once. The END line still prints because it follows the try.
			libSupport.createErrorSystem(e,"ERROR_SYSTEM","BO_START", "e#empty");
		}
		System.out.println("----------------END RUN BO START----------------");
	}
}
