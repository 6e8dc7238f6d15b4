/*
 * Starts the server and declares its fixed GET routes. main points MasterProcess at the config
 * file, runs MasterStart, then binds the port and blocks on join until the server stops. Each
 * route builds a new helper object per request and passes it the injected request.
 */
package master.core;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the server: MasterStart with configWizData.json (the first argument, or
 * server/configWizData.json), then the HTTP routes and the WebSocket on the port of hostPort.
 */
@Path("/")
public class MasterServer {

	@Context
	HttpServletRequest req;

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			MasterProcess.configWizData_path = args[0];
		}
		new MasterStart().MainStart();
		// Every colon is removed first, so ":8080" gives 8080; any other non-digit makes parseInt
		// throw, and the server never starts.
		serve(Integer.parseInt(MasterProcess.hostPort.replace(":", ""))).join();
	}

	/**
	 * Returns as soon as the server has started, without blocking.
	 */
	public static Server serve(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		// Both resource classes sit under "/". JAX-RS prefers the template with more literal
		// characters, so /template reaches this class and not MasterHtml's single-segment {file}
		// route.
		context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(MasterServer.class, MasterHtml.class))), "/*");
		WebSocketServerContainerInitializer.configure(context,
				(servletContext, container) -> container.addEndpoint(MasterWebSocket.class));
		server.setHandler(context);
		server.start();
		return server;
	}

	@GET
	@Path("mainstart.js")
	public Response mainstart() {
		return new MasterClientConfig().getConfigClientOfDomain(req);
	}

	@GET
	@Path("template")
	public Response template() {
		return new MasterTemplate().TemplateProcess(req);
	}

	@GET
	@Path("reactcore")
	public Response reactcore() {
		return new MasterTemplate().reactCore(req);
	}

	@GET
	@Path("reactai")
	public Response reactai() {
		return new MasterTemplate().reactAI(req);
	}

	@GET
	@Path("mobiapp")
	public Response mobiapp() {
		return new MasterTemplate().MobiApp(req);
	}

	@GET
	@Path("convertDatabase")
	public Response convertDatabase() {
		return new MasterStart().convertFileToDatabase();
	}
}
