/*
 * Starts the agent's main class in child JVMs and checks, from their merged output, that it reads
 * its options, takes a locked temp directory and removes it again, rejects a bad debug option and
 * picks the legacy comms for an rtcp server URL; the last test instead builds an Agent in this JVM
 * to check instance naming. start launches the child and copies its output into a StringBuilder on
 * a daemon thread, and waitFor blocks on that same builder as a monitor until a text shows up or
 * 30 seconds pass.
 */
package com.zaldarex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.ghc.licence.AgentSpawnedAppType;
import com.ghc.licence.Product;

import org.jdom2.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the agent as a user does, in its own JVM, with the shipped product (no remote comms).
 */
public class AgentStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Uses the product Product.getProduct() gives in this JVM, so the child agent runs as the same
     * product.
     */
    private Process start(StringBuilder out, String... args) throws Exception {
        return start(out, Product.getProduct(), args);
    }

    private Process start(StringBuilder out, Product product, String... args) throws Exception {
        // The child gets this test's classpath, so it runs the classes under test, writes its logs
        // into the temporary folder and reads its product from a system property.
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
                "-Dcom.ghc.logs.dir=" + this.tmp.getRoot(), "-Dcom.ghc.licence.product=" + product, "com.zaldarex.agent.Agent"));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout so the one reader thread drains both and sees every line in
        // order.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null;) {
                    // Appends under the builder's monitor and notifies, so a waitFor blocked on
                    // the builder wakes as each line arrives.
                    synchronized (out) {
                        out.append(line).append('\n');
                        out.notifyAll();
                    }
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        return p;
    }

    private static void waitFor(StringBuilder out, String text) throws InterruptedException {
        // The 500 ms cap on each wait makes the loop recheck the 30 s deadline even when no line
        // comes.
        long end = System.currentTimeMillis() + 30000;
        synchronized (out) {
            while (out.indexOf(text) < 0 && System.currentTimeMillis() < end) {
                out.wait(500);
            }
            // The whole output is the assertion message, so a failure shows what the agent
            // printed.
            assertTrue(out.toString(), out.indexOf(text) >= 0);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed at once so the agent can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private File[] agentDirs(File ita) {
        // listFiles gives null when the ita folder does not exist yet, which becomes an empty
        // array.
        File[] dirs = ita.listFiles(File::isDirectory);
        return dirs == null ? new File[0] : dirs;
    }

    @Test
    public void startsWithItsOwnLockedTempDirAndCleansUp() throws Exception {
        // The config sends temporary files into a folder of this test; the agent is expected to
        // make ita/<its own directory>/engines under it.
        File config = this.tmp.newFile("Agent.config");
        File dir = this.tmp.newFolder("temp");
        Files.writeString(config.toPath(), "<agent><temporaryFiles dir=\"" + dir + "\"/></agent>");
        File ita = new File(dir, "ita");

        StringBuilder first = new StringBuilder();
        int port = freePort();
        // A bad -p value comes first and a valid one after it: the test expects a warning for abc
        // and the agent to listen on the later port.
        Process a = start(first, "-c", config.getPath(), "-p", "abc", "-p", Integer.toString(port));
        waitFor(first, "Agent listening on port " + port);
        String log = first.toString();
        assertTrue(log, log.contains("Reading the agent config from " + config.getAbsolutePath()));
        assertTrue(log, log.contains("The -p option value is not a port number"));
        // The agent's logged process id must match the pid of the child as seen from here.
        assertTrue(log, log.contains("Agent OS process id: " + a.pid()));
        File[] dirs = agentDirs(ita);
        assertEquals(1, dirs.length);
        assertTrue(log, log.contains("Using temporary directory " + dirs[0]));
        // Only one agent directory exists, and it already holds an engines folder.
        assertTrue(new File(dirs[0], "engines").isDirectory());

        StringBuilder second = new StringBuilder();
        // destroyForcibly ends the first agent at once, so its directory is left behind for the
        // second agent to find.
        a.destroyForcibly().waitFor();
        Process b = start(second, "-c", config.getPath(), "-p", Integer.toString(freePort()));
        // The test plugin.xml contributes an external agent, started last before the exit hook is set.
        waitFor(second, "External agent started with config agent");
        // The dead agent's directory is removed by the new agent's cleaner, in the background.
        for (int i = 0; i < 50 && dirs[0].exists(); i++) {
            // Polls up to 50 times 200 ms, 10 s in all, since the cleaner runs on a background
            // thread.
            Thread.sleep(200);
        }
        assertFalse(dirs[0].exists());
        File[] own = agentDirs(ita);
        // Only the second agent's own directory is left.
        assertEquals(1, own.length);

        Thread.sleep(1000);
        // destroy asks for a normal stop, unlike destroyForcibly above; the test expects b to
        // remove its own directory while stopping.
        b.destroy();
        assertTrue(b.waitFor(20, TimeUnit.SECONDS));
        assertFalse(own[0].exists());
    }

    @Test
    public void engineDebugWithoutValueExits() throws Exception {
        StringBuilder out = new StringBuilder();
        // -engineDebug with no value after it: the agent is expected to exit within 20 s with 255
        // and print Bad debug mode.
        Process p = start(out, "-engineDebug");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        // The reader thread can still be copying output after the exit, which is why the text is
        // awaited rather than checked at once.
        assertEquals(255, p.exitValue());
        waitFor(out, "Bad debug mode");
    }

    @Test
    public void aServerUrlEndingInRtcpChoosesTheLegacyServer() throws Exception {
        File config = this.tmp.newFile("Server.config");
        // A minimal config with no settings, so only the command line options matter.
        Files.writeString(config.toPath(), "<agent/>");
        StringBuilder out = new StringBuilder();
        // The legacy comms check the licence before they register, and exit 64 when refused.
        Process p = start(out, Product.SERVER_AGENT, "-c", config.getPath(), "-p", Integer.toString(freePort()),
                "-ghRepo", "http://127.0.0.1:" + freePort() + "/server/rtcp/");
        // The -ghRepo URL ends in rtcp and points at a port just freed; the test expects an exit
        // within 30 s.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(out.toString(), 64, p.exitValue());
    }

    @Test
    public void configGivesInstancesInCreationOrder() throws Exception {
        // Built in this JVM with every spawned app type the product allows; no process is started.
        Agent agent = new Agent(Product.getProduct().getAllowedAgentSpawnedAppTypes());
        agent.initialiseApplicationInstances(new SAXBuilder().build(new StringReader(
                "<agent><performanceTestEngines><args><arg value=\"-x\"/></args>"
                + "<instance name=\"b\"/><instance name=\"a\"/></performanceTestEngines></agent>")));
        // Instance names come back in config order, b before a, not sorted.
        assertEquals(Arrays.asList("b", "a"), agent.getInstanceNames(AgentSpawnedAppType.TEST_ENGINE));
        // Types with no config section still get one instance, named instance1 for RUN_TESTS and
        // default for PROBE.
        assertEquals(Arrays.asList("instance1"), agent.getInstanceNames(AgentSpawnedAppType.RUN_TESTS));
        assertEquals(Arrays.asList("default"), agent.getInstanceNames(AgentSpawnedAppType.PROBE));
        // A name with no definition of its own takes the type's default, the first configured one.
        assertTrue(agent.createApplicationInstance(AgentSpawnedAppType.TEST_ENGINE, "c"));
        // A second create with the same name returns false and adds no duplicate.
        assertFalse(agent.createApplicationInstance(AgentSpawnedAppType.TEST_ENGINE, "c"));
        assertEquals(Arrays.asList("b", "a", "c"), agent.getInstanceNames(AgentSpawnedAppType.TEST_ENGINE));

        Agent noEngines = new Agent(Product.getProduct().getAllowedAgentSpawnedAppTypes());
        noEngines.initialiseApplicationInstances(new SAXBuilder().build(new StringReader("<agent/>")));
        assertTrue(noEngines.getInstanceNames(AgentSpawnedAppType.TEST_ENGINE).isEmpty());
        // With no performanceTestEngines section there is no default definition, so a new name
        // cannot be created.
        assertFalse(noEngines.createApplicationInstance(AgentSpawnedAppType.TEST_ENGINE, "c"));
    }
}
