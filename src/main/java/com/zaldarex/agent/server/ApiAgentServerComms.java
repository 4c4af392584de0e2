/*
 * Connects the agent to the automation server named by serverType. initialise reads the first
 * server or rtcp element of a configuration document and fixes the URL, token, team space, tags
 * and SSL settings, then builds the HTTPS client. start, which must come after initialise, checks
 * the token and schedules repeated registration. It then blocks until the shared future is
 * completed and only then schedules repeated status reports. Both tasks run on one two-thread pool
 * of daemon threads.
 */
package com.zaldarex.agent.server;

import com.ghc.jdbc.InvalidConfigurationException;
import com.ghc.licence.Product;
import com.ghc.utils.net.IDNUtils;
import com.zaldarex.agent.Agent;
import com.zaldarex.agent.AgentIdStore;
import com.zaldarex.agent.RemoteComms;
import com.hcl.onetestapi.otsclient.AutomationServerConnection;
import com.hcl.onetestapi.otsclient.AutomationServerHttpsClient;
import com.hcl.onetestapi.otsclient.OkHttpAutomationServerConnection;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfiguration;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfigurations;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;

public class ApiAgentServerComms implements RemoteComms {

    static final Logger LOGGER = Logger.getLogger(ApiAgentServerComms.class.getName());

    /**
     * Label used only in log and error messages, chosen once from the product flavour.
     */
    private final String serverType = Product.getProduct().isHCL()?"OTS":"RTAS";

    private final ScheduledExecutorService scheduledExecutorService;
    private final Agent agent;

    private String rtasURL;
    private final Set<String> capabilities;

    private final Set<String> agentTags = new HashSet<String>();
    private String identifier;
    private String teamSpaceId;
    /**
     * Handed to the registration sender; start waits on it, so status reporting cannot begin
     * before it is completed.
     */
    private final CompletableFuture<Void> registrationCompleteAgentId = new CompletableFuture<>();

    private AutomationServerHttpsClient client;
    private RTCPSSLConfiguration sslConfig;
    /**
     * Stays false unless a server or rtcp element sets enabled="true"; start does nothing while it
     * is false.
     */
    private boolean enabled = false;

    /**
     * Stores the agent, the command-line server URL and the capabilities.
     */
    public ApiAgentServerComms(Agent agent, String cmdLineRtasURL, Set<String> capabilities) {
        this.agent = agent;
        this.rtasURL = cmdLineRtasURL;
        this.capabilities = capabilities;
        // Two threads, one for the registration task and one for the status task, both scheduled
        // by start.
        this.scheduledExecutorService = Executors.newScheduledThreadPool(2, new CommsThreadFactory());
    }

