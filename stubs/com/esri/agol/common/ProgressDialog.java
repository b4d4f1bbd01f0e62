/* Stand-in for the maker's portal sharing library (com.esri.agol.common): the sharing progress, shown as log lines. */
package com.esri.agol.common;

import org.eclipse.core.runtime.NullProgressMonitor;

/** Open until cancelled; each message is written to standard output. */
public class ProgressDialog extends NullProgressMonitor {

	public boolean isOpen() {
		return !isCanceled();
	}

	public void setMessage(String message) {
		setTaskName(message);
		System.out.println(message);
	}
}
