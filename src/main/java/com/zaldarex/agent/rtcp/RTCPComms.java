/*
 * Registers this agent with a remote server (HQS or RTCP, depending on the product) and then keeps
 * in contact with it. initialise must run before start: it reads the first enabled "server" or
 * "rtcp" element of the configuration document and fills the URL, identifier, security token,
 * domains, agent tags and SSL settings that the later steps share. start runs registration on its
 * own thread, retrying every 5 seconds until the server returns an ID, which AgentIdStore keeps
 * for reuse. It then schedules an AgentStatusSender every 10 seconds and starts an
 * RTCPCommandHandler with the same URL, capabilities and token. Fatal conditions end the JVM
 * through System.exit with distinct status codes.
 */
package com.zaldarex.agent.rtcp;

import com.ghc.common.Version;
import com.ghc.common.app.nls.GHMessages;
import com.ghc.jdbc.InvalidConfigurationException;
import com.ghc.licence.AgentEntitlement;
import com.ghc.licence.Product;
import com.ghc.utils.net.IDNUtils;
import com.zaldarex.agent.Agent;
import com.zaldarex.agent.AgentIdStore;
import com.zaldarex.agent.RemoteComms;
import com.zaldarex.vie.comms.logger.Logger.LogEvent;
import com.zaldarex.vie.comms.logger.Logger.LogEvent.SourceType;
import com.zaldarex.vie.comms.proxy.util.ProxyRegistrationFactory;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;
import com.zaldarex.vie.comms1.agent.AgentFactory;
import com.zaldarex.vie.comms1.agent.AgentStatus;
import com.zaldarex.vie.comms1.agent.RegistrationDomain;
import com.zaldarex.vie.comms1.agent.RegistrationEnvironment;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.rational.rit.rtcpclient.RTCPClientManager;
import com.ibm.rational.rit.rtcpclient.agents.AgentsClient;
import com.ibm.rational.rit.rtcpclient.emf.ReadException;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfiguration;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfigurations;
import com.ibm.rational.rit.rtcpclient.http.VieHttpException;
import com.ibm.rational.rit.rtcpclient.system.RTCPSystemClient;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.core5.http.ParseException;
import org.eclipse.emf.ecore.EObject;
import org.jdom2.Document;
import org.jdom2.Element;

public class RTCPComms implements RemoteComms {

    private static final Logger LOGGER = LoggerFactory.getLogger(RTCPComms.class.getName());

    private static final String LOGS_DIRECTORY_CONFIG_KEY = "logsDirectory";

    /**
     * Only names the server in log and error messages; the URLs and protocol used do not depend on
     * it.
     */
    private final String serverType = Product.getProduct().isHCL() ? "HQS" : "RTCP";

    private final Agent agent;
    /**
     * Starts as the command-line value, is replaced by a configured base-url, and is then
     * IDN-encoded and given a trailing "/" so that relative paths can be appended to it.
     */
    private String rtcpURL;
    private int httpPort;
    private final Set<String> capabilities;
    /**
     * Rebuilt on each initialise; when it stays empty the agent registers for all domains, as the
     * log message at that point reports.
     */
    private List<RegistrationDomain> domains;
    private final Set<String> agentTags = new HashSet<String>();
    private final AgentEntitlement entitlementsCheck;
    /**
     * The token and identifierName stay null unless the configuration gives non-empty values; a
     * null token is sent to the server as a null string.
     */
    private  ObjectCommunicatorImpl.SecurityToken securityToken;
    private String identifierName;

    public RTCPComms(Agent agent, String cmdLineRTCPURL, Set<String> capabilities, AgentEntitlement ec) {
        this.agent = agent;
        this.rtcpURL = cmdLineRTCPURL;
        this.capabilities = capabilities;
        this.entitlementsCheck = ec;
    }

