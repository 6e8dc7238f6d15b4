/*
 * Turns a React build's index.html into a script body that the client runs. TemplateProcess
 * fetches the page from template_host_dev in dev mode, or reads it from the server_template folder
 * otherwise, and fills in the template_auto_ip_port placeholder. It then keeps the inline script
 * after the "<script>!" marker and turns each later script tag into an addSriptTemplate('src')
 * call. MobiApp applies the same extraction to the page at the mobi_app URL. Both return status
 * 200, with an empty body when nothing usable is found, and add CORS headers only in dev mode.
 */
package master.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import master.lib.libSupport;

public class MasterClientCore {

	public Response TemplateProcess(HttpServletRequest req) {
		String js_react_project = "";
		try {
			String domain = new URL(req.getRequestURL().toString()).getHost();
			String content_js_template = "";
			if (MasterProcess.isDev) {
				String url_template = MasterProcess.template_host_dev;
				// load khong can thanh cong
				if (!url_template.equals("")) {
					// A failed fetch is swallowed, so the template stays empty and the response
					// body ends up empty.
					try {
						URL url = new URL(url_template);
						// readLine strips line terminators and nothing is put back between lines,
						// so the whole page becomes one line.
						try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {

							String inputLine;
							while ((inputLine = in.readLine()) != null) {
								content_js_template += inputLine;
							}
						}
					} catch (IOException e) {
					}

				}

				content_js_template = content_js_template.replaceAll("template_auto_ip_port", MasterProcess.template_host_dev);
			} else {
				content_js_template = libSupport
						.getFile(MasterProcess.server_template + "/index.html");
				// For host a.com and a hostPort of ":8080", the placeholder becomes
				// "//a.com:8080/fwcss". In dev mode it is replaced with the dev URL itself
				// instead.
				content_js_template = content_js_template.replaceAll("template_auto_ip_port",
						"//" + domain + MasterProcess.hostPort + "/fwcss");

			}

			if (content_js_template.contains("<script>!")
					&& content_js_template.lastIndexOf("</script>") > content_js_template.indexOf("<script>!")) {
				String script_start = "<script>!";
				String script_end = "</script>";

				// This keeps the text from just after the first "<script>!" through the last
				// "</script>", putting back the "!" that the marker consumed. For example,
				// "<script>!a()</script><script src=\"x.js\"></script>" becomes
				// "!a()</script><script src=\"x.js\"></script>". A page without the marker, or without
				// a "</script>" after it, gives an empty body.
				content_js_template = "!" + content_js_template.substring(
						content_js_template.indexOf(script_start) + script_start.length(),
						content_js_template.lastIndexOf(script_end) + script_end.length());

				// Continuing the example above, the split gives "!a()" and "<script
				// src=\"x.js\">". Java's split drops the trailing empty piece, so the body becomes
				// "!a();addSriptTemplate('x.js')".
				String[] split_content_js = content_js_template.split(script_end);
				js_react_project = "";
				for (String s : split_content_js) {
					// The first piece always starts with "!", so it is never empty. Only that
					// piece is kept verbatim, and every later piece is treated as an external
					// script tag.
					if (js_react_project.equals("")) {
						js_react_project = s;
					} else {
						// Only the exact forms <script src=" and "> are stripped. Any other
						// attribute on the tag stays inside the quoted argument.
						s = s.replace("<script src=\"", "");
						s = s.replace("\">", "");
						js_react_project += ";addSriptTemplate('" + s + "')";
					}
				}
			}

		} catch (MalformedURLException e1) {
			// Only a malformed request URL reaches here. The stack trace is printed, and the body
			// is whatever was built before the failure, normally empty.
			e1.printStackTrace();
		}

		Response response = Response.status(200).entity(js_react_project).build();
		if (MasterProcess.isDev == true) {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			response.getHeaders().add("Access-Control-Allow-Credentials", "true");
			response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
			response.getHeaders().add("Access-Control-Allow-Methods", "GET");
		}
		return response;
	}
	
	/**
	 * This does the same script extraction as TemplateProcess but reads the URL of the mobi_app
	 * setting and does no placeholder substitution. A failed fetch is logged and gives an empty body.
	 */
	public Response MobiApp(HttpServletRequest req) {
		String my_app = MasterProcess.mobi_app;
		String index_my_app = "";
		String rs_js_react_project = "";
		if (!my_app.equals("")) {
			try {
				URL url = new URL(my_app);
				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						index_my_app += inputLine;
					}
				}
			} catch (IOException e) {
				libSupport.showErrorForDev(e, "mobi_app: " + my_app);
			}

		}

		if (index_my_app.contains("<script>!") && index_my_app.lastIndexOf("</script>") > index_my_app.indexOf("<script>!")) {
			String script_start = "<script>!";
			String script_end = "</script>";

			index_my_app = "!" + index_my_app.substring(index_my_app.indexOf(script_start) + script_start.length(),
					index_my_app.lastIndexOf(script_end) + script_end.length());

			String[] split_content_js = index_my_app.split(script_end);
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
		if (MasterProcess.isDev == true) {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			response.getHeaders().add("Access-Control-Allow-Credentials", "true");
			response.getHeaders().add("Access-Control-Allow-Headers", "Accept,Content-Type,Origin");
			response.getHeaders().add("Access-Control-Allow-Methods", "GET");
		}
		return response;
	}
}
