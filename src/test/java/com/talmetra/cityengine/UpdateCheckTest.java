package com.talmetra.cityengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cityengine.version.Version;
import com.talmetra.updateservice.UpdateService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update check against the update stand-in on a loopback port. */
class UpdateCheckTest {

	@Test
	void anEmptyAnswerIsOfflineAndTheServedURLsAreKept(@TempDir Path folder) throws Exception {
		Path file = Files.writeString(folder.resolve("update.properties"), "");
		Server server = UpdateService.start(0, file);
		ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		// The address ends in "?" because the check appends its parameters to it.
		System.setProperty("cityengine.updateCheckURL", "http://" + connector.getHost() + ":" + connector.getLocalPort() + "/update?");
		// The DEVELOPMENT type is sent as type=DEVELOPMENT in the request.
		org.corebounce.util.Version.setType(org.corebounce.util.Version.Type.DEVELOPMENT);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printed request line can be matched below.
		System.setOut(new PrintStream(printed, true));
		try {
			UpdateCheck check = new UpdateCheck();
			check.run();
			assertEquals(Map.of(UpdateCheck.IS_ONLINE, false), check.getCurrentState());
			// The running service answers the second check with the new file content.
			Files.writeString(file, "url.manual=http://localhost/manual\nurl.broken=no url\nmenu.socialmedia.a.label=A\n");
			check.run();
			assertEquals(Map.of(UpdateCheck.IS_ONLINE, true), check.getCurrentState());
			// Only url.manual is kept: "no url" is not a URL, and the menu label key is not among
			// the URLs.
			assertEquals(Map.of("url.manual", new URL("http://localhost/manual")), UpdateCheck.getURLs());
			// The build is expected as exactly eight digits.
			assertTrue(printed.toString().matches("(?s)update check: major=" + Version.VERSION_MAJOR + "&minor=" + Version.VERSION_MINOR
					+ "&build=\\d{8}&type=DEVELOPMENT&platform=\\w+&os=\\w+&arch=\\w+\n.*"), printed.toString());
		} finally {
			// System.out is put back and the service stopped even when an assertion fails.
			System.setOut(out);
			server.stop();
		}
	}
}