    @Override
    public void initialise(Document d) throws InvalidConfigurationException {

        // Tags are gathered in the case-insensitive set first and copied into agentTags only at
        // the end, after the OS name is added.
        domains = new ArrayList<RegistrationDomain>();
        final AgentTagSet agentTagSet = new AgentTagSet();
        String baseURL = null;

        // Only the first enabled "server" or "rtcp" child is used, because the break at the end of
        // the loop body stops the scan once one has been processed.
        List<Element> elements = d.getRootElement().getChildren();
        for (Element element : elements) {
            if ( ! "server".equalsIgnoreCase( element.getName() ) &&
                 ! "rtcp".equalsIgnoreCase( element.getName() ) ) {
                continue;
            }

            String enabledString = element.getAttributeValue("enabled");

            // A missing "enabled" attribute counts as disabled, and Boolean.parseBoolean is true
            // only for "true" in any case, so a value such as "yes" also skips the element.
            boolean enabled = false;
            if (enabledString != null) {
                enabled = Boolean.parseBoolean(enabledString);
            }

            if (!enabled) {
                continue;
            }

            // If the element has no base-url, baseURL stays null and the command-line URL is kept.
            baseURL = element.getAttributeValue("base-url");

            String identifier = element.getAttributeValue("identifier");
            // A blank identifier leaves identifierName unchanged instead of clearing it.
            if (identifier != null && !identifier.trim().isEmpty()) {
                identifierName = identifier;
            }

            String token = element.getAttributeValue("security-token");
            if (token != null && !token.isEmpty()) {
                securityToken = new ObjectCommunicatorImpl.SecurityToken(token);
            }

            List<Element> configElements = element.getChildren();

            if (configElements != null && configElements.size() > 0) {
                for (Element configElement : configElements) {
                    String name = configElement.getName();

                    if ("domains".equalsIgnoreCase(name)) {
                        List<Element> domainElements = configElement.getChildren();

                        for (Element domain : domainElements) {
                            String domainElementName = domain.getName();
                            String domainName = domain.getAttributeValue("name");

                            // A domain element without a name is skipped together with all its
                            // environments; the name is used as both name and id.
                            if ("domain".equalsIgnoreCase(domainElementName)) {
                                if (domainName != null && !domainName.isEmpty()) {
                                    RegistrationDomain dom = AgentFactory.eINSTANCE
                                            .createRegistrationDomain();
                                    dom.setName( domainName );
                                    dom.setId( domainName );
                                    domains.add( dom );
                                    LOGGER.log(Level.INFO, "Registering for domain: " + domainName);

                                    List<Element> envElements = domain.getChildren();

                                    for (Element environment : envElements) {
                                        String environmentElementName = environment.getName();
                                        String environmentName = environment.getAttributeValue("name");
                                        // Environments are attached only to the enclosing domain,
                                        // and unnamed ones are skipped in the same way.
                                        if ("environment".equalsIgnoreCase(environmentElementName)) {
                                            if (environmentName != null && !environmentName.isEmpty()) {
                                                RegistrationEnvironment env = AgentFactory.eINSTANCE
                                                        .createRegistrationEnvironment();
                                                env.setName( environmentName );
                                                env.setId( environmentName );
                                                dom.getEnvironments().add( env );
                                                LOGGER.log(Level.INFO, "     Environment: "
                                                        + environmentName);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if ("agentAttributes".equalsIgnoreCase(name)) {
                        List<Element> agentTagElements = configElement.getChildren();

                        for (Element tag : agentTagElements) {
                            String tagElementName = tag.getName();
                            String tagValue = tag.getAttributeValue("value");
                            // Attributes with a blank value are ignored, but any value containing
                            // a comma fails the whole configuration.
                            if ("attribute".equalsIgnoreCase(tagElementName) && !StringUtils.isBlank(tagValue)) {
                                if( tagValue.contains(",") ) {
                                    throw new InvalidConfigurationException("Attributes must not contain comma characters. Failed attribute: " + tagValue);
                                }
                                agentTagSet.add(tagValue);
                            }
                        }
                    } else if ("ssl".equalsIgnoreCase(name)) {
                        RTCPSSLConfiguration configuration = null;
                        try {
                            // Boolean.valueOf(null) is false, so a missing trustAll attribute
                            // takes the trust-store branch.
                            Boolean trustAll = Boolean.valueOf(configElement.getAttributeValue("trustAll"));
                            List<String>protocols = splitProtocolList(configElement.getAttributeValue("protocol"));
                            if (trustAll) {
                                configuration = RTCPSSLConfigurations.createTrustAllConfiguration(protocols);
                            } else {
                                String trustStore = configElement.getAttributeValue("trustStore");
                                // A relative trust store path is resolved against the directory of
                                // the configuration document, e.g. a document at
                                // file:/opt/agent/Agent.config with trustStore "certs/ts.jks"
                                // gives /opt/agent/certs/ts.jks.
                                if (trustStore != null && ! new File(trustStore).isAbsolute() ) {
                                    URI baseURI = URI.create(d.getBaseURI());
                                    String parentPath = new File(baseURI.getPath()).getParent();
                                    File absoluteFile = new File(parentPath, trustStore);
                                    trustStore = absoluteFile.getAbsolutePath();
                                }
                                String password = configElement.getAttributeValue("trustStorePassword");
                                String storeType = configElement.getAttributeValue("trustStoreType");

                                configuration = RTCPSSLConfigurations.create(trustStore, password, storeType, protocols);
                            }
                        } catch (GeneralSecurityException | IOException e) {
                            throw new InvalidConfigurationException("Error setting " + serverType + " SSL configuration:" +e.toString());
                        }
                        // The SSL setting is passed to the static client manager here, before
                        // registration obtains any client from it.
                        RTCPClientManager.setSSLConfiguration(configuration);
                    }
                }
            }

            // A missing base URL is only logged here; start later skips registration when the URL
            // is null and registration stops when it is malformed.
            if (baseURL == null) {
                LOGGER.log(Level.INFO, GHMessages.RTCPComms_incorrectURL);
            }

            if (domains.size() == 0) {
                LOGGER.log(Level.INFO, GHMessages.RTCPComms_registerAllDomains);
            }

            break;
        }

        if (baseURL != null) {
            this.rtcpURL = baseURL;
        }

        // Converts an internationalised host name in the URL into its encoded form before the
        // trailing-slash step.
        this.rtcpURL = IDNUtils.encodeHostWithinURI(this.rtcpURL);


        if (rtcpURL != null) {
            if (!rtcpURL.endsWith("/")) {
                rtcpURL += "/";
            }
        }

        this.httpPort = agent.getHTTPPort();

        // Runs after the URL is final, because logErrorToServer sends the message to that URL
        // before the JVM exits with status 64.
        if (!entitlementsCheck.isControllableByServer()) {
            LOGGER.log(Level.ERROR, GHMessages.RTCPComms_invalidDomainConfiguration);
            logErrorToServer(GHMessages.RTCPComms_invalidDomainConfiguration);

            System.exit(64);
        }

        // The OS name goes through the same case-insensitive set, so a configured attribute that
        // matches it ignoring case keeps the configured spelling.
        OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();
        String osName = osMBean.getName();
        agentTagSet.add(osName);

        agentTags.addAll(agentTagSet.getAgentTags());
    }

    /**
     * Null or blank input gives an empty immutable list; "TLSv1.2, TLSv1.3" gives ["TLSv1.2",
     * "TLSv1.3"] after each item is trimmed.
     */
    private static List<String> splitProtocolList(String protocolList) {
        List<String> list = Collections.emptyList();
        if (protocolList != null) {
            protocolList = protocolList.trim();
            if (protocolList.length() != 0) {
                String array[] = protocolList.split(",");
                for (int i = 0; i < array.length; i++) {
                    array[i] = array[i].trim();
                }
                // The result is a fixed-size list backed by the array.
                list = Arrays.asList(array);
            }
        }
        return list;
    }

    @Override
    public void start() {
        // Registration runs on a new thread so start returns at once; any Throwable escaping it
        // ends the JVM with status -5.
        if (rtcpURL != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startAgentRESTCommunication();
                    } catch (Throwable t) {
                        LOGGER.log(Level.ERROR, t, t.getMessage());
                        System.exit(-5);
                    }
                }
            }).start();
        }
    }

    @Override
    public String getRTCPUrl() {
        return rtcpURL;
    }

    private void startAgentRESTCommunication() throws URISyntaxException, MalformedObjectNameException,
    InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, IOException {
        try {
            // This only checks the URL syntax; if it is malformed the method logs and returns, and
            // neither the status sender nor the command handler is started.
            new URL(rtcpURL);
        } catch (MalformedURLException e) {
            LOGGER.log(Level.INFO, "Unable to connect to "+serverType+" on '" + rtcpURL + "': "+ e.toString());
            return;
        }

        // The configured bind address is reported as the host when set; otherwise the machine name
        // is used.
        String host = agent.bindAddress;
        if (host == null || host.trim().isEmpty())
            host = ProxyRegistrationFactory.getMachineName();

        String agentId = null;

        boolean connectErrorReported = false;
        Throwable lastErrorCaught = null;

        // Try to re-use a previously stored agent ID (if there is one already)
        AgentIdStore store = new AgentIdStore(true, agent.getHTTPPort());
        String existingId = store.getId();
        if (existingId != null) {
            LOGGER.log(Level.INFO, "Attempting to re-use existing agent ID: " + existingId);
        }

        // The 5-second sleep follows every attempt, including the successful one, so status
        // reports start about 5 seconds after registration.
        while (agentId == null) {
            try {
                agentId = registerAgent(rtcpURL, host, capabilities, securityToken, store);
                LOGGER.log(Level.INFO, "Registration successful.");
                LOGGER.log(Level.INFO, "Agent unique ID on "+serverType+" is: " + agentId);

                agent.setAgentId(agentId);
            } catch (ConnectException e) {
                // A refused connection is reported only once for the whole retry loop, however
                // long it lasts.
                if (!connectErrorReported) {
                    LOGGER.log(Level.INFO, "Unable to connect to "+serverType+" on '" + rtcpURL + "rest/agent/register"
                            + "' registration will be attempted every 5 seconds until successful.");
                    connectErrorReported = true;
                }
            } catch (VieHttpException e) {
                // Each exception class and status is logged only once in a row, so a persistent
                // failure does not flood the log.
                if (lastErrorCaught == null || !lastErrorCaught.getClass().equals(e.getClass())
                        || ((VieHttpException) lastErrorCaught).getStatus() != e.getStatus()) {
                    // Status 424 is retried like other errors, while 403 ends the JVM with status
                    // -6, since a missing or wrong token cannot succeed on retry.
                    if (e.getStatus() == 424) {
                        LOGGER.log(Level.INFO, "Too many agents registered, see Activity Log for details. Retrying in 5 seconds: "+e.getMessage());
                    } else if (e.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                        LOGGER.log(Level.INFO, "Permission denied when registering agent. Verify that a valid security token has been specified in the agent configuration, corresponding to a user with appropriate roles within the domain");
                        System.exit(-6);
                    } else {
                        LOGGER.log(Level.INFO, "Error registering with server, retrying in 5 seconds: "+e.getMessage());
                    }
                    lastErrorCaught = e;
                }
            } catch (Throwable t) {
                // Other failures, including the IllegalStateException thrown by registerAgent, are
                // retried and de-duplicated by exception class only.
                if (lastErrorCaught == null || !lastErrorCaught.getClass().equals(t.getClass())) {
                    LOGGER.log(Level.INFO, "Error registering with server, retrying in 5 seconds: "+t.getMessage());
                    lastErrorCaught = t;
                }
            }

            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(5));
            } catch (InterruptedException e) {
                // don't need to care
            }
        }

        // One status sender is shared by the scheduler and the command handler; it runs on a
        // single thread, starting immediately, with 10 seconds between the end of one run and the
        // start of the next.
        AgentStatusSender agentStatusSender = new AgentStatusSender(rtcpURL, agentId, host, agent, domains, capabilities, agentTags,
                securityToken, identifierName);
        ScheduledExecutorService ses = Executors.newScheduledThreadPool(
                1, new AgentStatusSender.AgentStatusSenderThreadFactory());
        ses.scheduleWithFixedDelay(agentStatusSender, 0, 10, TimeUnit.SECONDS);

        RTCPCommandHandler commandHandler = new RTCPCommandHandler(agent, rtcpURL, capabilities, securityToken, agentStatusSender);
        commandHandler.start();
    }

    private String registerAgent(String rtcpUrl, String hostIP, Set<String> capabilities, ObjectCommunicatorImpl.SecurityToken token, AgentIdStore store) throws IOException,
            VieHttpException, URISyntaxException, ReadException, ParseException {
        // Reads the stored ID on every attempt and sends it as the registration ID (null if none),
        // so the server can reuse it; a different ID returned by the server is saved in its place.
        String existingId = store.getId();

        AgentsClient client = RTCPClientManager.getInstance(rtcpUrl).getAgentsClient();

        AgentStatus registration = createAgentStatus(hostIP, httpPort, Version.RELEASE_VERSION_STRING,
                agent.getConfigLocation(), domains, capabilities, agentTags, identifierName, agent.getLogsDirectory());

        registration.setId(existingId);

        // The token's string value is sent, or null when no token was configured.
        EObject response = client.registerAgent(registration, token != null ? token.securityToken : null);

        if (response instanceof AgentStatus) {
            AgentStatus agentStatus = (AgentStatus) response;

            String id = agentStatus.getId();
            // A null ID, or a response that is not an AgentStatus, raises IllegalStateException,
            // which the registration loop catches and retries.
            if (id == null) {
                LOGGER.log(Level.INFO, "Unexpected null ID returned from " + serverType);
                throw new IllegalStateException();
            }

            if (!id.equals(existingId)) {
                store.saveId(id);
            }

            // Diagnostic logging is pointed at the server only after a successful registration,
            // with the returned ID as its UUID.
            setupDiagnosticLogConnection(id, rtcpURL);
            return id;
        } else {
            LOGGER.log(Level.INFO, "Unexpected response from " + serverType + " : " + response);
            throw new IllegalStateException();
        }
    }

    private void setupDiagnosticLogConnection(String uuid, String rtcpURL) {
        LoggerFactory.setUUID(uuid);
        LoggerFactory.setRTCPUrl(rtcpURL);
    }

    /**
     * Static and public, so it only depends on its arguments and the system properties it reads.
     */
    public static AgentStatus createAgentStatus(String hostIP, int httpPort, String version,
                                                String configLocation, List<RegistrationDomain> domains, Set<String> capabilities,
                                                Set<String> agentTags, String identifierName, String logsDirectory) {
        AgentStatus registration = AgentFactory.eINSTANCE.createAgentStatus();

        registration.setHost(hostIP);
        registration.setHttpPort(httpPort);
        registration.setVersion(version);
        registration.setConfigurationLocation(configLocation);
        registration.getDomains().addAll(domains);
        registration.getCapabilities().addAll(capabilities);
        registration.getAgentTags().addAll(agentTags);
        registration.setIdentifierName(identifierName);

        // The executable location is recorded only when the eclipse.launcher system property is
        // set.
        String exe = System.getProperty("eclipse.launcher");
        if( exe != null ) {
            registration.getConfigurationMetadata().put("AgentExecutableLocation", exe);
        }

        // The logs directory is always put into the metadata, even when it is null.
        registration.getConfigurationMetadata().put(LOGS_DIRECTORY_CONFIG_KEY, logsDirectory);

        return registration;
    }

    public String getIdentifierName() {
        return identifierName;
    }

    /**
     * Sends one ERROR event carrying the local host address to the server; any failure is only
     * logged locally, so the caller's exit still goes ahead.
     */
    private void logErrorToServer(String message) {
        try {
            String hostIP = InetAddress.getLocalHost().getHostAddress();

            LogEvent.Builder builder = LogEvent.newBuilder();
            builder.setCreated(System.currentTimeMillis());
            builder.setLevel(LogEvent.Level.ERROR);
            builder.setSourceType(SourceType.AGENT);
            builder.setSourceHost(hostIP);
            builder.setMessage(message);

            RTCPSystemClient client = RTCPClientManager.getInstance(rtcpURL).getSystemClient();
            client.logToServer(builder.build());
        }
        catch (Exception e) {
            LOGGER.log(Level.ERROR, e, "Failed to post log to server");
        }
    }

    // prevents the same tag specified with different case also as a dupe
    class AgentTagSet {
        /**
         * Keys are lower-cased tags and values are the first spelling added, e.g. "Linux" then
         * "linux" keeps only "Linux".
         */
        private final Map<String,String> agentTags = new HashMap<String,String>();


        public void add(String tag) {
            String lowerCaseTag = tag.toLowerCase();
            if( ! agentTags.containsKey(lowerCaseTag) ) {
                agentTags.put(lowerCaseTag, tag);
            }
        }

        /**
         * Returns the map's live values view, in no defined order.
         */
        public Collection<String> getAgentTags() {
            return agentTags.values();
        }
    }
}
