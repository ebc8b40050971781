/*
 * Supplies the configured proxy user and password to Java networking, answering only requests
 * whose requestor type is PROXY.
 */
package com.beltavia.tm.loader.secondary;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {

    private String userName;
    private char[] password;

    public ProxyAuthenticator(String user, String password) {
        userName = user;
        // A null password becomes an empty array, so PasswordAuthentication always gets a non-null
        // value.
        if (password != null) {
            this.password = password.toCharArray();
        } else {
            this.password = new char[0];
        }
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Only the proxy gets the proxy credentials, never a server it leads to.
        if (getRequestorType() != RequestorType.PROXY) {
            return null;
        }
        return new PasswordAuthentication(userName, password);
    }
}
