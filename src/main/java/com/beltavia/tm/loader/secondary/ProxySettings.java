/*
 * Holds the proxy host, port, user, password and direct flag, read from the user Preferences node
 * "DrTax". The constructor loads them once, and reload rereads them, so changes to the preferences
 * show up only after calling reload. The getters return the cached values.
 */
package com.beltavia.tm.loader.secondary;

import java.util.prefs.Preferences;

import unnamed.PairResolver;
import unnamed.PairResolverImpl;

/**
 * Container for user configurable settings of proxy.
 */
class ProxySettings {
    private Preferences prefs = Preferences.userRoot().node("DrTax");

    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private boolean proxyServerDirect;
    private static PairResolver decoder = new PairResolverImpl(
        "-Nho8O--L_IRTy_jAd264_s0J--_mh7-D62Qmi_8flQ-2579P1");
    
    ProxySettings() {
        reload();
    }

    void reload() {
        loadSettings();
    }

    private void loadSettings() {

        proxyHost = prefs.get("key.proxy.host", "");
        // An absent port falls back to 8080, and an absent host or user to an empty string.
        proxyPort = prefs.getInt("key.proxy.port", 8080);
        proxyUser = prefs.get("key.proxy.user", "");
        // The stored password is not returned as-is: it passes through the shared resolver's
        // resolveValue. When no password is stored, the default comes from the resolver's
        // resolveKey.
        proxyPassword = decoder.resolveValue("006~gdD0{1XMJdlZ!2(*[qL7\u00a3V5+.ExQ-\u00a4WFr/`%-_jP-_-~+;", 
               prefs.get("key.proxy.password", 
                 decoder.resolveKey("006~gdD0{1XMJdlZ!2(*[qL7\u00a3V5+.ExQ-\u00a4WFr/`%-_jP-_-~+;", "")));
        // Defaults to false when the flag has never been stored.
        proxyServerDirect = prefs.getBoolean("key.proxy.server.direct", false);
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public String getProxyUser() {
        return this.proxyUser;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public boolean isProxyServerDirect() {
        return this.proxyServerDirect;
    }
}
