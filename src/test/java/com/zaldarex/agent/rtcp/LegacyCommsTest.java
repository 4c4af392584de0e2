/*
 * Tests the agent's legacy control-server comms against an in-process HTTP server. The server
 * answers GETs from a map of bodies, each removed on first use, and queues every POST body by path
 * so a test can wait for it. The agent is built through its private constructor with only
 * RunTests, given an empty config and a temporary engines directory by reflection, and named
 * agent-1. Two tests run a whole agent in a child JVM and check its exit code; the others drive
 * RTCPComms, AgentStatusSender, RTCPCommandHandler and Deployer directly and check what gets
 * posted, returned or logged.
 */
package com.zaldarex.agent.rtcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ghc.common.app.nls.GHMessages;
import com.ghc.jdbc.InvalidConfigurationException;
import com.ghc.licence.AgentSpawnedAppType;
import com.zaldarex.agent.Agent;
import com.zaldarex.agent.ProjectDetails;
import com.zaldarex.agent.processes.ApplicationProcess;
import com.zaldarex.comms.tcp.SocketServer;
import com.zaldarex.vie.comms.logger.Logger.LogEvent;
import com.zaldarex.vie.comms1.agent.AgentError;
import com.zaldarex.vie.comms1.agent.Command;
import com.zaldarex.vie.comms1.agent.DeployProject;
import com.zaldarex.vie.comms1.agent.Instruction;
import com.zaldarex.vie.comms1.agent.RunProject;
import com.ibm.rational.rit.rtcpclient.emf.EMFUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's legacy control server comms against a small server that serves files (each once) and
 * keeps what is posted to it.
 */
public class LegacyCommsTest {

    /**
     * Namespace declarations for the agent prefix and for xsi, which the commands need for their
     * xsi:type.
     */
    private static final String AGENT_NS = "xmlns:agent=\"urn:zaldarex:vie:comms1:agent\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
    private static final String DEPLOYMENT_NS = "xmlns:d=\"urn:zaldarex:vie:comms:deployment1\"";
    /**
     * The capability set handed to every comms object built here.
     */
    private static final Set<String> CAPABILITIES = Collections.singleton("com.ibm.rational.rit.capabilities.vie");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keyed by path without the leading slash, for example rest/agent/commands/agent-1; the
     * handler removes an entry when it serves it, so each body is served once.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * One queue per path, so several posts to the same path are kept in order and none overwrite
     * another.
     */
    private final Map<String, BlockingQueue<byte[]>> posted = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private Agent agent;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; a backlog of 0 lets the system use its default.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            // Drops the leading slash so the path matches the map keys.
            String path = exchange.getRequestURI().getPath().substring(1);
            // The request body is read before any response is sent.
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Even a POST removes a served entry for its path, but its reply is then replaced by
            // an empty body.
            byte[] answer = this.served.remove(path);
            if ("POST".equals(exchange.getRequestMethod())) {
                this.posted.computeIfAbsent(path, p -> new LinkedBlockingQueue<>()).add(body);
                answer = new byte[0];
            }
            // An unknown GET gets 404. A length of -1 means no body, which is used for both 404
            // and an empty answer, for example a POST answered with 200.
            exchange.sendResponseHeaders(answer != null ? 200 : 404, answer != null && answer.length > 0 ? answer.length : -1);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        this.server.start();
        // The trailing slash lets the code under test append paths such as rest/agent/log
        // directly.
        this.base = "http://localhost:" + this.server.getAddress().getPort() + "/";

