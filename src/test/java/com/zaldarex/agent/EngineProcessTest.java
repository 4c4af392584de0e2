/*
 * Runs ApplicationProcess end to end: each test builds an ApplicationInstance, gets a
 * ProcessBuilder from it, wraps it in an ApplicationProcess with its own temp folder and starts
 * it, and the launched engine connects back to the shared SocketServer using the spawn id given in
 * a -controlledBy argument. Connection events and messages reach the test through a
 * MessageReceiver that queues them, read with timeouts by next, while await polls state every 20
 * ms. The SocketServer is started once for the class, the launcher folder property is set for the
 * whole class, and killProcesses stops every process made by create after each test.
 */
package com.zaldarex.agent;

import static org.junit.Assert.*;

import com.ghc.appfactory.messages.KillApplicationRequest;
import com.ghc.licence.AgentSpawnedAppType;
import com.zaldarex.agent.processes.ApplicationProcess;
import com.zaldarex.agent.processes.ApplicationProcess.State;
import com.zaldarex.agent.processes.ProcessStreamConsumer;
import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageReceiver;
import com.zaldarex.comms.api.MessageSender;
import com.zaldarex.comms.catalog.CloseWorkspace;
import com.zaldarex.comms.catalog.EngineDetails;
import com.zaldarex.comms.catalog.EngineRunResource;
import com.zaldarex.comms.catalog.EngineRunResourceResponse;
import com.zaldarex.comms.catalog.EngineStopExecutionResponse;
import com.zaldarex.comms.catalog.EngineStopExecutions;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.ResponseCode;
import com.zaldarex.comms.catalog.beans.EngineResponseCode;
import com.zaldarex.comms.tcp.SocketServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Engines launched as the agent launches them (behind the licence check), run against the engine
 * stand-in in stubs/launcher over the SocketServer.
 */
public class EngineProcessTest {

    /**
     * System property naming the launcher folder; one test points it at an empty folder to get a
     * process that cannot start.
     */
    private static final String LAUNCHER_DIR = "com.ghc.launcher.dir";
    /**
     * Static and never reset, so each create call in the class gets a pid no other process has
     * used as spawn id on the shared SocketServer.
     */
    private static int nextPid = 9000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every process made by create, in order, for killProcesses.
     */
    private final List<ApplicationProcess> processes = new ArrayList<>();
    /** the temp dir of the process last made by create */
    private Path engineDir;

    @BeforeClass
    public static void startSocketServer() throws IOException {
        // Set before the server starts and before any instance is built, so every instance in the
        // class sees it.
        System.setProperty(LAUNCHER_DIR, "stubs/launcher");
        // Started once for all tests; controlledBy and the raw socket test read its port.
        SocketServer.getInstance().start();
    }

    @AfterClass
    public static void clearLauncherDir() {
        System.clearProperty(LAUNCHER_DIR);
    }

