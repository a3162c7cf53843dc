package org.calvovio.server;

import org.calvovio.gwt.server.EchoServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The dispatcher deployed in embedded Jetty at /api/*, with the given server class, beside a
 * servlet at /echo/* that answers the path it gets.
 */
class Jetty
{
	final Server server = new Server();
	final int port;

	Jetty(String serverClass) throws Exception
	{
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(JSONServerDispatcher.class);
		if (serverClass != null) holder.setInitParameter("server", serverClass);
		context.addServlet(holder, "/api/*");
		context.addServlet(EchoServlet.class, "/echo/*");
		server.setHandler(context);
		server.start();
		port = connector.getLocalPort();
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + port + "/" + path;
	}
}