        this.agent = newAgent();
        // initialiseApplicationInstances is private, so it is reached by reflection; an empty
        // agent element gives RunTests its instance1 without any config entry.
        Method init = Agent.class.getDeclaredMethod("initialiseApplicationInstances", Document.class);
        init.setAccessible(true);
        init.invoke(this.agent, new Document(new Element("agent")));
        // The enginesDirectory field is set by reflection to a temporary folder so deployments
        // write there.
        Field engines = Agent.class.getDeclaredField("enginesDirectory");
        engines.setAccessible(true);
        engines.set(this.agent, this.tmp.newFolder("engines").toPath());
        // agent-1 appears in the paths the agent polls and posts to, such as
        // rest/agent/status/agent-1.
        this.agent.setAgentId("agent-1");
    }

    @After
    public void tearDown() {
        // Interrupts every thread named agent-command-poller, so a poller left from one test stops
        // before the next test's server appears.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("agent-command-poller")) {
                t.interrupt();
            }
        }
        this.server.stop(0);
    }

    /**
     * Uses the agent's private constructor that takes the set of spawned app types, here only
     * RUN_TESTS.
     */
    private static Agent newAgent() throws Exception {
        Constructor<Agent> constructor = Agent.class.getDeclaredConstructor(Set.class);
        constructor.setAccessible(true);
        return constructor.newInstance(EnumSet.of(AgentSpawnedAppType.RUN_TESTS));
    }

    private byte[] posted(String path) throws InterruptedException {
        // computeIfAbsent creates the same queue the handler fills, so waiting may start before
        // the post arrives; poll gives up after 10 seconds and the assert then fails.
        byte[] body = this.posted.computeIfAbsent(path, p -> new LinkedBlockingQueue<>()).poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing posted to " + path, body);
        return body;
    }

    /**
     * Takes name and text in pairs and needs an even count, for example zip("a", "x", "b", "y")
     * gives entries a and b; an odd count throws on the missing text.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String instruction(String commands) {
        return "<agent:Instruction " + AGENT_NS + ">" + commands + "</agent:Instruction>";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Command> T command(String type, String attributes) throws Exception {
        // The xsi:type picks which Command subclass the single commands element becomes.
        String xml = instruction("<commands xsi:type=\"agent:" + type + "\" " + attributes + "/>");
        // Only the first command of the parsed instruction is returned; the unchecked cast fails
        // at the caller if T does not match the type named.
        return (T) ((Instruction) EMFUtils.getFromXML(xml)).getCommands().get(0);
    }

    private static String errorMessage(AgentError error) {
        // Reads errorMessage through the EMF feature of that name, not through a typed getter.
        return (String) error.eGet(error.eClass().getEStructuralFeature("errorMessage"));
    }

    @Test
    public void agentOnLegacyServerPostsInvalidDomainLogEventAndExits64() throws Exception {
        File config = this.tmp.newFile("Legacy.config");
        // The server element points at this test's server with rtcp on and one domain D holding
        // environment E, a domain configuration the child agent rejects.
        Files.writeString(config.toPath(), "<agent><temporaryFiles dir=\"" + this.tmp.getRoot() + "\"/><server enabled=\"true\" rtcp=\"true\" base-url=\""
                + this.base + "\"><domains><domain name=\"D\"><environment name=\"E\"/></domain></domains></server></agent>");
        // Runs the agent's own main in a child JVM on this classpath, with a licence product
        // property, logs under the temporary folder, and -p 0; its output is discarded.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dcom.ghc.licence.product=SERVER_AGENT", "-Dcom.ghc.logs.dir=" + this.tmp.getRoot(), "com.zaldarex.agent.Agent",
                "-c", config.getPath(), "-p", "0").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            // The agent must exit by itself within 30 seconds and with code 64.
            assertEquals(64, p.exitValue());
            // The body posted to rest/system/log is parsed as a LogEvent message, which must carry
            // the invalid-domain text with AGENT as its source.
            LogEvent event = LogEvent.parseFrom(posted("rest/system/log"));
            assertEquals(GHMessages.RTCPComms_invalidDomainConfiguration, event.getMessage());
            assertEquals(LogEvent.SourceType.AGENT, event.getSourceType());
        } finally {
            // Kills the child even when an assertion above failed, so no agent is left running.
            p.destroyForcibly();
        }
    }

    /**
     * Starts RTCPComms on the server at args[0], as the agent does once initialise has passed the
     * licence check.
     */
    public static void main(String[] args) throws Exception {
        // No initialise call runs here; the last constructor argument is null.
        RTCPComms comms = new RTCPComms(newAgent(), args[0], CAPABILITIES, null);
        Field domains = RTCPComms.class.getDeclaredField("domains");
        domains.setAccessible(true);
        // domains is set by reflection to an empty list, since initialise would normally fill it.
        domains.set(comms, new ArrayList<>());
        comms.start();
    }

    @Test
    public void aRefusedTokenAfterAnotherRegistrationErrorExitsTheAgent() throws Exception {
        // Counts registration calls so the first answer differs from all later ones.
        AtomicInteger registrations = new AtomicInteger();
        // This more specific context takes /rest/agent/register from the catch-all handler: the
        // first call gets 500 and every later call 403.
        this.server.createContext("/rest/agent/register", exchange -> {
            exchange.sendResponseHeaders(registrations.getAndIncrement() == 0 ? 500 : 403, -1);
            exchange.close();
        });
        // Runs this class's main in a child JVM with its configuration directory under the
        // temporary folder.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dcom.ghc.configuration.dir=" + this.tmp.getRoot(), LegacyCommsTest.class.getName(), this.base)
                .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            // -6 & 0xff is 250, the value the child's exit status of -6 reads as.
            assertEquals(-6 & 0xff, p.exitValue());
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void attributeWithCommaStopsTheConfig() throws Exception {
        // The attribute value a,b holds a comma, which must fail initialise with exactly the
        // message checked below.
        Document doc = new SAXBuilder().build(new StringReader("<agent><server enabled=\"true\" base-url=\"" + this.base
                + "\"><agentAttributes><attribute value=\"a,b\"/></agentAttributes></server></agent>"));
        try {
            // No URL is passed here; the base URL comes only from the config.
            new RTCPComms(this.agent, null, CAPABILITIES, null).initialise(doc);
            fail();
        } catch (InvalidConfigurationException e) {
            assertEquals("Attributes must not contain comma characters. Failed attribute: a,b", e.getMessage());
        }
    }

    @Test
    public void statusCarriesSystemStatsAndRunTestsInstances() throws Exception {
        // run is called on this thread, so the status is posted once before posted starts waiting
        // for it.
        new AgentStatusSender(this.base, "agent-1", "host1", this.agent, new ArrayList<>(), CAPABILITIES, Collections.emptySet(), null, null).run();
        String status = new String(posted("rest/agent/status/agent-1"), StandardCharsets.UTF_8);
        // The status text itself is the assertion message, so a failure shows what was posted.
        assertTrue(status, status.contains("<systemStats ") && status.contains("<instances name=\"instance1\""));
    }

    @Test
    public void polledCreateNewInstanceAddsTheInstance() throws Exception {
        // The instruction is served once, at the first poll of agent-1's command path.
        this.served.put("rest/agent/commands/agent-1", instruction("<commands xsi:type=\"agent:CreateNewInstance\" instanceName=\"inst2\"/>")
                .getBytes(StandardCharsets.UTF_8));
        new RTCPCommandHandler(this.agent, this.base, CAPABILITIES, null, null).start();
        // Polls up to 100 times at 100 ms, about 10 seconds, for inst2 to appear.
        for (int i = 0; i < 100 && this.agent.getApplicationInstance(AgentSpawnedAppType.RUN_TESTS, "inst2") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(this.agent.getApplicationInstance(AgentSpawnedAppType.RUN_TESTS, "inst2"));
    }

    @Test
    public void deployedProjectEndsAtTheLicenceCheck() throws Exception {
        // The socket server is a singleton and is started before the deployment reaches it.
        SocketServer.getInstance().start();
        // The archive holds project metadata in the deployment namespace, with version 8.2, and a
        // project file under ProjectFiles.
        this.served.put("p.zip", zip("META-INF/PROJECT-METADATA.xml", "<d:ProjectMetadata " + DEPLOYMENT_NS + "><projectDetails versionMajor=\"8\" versionMinor=\"2\"/></d:ProjectMetadata>",
                "ProjectFiles/p.ghp", "<project uuid=\"p1\" name=\"P\"/>"));
        new RTCPCommandHandler(this.agent, this.base, CAPABILITIES, null, null).processCommand(command("DeployProject",
                "projectURL=\"p.zip\" instanceName=\"instance1\" domain=\"D\" environment=\"E\" instanceUUID=\"u1\" deployString=\"s\""));
        // The failed deployment is reported as a post to rest/agent/log that names the licence
        // error and instance u1.
        String error = new String(posted("rest/agent/log"), StandardCharsets.UTF_8);
        assertTrue(error, error.contains("errorMessage=\"" + GHMessages.ApplicationFactory_NoLicense + "\"") && error.contains("instanceUUID=\"u1\""));
    }

    @Test
    public void missingZipMetadataOrProjectFileHaveTheirCodes() throws Exception {
        // The error consumer fails the test, so these deployments must report only through their
        // return codes.
        Deployer deployer = new Deployer(this.agent, this.base, null, e -> fail(), null);
        String metadata = "<d:ProjectMetadata " + DEPLOYMENT_NS + "><projectDetails/></d:ProjectMetadata>";
        this.served.put("noMetadata.zip", zip("META-INF/MANIFEST.MF", "", "ProjectFiles/p.ghp", "<project/>"));
        this.served.put("noGhp.zip", zip("META-INF/METADATA.xml", metadata, "ProjectFiles/readme.txt", ""));
        // missing.zip is never served, so its download gets 404 and the result is -10.
        assertEquals(-10, deployer.deploy(command("DeployProject", "projectURL=\"missing.zip\"")).code);
        // The archive has a manifest but no metadata entry, giving -22.
        assertEquals(-22, deployer.deploy(command("DeployProject", "projectURL=\"noMetadata.zip\"")).code);
        // METADATA.xml counts as metadata here, so the failure is the missing .ghp file, -24.
        assertEquals(-24, deployer.deploy(command("DeployProject", "projectURL=\"noGhp.zip\"")).code);
    }

    @Test
    public void runWithNothingScheduledAnswersMinus23() throws Exception {
        // The metadata is a Scheduling element with environmentId E and nothing more.
        this.served.put("r.zip", zip("META-INF/METADATA.xml", "<d:Scheduling " + DEPLOYMENT_NS + " environmentId=\"E\"/>", "ProjectFiles/p.ghp", "<project/>"));
        RunProject run = command("RunProject", "projectURL=\"r.zip\" instanceName=\"instance1\"");
        assertEquals(-23, new Deployer(this.agent, this.base, null, e -> fail(), null).run(run).code);
    }

    @Test
    public void closeWorkspaceOfUnknownInstanceLogsAWarning() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        // Collects every record the handler's logger publishes during the single command below.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                records.add(r);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(RTCPCommandHandler.class.getName());
        // The handler is attached to the RTCPCommandHandler class logger and removed in finally,
        // so later tests do not feed this list.
        logger.addHandler(handler);
        try {
            new RTCPCommandHandler(this.agent, this.base, CAPABILITIES, null, null).processCommand(command("CloseWorkspace", "instanceName=\"nope\""));
        } finally {
            logger.removeHandler(handler);
        }
        // Exactly one record is expected: a warning whose text names the unknown instance.
        assertEquals(1, records.size());
        assertEquals(java.util.logging.Level.WARNING, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().contains("nope"));
    }

    @Test
    public void engineExitIsReportedByItsCode() throws Exception {
        List<AgentError> errors = new ArrayList<>();
        // Errors go into a list in place of being posted, so each case's message can be read back.
        Deployer deployer = new Deployer(this.agent, this.base, null, errors::add, null);
        ProjectDetails details = new ProjectDetails();
        // Each row is exit code, whether the started state was reached, and the expected message
        // or null. For example, 64 before start gives the no-licence message, 0 after start
        // reports nothing, and an unlisted code such as -2 is named in the text.
        Object[][] cases = { { 64, false, GHMessages.DeployHelper_noValidLicenseKeyAvailable },
                { 0x600, true, GHMessages.DeployHelper_unableRunStub }, { 0x400, true, GHMessages.DeployHelper_couldntCreateInputFile },
                { 0x10000, true, GHMessages.DeployHelper_unexpectedErrorOccured1 }, { 0, false, GHMessages.DeployHelper_unexpectedEngineExit },
                { -2, true, "The engine exited with the unknown exit code -2." }, { 0, true, null } };
        for (Object[] c : cases) {
            // Only the exit code and started state are overridden; details, pid 1 and the RunTests
            // type are the same for every row.
            deployer.processExited(new ApplicationProcess(null, null, 1, details, "RunTests", null, null) {
                @Override
                public int getExitCode() {
                    return (Integer) c[0];
                }

                @Override
                public boolean getStartedStateAchieved() {
                    return (Boolean) c[1];
                }
            });
            // remove(0) empties the list after each row, so a row expecting null is checked
            // against the empty list and not against an earlier error.
            assertEquals(c[2], errors.isEmpty() ? null : errorMessage(errors.remove(0)));
        }
        // With deployment JVM options set, the message gains a second line about those options.
        details.setDeploymentJvmOptions(List.of("-Xmx1g"));
        // This process overrides nothing; the expected text below shows its exit code reads as -1.
        deployer.processExited(new ApplicationProcess(null, null, 1, details, "RunTests", null, null));
        assertEquals("The engine exited with the unknown exit code -1.\n" + GHMessages.DeployHelper_jvmOptionsForFailingEngine, errorMessage(errors.get(0)));
    }
}
