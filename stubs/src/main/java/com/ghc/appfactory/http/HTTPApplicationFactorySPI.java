// Replacement for the missing application factory module: only the members the agent calls.
package com.ghc.appfactory.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import com.ghc.appfactory.messages.KillApplicationRequest;
import com.ghc.appfactory.messages.StartApplicationRequest;
import com.ghc.appfactory.messages.StartApplicationResponse;
import com.ghc.licence.AgentSpawnedAppType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldarex.agent.Agent;

/**
 * The agent's HTTP application factory. Parameters come in the query, or form-encoded in a POST
 * body; answers are plain-text key=value lines:
 * <pre>
 * /start?application=TYPE[/INSTANCE]&amp;arg=A&amp;jvmArg=J&amp;eventURL=U  -&gt; pid, status, errorText
 * /kill?pid=N                                             -&gt; status
 * /instances?type=TYPE                                    -&gt; one instance=NAME per instance, in creation order
 * </pre>
 * A bad request answers HTTP 400 (404 for an unknown path) with an error line.
 */
public class HTTPApplicationFactorySPI {

    private final String bindAddress;
    private final int httpPort;
    private final Agent agent;

    /**
     * @param bindAddress the address to listen on, or null for all
     */
    public HTTPApplicationFactorySPI(String bindAddress, int httpPort, Agent agent) {
        this.bindAddress = bindAddress;
        this.httpPort = httpPort;
        this.agent = agent;
    }

    /**
     * @return the running server, whose threads keep the agent alive
     */
    public HttpServer start() throws IOException {
        InetSocketAddress address = this.bindAddress == null ? new InetSocketAddress(this.httpPort)
                : new InetSocketAddress(this.bindAddress, this.httpPort);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        // a start may wait for a throttling permit, so each request gets its own thread
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String text;
        try {
            Map<String, List<String>> params = parameters(exchange);
            switch (exchange.getRequestURI().getPath()) {
            case "/start":
                StartApplicationResponse r = this.agent.startApplicationProcess(new StartApplicationRequest(
                        required(params, "application"), values(params, "arg").toArray(new String[0]),
                        values(params, "jvmArg"), values(params, "eventURL").stream().findFirst().orElse("")));
                text = "pid=" + r.getPid() + "\nstatus=" + r.getStatus() + "\nerrorText="
                        + Objects.toString(r.getErrorText(), "").replace('\n', ' ') + "\n";
                break;
            case "/kill":
                int pid = Integer.parseInt(required(params, "pid"));
                text = "status=" + this.agent.killApplicationProcess(new KillApplicationRequest(pid)).getStatus() + "\n";
                break;
            case "/instances":
                StringBuilder sb = new StringBuilder();
                for (String name : this.agent.getInstanceNames(AgentSpawnedAppType.fromTypeName(required(params, "type")))) {
                    sb.append("instance=").append(name).append('\n');
                }
                text = sb.toString();
                break;
            default:
                code = 404;
                text = "error=unknown request " + exchange.getRequestURI().getPath() + "\n";
            }
        } catch (Exception e) {
            code = 400;
            text = "error=" + e + "\n";
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> parameters(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> params = new HashMap<>();
        for (String pair : (query == null ? "" : query + "&").concat(form).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static List<String> values(Map<String, List<String>> params, String name) {
        return params.getOrDefault(name, new ArrayList<>());
    }

    private static String required(Map<String, List<String>> params, String name) {
        List<String> v = values(params, name);
        if (v.isEmpty()) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return v.get(0);
    }
}
