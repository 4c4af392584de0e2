/*
 * Tests the API agent's server comms and engine management against ApiServerStandIn, a local
 * server that checks the offline token and serves files from a folder. One server, one agent and
 * the socket server are shared by all tests; each test builds its own EngineManager and either
 * lets it reconcile a required state or creates engines directly. Engines group compatible
 * executions, download and unpack a tar of the project, then launch, and with no licence the
 * launch fails. A handler on the Engine logger records each extraction path, and statuses and
 * await read the state the agent would post.
 */
package com.zaldarex.agent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ghc.common.app.nls.GHMessages;
import com.ghc.jdbc.InvalidConfigurationException;
import com.ghc.licence.AgentSpawnedAppType;
import com.ghc.utils.PairValue;
import com.hcl.onetestapi.otsclient.AutomationServerHttpsClient;
import com.hcl.onetestapi.otsclient.OkHttpAutomationServerConnection;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfiguration;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfigurations;
import com.sun.net.httpserver.HttpServer;
import com.zaldarex.agent.Agent;
import com.zaldarex.agent.AgentIdStore;
import com.zaldarex.agent.processes.ApplicationProcess;
import com.zaldarex.comms.catalog.EngineRunResourceResponse;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.beans.EngineResponseCode;
import com.zaldarex.comms.tcp.SocketServer;
import com.zaldarex.vie.comms.apiagent.ApiAgent;
import com.zaldarex.vie.comms.apiagent.ApiAgent.RequiredExecution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ApiServerStandIn;
import standin.EngineStandIn;

/**
 * The agent against the API automation server stand-in, and its engines behind the licence check.
 */
public class ApiAgentServerTest {

    /**
     * The offline token the server accepts; every stub also carries it.
     */
    private static final String TOKEN = "offline-token";
    /**
     * Prefix of the Engine log message that names an extraction directory; the handler keeps only
     * the path after it.
     */
    private static final String EXTRACTING = "Extracting project to temporary directory: ";
    /**
     * Held in a static field so the logger, and the handler added to it, stay referenced for the
     * whole class.
     */
    private static final Logger ENGINE_LOG = Logger.getLogger(Engine.class.getName());
    /**
     * Copy-on-write because engine threads add paths while the test thread reads them.
     */
    private static final List<String> extracted = new CopyOnWriteArrayList<>();

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();
    private static File folder;
    private static HttpServer server;
    private static String baseUrl;
    private static RTCPSSLConfiguration ssl;
    private static Agent agent;

