/*
 * Starts the HTTP application factory on a free loopback port for each test, in front of an agent
 * whose config declares three TestEngine instances, and stops it afterwards. The test drives
 * start, kill and instance listing through plain GET requests and compares the exact text bodies,
 * which are lines of key=value pairs.
 */
package com.zaldarex.agent;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.jdom2.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ghc.appfactory.http.HTTPApplicationFactorySPI;
import com.ghc.licence.AgentSpawnedAppType;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP application factory on loopback, in front of an agent with RunTests and TestEngine
 * instances and no licence (so a start of an existing instance answers 4).
 */
public class HTTPApplicationFactoryTest {

    private HttpServer server;
    private int port;

    @Before
    public void startFactory() throws Exception {
        // Only RunTests and TestEngine are enabled, so any other type name in a request is unknown
        // to the agent.
        Agent agent = new Agent(EnumSet.of(AgentSpawnedAppType.RUN_TESTS, AgentSpawnedAppType.TEST_ENGINE));
        // The instances are declared as zeta, alpha, mid; the listing test expects them back in
        // this order, not sorted. RunTests is given no entries here, yet instance1 is still
        // expected to exist when it is started.
        agent.initialiseApplicationInstances(new SAXBuilder().build(new StringReader("<agent><performanceTestEngines>"
                + "<instance name='zeta'/><instance name='alpha'/><instance name='mid'/></performanceTestEngines></agent>")));
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // factory can bind that same number.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            this.port = s.getLocalPort();
        }
        this.server = new HTTPApplicationFactorySPI("127.0.0.1", this.port, agent).start();
    }

    @After
    public void stopFactory() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        this.server.stop(0);
    }

    /**
     * Sends a GET for the given path and query and returns the body as UTF-8 text.
     */
    private String call(String request) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + this.port + request).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        // getResponseCode sends the request; asserting 200 first gives a clear failure, since
        // getInputStream throws on an error status.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startsKillsAndListsThroughTheAgent() throws Exception {
        // With no licence, starting an existing RunTests instance answers pid 0, status 4 and the
        // no-licence text, even though arg and jvmArg are passed.
        assertEquals("pid=0\nstatus=4\nerrorText=" + com.ghc.common.app.nls.GHMessages.Agent_noLicense + "\n",
                call("/start?application=RunTests/instance1&arg=-x&jvmArg=-Xmx64m"));
        // Only the status line, the second line of the body, is compared.
        assertEquals("status=3", call("/start?application=NoSuchType/x").split("\n")[1]);
        // only "type" or "type/instance" names an instance: a second slash falls back to "default"
        assertEquals("status=3", call("/start?application=TestEngine/zeta/extra").split("\n")[1]);
        // Killing a pid the agent never started answers status 1 and nothing else.
        assertEquals("status=1\n", call("/kill?pid=12345"));
        assertEquals("instance=zeta\ninstance=alpha\ninstance=mid\n", call("/instances?type=TestEngine"));
    }
}
