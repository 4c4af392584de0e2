// Replacement for the missing server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class RTCPSSLConfigurations {

    private RTCPSSLConfigurations() {
    }

    /**
     * Trusts the certificates of a trust store file, or the JVM's default ones when trustStore is
     * null. A null storeType means the JVM's default type; null protocols mean the JVM's default.
     */
    public static RTCPSSLConfiguration create(String trustStore, String password, String storeType, List<String> protocols)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = null;
        if (trustStore != null) {
            keyStore = KeyStore.getInstance(storeType != null ? storeType : KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(trustStore)) {
                keyStore.load(in, password != null ? password.toCharArray() : null);
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return create((X509TrustManager) manager, protocols, false);
            }
        }
        throw new GeneralSecurityException("No X509 trust manager for " + trustStore);
    }

    /**
     * Accepts every certificate and host name.
     */
    public static RTCPSSLConfiguration createTrustAllConfiguration(List<String> protocols) throws GeneralSecurityException {
        return create(new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }, protocols, true);
    }

    private static RTCPSSLConfiguration create(X509TrustManager trustManager, List<String> protocols, boolean trustAll)
            throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustManager }, null);
        return new RTCPSSLConfiguration(context, trustManager, protocols != null ? protocols : Collections.emptyList(), trustAll);
    }
}
