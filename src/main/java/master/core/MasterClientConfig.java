/*
 * Builds a JavaScript snippet that assigns a domain's client configuration to window.mainstart.
 * The request host selects a folder through MasterProcess.getDomainMapFolder, and the
 * configOfDomain.json in it is read. The system_host_port placeholder is replaced with
 * MasterProcess.hostPort, and the public key and template_host_dev are added as properties before
 * the JSON is wrapped. Permissive CORS headers are added only in dev mode.
 */
package master.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import master.lib.libBasicAction;
import master.lib.libSupport;

public class MasterClientConfig {
	public Response getConfigClientOfDomain(HttpServletRequest req) {
		String result = "";
		// base_folder_path/FolderDomainMap/configOfDomain.json
		String config_domain_dir = "";
		try {
			// A malformed request URL fails here, before anything is read, so result is still ""
			// and the response is an empty 200.
			String domain = new URL(req.getRequestURL().toString()).getHost();

			// lay configuration
			config_domain_dir = MasterProcess.server_cg_path + MasterProcess.system_apps + MasterProcess.getDomainMapFolder(domain) + "/configOfDomain.json";
			result = libBasicAction.PersistData_read(null, config_domain_dir);
			if (result.contains("system_host_port")) {
				// replaceAll reads both arguments as regex and replacement syntax. The pattern has
				// no special characters, so it matches literally, but a "$" or "\" in hostPort
				// would be read as a group reference or an escape.
				result = result.replaceAll("system_host_port", MasterProcess.hostPort);
			}
			JsonParser parser = new JsonParser();
			JsonObject configOfDomain = parser.parse(result).getAsJsonObject();
			//lay key public
			configOfDomain.addProperty("rsa", MasterProcess.client_rsa_public_key);
			configOfDomain.addProperty("template_host_dev", MasterProcess.template_host_dev);
			// Gson's toString gives compact JSON, so the body looks like window.mainstart =
			// {...,"rsa":"...","template_host_dev":"..."}.
			result = "window.mainstart = " + configOfDomain;

		} catch (MalformedURLException e) {
			JsonObject ob_error = new JsonObject();
			ob_error.addProperty("function_name", "MasterTemplate.TemplateProcess");
			ob_error.addProperty("info_error", libSupport.getException(libBasicAction.class.getName(),
					"###ERROR: Can't read configOfDomain.json,===>" + config_domain_dir, e));
			ob_error.addProperty("Mode DATABASE", libSupport.getException(libBasicAction.class.getName(),
					"" + MasterProcess.database_system_core_active, e));

			libSupport.showLogForDev("###ERROR: Can't load template. Please check template_host_dev in configWizData.json!!", ob_error.toString());
		}
		Response response = Response.status(200).entity(result).build();
		if (MasterProcess.isDev == true) {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			response.getHeaders().add("Access-Control-Allow-Credentials", "true");
			response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
			response.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
		}

		return response;

	}
}