    @After
    public void killProcesses() {
        // kill on a process that never started only marks it killed.
        for (ApplicationProcess p : this.processes) {
            p.kill();
            // A process in ERROR never ran its exit steps, so its exit latch never opens and
            // waiting would only use up the 10 s.
            if (p.getCurrentState() != State.ERROR) {
                p.waitForProcessExitCode(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void runTestsEngineConnectsAndItsOutputIsLogged() throws Exception {
        // OFF debug mode, so start runs a real OS process.
        ApplicationInstance instance = runTestsInstance(DebugMode.Mode.OFF);
        int pid = nextPid++;
        // The test expects each output line on the java.util.logging logger named by
        // getProcessName, e.g. the app name followed by [pid].
        Logger log = Logger.getLogger(ProcessStreamConsumer.getProcessName(instance.getAppName(), pid));
        List<String> lines = new CopyOnWriteArrayList<>();
        log.addHandler(new Handler() {
            public void publish(LogRecord r) { lines.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        ApplicationProcess p = create(instance, pid, null, controlledBy(pid));
        p.start();
        // Still STARTING right after start, since only the engine's first connection moves it to
        // STARTED.
        assertEquals(State.STARTING, p.getCurrentState());
        await(() -> p.getCurrentState() == State.STARTED);
        // The instance counts as active once its process has started.
        assertTrue(instance.isActive());
        // A logged line holding the -controlledBy argument shows the child's output reaches the
        // process's logger.
        await(() -> lines.stream().anyMatch(l -> l.contains("-controlledBy tcp://127.0.0.1:")));
    }

    @Test
    public void engineAnswersMessagesAndEndsOnCloseWorkspace() throws Exception {
        ApplicationInstance instance = runTestsInstance(DebugMode.Mode.OFF);
        int pid = nextPid++;
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        ApplicationProcess p = create(instance, pid, received, controlledBy(pid));
        List<String> exits = new CopyOnWriteArrayList<>();
        // Records the state and exit code seen by the listener when it is called.
        p.addProcessExitListener(e -> exits.add(e.getCurrentState() + " " + e.getExitCode()));
        p.start();
        await(() -> p.getCurrentState() == State.STARTED);

        // The engine's replies come back through the receiver; next skips the started event and
        // any other messages in between.
        assertTrue(instance.sendMessageToProcess(new EngineRunResource("e1", "r", "stub", "env", "e1", "res")));
        EngineRunResourceResponse run = next(received, EngineRunResourceResponse.class);
        assertEquals("e1", run.getExecutionId());
        assertEquals(EngineResponseCode.OK, run.getResponseCode());
        // One stop request naming two executions gets one response per id, in the same order.
        assertTrue(instance.sendMessageToProcess(new EngineStopExecutions("m1", List.of("e1", "e2"))));
        for (String id : List.of("e1", "e2")) {
            EngineStopExecutionResponse stop = next(received, EngineStopExecutionResponse.class);
            assertEquals(id, stop.getExecutionId());
            assertEquals(ResponseCode.OK, stop.getResponseCode());
        }

        // Closing the workspace is expected to make the engine exit with code 0.
        assertTrue(instance.closeWorkspace());
        assertEquals(Integer.valueOf(0), p.waitForProcessExitCode(10, TimeUnit.SECONDS));
        assertEquals(State.STOPPED, p.getCurrentState());
        // startedStateAchieved stays true after the exit even though the state is now STOPPED.
        assertTrue(p.getStartedStateAchieved());
        // once, after the exit
        assertEquals(List.of("STOPPED 0"), exits);
        // The instance is no longer active once its process has exited.
        assertFalse(instance.isActive());
    }

    @Test
    public void killApplicationProcessEndsTheProcess() throws Exception {
        // Agent allowing only RUN_TESTS, given a config element with no children, then an instance
        // named k.
        Agent agent = new Agent(EnumSet.of(AgentSpawnedAppType.RUN_TESTS));
        agent.initialiseApplicationInstances(new Document(new Element("config")));
        assertTrue(agent.createApplicationInstance(AgentSpawnedAppType.RUN_TESTS, "k"));
        ApplicationInstance instance = agent.getApplicationInstance(AgentSpawnedAppType.RUN_TESTS, "k");
        // killed while its start waits (for a throttling permit): it must not start
        ApplicationProcess waiting = create(instance, nextPid++, null);
        // Status 0 is what the test expects when the process was found and killed.
        assertEquals(0, agent.killApplicationProcess(new KillApplicationRequest(waiting.getPID())).getStatus());
        assertStartFails(waiting);

        int pid = nextPid++;
        ApplicationProcess p = create(instance, pid, null);
        p.start();
        // Active again once the second process has started.
        assertTrue(instance.isActive());

        assertEquals(0, agent.killApplicationProcess(new KillApplicationRequest(pid)).getStatus());
        // Only checks that an exit code arrives, not its value.
        assertNotNull(p.waitForProcessExitCode(10, TimeUnit.SECONDS));
        assertEquals(State.STOPPED, p.getCurrentState());
        assertFalse(instance.isActive());
    }

    @Test
    public void missingExecutableIsErrorAndAnExitWithoutConnectingIsNoStart() throws Exception {
        // An empty new folder as launcher folder; the property is reset before create, so the test
        // relies on the instance taking the folder when it is built.
        System.setProperty(LAUNCHER_DIR, this.tmp.newFolder().getPath());
        ApplicationInstance missing = runTestsInstance(DebugMode.Mode.OFF);
        System.setProperty(LAUNCHER_DIR, "stubs/launcher");
        ApplicationProcess p = create(missing, nextPid++, null);
        List<ApplicationProcess> exits = new CopyOnWriteArrayList<>();
        p.addProcessExitListener(exits::add);
        // A failed start calls no exit listener, so exits later holds only q.
        assertStartFails(p);

        // an engine giving a spawn id no process waits for is turned away and exits
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        // Spawn id other is registered by no process, so the engine's connection is expected to be
        // refused.
        ApplicationProcess q = create(runTestsInstance(DebugMode.Mode.OFF), nextPid++, received, controlledBy("other"));
        q.addProcessExitListener(exits::add);
        q.start();
        // The refused engine exits with 1; the exit listener still runs once.
        assertEquals(Integer.valueOf(1), q.waitForProcessExitCode(10, TimeUnit.SECONDS));
        assertFalse(q.getStartedStateAchieved());
        assertEquals(State.STOPPED, q.getCurrentState());
        // Nothing is received, not even a started event, since the connection never reached this
        // process.
        assertTrue(received.isEmpty());
        assertEquals(List.of(q), exits);
    }

    @Test
    public void debugFormRunsMainInsideTheAgentVm() throws Exception {
        // BASIC debug mode, so start runs the engine's main on a thread of this JVM.
        ApplicationInstance instance = runTestsInstance(DebugMode.Mode.BASIC);
        int pid = nextPid++;
        List<String> args = instance.getDebugRunnableArgs(pid, "", controlledBy(pid), new ArrayList<>(), null);
        // The debug constructor takes no ProcessBuilder and no temp folder.
        ApplicationProcess p = new ApplicationProcess(args, instance.getDebugClassName(), pid, null, instance.getAppName(), "");
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        p.setMessageReceiver(receiver(received));
        assertTrue(instance.setProcess(p));
        p.start();
        // EngineDetails carries this JVM's own pid, since main runs inside it.
        assertEquals(String.valueOf(ProcessHandle.current().pid()), next(received, EngineDetails.class).getOsProcessId());
        // connectionStarted sets STARTED before forwarding the started event, which was queued
        // before EngineDetails, so the state is already STARTED here.
        assertEquals(State.STARTED, p.getCurrentState());
        assertTrue(instance.closeWorkspace());
        assertEquals(Integer.valueOf(0), p.waitForProcessExitCode(10, TimeUnit.SECONDS));
    }

    @Test
    public void messagesAreRoutedBySpawnIdAndADisconnectIsReported() throws Exception {
        // Neither a nor b gets a -controlledBy argument; the test acts as a's engine itself over a
        // raw socket.
        BlockingQueue<Object> toA = new LinkedBlockingQueue<>();
        BlockingQueue<Object> toB = new LinkedBlockingQueue<>();
        ApplicationProcess a = create(runTestsInstance(DebugMode.Mode.OFF), nextPid++, toA);
        ApplicationProcess b = create(runTestsInstance(DebugMode.Mode.OFF), nextPid++, toB);
        a.start();
        b.start();
        String id = String.valueOf(a.getPID());
        try (Socket client = new Socket("127.0.0.1", SocketServer.getInstance().getPort())) {
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            // The spawn id goes first as UTF, then serialized messages follow.
            out.writeUTF(id);
            out.writeObject(new ProjectEvent(ProjectEvent.EventType.PROJECT_OPENED));
            out.flush();
            // Built only after the flush, since an ObjectInputStream constructor blocks until the
            // other side's stream header arrives.
            ObjectInputStream in = new ObjectInputStream(client.getInputStream());
            // The started event comes before the first message.
            assertEquals("started", toA.poll(10, TimeUnit.SECONDS));
            assertTrue(toA.poll(10, TimeUnit.SECONDS) instanceof ProjectEvent);
            assertEquals(State.STARTED, a.getCurrentState());
            // sendMessageToClient finds this socket by spawn id.
            SocketServer.getInstance().sendMessageToClient(id, new CloseWorkspace());
            assertTrue(in.readObject() instanceof CloseWorkspace);
        }
        // Closing the client socket is reported as an ended connection with expected true.
        assertEquals("ended true", toA.poll(10, TimeUnit.SECONDS));
        // the engine's process still runs
        assertEquals(State.STARTED, a.getCurrentState());
        // b saw nothing and never left STARTING: messages go only to the matching spawn id.
        assertTrue(toB.isEmpty());
        assertEquals(State.STARTING, b.getCurrentState());
    }

    /**
     * Checks that the start fails as a start that cannot run: ERROR, and the temp dir removed.
     */
    private void assertStartFails(ApplicationProcess p) throws Exception {
        // Taken before start, since engineDir only holds the folder of the process last created.
        Path dir = this.engineDir;
        try {
            p.start();
            fail("started");
        } catch (IOException expected) {
        }
        assertEquals(State.ERROR, p.getCurrentState());
        // The temp folder is removed even though the start failed.
        assertFalse(Files.exists(dir));
    }

    private static ApplicationInstance runTestsInstance(DebugMode.Mode mode) {
        // RUN_TESTS definition built with the given debug mode; instances are all named i.
        return new ApplicationInstance("i", ApplicationDefinition.getDefinitionForType(AgentSpawnedAppType.RUN_TESTS, null, new DebugMode(mode)));
    }

    private static String[] controlledBy(Object spawnId) {
        // The spawn id travels as a query parameter of the server's address.
        return new String[] {"-controlledBy", "tcp://127.0.0.1:" + SocketServer.getInstance().getPort() + "/?spawnId=" + spawnId};
    }

    /**
     * Sets up, as Agent.startApplicationProcess does, a process for the instance; not yet started.
     */
    private ApplicationProcess create(ApplicationInstance instance, int pid, BlockingQueue<Object> received, String... args) throws IOException {
        // Each process gets a fresh folder with a workspace subfolder; the same folder is passed
        // for all three path arguments.
        Path dir = this.tmp.newFolder().toPath();
        Files.createDirectory(dir.resolve("workspace"));
        this.engineDir = dir;
        // The environment map gives the launched engine this test's classpath.
        ProcessBuilder pb = instance.getProcessBuilder(pid, "", args, new ArrayList<>(),
                Map.of("ENGINE_STANDIN_CP", System.getProperty("java.class.path")), null, dir, dir, dir, new DebugMode(DebugMode.Mode.OFF));
        // The joined command is what start logs when the process cannot be started.
        ApplicationProcess p = new ApplicationProcess(pb, String.join(" ", pb.command()), pid, null, instance.getAppName(), "", dir);
        // The instance must accept the process before it can send messages to it.
        assertTrue(instance.setProcess(p));
        // A null receiver is allowed; the process then drops connection events and messages.
        p.setMessageReceiver(received != null ? receiver(received) : null);
        this.processes.add(p);
        return p;
    }

    private static MessageReceiver receiver(BlockingQueue<Object> received) {
        return new MessageReceiver() {
            public void connectionStarted() { received.add("started"); }
            public void connectionEnded(boolean expected) { received.add("ended " + expected); }
            public void messageReceived(Message message, MessageSender replySender) { received.add(message); }
        };
    }

    /**
     * @return the next received message of the type, skipping others
     */
    private static <T> T next(BlockingQueue<Object> received, Class<T> type) throws InterruptedException {
        // Each poll waits up to 10 s; a null means nothing came in time and fails the test.
        while (true) {
            Object o = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + type.getSimpleName(), o);
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls the condition every 20 ms for up to 10 s, then fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
