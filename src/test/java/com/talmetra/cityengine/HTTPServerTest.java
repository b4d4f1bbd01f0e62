/*
 * Checks the single local web server through real HTTP requests. It serves the viewer page, serves
 * the files of two temporary folders at paths relative to each folder, and answers 404 for the
 * rest. The server is a process-wide singleton, so the folders added here stay registered for
 * later tests.
 */
package com.talmetra.cityengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local web server: the viewer page, the files of each folder added, 404 for the rest. */
class HTTPServerTest {

	private static HttpURLConnection get(String path) throws Exception {
		// Each request gets the port through getWebServer, which starts the server on its first
		// use.
		return (HttpURLConnection) new URL("http://localhost:" + HTTPServer.getWebServer().getPort() + path).openConnection();
	}

	@Test
	void servesThePageAndTheFoldersFilesAndAnswers404ForTheRest(@TempDir Path a, @TempDir Path b) throws Exception {
		Files.createDirectories(a.resolve("P/scenes"));
		// The file name contains a space, so it is requested below as %20.
		Files.write(a.resolve("P/scenes/x y.3ws"), new byte[] { 31, -117, 8 });
		Files.writeString(b.resolve("b.txt"), "b");
		HTTPServer server = HTTPServer.getWebServer();
		server.addHandlerResource(a.toString());
		server.addHandlerResource(b.toString());
		// Adding folder a a second time changes nothing, because a folder is added only once.
		server.addHandlerResource(a.toString());

		// The query string does not take part in matching the viewer page.
		assertEquals(200, get("/ceviewer_offline.html?3dWebScene=x").getResponseCode());
		assertTrue(new String(get("/ceviewer_offline.html").getInputStream().readAllBytes()).contains("3dWebScene"));
		assertArrayEquals(new byte[] { 31, -117, 8 }, get("/P/scenes/x%20y.3ws").getInputStream().readAllBytes());
		assertEquals("b", new String(get("/b.txt").getInputStream().readAllBytes()));
		// A file missing from every added folder falls through to the last handler and gets 404.
		assertEquals(404, get("/P/scenes/none.3ws").getResponseCode());
		assertEquals(404, get("/nothing").getResponseCode());
		assertTrue(server == HTTPServer.getWebServer());
	}
}
