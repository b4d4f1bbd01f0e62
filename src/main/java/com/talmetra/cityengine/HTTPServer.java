package com.talmetra.cityengine;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * The program's one local web server, on the loopback address at a free port. It serves the
 * local viewer page at its root and the files of the folders added, at paths relative to each
 * folder; anything else is answered with 404.
 */
public final class HTTPServer {

	/**
	 * The page is answered from the class path under "/web"; any other path passes on to the next
	 * handler.
	 */
	private static final String VIEWER_PAGE = "/ceviewer_offline.html";
	private static HTTPServer webServer;

	private final Server server = new Server();
	private final ServerConnector connector = new ServerConnector(server);
	/**
	 * true lets the handlers be replaced while the server runs, which addHandlerResource relies
	 * on.
	 */
	private final HandlerCollection handlers = new HandlerCollection(true);
	private final Set<String> folders = new HashSet<>();

	private HTTPServer() throws Exception {
		connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
		// Port 0 binds a free port; getPort reads the one bound once the server has started.
		connector.setPort(0);
		server.addConnector(connector);
		handlers.addHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
				// The target is the path without the query, so
				// "/ceviewer_offline.html?3dWebScene=x" still matches.
				if (VIEWER_PAGE.equals(target)) {
					response.setContentType("text/html;charset=utf-8");
					try (InputStream page = HTTPServer.class.getResourceAsStream("/web" + VIEWER_PAGE)) {
						page.transferTo(response.getOutputStream());
					}
					baseRequest.setHandled(true);
				}
			}
		});
		// Answers 404 for every request no earlier handler marked handled; it must stay last.
		handlers.addHandler(new DefaultHandler());
		server.setHandler(handlers);
		server.start();
	}

	/** The server, started on first use. */
	public static synchronized HTTPServer getWebServer() throws Exception {
		if (webServer == null) {
			webServer = new HTTPServer();
		}
		return webServer;
	}

	public int getPort() {
		return connector.getLocalPort();
	}

	/** Serves the files under the folder at paths relative to it; a folder is added once. */
	public synchronized void addHandlerResource(String folder) throws Exception {
		// Folders are compared as the strings given, so one folder written two ways is added
		// twice.
		if (!folders.add(folder)) {
			return;
		}
		ResourceHandler resources = new ResourceHandler();
		resources.setResourceBase(folder);
		resources.setDirectoriesListed(false);
		// before the last handler, which answers 404
		Handler[] current = handlers.getHandlers();
		Handler[] next = Arrays.copyOf(current, current.length + 1);
		// Example: [page, 404] becomes [page, folder, 404]; a later folder goes after the earlier
		// ones, so earlier folders win for a path both hold.
		next[current.length - 1] = resources;
		next[current.length] = current[current.length - 1];
		handlers.setHandlers(next);
		resources.start();
	}
}
