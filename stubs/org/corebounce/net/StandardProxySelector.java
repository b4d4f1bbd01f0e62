/* Stand-in for the maker's network library (org.corebounce.net): the system's proxy settings. */
package org.corebounce.net;

public final class StandardProxySelector {

	private StandardProxySelector() {
	}

	/** Connections use the proxies the system names, unless the start named others. */
	public static void init() {
		if (System.getProperty("java.net.useSystemProxies") == null) {
			System.setProperty("java.net.useSystemProxies", "true");
		}
	}
}
