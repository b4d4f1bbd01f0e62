/* Stand-in for the maker's RCP framework (org.corebounce): a stream that discards what it gets. */
package org.corebounce.io;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
	@Override
	public void write(int b) {
		// discarded
	}

	@Override
	public void write(byte[] b, int off, int len) {
		// discarded
	}
}
