/* Stand-in for the maker's RCP framework (org.corebounce): file and stream helpers. */
package org.corebounce.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class IOUtilities {

	private IOUtilities() {
	}

	public static void closeWithoutException(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// closing failed: nothing left to do with it
		}
	}

	/** Copies until the end of in; in stays open. Returns the bytes copied. */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return in.transferTo(out);
	}

	/** Copies the stream into the file and closes the stream. Returns the bytes copied. */
	public static long copy(InputStream in, File file) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			return copy(input, out);
		}
	}

	public static long copy(File from, File to) throws IOException {
		return copy(new FileInputStream(from), to);
	}

	/** A new empty folder in the system's temporary folder. */
	public static File createTempDir(String prefix, String suffix) throws IOException {
		return Files.createTempDirectory(prefix + "-" + suffix + "-").toFile();
	}

	/** Deletes a file, or a folder with all it holds; true when nothing is left. */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/** Reads the stream to its end and closes it. */
	public static String readFullyString(InputStream in, Charset charset) throws IOException {
		try (InputStream input = in) {
			return new String(input.readAllBytes(), charset);
		}
	}
}
