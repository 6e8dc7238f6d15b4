/*
 * Builds the JavaScript bootstrap a browser runs to load a web UI bundle. TemplateProcess,
 * reactCore and reactAI take the host of the incoming request and ask getHTML_Dynamic for the
 * script, while MobiApp fetches its page from MasterProcess.mobi_app. getHTML_Dynamic reads
 * index.html over HTTP from a dev server or from a folder on disk and replaces the placeholder
 * template_auto_ip_port. It then turns the inline "<script>!" block and the script tags after it
 * into one script string that calls addSriptTemplate once per extra source. Every handler answers
 * with status 200 and adds permissive CORS headers only in dev mode.
 */
package master.core;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import master.lib.libBasicAction;
import master.lib.libSupport;

public class MasterTemplate {

	/**
	 * public_RSA_key is not read by any method here.
	 */
	String public_RSA_key = "";
	
	public Response TemplateProcess(HttpServletRequest req) {

		
		String js_react_project = "";

		try {
			// Only the host is kept from the request URL. The public placeholder becomes "//" +
			// host + MasterProcess.hostPort + suffix, so host "a.example" with hostPort ":8080"
			// gives "//a.example:8080/fwcss".
			String domain = new URL(req.getRequestURL().toString()).getHost();
			js_react_project = getHTML_Dynamic(MasterProcess.template_host_dev,MasterProcess.server_template,"//"+domain+MasterProcess.hostPort+"/fwcss");

			
		} catch (MalformedURLException e1) {
			// A malformed URL leaves the body empty, but the response is still 200.
			e1.printStackTrace();
		}

		
		Response response = Response.status(200).entity(js_react_project).build();

		// In dev mode the headers allow GET from any origin; in production no CORS headers are
		// added.
		if (MasterProcess.isDev) {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			response.getHeaders().add("Access-Control-Allow-Credentials", "true");
			response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
			response.getHeaders().add("Access-Control-Allow-Methods", "GET");
		}

		return response;
	}

