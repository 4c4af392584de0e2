// Replacement for the missing automation server client module: only the members the agent calls.
package com.hcl.onetestapi.otsclient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Supplier;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends requests to an automation server with an access token got for the offline token.
 */
public class AutomationServerHttpsClient {

    /**
     * Relative to the base URI: POST the offline token as text, get an access token as text.
     */
    public static final String TOKEN_PATH = "rest/auth/token";

    private static final Logger LOGGER = Logger.getLogger(AutomationServerHttpsClient.class.getName());

    private final AutomationServerConnection connection;
    private final URI baseUri;
    private final Supplier<String> offlineToken;
    private volatile String accessToken;

    public AutomationServerHttpsClient(AutomationServerConnection connection, String baseUrl, Supplier<String> offlineToken)
            throws URISyntaxException {
        if (baseUrl == null) {
            throw new URISyntaxException("null", "No server URL given");
        }
        this.connection = connection;
        this.baseUri = new URI(baseUrl);
        this.offlineToken = offlineToken;
    }

    public URI getBaseUri() {
        return this.baseUri;
    }

    /**
     * Trades the offline token for an access token, unless one is held already.
     *
     * @throws IOException if the server refuses the offline token or cannot be reached
     */
    public void checkGetAccessToken() throws IOException {
        getAccessToken(false);
    }

    private synchronized String getAccessToken(boolean quiet) throws IOException {
        if (this.accessToken == null) {
            String token = this.offlineToken.get();
            if (token == null) {
                throw new IOException("No offline token");
            }
            Request request = new Request.Builder().url(this.baseUri.resolve(TOKEN_PATH).toURL())
                    .post(RequestBody.create(token, MediaType.get("text/plain"))).build();
            try (Response response = this.connection.execute(request)) {
                if (response.code() != 200) {
                    throw new IOException("Offline token refused by " + this.baseUri + ": " + response.code() + " " + response.message());
                }
                this.accessToken = response.body().string().trim();
            }
            if (!quiet) {
                LOGGER.info("Obtained an access token from " + this.baseUri);
            }
        }
        return this.accessToken;
    }

    public Response sendRequest(Request request) throws IOException {
        return sendRequest(request, false);
    }

    /**
     * Sends the request with the access token as bearer. A 401 answer drops the token, so the
     * next request gets a new one.
     *
     * @param suppressTokenLogging true to log nothing about the token
     */
    public Response sendRequest(Request request, boolean suppressTokenLogging) throws IOException {
        String token = getAccessToken(suppressTokenLogging);
        Response response = this.connection.execute(request.newBuilder().header("Authorization", "Bearer " + token).build());
        if (response.code() == 401) {
            this.accessToken = null;
            if (!suppressTokenLogging) {
                LOGGER.info("Access token refused by " + this.baseUri);
            }
        }
        return response;
    }
}
