package com.beltavia.tm.loader.secondary;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class TrustAllHostnameVerifier implements HostnameVerifier {

	/**
	 * Accepts every host name without looking at the session.
	 */
	public boolean verify(String urlHost, SSLSession ssls) {
		return true;
	}
}