	public Response reactCore(HttpServletRequest req) {

		
		String js_react_project = "";

		try {
			String domain = new URL(req.getRequestURL().toString()).getHost();
			// reactCore and reactAI differ from TemplateProcess only in the dev URL, the disk
			// folder and the path suffix; in production both read the server_core folder.
			js_react_project = getHTML_Dynamic("http://webui-dev.example:8080/core",MasterProcess.server_core,"//"+domain+MasterProcess.hostPort+"/core");
			
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
	
		
		Response response = Response.status(200).entity(js_react_project).build();

		if (MasterProcess.isDev) {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			response.getHeaders().add("Access-Control-Allow-Credentials", "true");
			response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
			response.getHeaders().add("Access-Control-Allow-Methods", "GET");
		}

		return response;
	}
	public Response reactAI(HttpServletRequest req) {

		
		String js_react_project = "";

		try {
			String domain = new URL(req.getRequestURL().toString()).getHost();
			js_react_project = getHTML_Dynamic("http://webui-dev.example:8080/ai",MasterProcess.server_core,"//"+domain+MasterProcess.hostPort+"/ai");
			
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
	
		
		Response response = Response.status(200).entity(js_react_project).build();

		if (MasterProcess.isDev) {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			response.getHeaders().add("Access-Control-Allow-Credentials", "true");
			response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
			response.getHeaders().add("Access-Control-Allow-Methods", "GET");
		}

		return response;
	}
	
	/**
	 * In dev mode the page is fetched from url_web and the placeholder is replaced by url_web
	 * itself; otherwise index.html in server_path_folder is read and the placeholder gets
	 * template_auto_ip_port_public. Lines are joined without newlines, so the result is one long
	 * string.
	 */
	private String getHTML_Dynamic(String url_web,String server_path_folder,String template_auto_ip_port_public) {
		String js_react_project = "";
		String content_js_template = "";

		if (MasterProcess.isDev) {
			if (!url_web.equals("")) {
				try {
					URL url = new URL(url_web);
					try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							content_js_template += inputLine;
						}
					}
				} catch (IOException e) {
					// A failed fetch is logged for developers and leaves the content empty, which
					// leads to an empty result below.
					JsonObject ob_error = new JsonObject();
					ob_error.addProperty("function_name", "MasterTemplate.getHTML_Dynamic");
					ob_error.addProperty("info_error",libSupport
							.getException(libBasicAction.class.getName(),
									"###ERROR: Can't load template. Please check template_host_dev in jwebui.json!!",
									e));
					libSupport.showLogForDev("###ERROR: Can't load template. Please check template_host_dev in jwebui.json!!", ob_error.toString());
				}
				
				
			}
			content_js_template = content_js_template.replaceAll("template_auto_ip_port",url_web);
		} else {
			content_js_template = libSupport.getFile(server_path_folder + "/index.html");
			content_js_template = content_js_template.replaceAll("template_auto_ip_port", template_auto_ip_port_public);
		}

		// Extraction needs a "<script>!" followed later by "</script>"; otherwise the empty string
		// is returned. Example: `<script>!A</script><script src="b.js"></script>` is cut to
		// `A</script><script src="b.js"></script>` and prefixed with "!". It then splits into "!A"
		// and `<script src="b.js">`, which gives "!A;addSriptTemplate('b.js')".
		if (content_js_template.contains("<script>!")
				&& content_js_template.lastIndexOf("</script>") > content_js_template.indexOf("<script>!")) {

			String script_start = "<script>!";
			String script_end = "</script>";
			content_js_template = content_js_template.substring(content_js_template.indexOf(script_start) + script_start.length(),
					(content_js_template.lastIndexOf(script_end) + script_end.length()));
			// The "!" removed along with the start marker is put back so that the inline script
			// keeps its first character.
			content_js_template = "!" + content_js_template;
			// Split
			String[] split_content_js = content_js_template.split(script_end);
			js_react_project = "";
			for (String s : split_content_js) {

				// The first piece always starts with "!" and so is never empty; only that piece is
				// kept verbatim, and each later piece is reduced to its src value.
				if (js_react_project.equals("")) {
					js_react_project = s;
				} else {
					s = s.replace("<script src=\"", "");
					s = s.replace("\">", "");
					js_react_project += ";addSriptTemplate('" + s + "')";
				}

			}
			return js_react_project;

		} else {
			return js_react_project;
		}
	}
	/**
	 * Repeats the fetch and extraction from getHTML_Dynamic without the dev check or placeholder
	 * replacement. An empty mobi_app or a failed fetch gives an empty 200 body.
	 */
	public Response MobiApp(HttpServletRequest req) {

		String my_app = MasterProcess.mobi_app;

		String content_js_template = "";
		String rs_js_react_project = "";		
		if (!my_app.equals("")) {
			try {
				URL url = new URL(my_app);
				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
					    content_js_template += inputLine;
					}
				}
			} catch (IOException e) {
				libSupport.showErrorForDev(e, "mobi_app: " + my_app);
			}
		
			
			

		}

		if (content_js_template.contains("<script>!")
				&& content_js_template.lastIndexOf("</script>") > content_js_template.indexOf("<script>!")) {
			String script_start = "<script>!";
			String script_end = "</script>";
			content_js_template = content_js_template.substring(content_js_template.indexOf(script_start) + script_start.length(),
					(content_js_template.lastIndexOf(script_end) + script_end.length()));
			content_js_template = "!" + content_js_template;
			// Split
			String[] split_content_js = content_js_template.split(script_end);
			rs_js_react_project = "";
			for (String s : split_content_js) {

				if (rs_js_react_project.equals("")) {
					rs_js_react_project = s;
				} else {
					s = s.replace("<script src=\"", "");
					s = s.replace("\">", "");
					rs_js_react_project += ";addSriptTemplate('" + s + "')";
				}

			}

		}

		Response response = Response.status(200).entity(rs_js_react_project).build();

		if (MasterProcess.isDev) {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			response.getHeaders().add("Access-Control-Allow-Credentials", "true");
			response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
			response.getHeaders().add("Access-Control-Allow-Methods", "GET");
		}

		return response;
	}
	
}
