/*
 * Answers GET requests for web files. The file path is resolved inside the folder that getRoot
 * gives for the root segment, and the method returns rpDefault's response when fireWall rejects
 * the request, the path leaves that folder, or the read does not yield bytes. An HTML page is
 * decoded as UTF-8 and passed to replace_SEO with the JSON from the requesting host's
 * configOfDomain.json, and rebuildResponse wraps every successful reply.
 */
package master.core;

import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import master.lib.coreMaterHtml;
import master.lib.libBasicAction;
import master.lib.libSupport;

/**
 * Serves the web UI's files: GET /{root}/{file path} from the folder that getRoot names, and a bare
 * /{file} from the "" root. An HTML page gets the SEO values of its domain's configOfDomain.json.
 */
@javax.ws.rs.Path("/")
public class MasterHtml extends coreMaterHtml {

	@Context
	HttpServletRequest req;

	@GET
	@javax.ws.rs.Path("{file: [^/]+}")
	public Response fileOfWeb(@PathParam("file") String file) throws MalformedURLException {
		return fileOfRoot("", file);
	}

	@GET
	@javax.ws.rs.Path("{root: [^/]+}/{file: .+}")
	public Response fileOfRoot(@PathParam("root") String root, @PathParam("file") String file)
			throws MalformedURLException {
		HashMap<String, String> para_path = new HashMap<String, String>();
		para_path.put("root", root);
		para_path.put("file", file);
		Path folder_root = Paths.get(getRoot(root)).normalize();
		// normalize removes ".." steps before the check: with root folder /srv/web, file
		// ../conf/a.json gives /srv/conf/a.json, which fails startsWith. startsWith compares whole
		// name elements, so /srv/webx fails as well.
		Path file_path = folder_root.resolve(file).normalize();
		if (!fireWall(para_path, req, file) || !file_path.startsWith(folder_root)) {
			return rpDefault();
		}
		Object content = libSupport.getFile_Object(file_path.toString());
		if (!(content instanceof byte[])) {
			return rpDefault();
		}
		if (file.endsWith(".html")) {
			String domain = new URL(req.getRequestURL().toString()).getHost();
			JsonObject seo = parserJson_Object(libBasicAction.PersistData_read(null, MasterProcess.server_cg_path
					+ MasterProcess.system_apps + MasterProcess.getDomainMapFolder(domain) + "/configOfDomain.json"));
			content = replace_SEO(new String((byte[]) content, StandardCharsets.UTF_8), seo);
		}
		return rebuildResponse(
				Response.status(200).entity(content).type(URLConnection.guessContentTypeFromName(file)).build());
	}
}
