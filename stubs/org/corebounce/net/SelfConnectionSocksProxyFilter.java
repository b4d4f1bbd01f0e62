/* Stand-in for the maker's network library (org.corebounce.net): no proxy for this machine. */
package org.corebounce.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

public final class SelfConnectionSocksProxyFilter {

	private SelfConnectionSocksProxyFilter() {
	}

	/** Connections to this machine's loopback address go direct, whatever proxy is set. */
	public static void init() {
		ProxySelector base = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				try {
					if (uri.getHost() != null && InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
						return List.of(Proxy.NO_PROXY);
					}
				} catch (UnknownHostException e) {
					// not this machine
				}
				return base != null ? base.select(uri) : List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				if (base != null) {
					base.connectFailed(uri, address, e);
				}
			}
		});
	}
}
