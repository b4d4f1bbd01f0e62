/* Stand-in for the product's update service: serves a properties file on this machine. */
package com.talmetra.updateservice;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * On the loopback address: "/update" answers each update check (its query is printed) with the
 * entries of the properties file, read at each request; other paths serve the files beside it.
 * Arguments: the port (0 for a free one) and the properties file; prints the address to pass as
 * CITYENGINE_UPDATE_URL.
 */
public final class UpdateService {

	private UpdateService() {
	}

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		System.out.println("http://" + connector.getHost() + ":" + connector.getLocalPort() + "/update?");
		server.join();
	}

	public static Server start(int port, Path file) throws Exception {
		Path properties = file.toAbsolutePath();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
		connector.setPort(port);
		server.addConnector(connector);
		ResourceHandler files = new ResourceHandler();
		files.setResourceBase(properties.getParent().toString());
		files.setDirectoriesListed(false);
		server.setHandler(new HandlerList(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
				if ("/update".equals(target)) {
					System.out.println("update check: " + request.getQueryString());
					response.setContentType("text/plain;charset=iso-8859-1");
					Files.copy(properties, response.getOutputStream());
					baseRequest.setHandled(true);
				}
			}
		}, files));
		server.start();
		return server;
	}
}
