// Replacement for the missing legacy server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient;

import com.ibm.rational.rit.rtcpclient.agents.AgentsClient;
import com.ibm.rational.rit.rtcpclient.emf.EMFUtils;
import com.ibm.rational.rit.rtcpclient.emf.ReadException;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfiguration;
import com.ibm.rational.rit.rtcpclient.http.VieHttpException;
import com.ibm.rational.rit.rtcpclient.system.RTCPSystemClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.emf.ecore.EObject;

/**
 * The clients of one legacy control server, which answer under its base URL. Every call carries the
 * security token, when there is one, as "Authorization: X-Jazz-Session token".
 */
public class RTCPClientManager {

    private static final Map<String, RTCPClientManager> MANAGERS = new ConcurrentHashMap<>();
    private static RTCPSSLConfiguration sslConfiguration;
    private static OkHttpClient httpClient;

    private final String baseUrl;
    private final AgentsClient agentsClient = new AgentsClient(this);
    private final RTCPSystemClient systemClient = new RTCPSystemClient(this);

    private RTCPClientManager(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * @return the one manager of this base URL
     */
    public static RTCPClientManager getInstance(String baseUrl) throws MalformedURLException {
        new URL(baseUrl);
        return MANAGERS.computeIfAbsent(baseUrl, RTCPClientManager::new);
    }

    /**
     * Sets the SSL configuration of every later call, to any server; null for the JVM's defaults.
     */
    public static synchronized void setSSLConfiguration(RTCPSSLConfiguration configuration) {
        sslConfiguration = configuration;
        httpClient = null;
    }

    private static synchronized OkHttpClient httpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            RTCPSSLConfiguration ssl = sslConfiguration;
            if (ssl != null) {
                builder.sslSocketFactory(ssl.getSslContext().getSocketFactory(), ssl.getTrustManager());
                if (!ssl.getProtocols().isEmpty()) {
                    builder.connectionSpecs(List.of(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(ssl.getProtocols().toArray(new String[0])).build(), ConnectionSpec.CLEARTEXT));
                }
                if (ssl.isTrustAll()) {
                    builder.hostnameVerifier((host, session) -> true);
                }
            }
            httpClient = builder.build();
        }
        return httpClient;
    }

    public AgentsClient getAgentsClient() {
        return this.agentsClient;
    }

    public RTCPSystemClient getSystemClient() {
        return this.systemClient;
    }

    /**
     * Posts the body (or, when null, gets) path under the base URL.
     *
     * @return the body of the answer
     * @throws VieHttpException when the status is not 2xx
     */
    public byte[] send(String path, String token, String contentType, byte[] body) throws IOException {
        String url = this.baseUrl + path;
        Request.Builder request = new Request.Builder().url(url);
        if (token != null) {
            request.header("Authorization", "X-Jazz-Session " + token);
        }
        if (body != null) {
            request.post(RequestBody.create(body, MediaType.get(contentType)));
        }
        try (Response response = httpClient().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new VieHttpException(response.code(), "HTTP " + response.code() + " from " + url + ": " + response.body().string());
            }
            return response.body().bytes();
        }
    }

    /**
     * Sends the object (or, when null, nothing) as XML to path.
     *
     * @return the object in the answer, or null for an empty answer
     */
    public EObject sendXML(String path, String token, EObject object) throws IOException, ReadException {
        byte[] answer = send(path, token, "application/xml; charset=utf-8",
                object == null ? null : EMFUtils.toXML(object).getBytes(StandardCharsets.UTF_8));
        return answer.length == 0 ? null : EMFUtils.getFromXML(new String(answer, StandardCharsets.UTF_8));
    }
}
