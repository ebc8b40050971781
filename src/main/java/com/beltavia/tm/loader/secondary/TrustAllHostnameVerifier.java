package com.beltavia.tm.loader.secondary;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class TrustAllHostnameVerifier implements HostnameVerifier {

	/**
	 * A connection asks only after the certificate failed to match the host name, so the host is
	 * refused, as the platform's default verifier does.
	 */
	public boolean verify(String urlHost, SSLSession ssls) {
		return false;
	}
}