    @BeforeClass
    public static void startServer() throws Exception {
        folder = TMP.newFolder();
        // start(0) lets the server pick a free port, read back into baseUrl.
        server = new ApiServerStandIn(TOKEN, folder).start(0);
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        // The project entry sits two folders deep, under a/b, matching the ghp path the stubs use.
        tar("proj.tar", "a/b/proj/x.ghp", "<project uuid='u1' name='proj'/>");
        // Its single entry climbs out of the extraction directory with a leading ../.
        tar("evil.tar", "../evil.txt", "x");
        ssl = RTCPSSLConfigurations.create(null, null, null, null);
        agent = newAgent();
        agent.setAgentId("agent-1");
        // Engines launched in tests connect back to this singleton server's port.
        SocketServer.getInstance().start();
        ENGINE_LOG.addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith(EXTRACTING)) {
                    extracted.add(r.getMessage().substring(EXTRACTING.length()));
                }
            }
            public void flush() { }
            public void close() { }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clearExtracted() {
        extracted.clear();
    }

    @Test(timeout = 30000)
    public void registersWithTheTokenPostsItsStateAndOffersItsStoredIdAfterARestart() throws Exception {
        File own = TMP.newFolder();
        // A required state in protobuf text form with one execution, which this server hands back
        // when the agent posts its state.
        Files.writeString(new File(own, "RequiredState.txtpb").toPath(), "executions { id: \"r1\" ghp: \"p/x.ghp\" }");
        HttpServer ownServer = new ApiServerStandIn(TOKEN, own).start(0);
        // Points the configuration directory at a fresh folder so the stored agent id starts
        // empty; the previous value is put back in finally.
        String previous = System.setProperty("com.ghc.configuration.dir", TMP.newFolder().getPath());
        try {
            Document config = xml("<server enabled='true' base-url='http://localhost:" + ownServer.getAddress().getPort()
                    + "/' security-token='" + TOKEN + "' team-space-id='space1'/>");
            Agent first = newAgent();
            start(first, config);
            String id = first.getAgentId();
            assertNotNull(id);
            // An AgentIdStore opened for the same HTTP port must read back the id the agent was
            // given.
            assertEquals(id, new AgentIdStore(false, first.getHTTPPort()).getId());
            // the state posted got the required state back, whose execution made an engine
            await(() -> first.getInstanceNames(AgentSpawnedAppType.RUN_TESTS).size() > 1);

            Agent restarted = newAgent();
            start(restarted, config);
            // The second agent, with the same config and configuration directory, must come back
            // with the same id.
            assertEquals(id, restarted.getAgentId());
        } finally {
            ownServer.stop(0);
            if (previous == null) {
                System.clearProperty("com.ghc.configuration.dir");
            } else {
                System.setProperty("com.ghc.configuration.dir", previous);
            }
        }
    }

    @Test
    public void aRefusedOfflineTokenFailsTheTokenCheck() throws Exception {
        // The token supplier answers wrong, so the server refuses it and the check must throw with
        // 401 in its message.
        AutomationServerHttpsClient client = new AutomationServerHttpsClient(new OkHttpAutomationServerConnection(ssl), baseUrl, () -> "wrong");
        try {
            new APIAgentRegistrationSender.Builder().withAgent(agent).withClient(client).build().performTokenCheck();
            fail("token accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }

    @Test
    public void configErrorsStopTheStart() throws Exception {
        String element = "<server enabled='true' base-url='http://localhost/' ";
        // Each row is a server element and a fragment of the expected error: no security-token, a
        // team-space-id with a slash, an attribute with a comma, and a truststore file that does
        // not exist.
        String[][] cases = {
            { element + "team-space-id='s'/>", "security-token must be specified" },
            { element + "security-token='t' team-space-id='a/b'/>", "valid team-space-id" },
            { element + "security-token='t' team-space-id='s'><agentAttributes><attribute value='a,b'/></agentAttributes></server>", "comma" },
            { element + "security-token='t' team-space-id='s'><ssl trustStore='" + new File(TMP.getRoot(), "none.jks") + "'/></server>", "SSL configuration" },
        };
        for (String[] c : cases) {
            try {
                new ApiAgentServerComms(agent, null, Set.of()).initialise(xml(c[0]));
                fail(c[0]);
            } catch (InvalidConfigurationException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test
    public void compatibleStubsShareAnEngineWhoseProjectIsUnpackedLaunchedAndRemoved() throws Exception {
        EngineManager manager = manager();
        // s1 and s2 are compatible and share one engine; s3 is dedicated and gets its own.
        manager.reconcileRequiredState(state(stub("s1", "r1"), stub("s2", "r2"), stub("s3", "r3").setDedicated(true)), Set.of());
        // Engines are compared as a set of sets of execution ids, so neither engine order nor id
        // order matters.
        assertEquals(Set.of(Set.of("s1", "s2"), Set.of("s3")), manager.getAgentState().getEnginesList().stream()
                .map(e -> Set.copyOf(e.getExecutionIdsList())).collect(Collectors.toSet()));
        // each engine's project is unpacked, its launch refused by the licence check, and removed
        await(() -> extracted.size() == 2 && extracted.stream().noneMatch(p -> new File(p).exists()));
        // The parent of an extraction directory outlives it.
        assertTrue(new File(extracted.get(0)).getParentFile().isDirectory());
        String failed = "LAUNCH_FAILED " + GHMessages.Agent_noLicense;
        // Every execution ends LAUNCH_FAILED with the no-licence text, including the dedicated
        // one.
        await(() -> statuses(manager).equals(Map.of("s1", failed, "s2", failed, "s3", failed)));
        // Whichever engine allEngines yields first, a failed engine takes no new execution.
        assertFalse(manager.allEngines.iterator().next().addExecutionIfCompatible(stub("s4", "r4").build()));
    }

    @Test
    public void aTarEntryOutsideTheProjectFailsTheDeploy() throws Exception {
        EngineManager manager = manager();
        // Only the project URL differs from a normal stub; it points at the tar with the escaping
        // entry.
        manager.reconcileRequiredState(state(stub("t1", "r1").setProjectUrl(baseUrl + "evil.tar")), Set.of());
        await(() -> statuses(manager).get("t1").startsWith("LAUNCH_FAILED"));
        assertTrue(statuses(manager).get("t1"), statuses(manager).get("t1").contains("outside of the target directory"));
        // The escaping entry would land beside the extraction directory, inside its parent;
        // nothing may have been written there.
        assertFalse(new File(new File(extracted.get(0)).getParentFile(), "evil.txt").exists());
    }

    @Test
    public void theGhpPrefixIsAllButTheProjectFolder() {
        // The pair is the ghp path from the project folder on and a regex matching everything
        // before it, here a/b/; with no leading folders the regex is null.
        assertEquals(PairValue.of("proj/x.ghp", "^a\\/b\\/"), Engine.processGhpValue("a/b/proj/x.ghp"));
        assertEquals(PairValue.of("proj/x.ghp", null), Engine.processGhpValue("proj/x.ghp"));
        assertEquals("proj/x.ghp", "a/b/proj/x.ghp".replaceFirst("^a\\/b\\/", ""));
        // The anchored regex removes a/b/ only at the start, so a path with a/b/ deeper inside is
        // unchanged.
        assertEquals("c/a/b/x.ghp", "c/a/b/x.ghp".replaceFirst("^a\\/b\\/", ""));
    }

    @Test
    public void executionsShareAnEngineOnlyWhenEveryDeploymentSettingMatches() {
        EngineManager manager = manager();
        // The first execution fixes the engine's settings: user u1, APISTUB, no secrets or
        // variables, VM arguments -Da=1 and -Xmx1g, and two dataset overrides.
        Engine engine = engine(manager, like("c0", "r0").addVmArgs("-Xmx1g"));
        // Each of these differs from the engine in exactly one setting and must be refused.
        assertFalse(engine.addExecutionIfCompatible(like("c1", "r1").setUserId("u2").build()));
        assertFalse(engine.addExecutionIfCompatible(like("c2", "r2").setAssetType("TEST").build()));
        assertFalse(engine.addExecutionIfCompatible(like("c3", "r3").setSecretsCollectionName("secrets").build()));
        assertFalse(engine.addExecutionIfCompatible(like("c4", "r4").addVariables(property("k", "v")).build()));
        assertFalse(engine.addExecutionIfCompatible(like("c5", "r5").addUserEnvironmentVariables(property("k", "v")).build()));
        assertFalse(engine.addExecutionIfCompatible(like("c6", "r6").addVmArgs("-Xmx2g").build()));
        assertFalse(engine.addExecutionIfCompatible(like("c7", "r7").addVmArgs("-Db=2").build()));
        // Removing the second override leaves one, and a different count of overrides is enough to
        // refuse.
        assertFalse(engine.addExecutionIfCompatible(like("c8", "r8").removeDatasetsOverrides(1).build()));
        // the same resource in the same environment runs once per engine
        assertFalse(engine.addExecutionIfCompatible(like("c9", "r0").build()));
        // overrides in another order, repeated VM arguments and no -Xmx match
        assertTrue(engine.addExecutionIfCompatible(like("c10", "r10").addVmArgs("-Da=1").build()));
        // -Xmx1g twice plus -Da=1 still matches, so a repeated argument counts once.
        assertTrue(engine.addExecutionIfCompatible(like("c11", "r11").addVmArgs("-Xmx1g").build()));

        // 300L << 20 is 300 MiB, and 250 MiB of it is taken, leaving 50 MiB; c12 is then refused.
        engine.setMaxMemory(300L << 20);
        engine.setConsumedMemory(250L << 20);
        assertFalse(engine.addExecutionIfCompatible(like("c12", "r12").build()));
        engine.setConsumedMemory(0);
        // A terminating engine refuses even an otherwise compatible execution.
        engine.setState(Engine.EngineState.TERMINATING);
        assertFalse(engine.addExecutionIfCompatible(like("c13", "r13").build()));
    }

    @Test(timeout = 30000)
    public void anEngineRunsStopsAndClosesItsExecutionsAsTheRequiredStateChanges() throws Exception {
        EngineManager manager = manager();
        // behind the licence check: an engine with two known executions whose process the agent starts
        Engine engine = engine(manager, stub("e1", "r1"));
        assertTrue(engine.addExecutionIfCompatible(stub("e2", "r2").build()));
        // Registers both executions in the manager's maps, which reconcile would otherwise fill.
        for (String id : new String[] { "e1", "e2" }) {
            manager.knownExecutions.put(id, new AtomicBoolean());
            manager.executionIdToEngine.put(id, engine);
        }
        // The same pid goes into the spawnId of the control URL and into the process itself.
        int pid = 7000 + agent.getNextProcessId();
        File project = TMP.newFile();
        // EngineStandIn's main is launched with an empty temporary file as project and a control
        // URL to the socket server.
        ApplicationProcess process = new ApplicationProcess(List.of("-project", project.getPath(), "-controlledBy",
                "tcp://127.0.0.1:" + SocketServer.getInstance().getPort() + "/?type=server&spawnId=" + pid),
                EngineStandIn.class.getName(), pid, null, "RunTests", "");
        // The engine receives the process's messages and its exit.
        process.setMessageReceiver(engine);
        process.addProcessExitListener(engine);
        // setProcess must accept the process before it starts.
        assertTrue(engine.getApplicationInstance().setProcess(process));
        process.start();
        // the project opens, the waiting runs are sent and answered
        await(() -> statuses(manager).equals(Map.of("e1", "STARTED", "e2", "STARTED")));
        // The engine reported in the agent state carries the OS process id as its first property.
        assertEquals("osProcessId", manager.getAgentState().getEngines(0).getProperties(0).getKey());

        // a dropped execution is stopped, and once purged no longer reported
        manager.reconcileRequiredState(state(stub("e1", "r1")), Set.of());
        await(() -> statuses(manager).get("e2").equals("STOPPED"));
        // Purging e2 removes it; the empty state now drops e1 too.
        manager.reconcileRequiredState(state(), Set.of("e2"));
        await(() -> statuses(manager).get("e1").equals("STOPPED"));
        manager.reconcileRequiredState(state(), Set.of("e1"));
        // the idle engine is closed, and its exit removes it
        engine.terminateIfIdle(-1);
        // The engine process must exit with 0 within 10 seconds, and its exit removes the engine
        // from the state.
        assertEquals(Integer.valueOf(0), process.waitForProcessExitCode(10, TimeUnit.SECONDS));
        assertEquals(0, manager.getAgentState().getEnginesCount());
    }

    @Test
    public void aFailedOrExitedEngineIsRemovedAndItsExecutionsReportedFailed() {
        EngineManager manager = manager();
        Engine failed = engine(manager, stub("f1", "r1"));
        Engine exited = engine(manager, stub("x1", "r1"));
        assertTrue(exited.addExecutionIfCompatible(stub("x2", "r2").build()));
        // x1 is answered OK and x2 with a launch error, whose text shows in its status.
        exited.messageReceived(new EngineRunResourceResponse("x1", EngineResponseCode.OK, null), null);
        exited.messageReceived(new EngineRunResourceResponse("x2", EngineResponseCode.LAUCNH_ERROR, "no stub"), null);
        assertEquals(Map.of("f1", "PENDING", "x1", "STARTED", "x2", "LAUNCH_FAILED no stub"), statuses(manager));

        // The engine whose project failed is removed like one whose process exited.
        failed.messageReceived(new ProjectEvent(ProjectEvent.EventType.PROJECT_FAILED), null);
        exited.processExited(null);
        assertEquals(0, manager.getAgentState().getEnginesCount());
        // An execution still pending when its engine goes becomes LAUNCH_FAILED; one already
        // answered, started or not, becomes ERROR.
        assertEquals(Map.of("f1", "LAUNCH_FAILED Engine " + failed.getId() + " terminated or failed",
                "x1", "ERROR Engine " + exited.getId() + " terminated or failed",
                "x2", "ERROR Engine " + exited.getId() + " terminated or failed"), statuses(manager));
        // purging one of its executions keeps the other reported
        manager.executionIdToEngine.put("x1", exited);
        manager.reconcileRequiredState(state(), Set.of("x1"));
        // The purge removes only x1; x2 keeps its ERROR status.
        assertEquals("ERROR Engine " + exited.getId() + " terminated or failed", statuses(manager).get("x2"));
    }

    /**
     * @return an agent set up as Agent.init does for RUN_TESTS, with its temp dir under TMP
     */
    private static Agent newAgent() throws Exception {
        Constructor<Agent> constructor = Agent.class.getDeclaredConstructor(Set.class);
        constructor.setAccessible(true);
        // The private constructor takes the set of spawned app types, here only RUN_TESTS.
        Agent a = constructor.newInstance(EnumSet.of(AgentSpawnedAppType.RUN_TESTS));
        Document config = xml("<temporaryFiles dir='" + TMP.getRoot() + "'/>");
        // Both private setup methods run in this order on the same temporaryFiles document.
        for (String name : new String[] { "setUpTempDirectory", "initialiseApplicationInstances" }) {
            Method method = Agent.class.getDeclaredMethod(name, Document.class);
            method.setAccessible(true);
            method.invoke(a, config);
        }
        return a;
    }

    private static void start(Agent a, Document config) throws Exception {
        ApiAgentServerComms comms = new ApiAgentServerComms(a, null, Set.of("com.ibm.rational.rit.capabilities.vie"));
        // initialise reads and checks the config; start then uses it.
        comms.initialise(config);
        comms.start();
    }

    private static Document xml(String element) throws Exception {
        // Wraps the given elements in an agent root, as the agent's config file has.
        return new SAXBuilder().build(new StringReader("<agent>" + element + "</agent>"));
    }

    private static void tar(String name, String entryName, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(new File(folder, name)))) {
            TarArchiveEntry entry = new TarArchiveEntry(entryName);
            // The size goes in the tar header, so it is set before the entry is written.
            entry.setSize(bytes.length);
            out.putArchiveEntry(entry);
            out.write(bytes);
            out.closeArchiveEntry();
        }
    }

    private static EngineManager manager() {
        // Every manager shares the class's agent and SSL configuration and uses the server's base
        // URL.
        return new EngineManager(agent, ssl, URI.create(baseUrl));
    }

    private static Engine engine(EngineManager manager, RequiredExecution.Builder first) {
        String id = UUID.randomUUID().toString();
        // One random UUID is used for both id arguments; the engine is added to allEngines
        // directly, without reconcile.
        Engine engine = manager.createEngine(agent, manager, ssl, URI.create(baseUrl), first.build(), id, id);
        manager.allEngines.add(engine);
        return engine;
    }

    private static RequiredExecution.Builder stub(String id, String resourceId) {
        // Every stub has the same user, environment, project, token and space, so only the id and
        // resource differ unless a test changes more.
        return RequiredExecution.newBuilder().setId(id).setResourceId(resourceId).setAssetType("APISTUB").setUserId("u1")
                .setEnvironmentName("env").setGhp("a/b/proj/x.ghp").setProjectUrl(baseUrl + "projects/proj.tar")
                .setOfflineToken(TOKEN).setProjectId("p1").setSpaceId("space1");
    }

    /**
     * @return a stub compatible with engine(like("c0", "r0").addVmArgs("-Xmx1g"))
     */
    private static RequiredExecution.Builder like(String id, String resourceId) {
        // c0 lists its overrides as m1 then m2 and every other id as m2 then m1, so a match shows
        // that override order is ignored.
        return stub(id, resourceId).addVmArgs("-Da=1")
                .addDatasetsOverrides(ApiAgent.DatasetOverride.newBuilder().setSourceModelId(id.equals("c0") ? "m1" : "m2").setReplacementId("d"))
                .addDatasetsOverrides(ApiAgent.DatasetOverride.newBuilder().setSourceModelId(id.equals("c0") ? "m2" : "m1").setReplacementId("d"));
    }

    private static com.zaldarex.vie.comms.logger.Logger.Property property(String key, String value) {
        return com.zaldarex.vie.comms.logger.Logger.Property.newBuilder().setKey(key).setValue(value).build();
    }

    private static ApiAgent.RequiredState state(RequiredExecution.Builder... executions) {
        // Called with no executions, this gives an empty required state.
        ApiAgent.RequiredState.Builder state = ApiAgent.RequiredState.newBuilder();
        for (RequiredExecution.Builder execution : executions) {
            state.addExecutions(execution);
        }
        return state.build();
    }

    /**
     * @return each execution's status in the state the agent posts, with its error if any
     */
    private static Map<String, String> statuses(EngineManager manager) {
        // Maps each execution id to its status and error, trimmed so no error leaves just the
        // status, for example STARTED or LAUNCH_FAILED no stub; two entries with the same id would
        // make toMap throw.
        return manager.getAgentState().getExecutionsList().stream().collect(Collectors.toMap(ApiAgent.ExecutionStatus::getId,
                e -> (e.getStatus() + " " + e.getError()).trim()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms and fails with timed out once 10 seconds have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
