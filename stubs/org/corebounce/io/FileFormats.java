/* Stand-in for the maker's RCP framework (org.corebounce): the file extensions a dialog offers. */
package org.corebounce.io;

public class FileFormats {

	private final String[] extensions;

	/** Extensions with their dot: ".pdf". */
	public FileFormats(String[] extensions) {
		this.extensions = extensions;
	}

	public String[] getExtensions() {
		return extensions;
	}
}
