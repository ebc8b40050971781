/*
 * Routes every URI whose scheme begins with "http" through the one proxy given at construction,
 * and sends all other URIs, or a null one, direct.
 */
package com.beltavia.tm.loader.secondary;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A ProxySelector that uses the given proxy for http and https URIs
 */
final class HttpProxySelector extends ProxySelector {

	private final Proxy proxy;

	public HttpProxySelector(Proxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress addr, IOException ioe) {

	}

	@Override
	public List select(URI uri) {
		ArrayList<Proxy> list = new ArrayList<>();

		if ( uri != null) {
			String protocol = uri.getScheme().toLowerCase();
			// The prefix test matches both http and https.
			if ( protocol != null && protocol.startsWith("http")) {
				list.add(proxy);
			}
		}

		// Returns a single direct entry, so callers never get an empty list.
		if ( list.isEmpty()) {
			list.add(Proxy.NO_PROXY);
		}

		return list;
	}

}
