// Replacement for the missing automation server client module: only the members the agent calls.
package com.hcl.onetestapi.otsclient;

import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfiguration;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends requests with OkHttp, trusting what the SSL configuration trusts over its TLS protocols.
 */
public class OkHttpAutomationServerConnection implements AutomationServerConnection {

    private final OkHttpClient client;

    public OkHttpAutomationServerConnection(RTCPSSLConfiguration sslConfig) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(sslConfig.getSslContext().getSocketFactory(), sslConfig.getTrustManager());
        if (!sslConfig.getProtocols().isEmpty()) {
            builder.connectionSpecs(Arrays.asList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(sslConfig.getProtocols().toArray(new String[0])).build(), ConnectionSpec.CLEARTEXT));
        }
        if (sslConfig.isTrustAll()) {
            builder.hostnameVerifier((host, session) -> true);
        }
        this.client = builder.build();
    }

    @Override
    public Response execute(Request request) throws IOException {
        return this.client.newCall(request).execute();
    }

    @Override
    public void close() {
        this.client.dispatcher().executorService().shutdown();
        this.client.connectionPool().evictAll();
    }
}
