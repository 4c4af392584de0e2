/*
 * Runs a command-line agent that reads an XML config file, builds a table of launchable
 * application templates and named instances, and then starts child processes on request from an
 * HTTP factory or from remote comms. main parses the flags and calls init, which runs in a fixed
 * order: temp directory and lock, app instances, comms, HTTP listener, external agents, then a
 * shutdown hook. startApplicationProcess resolves an instance, checks entitlement, builds the
 * process (with per-process temp folders unless in basic debug mode), optionally throttles, and
 * starts it. The instance and definition maps are shared by every request thread, so they are
 * concurrent maps, and entitlement is released when a start fails or the process exits.
 */
package com.zaldarex.agent;

import com.ghc.appfactory.http.HTTPApplicationFactorySPI;
import com.ghc.appfactory.messages.KillApplicationRequest;
import com.ghc.appfactory.messages.KillApplicationResponse;
import com.ghc.appfactory.messages.StartApplicationRequest;
import com.ghc.appfactory.messages.StartApplicationResponse;
import com.ghc.common.app.nls.GHMessages;
import com.ghc.jdbc.IntegratedDBServer;
import com.ghc.jdbc.InvalidConfigurationException;
import com.ghc.licence.AgentEntitlement;
import com.ghc.licence.AgentSpawnedAppType;
import com.ghc.licence.Product;
import com.ghc.utils.EclipseUtils;
import com.ghc.utils.PairValue;
import com.ghc.utils.StringUtils;
import com.ghc.utils.systemproperties.InstallLocation;
import com.google.common.base.Joiner;
import com.zaldarex.agent.external.ExternalAgent;
import com.zaldarex.agent.filesystem.LockFile;
import com.zaldarex.agent.filesystem.TempFileCleaner;
import com.zaldarex.agent.processes.ApplicationProcess;
import com.zaldarex.agent.processes.OSNameHelper;
import com.zaldarex.agent.processes.OSProcessIDFinder;
import com.zaldarex.agent.processes.ProcessExitListener;
import com.zaldarex.agent.processes.ProcessStreamConsumer;
import com.zaldarex.agent.rtcp.RTCPComms;
import com.zaldarex.agent.server.ApiAgentServerComms;
import com.zaldarex.comms.api.MessageReceiver;
import com.zaldarex.comms.tcp.SocketServer;
import com.zaldarex.vie.comms1.agent.Instance;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.greenhat.logging.jul.LogFileFormatter;
import com.ibm.greenhat.logging.jul.LoggingConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class Agent {

    /**
     * Used both for console output and for the startup messages that report the PID, logs
     * directory and listening port.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(Agent.class.getName());
    private final static String EXTERNAL_AGENTS_EXTENSION_POINT_ID = "com.ghc.common.externalAgents";
    private final static String CLASS_PROPERTY_NAME = "class";

    /**
     * These XML names are matched case-insensitively as a child element name and exact-case as
     * attribute names when reading the throttling settings.
     */
    private final static String RUNTESTS_THROTTLING = "runTestsThrottling";
    private final static String MAX_CONCURRENT_STARTS = "maxConcurrentStarts";
    private final static String CONCURRENCY_PERIOD_SECS = "concurrencyPeriodSecs";
    
    /**
     * Set once by init from the -bindAddress flag; it is passed to the HTTP factory and, when
     * non-blank, to probe instances as their HTTP address.
     */
    public String bindAddress;

    /**
     * Live instances keyed by (type, instance name); getCreationOrderApplicationInstances is
     * needed whenever order matters because this map keeps none.
     */
    private final Map<PairValue<AgentSpawnedAppType,String>,ApplicationInstance> applicationInstances =
    		new ConcurrentHashMap<PairValue<AgentSpawnedAppType,String>,ApplicationInstance>();

    /**
     * Launch templates keyed by (type, name); a null name holds the per-type fallback template
     * that createApplicationInstance uses for names with no template of their own.
     */
    private final Map<PairValue<AgentSpawnedAppType,String>,ApplicationDefinition> applicationDefinitions =
    		new ConcurrentHashMap<PairValue<AgentSpawnedAppType,String>,ApplicationDefinition>();
    
    /**
     * Process ids start at 0 and are shared by getNextProcessId and by startApplicationProcess
     * when no id is supplied, so the two never hand out the same number.
     */
    private final AtomicInteger nextProcessId = new AtomicInteger(0);
    private DebugMode debugMode = new DebugMode(DebugMode.Mode.OFF);
    private AgentEntitlement entitlementCheck;
    private int httpPort;
    private int probePort;
    private String rtcpURL;
    private String configLocation;
    private Set<AgentSpawnedAppType> supportedAppTypes;
    /**
     * Volatile so that getAgentId, which is not synchronized, sees the value most recently written
     * by the synchronized setter.
     */
    private volatile String agentId;
    private Path enginesDirectory;
    private LockFile agentLockFile;
    /**
     * Both stay "unknown" until init replaces them; osPID may become null if the OS PID cannot be
     * found.
     */
    private String logsDirectory = "unknown";
    private String osPID = "unknown";

    /**
     * Both stay null unless a runTestsThrottling element is found, and a null semaphore turns
     * throttling off in startApplicationProcess.
     */
    private Semaphore runTestsThrottlingSemaphore;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Defaults apply when the config omits or cannot parse the attribute: with 10 and 60, at most
     * 10 starts can begin in any 60-second window.
     */
    private int maxConcurrentStarts = 10;
    private int concurrencyPeriodSecs = 60;

    /**
     * Scheduled once per throttled start, so each permit comes back concurrencyPeriodSecs after
     * its start and not when the process ends.
     */
    private final Runnable releaseSemaphoreTask = new Runnable() {
    	@Override
        public void run() {
            runTestsThrottlingSemaphore.release();
        };
    };

    /**
     * Flags are read left to right and unknown arguments are ignored, so a repeated flag keeps its
     * last value; -engineDebug with no value ends the JVM with -1, while the other options only
     * log a message when their value is missing.
     */
    public static void main(String[] args) throws Exception {

        // Relative default; init resolves it against the install location when it is not found
        // relative to the working directory.
        String configFileName = "config/Agent.config";
        int httpPort = 4476;
        int probePort = 0;
        String bindAddress = null;
        String cmdLineRTCPURL = null;
        DebugMode argsDebugMode = null;
        
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-D")) {
                argsDebugMode = new DebugMode(DebugMode.Mode.BASIC);
            } else if (args[i].equals("-engineDebug")) {
                if (i + 1 < args.length) {
                    argsDebugMode = new DebugMode(DebugMode.Mode.ENHANCED, args[i + 1]);
                    ++i;
                } else {
                    System.err.println("Bad debug mode");
                    System.exit(-1);
                }
            } else if (args[i].equals("-c")) {
                if (i + 1 < args.length) {
                    configFileName = args[i + 1];
                    ++i;
                } else {
                    LOGGER.log(Level.INFO, GHMessages.Agent_cOption);
                }
            } else if (args[i].equals("-p")) {
                if (i + 1 < args.length) {
                    // When the value is not an integer, i is not advanced, so the next pass treats
                    // that value as an argument of its own, which matches no option and is
                    // skipped.
                    try {
                        httpPort = Integer.parseInt(args[i + 1]);
                        ++i;
                    } catch (NumberFormatException e) {
                        LOGGER.log(Level.INFO, GHMessages.Agent_portOption);
                    }
                } else {
                    LOGGER.log(Level.INFO, GHMessages.Agent_pOption);
                }
            } else if (args[i].equals("-ghRepo")) {
                if (i + 1 < args.length) {
                    cmdLineRTCPURL = args[i + 1];
                    ++i;
                } else {
                    LOGGER.log(Level.INFO, GHMessages.Agent_ghRepoOption);
                }
            } else if (args[i].equals("-probePort")) {
                if (i + 1 < args.length) {
                    try {
                        probePort = Integer.parseInt(args[i + 1]);
                        ++i;
                    } catch (NumberFormatException e) {
                        LOGGER.log(Level.INFO, GHMessages.Agent_probePortInteger);
                    }
                } else {
                    LOGGER.log(Level.INFO, GHMessages.Agent_missingProbePort);
                }
            } else if (args[i].equals("-bindAddress")) {
                if (i + 1 < args.length) {
                    bindAddress = args[i + 1];
                    ++i;
                } else {
                    LOGGER.log(Level.INFO, GHMessages.Agent_missingBindAddress);
                }
            }
        }

        Agent agent = new Agent();
        agent.init(argsDebugMode, cmdLineRTCPURL, httpPort, probePort, bindAddress, configFileName
);
    }
    
	/**
	 * Only main uses this constructor; every field is filled later by init.
	 */
	private Agent() {
		// use to create a single instance.
	}

	/**
	 * Leaves entitlementCheck null, so any start through an agent built this way returns status 4
	 * at the licence check.
	 */
	Agent(Set<AgentSpawnedAppType> testSupportedAppTypes) {
		// use to test supported app types.
		this.supportedAppTypes = testSupportedAppTypes;
	}
    
    /**
     * Lets a caller reserve an id ahead of time and pass it back as preGeneratedPID.
     */
    public int getNextProcessId() {
        return this.nextProcessId.getAndIncrement();
    }

    /**
     * Returns false if the (type, name) instance already exists or if neither a named nor a
     * fallback template exists; e.g. asking for a new test engine "e3" with only "e1" configured
     * uses the fallback template stored under (TEST_ENGINE, null).
     */
    public boolean createApplicationInstance(AgentSpawnedAppType type, String instanceName) {
        ApplicationInstance instance;

        //check if it already exists
        instance = this.applicationInstances.get(PairValue.of(type, instanceName));
        if (instance != null) {
            return false;
        }
        
        //find a correct template
        ApplicationDefinition def = this.applicationDefinitions.get(PairValue.of(type, instanceName));
        if (def == null) {
            def = this.applicationDefinitions.get(PairValue.of(type, null));
        }
        if (def == null) {
            LOGGER.log(Level.ERROR, MessageFormat.format(GHMessages.Agent_unableToCreateApp, type.typeName(), instanceName));
            return false;
        }

        instance = new ApplicationInstance(instanceName, def);
        // putIfAbsent keeps an instance another thread stored after the get above, so the earlier
        // instance is not overwritten.
        this.applicationInstances.putIfAbsent(PairValue.of(type, instanceName), instance);

        return true;
    }


    /**
     * @param instance the ApplicationInstance to remove from the application instances map
     */
    public void removeApplicationInstance(ApplicationInstance instance) {
        // Removes by the instance's own type and name, so a separate object with the same key is
        // removed as well.
        this.applicationInstances.remove(PairValue.of(instance.getType(), instance.getInstanceName()));
    }

    /**
     * @return String Config file location
     */
    public String getConfigLocation() {
        return this.configLocation;
    }

    /**
     * @return String Logs directory location
     */
    public String getLogsDirectory() {
        return this.logsDirectory;
    }


    /**
     * @return int The port the agent's (http) factory is listening on.
     */
    public int getHTTPPort() {
        return this.httpPort;
    }

    /**
     * Returns the agent ID
     *
     * @return the agent ID
     */
    public String getAgentId() {
        return this.agentId;
    }

    /**
     * Sets the agent ID
     *
     * @param agentId The new agent id. Logged
     */
    public synchronized void setAgentId(String agentId) {
        // The header carries the OS PID found during init, so the value shown is "unknown" if this
        // is called before init has looked it up.
        StringBuilder sb = new StringBuilder();
        sb.append("Agent ID: ").append(agentId).append("\nOS PID: ").append(this.osPID).append("\n-----------------------------------------------------------\n");
        LogFileFormatter.setLogFileHeader(sb.toString());
        this.agentId = agentId;
    }

    /**
     * Synchronized so that concurrent starts do not race on checking and creating directories; a
     * missing engines directory only logs a warning because createDirectories rebuilds the whole
     * path.
     */
    public synchronized Path createEngineTemporaryDirectoryIfDoesNotExist(int pid) throws IOException {
        if (!Files.exists(this.enginesDirectory)) {
            LOGGER.log(Level.WARNING, MessageFormat.format(GHMessages.Agent_missingTempDir, this.enginesDirectory));
        }

        Path p = this.enginesDirectory.resolve(Integer.toString(pid));
        if (!Files.exists(p)) {
            Files.createDirectories(p);
        }

        return p;
    }

    public ApplicationInstance getApplicationInstance(AgentSpawnedAppType type, String instanceName) {

        return this.applicationInstances.get(PairValue.of(type, instanceName));
    }

    /**
     * Filters the creation-ordered list, so names come out in config order followed by any
     * instances created later.
     */
    public List<String> getInstanceNames(AgentSpawnedAppType type) {
        List<String> names = new ArrayList<String>();

        // we get in instance creation order
        for (ApplicationInstance instance : getCreationOrderApplicationInstances()) {
            if (instance.getType() == type) {
                names.add(instance.getInstanceName());
            }
        }

        return names;
    }

    public List<Instance> getInstances(AgentSpawnedAppType type) {
        List<Instance> instances = new ArrayList<Instance>();

        for (ApplicationInstance instance : getCreationOrderApplicationInstances()) {
            if (instance.getType() == type) {
                instances.add(instance.toInstance());
            }
        }

        return instances;
    }

    /**
     * Starts a new application process
     *
     * @return the start response, carrying the new process id.
     */
    public StartApplicationResponse startApplicationProcess(StartApplicationRequest req) {
        // Passing null for the instance makes the full overload resolve it from the request's
        // application name and draw a fresh process id.
        return this.startApplicationProcess(null, req, null, null, null, null, null);
    }

    /**
     * Status codes returned: 0 started, 1 error, 2 instance already has a process, 3 no matching
     * instance, 4 no licence; the pid is always put into the response, even on failure.
     */
    public StartApplicationResponse startApplicationProcess(ApplicationInstance applicationInstance, StartApplicationRequest req, ProjectDetails details,
            Integer preGeneratedPID, Map<String, String> processEnvironmentVariables, ProcessExitListener exitListener,
            MessageReceiver messageReceiver) {
        int pid = preGeneratedPID != null ? preGeneratedPID : this.nextProcessId.getAndIncrement();

        // Resolve the instance from the "type/instance" application name
        if (applicationInstance == null) {
            try {
                String appName = req.getApplication();
                // The name is "type/instance"; "<type>/e2" gives instance e2, while a bare
                // "<type>" or a name with more than one slash falls back to "default".
                String parts[] = appName.split("/");
                AgentSpawnedAppType type = AgentSpawnedAppType.fromTypeName(parts[0]);
                String instanceName = "default";
                if (parts.length == 2) {
                    instanceName = parts[1];
                }

                applicationInstance = this.applicationInstances.get(PairValue.of(type, instanceName));
            } catch (Exception e) {
                LOGGER.log(Level.ERROR, MessageFormat.format(GHMessages.Agent_appResolveError, e));
            }
            if (applicationInstance == null) {
                return new StartApplicationResponse(pid, 3,
                        MessageFormat.format(GHMessages.Agent_noInstanceFound, req.getApplication()));
            }
        }
        
        // Check the licensing
        if (this.entitlementCheck == null || !this.entitlementCheck.isEntitledToLaunch(applicationInstance.getType(), pid)) {
        	return new StartApplicationResponse(pid, 4,
                    GHMessages.Agent_noLicense);
        }

        // Starts as failure, so any return or exception before the assignment to 0 makes the
        // finally block release the entitlement for this pid.
        int status = 1;
        String errorText = null;
        try {
            ApplicationProcess appProcess = null;

            // Now the impl (application instance) builds the command line
            if (this.debugMode.getMode() == DebugMode.Mode.BASIC) {

                List<String> debugArgs =
                        applicationInstance.getDebugRunnableArgs(pid, req.getEventURL(), req.getArgs(), req.getJvmArgs(), this.rtcpURL);

                appProcess =
                        new ApplicationProcess(
                        debugArgs,
                        applicationInstance.getDebugClassName(),
                        pid,
                        details,
                        applicationInstance.getAppName(),
                        req.getEventURL());
            } else {
            		// Files.createDirectory fails if the folder already exists, so reusing a
            		// preGeneratedPID whose folders remain makes this start fail with status 1.
            		Path engineTempDir = createEngineTemporaryDirectoryIfDoesNotExist(pid);
            		Path dataDir = engineTempDir.resolve("workspace");
            		Files.createDirectory(dataDir);
            		
            		Path configDir = null;
            		// Enhanced debug mode gets the workspace and tmp folders but a null
            		// configuration folder.
            		if(this.debugMode.isOff()) {
            			// Do not create configuration dir in debug mode. 
            			 configDir = engineTempDir.resolve("configuration");
            	         Files.createDirectory(configDir);
            		}

                    Path tmpDir = engineTempDir.resolve("tmp");
                    Files.createDirectory(tmpDir);

                    ProcessBuilder pb =
                            applicationInstance.getProcessBuilder(pid, req.getEventURL(), req.getArgs(), req.getJvmArgs(), processEnvironmentVariables,
                                    this.rtcpURL, dataDir, configDir, tmpDir,
                                    this.debugMode);

                    // The joined command is only used for logging and as the ApplicationProcess
                    // label; the process itself is built from the ProcessBuilder.
                    String command = Joiner.on(' ').join(pb.command());
                    LOGGER.log(Level.INFO, MessageFormat.format(GHMessages.Agent_launchingAs, ProcessStreamConsumer.getProcessName(applicationInstance.getAppName(), pid), command));
                    appProcess = new ApplicationProcess(pb, command, pid, details, applicationInstance.getAppName(), req.getEventURL(), engineTempDir);

            }

            // A false result means the instance already holds a process; returning here still
            // passes through the finally block, which releases the entitlement without logging
            // because errorText is null.
            boolean ok = applicationInstance.setProcess(appProcess);
            if(!ok) {
            	return new StartApplicationResponse(pid, 2,
                        MessageFormat.format(GHMessages.Agent_alreadyInUse, req.getApplication()));
            }

            if (exitListener != null) {
                appProcess.addProcessExitListener(exitListener);
            }
            // Releases the entitlement when the process exits; failed starts are released in the
            // finally block instead.
            appProcess.addProcessExitListener(p -> this.entitlementCheck.onStop(pid));
            appProcess.setMessageReceiver(messageReceiver);

            // acquire blocks the request thread while all permits are taken; an interrupt while
            // waiting is caught below and gives status 1.
            if (this.runTestsThrottlingSemaphore != null) {
                this.runTestsThrottlingSemaphore.acquire();
                this.scheduledExecutorService.schedule(this.releaseSemaphoreTask, this.concurrencyPeriodSecs, TimeUnit.SECONDS);
            }

            appProcess.start();

            // signals success to the finally block
            status = 0;

        } catch (Exception e) {
            status = 1;
            errorText = e.toString();
        } finally {
            if (status != 0) {
                if (errorText != null) {
                    LOGGER.log(Level.ERROR, errorText);
                }
                this.entitlementCheck.onStop(pid);
            }
        }

        return new StartApplicationResponse(pid, status, errorText);
    }

    /**
     * Scans every instance and kills only the first process whose PID matches; status 1 means no
     * instance currently holds that PID.
     */
    public KillApplicationResponse killApplicationProcess(KillApplicationRequest req) {
    	for(ApplicationInstance instance : this.applicationInstances.values()) {
    		ApplicationProcess appProcess = instance.getProcess();
            if (appProcess == null) continue;
            if (appProcess.getPID() == req.getProcessId()) {
                appProcess.kill();
                return new KillApplicationResponse(0);
            }
    	}
        return new KillApplicationResponse(1);
    }

    /**
     * The order matters: the lock and engines directory must exist before any start, the instances
     * must exist before comms or HTTP can ask for them, and rtcpURL is set by startComms before
     * the HTTP factory can launch anything.
     */
    private void init(DebugMode argsDebugMode, String cmdLineRTCPURL, int httpPort, int probePort, String bindAddress, String configFileName) throws Exception {
        if (argsDebugMode != null) {
            this.debugMode = argsDebugMode;
        }

        this.httpPort = httpPort;
        this.probePort = probePort;
        this.bindAddress = bindAddress;
        
        // Called after the debug mode is applied so that the helper sees the mode given on the
        // command line.
        OSNameHelper.updateOSNameIfRequired(this.debugMode);

        this.supportedAppTypes = Product.getProduct().getAllowedAgentSpawnedAppTypes();
        
        // Capabilities are built here and passed to the remote comms so the server learns which
        // app types this agent can launch.
        Set<String> capabilities = toCapabilities(this.supportedAppTypes);

        this.entitlementCheck = Product.getProduct().getAgentEntitlement();
        
        File configFile = new File(configFileName);

        // Absolute paths and paths that exist relative to the working directory are used as given;
        // only a relative path that is not found there is retried under the install folder.
        if(!configFile.isAbsolute() && !configFile.exists()) {
            configFile = new File(InstallLocation.getInstallLocationFile(), configFileName);
        }
        this.configLocation = configFile.getAbsolutePath();

        SAXBuilder b = new SAXBuilder();

        LOGGER.log(Level.INFO, MessageFormat.format(GHMessages.Agent_readingConfig, configFile.getAbsoluteFile()));
        // A missing or malformed file throws here and stops startup before any temp directory or
        // listener is created.
        Document doc = b.build(configFile);

        setUpTempDirectory(doc);

        initialiseApplicationInstances(doc);
        
        // Find the OS PID
        this.osPID = OSProcessIDFinder.getPID();
        if (this.osPID != null) {
            LOGGER.log(Level.INFO, MessageFormat.format(GHMessages.Agent_ospid, this.osPID));
        }
        else {
            LOGGER.log(Level.INFO, GHMessages.Agent_unableToGetOSPID);
        }

        this.logsDirectory = LoggingConfig.getLogsDirectory();
        if (this.logsDirectory != null) {
            LOGGER.log(Level.INFO, MessageFormat.format(GHMessages.Agent_logsWrittenTo, this.logsDirectory));
        }

        // Start the remote comms
        startComms(cmdLineRTCPURL, capabilities, doc);
        
        // Create and start the HTTP factory 
        HTTPApplicationFactorySPI httpFactory = new HTTPApplicationFactorySPI(bindAddress, httpPort, this);
        httpFactory.start();
        
        LOGGER.log(Level.INFO, MessageFormat.format(GHMessages.Agent_listeningOn, Integer.toString(httpPort)));
        LOGGER.log(Level.INFO, "Time: " + ZonedDateTime.now().toString());

        // Touch the DB connection.
        IntegratedDBServer.getUniqueInstance();

        // External agents are started after the comms.
        startExternalAgents(doc);

        for (ApplicationInstance instance : this.applicationInstances.values()) {
            if (instance.getType() == AgentSpawnedAppType.TEST_ENGINE) {
                LOGGER.log(Level.INFO, MessageFormat.format(GHMessages.Agent_availableTestEngine, instance.getInstanceName()));
            }
        }

        // The hook only cleans up when no instance is active at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(new VMExitHandler()));
    }

    /**
     * Maps each supported app type to capability identifiers; RUN_TESTS adds two and any type not
     * listed in the switch adds none.
     */
    private Set<String> toCapabilities(Collection<AgentSpawnedAppType> supportedAppTypes) {
    	Set<String> capabilities = new HashSet<>();
    	for(AgentSpawnedAppType t : supportedAppTypes) {
    		switch(t) {
    		case TEST_ENGINE:
    			capabilities.add("com.ibm.rational.rit.capabilities.perf");
    			break;
    		case RUN_TESTS:
    			capabilities.add("com.ibm.rational.rit.capabilities.vie");
    			capabilities.add("com.ibm.rational.rit.capabilities.vie.dedicatedEngines");
    			break;
    		case PROBE:
    			capabilities.add("com.ibm.rational.rit.capabilities.probe");
    			break;
    		}
    	}
    	return capabilities;
	}

	private class VMExitHandler implements Runnable {
        @Override
        public void run() {

            Collection<ApplicationInstance> list = Agent.this.applicationInstances.values();
            for (ApplicationInstance ai : list) {
                if (ai.isActive()) {
                    // a process is still running, so leave the lock and temp files in place
                    return;
                }
            }

            if (Agent.this.agentLockFile != null) {
                Agent.this.agentLockFile.unlock();
                TempFileCleaner.getInstance().deleteAgentTempDir();
            }
        }
    }

    /**
     * Uses the config dir when it is set and can be created, otherwise the JVM temp dir; inside
     * it, each agent gets its own uniquely named folder under "ita", holding an engines folder and
     * a lock file.
     */
    private void setUpTempDirectory(Document config) {
        FileSystem fs = FileSystems.getDefault();
        Path tempDir = null;
        String tmp = getTempDirFromConfig(config);
        if (tmp != null && !tmp.trim().isEmpty()) {
            tempDir = fs.getPath(tmp);

            if (!Files.exists(tempDir)) {
                try {
                    Files.createDirectories(tempDir);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, MessageFormat.format(GHMessages.Agent_tempFileLocationError, tmp, e));
                    // Clearing the path makes the fallback below use java.io.tmpdir instead of
                    // failing.
                    tempDir = null;
                }
            }
        }

        if (tempDir == null) {
            tempDir = fs.getPath(System.getProperty("java.io.tmpdir"));
        }

        Path itaTempDir = null;
        try {
            itaTempDir = tempDir.resolve("ita");
            if (!Files.exists(itaTempDir)) {
                Files.createDirectory(itaTempDir);
            }

            // A null prefix still yields a unique folder name, so several agents can share the
            // same "ita" parent folder.
            Path agentTempDirectory = Files.createTempDirectory(itaTempDir, null);

            this.enginesDirectory = agentTempDirectory.resolve("engines");
            Files.createDirectories(this.enginesDirectory);

            this.agentLockFile = new LockFile(agentTempDirectory, true);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, MessageFormat.format(GHMessages.Agent_exceptionCreatingTempDirs, e));
        }

        // Exits with status 1 when the lock cannot be held, including when any directory step
        // above threw, since agentLockFile then stays null.
        if (this.agentLockFile == null || !this.agentLockFile.isLocked()) {
            LOGGER.log(Level.ERROR, GHMessages.Agent_unableToObtainLock);
            System.exit(1);
        } else {
            LOGGER.log(Level.INFO, MessageFormat.format(GHMessages.Agent_usingTempDir, this.agentLockFile.getDirectory()));
            TempFileCleaner cleaner = TempFileCleaner.getInstance();
            // The cleaner gets both the shared parent and this agent's own folder, so it can tell
            // its own files from those in sibling folders.
            cleaner.init(itaTempDir, this.agentLockFile.getDirectory());
            cleaner.start();
        }

    }

    /**
     * Only the first temporaryFiles element counts, even when its dir attribute is missing, so
     * later elements are never consulted; null means no such element or no dir attribute.
     */
    String getTempDirFromConfig(Document config) {
        // Pick the first one
        List<Element> topLevel = config.getRootElement().getChildren();
        for (Element element : topLevel) {
            if ("temporaryFiles".equals(element.getName())) {
                return element.getAttributeValue("dir");
            }
        }

        return null;
    }

    private void startComms(String cmdLineRTCPURL, Set<String> capabilities, Document doc) throws IOException, InvalidConfigurationException {
		// For the two products tested here, no remote comms and no socket server are started, and
		// rtcpURL stays null.
		if(Product.getProduct() == Product.HCL_ONETEST_API || Product.getProduct() == Product.RATIONAL_INTEGRATION_TESTER
		) {
			return;
		}
		
    	Boolean useLegacyComms = isConnectionToLegacyServer(cmdLineRTCPURL, doc);

		RemoteComms comms;
        // Legacy detection wins; otherwise the newer server comms need the RUN_TESTS type, and an
        // agent with neither fails startup with a configuration error.
        if (useLegacyComms) {
        	comms = new RTCPComms(this, cmdLineRTCPURL, capabilities, this.entitlementCheck);
        }
        else if (this.supportedAppTypes.contains(AgentSpawnedAppType.RUN_TESTS)) {
            comms = new ApiAgentServerComms(this, cmdLineRTCPURL, capabilities);
        }
        else {
            throw new InvalidConfigurationException(GHMessages.Agent_executeResources);
        }

        // Let the comms read the various things they need from the config
        comms.initialise(doc);
        // Read after initialise because the comms may take the URL from the config document and
        // not from the command line.
        this.rtcpURL = comms.getRTCPUrl();

        // The socket server is started before comms.start so that it is already running when the
        // comms begin their work.
        SocketServer socketServer = SocketServer.getInstance();
        socketServer.start();

        // Start the comms
        comms.start();

    }

    // do we connect to a legacy RTCP server? if Legacy connection settings found in config file, or if rtcpUrl ends with RTCP
    private boolean isConnectionToLegacyServer(String serverUrl, Document doc) {
        // A null flag means no enabled element decided the question, so the URL path test below is
        // used instead.
        Boolean legacyServerFlag = null;
        List<Element> elements = doc.getRootElement().getChildren();
        // Later enabled elements override both the URL and the flag set by earlier ones; an
        // element whose enabled attribute is missing or not "true" (any case) is skipped entirely.
        for (Element element : elements) {
            if ("server".equalsIgnoreCase(element.getName()) || "rtcp".equalsIgnoreCase(element.getName())) {
            	String enabledString = element.getAttributeValue("enabled");
            	boolean enabled = false;
            	if(enabledString != null) {
            		enabled = Boolean.parseBoolean(enabledString);
            	}
            	if(!enabled) continue;
            	
            	String baseUrl = element.getAttributeValue("base-url");
            	if(!StringUtils.isBlankOrNull(baseUrl)) {
            		serverUrl = baseUrl;
            	}
            	
                String rtcp = element.getAttributeValue("rtcp");
                String hqs = element.getAttributeValue("hqs");
                // Unlike enabled, these values must be exactly lower-case "true" or "false"; any
                // "true" wins, so rtcp="false" with hqs="true" still means legacy.
                if ("true".equals(rtcp) || "true".equals(hqs)) {
                    legacyServerFlag = true;
                }
                else if ("false".equals(rtcp) || "false".equals(hqs)) {
                    legacyServerFlag = false;
                }
            }
        }
        if (legacyServerFlag != null) {
            return legacyServerFlag;
        }

        // The path is upper-cased before the test, so ".../rtcp" and ".../RTCP/" both count as
        // legacy, while a path like ".../rtcp/x" does not.
        URI uri = URI.create(serverUrl);
        String path = uri.getPath().toUpperCase();
        if (path.endsWith("RTCP/") || path.endsWith("RTCP")) {
            return true;
        }
        return false;
    }

    /**
     * Each registered extension is created from its class attribute, then given the config
     * document before start; the first null or wrongly typed object throws and stops the remaining
     * extensions from starting.
     */
    private void startExternalAgents(Document document) throws Exception {
        IConfigurationElement[] extensions = EclipseUtils.getConfigurationElementsFor(EXTERNAL_AGENTS_EXTENSION_POINT_ID);
        for (IConfigurationElement element : extensions) {
            Object obj = element.createExecutableExtension(CLASS_PROPERTY_NAME);
            if (obj == null) {
                throw new IllegalStateException(GHMessages.Agent_extObjNullException);
            }
            if (obj instanceof ExternalAgent) {
                ExternalAgent agent = (ExternalAgent) obj;
                agent.init(document);
                agent.start();
            } else {
                throw new IllegalStateException(MessageFormat.format(GHMessages.Agent_extObjNotInstanceOfExternalAgentException, obj.getClass().getName()));
            }
        }
    }

    /**
     * Called once from startup to create the initial set of app instances based on the relevant
     * set of configuration in the supplied document.
     * @param config xml representation of the config.
     */
    void initialiseApplicationInstances(Document config) {
        // RUN_TESTS always gets one fixed instance, "instance1", and a fallback template; the
        // throttling and port-range children only change the arguments and the throttling state.
        if (this.supportedAppTypes.contains(AgentSpawnedAppType.RUN_TESTS)) {

            //run test currently doesnt support named application types.
            // so we just find and store what application we can launch.
            // later we can ask for any runnable given the current instance list.
            List<ApplicationConfigArg> runTestArgs = new ArrayList<ApplicationConfigArg>();
            List<Element> children = config.getRootElement().getChildren();
            for (Element child : children) {
                if (child.getName().equalsIgnoreCase(RUNTESTS_THROTTLING)) {
                    loadRunTestsThrottlingParams(child);
                    // Each throttling element found rebuilds the semaphore and the scheduler, so
                    // the last one read sets the limits; the fair semaphore serves waiting starts
                    // in arrival order.
                    this.runTestsThrottlingSemaphore = new Semaphore(this.maxConcurrentStarts, true);
                    this.scheduledExecutorService = Executors.newScheduledThreadPool(this.maxConcurrentStarts);
                }
                // Adds the flag and its value as a pair; a missing value attribute is passed on as
                // given to createStringArg.
                if (child.getName().equalsIgnoreCase("runTestsEphemeralPortOverrideRange")) {
                    runTestArgs.add(ApplicationConfigArg.createStringArg("-ephemeralPortOverrideRange"));
                    runTestArgs.add(ApplicationConfigArg.createStringArg(child.getAttributeValue("value")));
                }
            }

            ApplicationDefinition virtualAppDef = ApplicationDefinition.getDefinitionForType(AgentSpawnedAppType.RUN_TESTS, runTestArgs, this.debugMode);
            this.applicationDefinitions.put(PairValue.of(AgentSpawnedAppType.RUN_TESTS, null), virtualAppDef);
            ApplicationInstance appInstance = new ApplicationInstance("instance1", virtualAppDef);
            this.applicationInstances.put(PairValue.of(AgentSpawnedAppType.RUN_TESTS,"instance1"), appInstance);
        }
        if (this.supportedAppTypes.contains(AgentSpawnedAppType.PROBE)) {
            // Unlike other app instances a Probe instance is not created from the arguments contained within the
            // agent config file. Instead, Probe instances are created from arguments stored as class members of the Agent class
            // - bindAddress and probePort (which are populated from the command line arguments -probePort and -bindAddress).
            List<ApplicationConfigArg> probeArgs = new ArrayList<ApplicationConfigArg>();
            // A port of 0, which is the default when -probePort is not given, adds no port
            // argument.
            if (this.probePort > 0) {
                probeArgs.add(ApplicationConfigArg.createStringArg("-httpPort"));
                probeArgs.add(ApplicationConfigArg.createStringArg(Integer.toString(this.probePort)));
            }
            if (this.bindAddress != null && !this.bindAddress.trim().isEmpty()) {
                probeArgs.add(ApplicationConfigArg.createStringArg("-httpAddress"));
                probeArgs.add(ApplicationConfigArg.createStringArg(this.bindAddress));
            }

            // only one application definition. The app instance is also fixed. 
            ApplicationDefinition probeAppDef = ApplicationDefinition.getDefinitionForType(AgentSpawnedAppType.PROBE, probeArgs, this.debugMode);
            this.applicationDefinitions.put(PairValue.of(AgentSpawnedAppType.PROBE,null), probeAppDef);
            ApplicationInstance appInstance = new ApplicationInstance("default",probeAppDef);
            this.applicationInstances.put(PairValue.of(AgentSpawnedAppType.PROBE,"default"), appInstance);

        }

        // Only the first performanceTestEngines element is used; returning here is safe because
        // this is the last step of the method.
        if (this.supportedAppTypes.contains(AgentSpawnedAppType.TEST_ENGINE)) {
            List<Element> children = config.getRootElement().getChildren();
            for (Element child : children) {
                if (child.getName().equalsIgnoreCase("performanceTestEngines")) {
                    // only the first one is used
                    createPerformanceTestInstances(child);
                    return;
                }
            }
        }

    }

    /**
     * Values are parsed without range checks; an unparseable value logs a warning and keeps the
     * current value, which is 10 or 60 by default.
     */
    private void loadRunTestsThrottlingParams(Element ele) {
        String numberOfConcurrentStartsVal = ele.getAttributeValue(MAX_CONCURRENT_STARTS);
        if (numberOfConcurrentStartsVal != null) {
            try {
                this.maxConcurrentStarts = Integer.valueOf(numberOfConcurrentStartsVal);
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Cannot parse " + MAX_CONCURRENT_STARTS + " value: " + numberOfConcurrentStartsVal + ". Using default value: "
                        + this.maxConcurrentStarts);
            }
        }
        String estimatedTimeSecsToStartVal = ele.getAttributeValue(CONCURRENCY_PERIOD_SECS);
        if (estimatedTimeSecsToStartVal != null) {
            try {
                this.concurrencyPeriodSecs = Integer.valueOf(estimatedTimeSecsToStartVal);
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Cannot parse " + CONCURRENCY_PERIOD_SECS + " value: " + estimatedTimeSecsToStartVal + ". Using default value: "
                        + this.concurrencyPeriodSecs);
            }
        }
    }

    /**
     * A LinkedHashMap keeps the config order of the instances, so the first named instance also
     * becomes the fallback template for TEST_ENGINE.
     */
    private void createPerformanceTestInstances(Element pte) {
        LinkedHashMap<String, List<ApplicationConfigArg>> instances = new LinkedHashMap<String, List<ApplicationConfigArg>>();
        List<ApplicationConfigArg> defaultArgs = new ArrayList<ApplicationConfigArg>();
        List<Element> appElements = pte.getChildren();
        for (Element e : appElements) {
            // If several args elements appear, the last one becomes the default, and it applies
            // even to instances listed before it because defaults are resolved only after this
            // loop.
            if (e.getName().equalsIgnoreCase("args")) {
                defaultArgs = ApplicationConfigArg.createArgs(e);
            }

            else if (e.getName().equalsIgnoreCase("instance")) {
                List<ApplicationConfigArg> instanceArgs = null;
                List<Element> instanceElements = e.getChildren();

                // Instance args are read only when the first child of the instance is named args;
                // otherwise the instance gets null here and the default args later.
                if (instanceElements.size() > 0) {
                    Element argsEl = instanceElements.get(0);
                    if (argsEl.getName().equalsIgnoreCase("args")) {
                        instanceArgs = ApplicationConfigArg.createArgs(argsEl);
                    }
                }

                // A repeated name replaces the earlier args but keeps its first position in the
                // map, so only one instance is created for that name.
                instances.put(ApplicationConfigArg.getAttributeValue(e, "name"), instanceArgs);
            }
        }

        // With no instance elements, one instance named "default" is built from the default args
        // and its definition is both the named and the fallback template.
        if (instances.size() == 0) {
            ApplicationDefinition def = ApplicationDefinition.getDefinitionForType(AgentSpawnedAppType.TEST_ENGINE, defaultArgs, this.debugMode);
            this.applicationDefinitions.put(PairValue.of(AgentSpawnedAppType.TEST_ENGINE, null), def);
            
            String instanceName = "default";
            ApplicationInstance appInstance = new ApplicationInstance(instanceName, def);
            this.applicationInstances.put(PairValue.of(AgentSpawnedAppType.TEST_ENGINE, instanceName), appInstance);

        } else {
            // Example: default args A, "e1" with no args and "e2" with args B give e1 on A and e2
            // on B, and e1's definition becomes the (TEST_ENGINE, null) fallback.
            for (String instance : instances.keySet()) {
                List<ApplicationConfigArg> instanceArgs = instances.get(instance);
                if (instanceArgs == null) {
                    instanceArgs = defaultArgs;
                }

                ApplicationDefinition def = ApplicationDefinition.getDefinitionForType(AgentSpawnedAppType.TEST_ENGINE, instanceArgs, this.debugMode);
                this.applicationDefinitions.put(PairValue.of(AgentSpawnedAppType.TEST_ENGINE, instance), def);
                if (this.applicationDefinitions.get(PairValue.of(AgentSpawnedAppType.TEST_ENGINE, null)) == null) {
                    this.applicationDefinitions.put(PairValue.of(AgentSpawnedAppType.TEST_ENGINE, null), def);
                }
                ApplicationInstance appInstance = new ApplicationInstance(instance, def);
                this.applicationInstances.put(PairValue.of(AgentSpawnedAppType.TEST_ENGINE, instance), appInstance);

            }
        }
    }

    /**
     * Some operations depend on the starting order of the app instances (the initial config file)
     * so this returns them in that order.
     *
     * @return list of instances in order of creation.
     */
    private List<ApplicationInstance> getCreationOrderApplicationInstances() {

        // Copies the values into a snapshot list, so instances added or removed during the sort do
        // not affect the result.
        List<ApplicationInstance> list = new ArrayList<ApplicationInstance>(this.applicationInstances.values());
        list.sort(new Comparator<ApplicationInstance>() {
            @Override
            public int compare(ApplicationInstance a1, ApplicationInstance a2) {
                return Integer.compare(a1.getCreationOrderNumber(), a2.getCreationOrderNumber());
            }
        });

        return list;
    }
}
