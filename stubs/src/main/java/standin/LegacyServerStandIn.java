// Stand-in for the legacy control server: an HTTP server on localhost that prints what the agent sends,
// gives ids at registration and serves the instructions and project zips a tester puts in a folder.
package standin;

import com.ibm.rational.rit.rtcpclient.emf.EMFUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldarex.vie.comms.logger.Logger.LogEvent;
import com.zaldarex.vie.comms1.agent.AgentFactory;
import com.zaldarex.vie.comms1.agent.AgentStatus;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Usage: LegacyServerStandIn PORT FOLDER. The base URL is http://localhost:PORT/.
 * <ul>
 * <li>POST rest/agent/register: an AgentStatus; answers it with its id, a new one when it has none.
 * <li>POST rest/agent/status/{id}, rest/agent/log (AgentError XML), rest/system/log (LogEvent
 * protobuf): printed.
 * <li>GET rest/agent/commands/{id}: the first (by name) *.xml file in FOLDER, an Instruction, which
 * is then renamed *.xml.served; an empty Instruction when there is none.
 * <li>GET of any other path: the file of that path under FOLDER, e.g. a project zip.
 * </ul>
 */
public class LegacyServerStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: LegacyServerStandIn PORT FOLDER");
            System.exit(2);
        }
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Legacy control server stand-in at http://localhost:" + server.getAddress().getPort() + "/ serving " + folder);
    }

    private static void answer(HttpExchange exchange, Path folder) {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (!path.startsWith("rest/agent/commands/")) {
                System.out.println(exchange.getRequestMethod() + " /" + path + (token != null ? " (" + token + ")" : ""));
            }
            byte[] answer = new byte[0];
            if (path.equals("rest/agent/register")) {
                AgentStatus status = (AgentStatus) EMFUtils.getFromXML(text);
                if (status.getId() == null) {
                    status.setId(UUID.randomUUID().toString());
                }
                System.out.println("Registered agent " + status.getId() + ":\n" + text);
                answer = EMFUtils.toXML(status).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("rest/agent/commands/")) {
                answer = nextInstruction(folder, path);
            } else if (path.equals("rest/system/log")) {
                System.out.println("LogEvent:\n" + LogEvent.parseFrom(body));
            } else if (path.startsWith("rest/")) {
                System.out.println(text);
            } else {
                Path file = folder.resolve(path).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    System.out.println("No such file: " + file);
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                answer = Files.readAllBytes(file);
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the answer was already begun
            }
        } finally {
            exchange.close();
        }
    }

    private static synchronized byte[] nextInstruction(Path folder, String path) throws Exception {
        Optional<Path> next;
        try (Stream<Path> files = Files.list(folder)) {
            next = files.filter(f -> f.getFileName().toString().endsWith(".xml")).sorted().findFirst();
        }
        if (next.isEmpty()) {
            return EMFUtils.toXML(AgentFactory.eINSTANCE.createInstruction()).getBytes(StandardCharsets.UTF_8);
        }
        byte[] xml = Files.readAllBytes(next.get());
        Files.move(next.get(), next.get().resolveSibling(next.get().getFileName() + ".served"));
        System.out.println("GET /" + path + ": sent " + next.get().getFileName() + ":\n" + new String(xml, StandardCharsets.UTF_8));
        return xml;
    }
}