    /**
     * Sets up the RTAS connection with provided information.
     */
    @Override
    public void initialise(Document document) throws InvalidConfigurationException {
        String baseURL = null;
        String offlineToken = null;
        List<String> protocols = null;
        boolean trustAllCertificates = false;

        List<Element> elements = document.getRootElement().getChildren();
        for (Element element : elements) {
            // Element names match case-insensitively, and only the first matching element is read
            // because of the break at the end of this block.
            if (("server".equalsIgnoreCase(element.getName()) || "rtcp".equalsIgnoreCase(element.getName()))) {
                String enabledString = element.getAttributeValue("enabled");
                if (enabledString != null) {
                    // A missing enabled attribute leaves the flag at its prior value, which is
                    // false on first use.
                    enabled = Boolean.parseBoolean(enabledString);
                }
                if (!enabled){
                    // Returning here leaves the client unset and skips every check below, which is
                    // why start must test enabled before using the client.
                    return;
                }

                baseURL = element.getAttributeValue("base-url");

                final String identifierVal = element.getAttributeValue("identifier");
                if(identifierVal != null && !identifierVal.trim().isEmpty()) {
                    identifier = identifierVal;
                }

                final String token = element.getAttributeValue("security-token");
                if (token != null && !token.isEmpty()) {
                    offlineToken = token;
                }

                final String spaceId = element.getAttributeValue("team-space-id");
                if  (spaceId != null && spaceId.length() != 0){
                    teamSpaceId = spaceId;
                }

                List<Element> configElements = element.getChildren();
                if (configElements != null && configElements.size() > 0) {
                    for (Element configElement : configElements) {
                        String name = configElement.getName();
                        if ("agentAttributes".equalsIgnoreCase(name)) {
                            List<Element> agentTagElements = configElement.getChildren();
                            for (Element tag : agentTagElements) {
                                final String tagElementName = tag.getName();
                                final String tagValue = tag.getAttributeValue("value");
                                if ("attribute".equalsIgnoreCase(tagElementName) && !StringUtils.isBlank(tagValue)) {
                                    // A comma anywhere in a value fails the whole configuration;
                                    // value="a,b" throws, while blank values are skipped silently.
                                    if (tagValue.contains(",")) throw new InvalidConfigurationException("Attributes must not contain comma characters. Failed attribute: " + tagValue);
                                    agentTags.add(tagValue);
                                }
                            }
                        } else if ("ssl".equalsIgnoreCase(name)) {
                            // Boolean.valueOf gives false for a missing attribute, so trust-all
                            // applies only when trustAll is literally true (any case).
                            Boolean trustAll = Boolean.valueOf(configElement.getAttributeValue("trustAll"));
                            // Protocols are parsed before the trust branch, so they also apply to
                            // the trust-all configuration built later.
                            protocols = splitProtocolList(configElement.getAttributeValue("protocol"));
                            if (trustAll) {
                                trustAllCertificates = true;
                            } else {

                                String trustStore = configElement.getAttributeValue("trustStore");
                                // A relative trust store path is resolved against the directory of
                                // the configuration document; with base URI
                                // file:/opt/agent/conf/agent.xml and trustStore="keys.jks" it
                                // becomes /opt/agent/conf/keys.jks.
                                if (trustStore != null && !new File(trustStore).isAbsolute()) {
                                    URI baseURI = URI.create(document.getBaseURI());
                                    String parentPath = new File(baseURI.getPath()).getParent();
                                    trustStore = new File(parentPath, trustStore).getAbsolutePath();
                                }

                                String password = configElement.getAttributeValue("trustStorePassword");
                                String storeType = configElement.getAttributeValue("trustStoreType");

                                try {
                                    sslConfig = RTCPSSLConfigurations.create(
                                            trustStore,
                                            password,
                                            storeType,
                                            protocols);
                                } catch (GeneralSecurityException | IOException e) {
                                    throw new InvalidConfigurationException("Error setting " + serverType + " SSL configuration:" + e.toString());
                                }
                            }
                        }
                    }
                }

                if (baseURL == null) {
                    LOGGER.log(Level.INFO, "{0} configuration enabled but URL is not correctly specified", serverType);
                }
                // Later server or rtcp elements are ignored once one has been read.
                break;
            }
        }
        // A base-url from the document overrides the command-line URL; otherwise the command-line
        // value stays.
        if (baseURL != null) {
            rtasURL = baseURL;
        }
        rtasURL = IDNUtils.encodeHostWithinURI(rtasURL);
        if (rtasURL != null && !rtasURL.endsWith("/")) {
            rtasURL = rtasURL + "/";
        }

        // Still null when there was no ssl element or when trustAll was set; both cases get a
        // configuration built from the parsed protocols.
        if (sslConfig == null) {
            try {
                if (trustAllCertificates) {
                    sslConfig = RTCPSSLConfigurations.createTrustAllConfiguration(protocols);
                } else {
                    sslConfig = RTCPSSLConfigurations.create(null, null, null, protocols);
                }
            } catch (GeneralSecurityException | IOException e) {
                throw new InvalidConfigurationException("Error setting " + serverType + " SSL configuration:" + e.toString());
            }
        }

        // Also reached when no server or rtcp element exists, since the token then stays null and
        // the method throws.
        if (offlineToken == null) {
            throw new InvalidConfigurationException("security-token must be specified in confiuguration when connecting to " + serverType);
        }

        // The team space id must be present and free of '/' and '%'; "abc/def" or "a%20b" is
        // rejected.
        if (teamSpaceId == null || teamSpaceId.contains("/") || teamSpaceId.contains("%")) {
            throw new InvalidConfigurationException("A valid team-space-id must be specified in confiuguration when connecting to " + serverType);
        }

        AutomationServerConnection conn = new OkHttpAutomationServerConnection(sslConfig);
        // Copied to a final local so the supplier lambda can capture it; the supplier returns the
        // same token on every call.
        final String offlineTokenFinal = offlineToken;
        try {
            client = new AutomationServerHttpsClient(conn, rtasURL, () -> offlineTokenFinal);
        } catch (URISyntaxException e) {
            // The connection is closed before rethrowing so a failed client construction does not
            // leave it open.
            conn.close();
            throw new InvalidConfigurationException(e.toString());
        }
    }

