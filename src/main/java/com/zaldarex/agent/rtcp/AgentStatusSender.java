/*
 * Builds a status snapshot of this agent and posts it to the server through an AgentsClient each
 * time run is called. The snapshot holds the host, HTTP port, release version, config location,
 * registration domains, capabilities, tags, identifier name and logs directory, plus OS statistics
 * and the RUN_TESTS instances. Each call catches its own failure, and a failure is logged only
 * when its exception class differs from the last one recorded. A later successful send logs that
 * communication resumed. The nested thread factory names its threads from a shared counter and
 * logs anything a task lets escape.
 */
package com.zaldarex.agent.rtcp;

import com.ghc.common.Version;
import com.ghc.licence.AgentSpawnedAppType;
import com.zaldarex.agent.Agent;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;
import com.zaldarex.vie.comms1.agent.AgentFactory;
import com.zaldarex.vie.comms1.agent.AgentStatus;
import com.zaldarex.vie.comms1.agent.Instance;
import com.zaldarex.vie.comms1.agent.RegistrationDomain;
import com.zaldarex.vie.comms1.agent.SystemStats;
import com.ibm.rational.rit.rtcpclient.RTCPClientManager;
import com.ibm.rational.rit.rtcpclient.agents.AgentsClient;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This earns its keep by being 'robust'.  Any problem it encounters on communication, means that the status can't be communicated for that iteration, but this isn't essential,
 * and should not affect the execution of the actual work we want the agent to do.
 *
 */
public class AgentStatusSender implements Runnable {

    static final Logger LOGGER = Logger.getLogger(AgentStatusSender.class.getName());

    private final AgentsClient client;
    private final String id;
    private final String host;
    private final Agent agent;
    private final String urlString;
    /**
     * Last failure that was logged, or null after a successful send or before any failure; its
     * exact class decides whether the next failure is logged again.
     */
    private Throwable lastErrorCaught  = null;
    private final List<RegistrationDomain> registrationDomains;
    private final Set<String> capabilities;
    private final Set<String> agentTags;
    private final String identifierName;
    private final String securityTokenString;


    public AgentStatusSender(String ghRepoBase, String id, String host, Agent agent,
            List<RegistrationDomain> registrationDomains, Set<String> capabilities, Set<String> agentTags, ObjectCommunicatorImpl.SecurityToken securityToken, String identifierName) throws MalformedURLException {

        // A base without a trailing slash gets one, so the appended REST path does not run into
        // the last segment; the client is also looked up by this normalized base.
        if (!ghRepoBase.endsWith("/")) {
            ghRepoBase = ghRepoBase + "/";
        }

        // Used only in log messages; the send itself goes through the client.
        this.urlString = ghRepoBase + "rest/agent/status/" + id;
        client = RTCPClientManager.getInstance(ghRepoBase).getAgentsClient();
        // Resolved once here and reused for every send.
        securityTokenString = ObjectCommunicatorImpl.SecurityToken.getTokenValue(securityToken);

        this.id = id;
        this.host = host;
        this.agent = agent;
        this.registrationDomains = registrationDomains;
        this.capabilities = capabilities;
        this.agentTags = agentTags;
        this.identifierName = identifierName;

    }

    /**
     * Runs synchronously on the caller's thread, with the same error handling as a scheduled run.
     */
    public void sendNow() {
        run();
    }


    @Override
    public void run() {
        try {
            AgentStatus status = RTCPComms.createAgentStatus(host, agent.getHTTPPort(), Version.RELEASE_VERSION_STRING,
                    agent.getConfigLocation(), registrationDomains, capabilities, agentTags, identifierName, agent.getLogsDirectory());
            // The status is rebuilt on every call, so each send reflects the agent's current
            // instances and system figures.
            status.setId(id);
            populateSystemStats(status);
            populateAgentInstances(status);

            client.sendAgentStatus(id, status, securityTokenString);

            // Reaching here means the send did not throw, so a recorded failure is cleared and the
            // recovery is reported once.
            if (lastErrorCaught != null) {
                lastErrorCaught = null;
                LOGGER.severe("Communication with Control Panel on '" + urlString + "' has been resumed.\n");
            }
        } catch (ConnectException e) {
            // A repeat of the same failure class stays quiet: ConnectException, then
            // ConnectException, logs once; a later IOException logs again because its class
            // differs.
            if (lastErrorCaught == null || (!lastErrorCaught.getClass().equals(e.getClass()))) {
                LOGGER.severe("Communication with Control Panel on '" + urlString + "' has been interrupted.\n"
                        +"Has the server been stopped?\n"
                        +"This agent will continue to connect and will inform you when communication is resumed.\n"
                        +"Running stubs are not affected.\n");
                lastErrorCaught = e;
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any error, including Errors, inside this iteration, so a
            // scheduler running this task keeps going.
            if (lastErrorCaught == null || (!lastErrorCaught.getClass().equals(t.getClass()))) {
                LOGGER.severe("Error communicating with Control Panel: " + t.getMessage());
                lastErrorCaught = t;
            }
        }
    }

    private void populateAgentInstances(AgentStatus status) {

        // Null means there are no instances to report, and the status keeps whatever list it
        // already has.
        List<Instance> instances = agent.getInstances(AgentSpawnedAppType.RUN_TESTS);
        if (instances == null) {
            return;
        }

        for (Instance instance : instances) {
            status.getInstances().add(instance);
        }
    }

    private void populateSystemStats(AgentStatus status) {
        OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();

        // The platform bean returns a negative load average where none is available, and that
        // value is passed on as it is.
        final double loadAverage = osMBean.getSystemLoadAverage();
        final int processors = osMBean.getAvailableProcessors();
        final String architecture = osMBean.getArch();
        final String name = osMBean.getName();
        final String version = osMBean.getVersion();
        final long freeMemory = getFreeMemory();

        SystemStats stats = AgentFactory.eINSTANCE.createSystemStats();
        stats.setArchitecture(architecture);
        stats.setFreeMemory(freeMemory);
        stats.setLoadAverage(loadAverage);
        stats.setOsName(name);
        stats.setOsVersion(version);
        stats.setProcessors(processors);

        status.setSystemStats(stats);
    }


    private long getFreeMemory() {
        try {
            OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();
            Class<?> theRealClass = osMBean.getClass();
            // The method is looked up by name on the runtime class because it is not on the
            // standard interface; a missing method or a failed invoke reaches the catch and yields
            // -1.
            Method accessor = theRealClass.getMethod("getFreePhysicalMemorySize");
            if (accessor == null) {
                return -1;
            }
            return (Long) accessor.invoke(osMBean);
        } catch (Throwable e) {
            return -1;
        }
    }

    public static class AgentStatusSenderThreadFactory implements ThreadFactory {
        /**
         * Static, so every factory instance draws from one counter: the first thread is
         * agent-status-thread-1, the next agent-status-thread-2.
         */
        private static final AtomicLong threadId = new AtomicLong(0);
        private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LOGGER.log(Level.SEVERE, "Un-caught exception from scheduled task thread: " + t.getName(), e);
            }
        };

        @Override
        public Thread newThread(Runnable r) {
            // Using a thread factory means we can trap exceptions properly
            Thread thread = new Thread(r);
            try {
                // If a security manager refuses either call, the exception is ignored and the
                // thread is still returned, possibly unnamed or without the handler.
                thread.setUncaughtExceptionHandler(handler);
                thread.setName("agent-status-thread-" + threadId.incrementAndGet());
            } catch (SecurityException e) {
                // Don't care
            }
            return thread;
        }
    }

}
