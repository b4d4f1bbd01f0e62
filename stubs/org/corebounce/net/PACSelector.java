/* Stand-in for the maker's network library (org.corebounce.net): proxy auto-configuration. */
package org.corebounce.net;

public final class PACSelector {

	private PACSelector() {
	}

	/** Proxy auto-configuration scripts are not evaluated here: the system's proxies stay in force. */
	public static void init() {
		StandardProxySelector.init();
	}
}