    /**
     * Start the scheduled runnables that send info to the RTAS and possibly receive commands
     */
    @Override
    public synchronized void start(){
        // Disabled configurations, including those that returned early from initialise, start no
        // tasks.
        if (!enabled) {
            return;
        }

        // The store is built with the agent's HTTP port; a previously saved id is passed on to the
        // sender so it can be reused.
        final AgentIdStore store = new AgentIdStore(false, agent.getHTTPPort());
        final String existingAgentId = store.getId();
        if(existingAgentId != null) {
            LOGGER.log(Level.FINE, "Attempting to re-use existing API agent ID: " + existingAgentId);
        }
        final APIAgentRegistrationSender registrationSender = new APIAgentRegistrationSender.Builder().
                withAgent(agent).
                withClient(client).
                withIdentifier(identifier).
                withTeamSpaceId(teamSpaceId).
                withExistingAgentId(existingAgentId).
                withTags(agentTags).
                withCapabilities(capabilities).
                withRegistrationCompleteAgentId(registrationCompleteAgentId).
                withAgentIdStore(store).
                build();
        try {
            // Runs once on the calling thread before anything is scheduled; an I/O failure ends
            // the whole JVM with status -5.
            registrationSender.performTokenCheck();
        } catch (IOException e) {
            LOGGER.severe("Failed to validate offline token due to error: " + e);
            System.exit(-5);
        }
        // Runs immediately and then again 30 seconds after each run finishes, and it keeps
        // repeating after registration has completed.
        scheduledExecutorService.scheduleWithFixedDelay(registrationSender, 0, 30, TimeUnit.SECONDS);
        try {
            // This blocks start(), while it holds this object's monitor, until the future
            // completes. On interrupt it logs a warning, keeps the interrupt and returns without
            // starting the status sender.
            registrationCompleteAgentId.get(); // Wait for registration to come back before starting next steps
        } catch (InterruptedException e) {
            LOGGER.warning("Interrupted waiting for registration completion");
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException e) {
            // A future completed exceptionally ends the JVM with status -5, so the status sender
            // is never started in that case.
            LOGGER.severe("Exception waiting for registration completion: " + e.getCause());
            System.exit(-5);
        }

        final APIAgentStatusSender statusSender = new APIAgentStatusSender(agent, client, sslConfig, teamSpaceId);
        // Status is sent every 5 seconds, and only after registration has completed.
        scheduledExecutorService.scheduleWithFixedDelay(statusSender, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Helper method to split string list into list of separate strings
     *
     * @param protocolList
     *            String comma separated list of protocol names
     * @return List<String> available protocols
     */
    private static List<String> splitProtocolList(String protocolList) {

        // Null, empty or whitespace-only input yields an immutable empty list.
        if (protocolList == null || protocolList.trim().length() == 0)
            return Collections.emptyList();

        // Each piece is trimmed, so " TLSv1.2 , TLSv1.3 " gives [TLSv1.2, TLSv1.3]; "a,,b" keeps
        // an empty middle entry. The returned list is fixed-size.
        String[] protocols = protocolList.trim().split(",");
        for (int i = 0; i < protocols.length; i++) {
            protocols[i] = protocols[i].trim();
        }
        return Arrays.asList(protocols);
    }

    /**
     * Thread factory to make driver threads daemon, so JVM can terminate normally when only daemon threads are running.
     * Handlers for uncaughtExections are added and threads name
     */
    static class CommsThreadFactory implements ThreadFactory {
        /**
         * Static, so thread numbers keep rising across every factory instance and names stay
         * distinct.
         */
        private static final AtomicLong threadId = new AtomicLong(0);

        private CommsThreadFactory() {
        }

        /**
         * One handler is shared by every thread this factory creates; it only logs the thread name
         * and the throwable.
         */
        private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LOGGER.log(Level.SEVERE, "Un-caught exception from scheduled task thread " + t.getName() + " : " + e);
            }
        };

        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r);
            // Daemon threads let the JVM exit without shutting the pool down.
            thread.setDaemon(true);
            // If a security manager refuses either call, the thread is still returned with its
            // default name and handler.
            try {
                thread.setUncaughtExceptionHandler(handler);
                thread.setName("server-poller-thread-"+threadId.incrementAndGet());
            } catch (SecurityException e) {
                // ignore
            }
            return thread;
        }
    }
}
