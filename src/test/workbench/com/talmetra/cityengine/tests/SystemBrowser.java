package com.talmetra.cityengine.tests;

import static com.talmetra.cityengine.tests.WorkbenchTestApplication.waitUntil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The addresses given to the system's web browser: the tests' stand-in browser
 * (src/test/resources/browser, the default for http and https through XDG_CONFIG_HOME and
 * XDG_DATA_HOME, which e2e.sh sets) records each in a file.
 */
public class SystemBrowser {

	/**
	 * XDG_DATA_HOME must be set, because Path.of throws on a null first part and the class then
	 * fails to initialise.
	 */
	static final Path LAUNCHED = Path.of(System.getenv("XDG_DATA_HOME"), "launched");

	public static void clear() throws IOException {
		Files.deleteIfExists(LAUNCHED);
	}

	/** The addresses recorded once there are count of them, and half a second later. */
	public static List<String> launched(int count) {
		// After at least count addresses arrive, the extra half second lets a late, unexpected
		// launch show up, so the caller's exact comparison catches it.
		waitUntil(count + " addresses in the browser", () -> read().size() >= count);
		long end = System.currentTimeMillis() + 500;
		waitUntil("half a second", () -> System.currentTimeMillis() > end);
		return read();
	}

	private static List<String> read() {
		try {
			// Before the first launch the file does not exist, which counts as no addresses.
			return Files.exists(LAUNCHED) ? Files.readAllLines(LAUNCHED) : List.of();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
