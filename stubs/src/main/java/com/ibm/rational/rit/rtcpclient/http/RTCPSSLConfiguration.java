// Replacement for the missing server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.http;

import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * The trust settings and TLS protocols for connections to a server. Made by RTCPSSLConfigurations.
 */
public final class RTCPSSLConfiguration {

    private final SSLContext sslContext;
    private final X509TrustManager trustManager;
    private final List<String> protocols;
    private final boolean trustAll;

    RTCPSSLConfiguration(SSLContext sslContext, X509TrustManager trustManager, List<String> protocols, boolean trustAll) {
        this.sslContext = sslContext;
        this.trustManager = trustManager;
        this.protocols = protocols;
        this.trustAll = trustAll;
    }

    public SSLContext getSslContext() {
        return this.sslContext;
    }

    public X509TrustManager getTrustManager() {
        return this.trustManager;
    }

    /**
     * @return the TLS protocols to enable; empty for the JVM's default
     */
    public List<String> getProtocols() {
        return this.protocols;
    }

    /**
     * @return true when every certificate and host name is accepted
     */
    public boolean isTrustAll() {
        return this.trustAll;
    }
}
