/* Stand-in for the maker's portal library (com.esri.core.io): a portal refused the user's credentials. */
package com.esri.core.io;

public class EsriSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public EsriSecurityException(String message) {
		super(message);
	}
}
