// Stand-in for the API automation server: an HTTP server on localhost that trades one offline token
// for access tokens, prints the agent's registration and states, and serves what a tester puts in a folder.
package standin;

import com.google.protobuf.TextFormat;
import com.hcl.onetestapi.otsclient.AutomationServerHttpsClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldarex.vie.comms.apiagent.ApiAgent;
import com.zaldarex.vie.comms.apiagent.ApiAgent.ExecutionStatus.Status;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: ApiServerStandIn PORT OFFLINE_TOKEN FOLDER. The base URL is http://localhost:PORT/.
 * <ul>
 * <li>POST rest/auth/token: the offline token as text; answers a new access token, or 401 for
 * another token. Every other request needs "Authorization: Bearer ACCESS_TOKEN", or gets 401.
 * <li>POST rest/spaces/{space}/virtualization/agentregister: an AgentRegistration, printed;
 * answers its id (the one offered, else a new one) and server ready.
 * <li>POST rest/spaces/{space}/virtualization/agentstate: an AgentState, printed; answers the
 * RequiredState in protobuf text format in FOLDER/RequiredState.txtpb (read at each post; none
 * means no executions) without the executions the agent has reported STOPPED, LAUNCH_FAILED or
 * ERROR, with server_ready true and the agent's id unless the file sets them.
 * <li>GET of any other path: the file of FOLDER named as the path's last segment, e.g. a project tar.
 * </ul>
 */
public class ApiServerStandIn {

    private static final Pattern AGENT_PATH = Pattern.compile(".*rest/spaces/([^/]+)/virtualization/(agentregister|agentstate)");

    private static final Set<Status> ENDED = EnumSet.of(Status.STOPPED, Status.LAUNCH_FAILED, Status.ERROR);

    private final String offlineToken;
    private final File folder;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> agentIds = ConcurrentHashMap.newKeySet();
    private final Set<String> ended = ConcurrentHashMap.newKeySet();

    public ApiServerStandIn(String offlineToken, File folder) {
        this.offlineToken = offlineToken;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: ApiServerStandIn PORT OFFLINE_TOKEN FOLDER");
            System.exit(2);
        }
        File folder = new File(args[2]).getAbsoluteFile();
        HttpServer server = new ApiServerStandIn(args[1], folder).start(Integer.parseInt(args[0]));
        System.out.println("API automation server stand-in at http://localhost:" + server.getAddress().getPort() + "/ serving " + folder);
    }

    /**
     * @param port the port on the loopback address, 0 for any free one
     */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher agentPath = AGENT_PATH.matcher(path);
            if (path.endsWith("/" + AutomationServerHttpsClient.TOKEN_PATH)) {
                if (!this.offlineToken.equals(new String(body, StandardCharsets.UTF_8).trim())) {
                    System.out.println("Refused an offline token");
                    reply(exchange, 401, "Offline token refused".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String accessToken = UUID.randomUUID().toString();
                this.accessTokens.add(accessToken);
                reply(exchange, 200, accessToken.getBytes(StandardCharsets.UTF_8));
            } else if (bearer == null || !this.accessTokens.contains(bearer.replaceFirst("^Bearer ", ""))) {
                System.out.println("Refused " + exchange.getRequestMethod() + " " + path + ": no valid access token");
                reply(exchange, 401, new byte[0]);
            } else if (agentPath.matches() && agentPath.group(2).equals("agentregister")) {
                ApiAgent.AgentRegistration registration = ApiAgent.AgentRegistration.parseFrom(body);
                String id = registration.getAgentId().isEmpty() ? UUID.randomUUID().toString() : registration.getAgentId();
                this.agentIds.add(id);
                System.out.println("Registration in space " + agentPath.group(1) + ", given id " + id + ":\n" + registration);
                reply(exchange, 200, ApiAgent.AgentRegistrationResponse.newBuilder().setAgentId(id).setServerReady(true).build().toByteArray());
            } else if (agentPath.matches()) {
                ApiAgent.AgentState state = ApiAgent.AgentState.parseFrom(body);
                System.out.println("State in space " + agentPath.group(1) + ": " + TextFormat.printer().shortDebugString(state));
                ApiAgent.RequiredState.Builder required = ApiAgent.RequiredState.newBuilder();
                File file = new File(this.folder, "RequiredState.txtpb");
                if (file.isFile()) {
                    TextFormat.merge(Files.readString(file.toPath()), required);
                }
                // as a server does, executions the agent reported ended are no longer required
                state.getExecutionsList().stream().filter(e -> ENDED.contains(e.getStatus()))
                        .forEach(e -> this.ended.add(e.getId()));
                List<ApiAgent.RequiredExecution> executions = new ArrayList<>(required.getExecutionsList());
                executions.removeIf(e -> this.ended.contains(e.getId()));
                required.clearExecutions().addAllExecutions(executions);
                if (!required.hasServerReady()) {
                    required.setServerReady(true);
                }
                if (!required.hasAgentId() && this.agentIds.contains(state.getAgentId())) {
                    required.setAgentId(state.getAgentId());
                }
                reply(exchange, 200, required.build().toByteArray());
            } else {
                File file = new File(this.folder, path.substring(path.lastIndexOf('/') + 1));
                System.out.println(exchange.getRequestMethod() + " " + path + (file.isFile() ? "" : ": not found"));
                reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        } catch (Exception e) {
            System.out.println("Failed to answer " + exchange.getRequestURI() + ": " + e);
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) {
        try {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (IOException e) {
            System.out.println("Failed to reply: " + e);
        } finally {
            exchange.close();
        }
    }
}
