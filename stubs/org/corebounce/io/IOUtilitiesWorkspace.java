/* Stand-in for the maker's RCP framework (org.corebounce): file work that reports progress. */
package org.corebounce.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public final class IOUtilitiesWorkspace {

	private IOUtilitiesWorkspace() {
	}

	/** Copies the stream into the file, reporting each block as work done; a cancel stops it. */
	public static long copy(InputStream in, File file, IProgressMonitor monitor) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long total = 0;
		try (OutputStream out = new FileOutputStream(file)) {
			for (int read; (read = in.read(buffer)) != -1; total += read) {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				out.write(buffer, 0, read);
				monitor.worked(read);
			}
		}
		return total;
	}

	/** Writes a zip of the given files and folders, with entry names relative to baseDir. */
	public static void saveZipFile(IProgressMonitor monitor, File zipFile, File baseDir, File[] files) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				addToZip(monitor, zip, baseDir, file);
			}
		}
	}

	private static void addToZip(IProgressMonitor monitor, ZipOutputStream zip, File baseDir, File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				addToZip(monitor, zip, baseDir, child);
			}
			return;
		}
		zip.putNextEntry(new ZipEntry(baseDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
		Files.copy(file.toPath(), zip);
		zip.closeEntry();
		monitor.worked(1);
	}
}
