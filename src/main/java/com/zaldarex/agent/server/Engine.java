/*
 * Manages one engine process spawned by the agent. It fetches a project as a tar from the server
 * ingress, extracts it, and launches the engine with arguments and environment built from the
 * first execution's deployment data. It then drives stub executions on that engine by sending run,
 * update and stop messages. Callers add executions through addExecutionIfCompatible, which accepts
 * only those whose deployment settings match, and they mark stops or queue updates. update() then
 * schedules the single Updator, which acts on the volatile currentState, while messages from the
 * engine set the state to READY or FAILED and record each execution's status, memory figures and
 * process details.
 */
package com.zaldarex.agent.server;

import com.ghc.appfactory.messages.StartApplicationRequest;
import com.ghc.appfactory.messages.StartApplicationResponse;
import com.ghc.common.app.nls.GHMessages;
import com.ghc.config.SimpleXMLConfig;
import com.ghc.licence.AgentSpawnedAppType;
import com.ghc.licence.Product;
import com.ghc.utils.FileUtilities;
import com.ghc.utils.PairValue;
import com.zaldarex.agent.Agent;
import com.zaldarex.agent.ApplicationInstance;
import com.zaldarex.agent.ProjectDetails;
import com.zaldarex.agent.ReturnCode;
import com.zaldarex.agent.filesystem.TempFileCleaner;
import com.zaldarex.agent.processes.ApplicationProcess;
import com.zaldarex.agent.processes.ProcessExitListener;
import com.zaldarex.agent.rtcp.Deployer;
import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.MessageReceiver;
import com.zaldarex.comms.api.MessageSender;
import com.zaldarex.comms.catalog.CloseWorkspace;
import com.zaldarex.comms.catalog.EngineDetails;
import com.zaldarex.comms.catalog.EngineMemoryUsage;
import com.zaldarex.comms.catalog.EngineRunResource;
import com.zaldarex.comms.catalog.EngineRunResourceResponse;
import com.zaldarex.comms.catalog.EngineStopExecutionResponse;
import com.zaldarex.comms.catalog.EngineStopExecutions;
import com.zaldarex.comms.catalog.EngineUpdateResource;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.ProjectEvent.EventType;
import com.zaldarex.comms.catalog.ResponseCode;
import com.zaldarex.comms.catalog.beans.EngineResponseCode;
import com.zaldarex.comms.catalog.beans.Property;
import com.zaldarex.comms.tcp.SocketServer;
import com.zaldarex.vie.comms.apiagent.ApiAgent.DatasetOverride;
import com.zaldarex.vie.comms.apiagent.ApiAgent.ExecutionStatus.Status;
import com.zaldarex.vie.comms.apiagent.ApiAgent.RequiredExecution;
import com.hcl.onetestapi.otsclient.AutomationServerConnection;
import com.hcl.onetestapi.otsclient.AutomationServerHttpsClient;
import com.hcl.onetestapi.otsclient.OkHttpAutomationServerConnection;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Request;
import okhttp3.Request.Builder;
import okhttp3.Response;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Serves as both the exit listener and the message receiver for its own process, since it passes
 * itself twice to startApplicationProcess. Either an exit or a closed connection removes it from
 * the manager.
 */
class Engine implements ProcessExitListener, MessageReceiver {
    /**
     * The state is INITIAL until the Updator deploys, DEPLOYING_PROJECT while downloading, and
     * STARTING after extraction until a PROJECT_OPENED event sets READY. While in FAILED,
     * TERMINATING or GONE, addExecutionIfCompatible refuses new executions.
     */
    static enum EngineState {
        DEPLOYING_PROJECT,FAILED, GONE, INITIAL, READY, STARTING, TERMINATING;
    }

    /**
     * Pairs a requested execution with its latest status and error text. Reads and writes
     * synchronize on the instance, so getStatus returns a status and error that were set together.
     */
    class ControlledExecution {
        private String error;

        final RequiredExecution execution;

        /**
         * Stays PENDING until a run response arrives or a failure is recorded.
         */
        private Status status = Status.PENDING;

        private ControlledExecution(RequiredExecution execution) {
            this.execution = execution;
        }
        
        synchronized PairValue<Status, String> getStatus() {
            return PairValue.of(status, error);
        }

        /**
         * A null status is ignored, so the previous status stays, and the error text is never
         * touched here.
         */
        synchronized void setStatus(Status s) {
            if (s != null) {
                this.status = s;
            }
        }
        
        /**
         * Sets status and error together; a null status changes neither, so an error is never
         * recorded without a status.
         */
        synchronized void setStatus(Status s, String error) {
            if (s != null) {
                this.status = s;
                this.error = error;
            }
        }
    }

    /**
     * Runs on updateExecutor, which has at most one thread and an unbounded queue, and run is
     * synchronized, so passes never overlap. Each update() call queues one pass, which acts on
     * whatever state it finds when it runs.
     */
    private class Updator implements Runnable {
        
        @Override
        public synchronized void run() {
            
            switch (currentState) {
            
            case INITIAL:
                // Deploys only once something waits to start; the constructor queues the first
                // execution here unless instance creation failed.
                if (!pendingStart.isEmpty()) {
                    deploy();
                }
                break;
                
            case READY:
                // Runs are sent before updates and stops. An execution marked for stopping while
                // still pending was already taken out of pendingStart by markExecutionForStopping,
                // so it gets only a stop.
                runPendingResources();
                updateExecutions();
                stopPendingResources();
                break;
                
            case STARTING:
                long now = System.currentTimeMillis();
                long timeSpentStarting = now - Engine.this.startTime;
                long timeSinceLastWarning = now - Engine.this.lastStartTimeWarning;
                
                // Warns at most once per interval after start-up passes two minutes. Example:
                // starting at 0, a pass at 150 s logs, because lastStartTimeWarning was -1, and
                // records 150 s. The next warning needs a pass after 270 s, and the elapsed time
                // is reported in whole seconds.
                if (timeSpentStarting > START_TIME_WARNING_INTERVAL &&
                        timeSinceLastWarning > START_TIME_WARNING_INTERVAL) {
                    Engine.this.lastStartTimeWarning = now;
                    
                    LOGGER.warning(MessageFormat.format(GHMessages.Engine_longTimeToStart,
                            Engine.this.instanceId, timeSpentStarting / 1000));
                }
                break;
                
            default:
                break; // Do nothing
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(Engine.class.getName());

    private static final String PROJECT_ID_ATTR = "uuid";

    private static final String PROJECT_NAME_ATTR = "name";

    /**
     * Two minutes, or 120000 ms, used both as the slow-start threshold and as the minimum gap
     * between repeated warnings.
     */
    private static final long START_TIME_WARNING_INTERVAL = TimeUnit.MINUTES.toMillis(2);
    
    /**
     * Lock that keeps moves to FAILED or TERMINATING in step with additions, removals and idle
     * tracking in executionIdToExecution.
     */
    private final Object addRemove = new Object();

    private final Agent agent;

    private final ApplicationInstance appInstance;

    /**
     * Volatile so the Updator and message threads see each transition; changes that must line up
     * with execution additions also take addRemove.
     */
    private volatile EngineState currentState = EngineState.INITIAL;

    /**
     * Stays -1 until deploy finishes extracting the project.
     */
    private volatile long startTime = -1;
    
    private volatile long lastStartTimeWarning = -1;

    /**
     * Built from the first execution; every deploy step and every compatibility check reads from
     * it.
     */
    private final EngineDeploymentData deploymentData;

    private final Map<String, ControlledExecution> executionIdToExecution = new ConcurrentHashMap<>();

    /**
     * Holds the time the last execution was purged, or -1 once an execution is added;
     * terminateIfIdle counts idle time only when this is positive.
     */
    private volatile long idleStart = -1;

    private final URI ingressUri;

    private final String instanceId;

    private final String instanceName;

    private final EngineManager manager;

    /**
     * Filled in by an EngineDetails message and null until one arrives, like logsDirectory.
     */
    private volatile String osProcessId;

    private volatile String logsDirectory;

    /**
     * Execution ids waiting for an EngineRunResource. Each id is removed atomically when sent, so
     * its run goes out at most once.
     */
    private final Set<String> pendingStart = ConcurrentHashMap.newKeySet();

    private final Set<String> pendingStop = ConcurrentHashMap.newKeySet();

    private final RTCPSSLConfiguration sslConfig;

    /**
     * With core size 0, maximum 1 and an unbounded queue, the pool never grows past one thread,
     * and that thread ends after a minute with no work.
     */
    private final Executor updateExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

    private final Updator updator;

    /**
     * Filled by addUpdatedExecution and drained by updateExecutions on the next READY pass.
     */
    private final ConcurrentLinkedQueue<RequiredExecution> updatesToProcess = new ConcurrentLinkedQueue<>();

    /**
     * Zero or less means no limit on executions per engine; minFreeBytesForAddingStub likewise
     * disables the memory check unless it is positive.
     */
    private final int maxStubs;
    
    private final long minFreeBytesForAddingStub;

    /**
     * Set by EngineMemoryUsage messages or setMaxMemory; it stays zero until known, and zero
     * disables the free-memory check.
     */
    private volatile long maxMemory;
    
    private volatile long consumedMemory;
    
    /**
     * Registers the first execution before creating the application instance. If creation fails,
     * that execution is marked LAUNCH_FAILED and the engine is left FAILED with a null
     * appInstance. Only on success is the execution queued in pendingStart, for the first Updator
     * pass to deploy.
     */
    Engine(Agent agent, EngineManager manager, RTCPSSLConfiguration sslConfig, URI ingressUri, RequiredExecution firstExecution,
                    String instanceName, String instanceId, int maxStubs, long minFreeBytesForAddingStub) {
        this.agent = agent;
        this.manager = manager;
        this.sslConfig = sslConfig;
        this.ingressUri = ingressUri;
        this.deploymentData = new EngineDeploymentData(firstExecution);
        this.instanceName = instanceName;
        this.instanceId = instanceId;
        this.maxStubs = maxStubs;
        this.minFreeBytesForAddingStub = minFreeBytesForAddingStub;
        this.updator = new Updator();
        ControlledExecution ce = new ControlledExecution(firstExecution);
        this.executionIdToExecution.put(firstExecution.getId(), ce);
        boolean created = agent.createApplicationInstance(AgentSpawnedAppType.RUN_TESTS, instanceName);
        if (!created) {
            LOGGER.severe("Failed to create application instance");
            this.currentState = EngineState.FAILED;
            ce.setStatus(Status.LAUNCH_FAILED);
            this.appInstance = null;
            return;
        }
        // Creation is checked twice: first the create call's result, then that the lookup by type
        // and name returns an instance.
        this.appInstance = agent.getApplicationInstance(AgentSpawnedAppType.RUN_TESTS, instanceName);
        if (this.appInstance == null) {
            LOGGER.severe("Failed to create application instance");
            this.currentState = EngineState.FAILED;
            ce.setStatus(Status.LAUNCH_FAILED);
            return;
        }
        this.pendingStart.add(firstExecution.getId()); 
    }

    /**
     * Accepts a new execution only if every check passes. It needs room under the stub limit,
     * enough free memory, and the same secrets collection and assets. Both sides must be API stubs
     * for the same user with equal dataset overrides, variables and environment variables, and
     * matching VM arguments, with no execution already running the same resource in the same
     * environment. On success it clears the idle mark and queues the id to start; any failed check
     * returns false and changes nothing.
     */
    boolean addExecutionIfCompatible(RequiredExecution execution) {
        
        // Determine if other stubs can be run in engine instanced for new execution
        if (maxStubs > 0 && executionIdToExecution.size() >= maxStubs) {
            LOGGER.finest(new StringBuilder("Engine ").append(instanceId).append(
                " is running maximum allowed number of stubs: ").append(maxStubs).toString());
            return false;
        }
        
        // Check if is minimum memory available for running another stub, if required memory set
        if (minFreeBytesForAddingStub > 0 && maxMemory > 0 &&
                (maxMemory - consumedMemory) < minFreeBytesForAddingStub) {
            // Example: a 1024 MB maximum with 900 MB consumed leaves 124 MB, which is under a 256
            // MB minimum, so the execution is refused and the free amount logged.
            LOGGER.finest(new StringBuilder("Engine ").append(instanceId).append(
                " does not have required free memory for running additional stubs. Memory available: ").append(
                    maxMemory - consumedMemory).toString());
            return false;
        }
        
        // Objects.equals treats two nulls as equal; the request's value goes through emptyToNull
        // before the comparison, as does the assets identifier below.
        if (!Objects.equals(deploymentData.getSecretsCollectionName(),
                        EngineDeploymentData.emptyToNull(execution.getSecretsCollectionName()))) {
            return false;
        }

        if (!Objects.equals(deploymentData.getAssetsIdentifier(),
                        EngineDeploymentData.emptyToNull(execution.getAssetsIdentifier()))) {
            return false;
        }

        // Sharing is limited to API stubs. If either side is another asset type, or the deployed
        // user id is null or differs, the execution needs its own engine.
        if ("APISTUB".equals(deploymentData.getAssetType()) && "APISTUB".equals(execution.getAssetType())) {
            if (deploymentData.getUserId() != null && deploymentData.getUserId().equals(execution.getUserId())) {
                
                // Overrides are compared as source-to-replacement maps, so their order does not
                // matter, and a repeated source id keeps its last replacement.
                Map<String, String> datasetOverridesMap = new HashMap<>();
                
                for (DatasetOverride override : deploymentData.getDatasetsOverridesList()) {
                    datasetOverridesMap.put(override.getSourceModelId(), override.getReplacementId());
                }
                
                Map<String, String> requiredDatasetOverridesMap = new HashMap<>();
                
                for (DatasetOverride override : execution.getDatasetsOverridesList()) {
                    requiredDatasetOverridesMap.put(override.getSourceModelId(), override.getReplacementId());
                }
                
                if (!datasetOverridesMap.equals(requiredDatasetOverridesMap)) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        
        // Variables and user environment variables must match exactly as maps.
        Map<String, String> variablesMap = deploymentData.getVariables();
        
        Map<String, String> requiredVariablesMap = EngineDeploymentData.propertiesToMap(execution.getVariablesList());
        
        if (!variablesMap.equals(requiredVariablesMap)) {
            return false;
        }

        Map<String, String> envVarsMap = deploymentData.getUserEnvironmentVariables();
        
        Map<String, String> requiredEnvVarsMap = EngineDeploymentData.propertiesToMap(execution.getUserEnvironmentVariablesList());
        
        if (!envVarsMap.equals(requiredEnvVarsMap)) {
            return false;
        }
        
        // Check if there's an Xmx in the required args and in the launch args
        List<String> launchVMArgsLocal = new ArrayList<>(deploymentData.getVmArgsList());
        List<String> compareVMArgs = new ArrayList<>(execution.getVmArgsList());
        
        // Only the first -Xmx of each list is examined. A request that sets a heap size joins only
        // an engine launched with the same one, while a request without one can join an engine
        // that has one.
        Optional<String> launchXmx = launchVMArgsLocal.stream().filter(a -> a.startsWith("-Xmx")).findFirst();
        Optional<String> compareXmx = compareVMArgs.stream().filter(a -> a.startsWith("-Xmx")).findFirst();
        
        if (compareXmx.isPresent() && !launchXmx.isPresent()) {
            return false;
        }
        
        if (launchXmx.isPresent() && compareXmx.isPresent()) {   
            if (!launchXmx.get().equals(compareXmx.get())) {
                return false;
            }
        }

        // With that heap option removed from both lists, the remaining arguments are compared as
        // sets, ignoring order and duplicates. Example: [-Xmx2g, -Da=1] and [-Da=1, -Xmx2g] match,
        // while [-Da=1] against [-Da=1, -Db=2] does not.
        if (launchXmx.isPresent()) {
            launchVMArgsLocal.removeIf(a -> launchXmx.get().equals(a));
        }
        
        if (compareXmx.isPresent()) {
            compareVMArgs.removeIf(a -> compareXmx.get().equals(a));
        }
        
        HashSet<String> launchSet = new HashSet<>(launchVMArgsLocal);
        HashSet<String> compareSet = new HashSet<>(compareVMArgs);
        
        if (!launchSet.equals(compareSet)) {
            return false;
        }
        
        // Refuses a second run of the same resource in the same environment on this engine, and
        // logs a warning.
        for (ControlledExecution ce : executionIdToExecution.values()) {
            if (ce.execution.getResourceId().equals(execution.getResourceId()) &&
                            ce.execution.getEnvironmentName().equals(execution.getEnvironmentName())) {
                LOGGER.warning(MessageFormat.format(GHMessages.Engine_stubAlreadyRunning,
                        execution.getResourceId(),
                        execution.getEnvironmentName(),
                        instanceId));
                return false;
            }
        }
        
        // The state is rechecked under the lock, so an engine moving to FAILED, TERMINATING or
        // GONE cannot take an execution between the check and the put. Clearing idleStart stops
        // terminateIfIdle from closing the engine.
        synchronized (addRemove) {
            EngineState state = this.currentState;
            if (state == EngineState.FAILED || state == EngineState.TERMINATING || state == EngineState.GONE) {
                return false;
            }
            this.idleStart = -1;
            this.executionIdToExecution.put(execution.getId(), new ControlledExecution(execution));
        }
        // Queued outside the lock; nothing is deployed or sent until update() schedules a pass.
        this.pendingStart.add(execution.getId());
        return true;
    }

    /**
     * Only queues the execution; the update is sent on a later READY pass of the Updator.
     */
    void addUpdatedExecution(RequiredExecution execution) {
        this.updatesToProcess.add(execution);
    }
    
    /**
     * Skips null, so failure paths can call it even when no directory was made.
     */
    private void cleanUpProjectDirectory(Path projectDirectory) {
        if (projectDirectory != null) {
            TempFileCleaner.getInstance().cleanupEngineDirectory(projectDirectory);
        }
    }

    /**
     * Any end of the control connection, expected or not, removes the engine from the manager.
     */
    @Override
    public void connectionEnded(boolean expected) {
        manager.removeEngine(this);
    }

    @Override
    public void connectionStarted() {
    }

    /**
     * Writes the properties to a new temporary file inside the project directory and returns its
     * absolute path. It returns null if creating or writing failed, and the file is marked for
     * deletion when the JVM exits.
     */
    private String createInputPropertiesFile(File projectDir, Properties inputProperties) {
        File inputPropertiesFile = null;
        FileOutputStream out = null;
        try {
            inputPropertiesFile = File.createTempFile("input", ".properties", projectDir);
            out = new FileOutputStream(inputPropertiesFile);
            inputProperties.store(out, "---No Comment---");
        } catch (IOException e) {
            LOGGER.severe(MessageFormat.format("An error occurred whilst creating an input properties file: {0}", e));
            // Null here makes the method return null, which the caller turns into
            // INPUT_PROPS_FAILED.
            inputPropertiesFile = null;
        } finally {
            // The stream is closed in finally, so it closes after a failed store as well; a close
            // failure is only logged and does not change the result.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LOGGER.severe(MessageFormat.format(
                        "Failed to close input properties temporary file writer due to {0}", e));
            }
        }

        if ((inputPropertiesFile != null) && inputPropertiesFile.exists()) {
            inputPropertiesFile.deleteOnExit();
            return inputPropertiesFile.getAbsolutePath();
        }

        return null;
    }

    /**
     * Called by the Updator in INITIAL. It downloads and extracts the project, moves to STARTING,
     * checks the project file exists, reads its name and launches the engine process. Each failure
     * moves the engine to FAILED and marks all its executions LAUNCH_FAILED, while READY comes
     * later from a PROJECT_OPENED message.
     */
    private void deploy() {
        
        currentState = EngineState.DEPLOYING_PROJECT;
        
        // One process id from the agent names the temporary directory, fills the spawnId in the
        // control URL and is passed to the started process.
        int pid = agent.getNextProcessId(); 
        
        // Splits the project path into the part kept under the extracted directory and a regex
        // prefix that is stripped from tar entry names.
        PairValue<String, String> processedGhp = processGhpValue(deploymentData.getGhp());

        String ghp = processedGhp.getFirst();
        String prefixExprToRemove = processedGhp.getSecond();
        
        Path projectDirectory = null;
        try {
            projectDirectory = downloadProject(pid, prefixExprToRemove);
        } catch (Exception e) {
            String error = new StringBuilder("Failed to extract project due to exception: ").append(e)
                    .toString();
            LOGGER.severe(error);
            handleDeployFailure(error);
            return;
        }
        
        // The start time is set before the state changes, so the slow-start warning measures from
        // the end of extraction.
        startTime = System.currentTimeMillis();
        
        currentState = EngineState.STARTING;
       
        // ghp is now relative to the extracted directory, with its leading folders dropped to
        // match the stripped entry names.
        Path projectFileName = projectDirectory.resolve(ghp);
        
        if (!projectFileName.toFile().exists()) {
            String error = GHMessages.Engine_noGhp;
            LOGGER.severe(error);
            cleanUpProjectDirectory(projectDirectory);
            handleDeployFailure(error);
            return;
        }

        // A failure to read the file is printed and leaves the map without entries, so the project
        // name logged below may be null.
        Map<String, String> info = getInfoFromProjectFile(projectFileName);

        ReturnCode result = startApplicationProcessForInstance(projectDirectory, projectFileName, pid);

        // A non-zero code, including INPUT_PROPS_FAILED when the input properties file could not be
        // written, removes the extracted project directory and fails the engine's executions.
        if (result.code != 0) {
            cleanUpProjectDirectory(projectDirectory);
            handleDeployFailure(result.errorMessage);
        } else {        
            String projectName = info.get(PROJECT_NAME_ATTR);
            LOGGER.finest(new StringBuilder(" Deployed project ").append(projectName)
                            .append(" to engine: ")
                            .append(instanceId).toString());
        }
    }

    /**
     * Uses the server ingress to retrieve the project tar and untars it on disk
     * 
     *
     * @param pid temporary process ID for this agent scope
     * @param prefixExprToRemove String prefix to remove from file name after extraction
     * @return {@link Path} to the temporary directory
     * @throws Exception if there was an error during the request/response or during the untar
     */
    private Path downloadProject(int pid, String prefixExprToRemove) throws Exception{
        // A new connection and client are made per download, and the token supplier reads the
        // offline token from the deployment data when the client asks for it.
        AutomationServerConnection conn = new OkHttpAutomationServerConnection(sslConfig);
        AutomationServerHttpsClient serverClient = new AutomationServerHttpsClient(
            conn, 
            ingressUri.toASCIIString(),
            () -> deploymentData.getOfflineToken()
        );

        // Requests a tar stream from the project URL held in the deployment data.
        Builder request = new Request.Builder().url(deploymentData.getProjectUrl())
            .header("Accept", "application/tar")
            .get();

        try {
            // try-with-resources closes the response once extraction finishes or fails.
            try (Response response = serverClient.sendRequest(request.build())) {
                int status = response.code();
                // Any status of 400 or more aborts before a directory is created.
                if(status >= 400){
                    // In case of error, throw
                    throw new IOException("Error retrieving project data: " + status);
                }

                Path engineProcessDir = agent.createEngineTemporaryDirectoryIfDoesNotExist(pid);
                
                Path projectFile = engineProcessDir.resolve("project");
                // createDirectory fails if the project folder already exists in this process
                // directory, and the deploy then fails.
                Files.createDirectory(projectFile);
                
                LOGGER.log(Level.INFO, new StringBuilder("Extracting project to temporary directory: ")
                                .append(projectFile.toString()).toString());
                untar(response.body().byteStream(), projectFile.toFile(), prefixExprToRemove);
                return projectFile;
            }
        } catch (Exception e) {
            LOGGER.severe(new StringBuilder("Error getting project from url: ")
                .append(deploymentData.getProjectUrl()).toString());
            throw e;
        }
    }

    ApplicationInstance getApplicationInstance() {
        return appInstance;
    }
    
    /**
     * Returns the live view of the concurrent map, so it reflects later additions and purges.
     */
    Collection<ControlledExecution> getExecutions() {
        return executionIdToExecution.values();
    }

    String getId() {
        return instanceId;
    }

    /**
     * Reads the project's uuid and name attributes with SimpleXMLConfig; on an exception the map
     * keeps only what was put before it.
     */
    private Map<String, String> getInfoFromProjectFile(Path strProjectFile) {
        Map<String, String> m = new HashMap<>();
        SimpleXMLConfig sc = new SimpleXMLConfig();
        try {
            sc.loadFromFile(strProjectFile.toString());
            m.put(PROJECT_ID_ATTR, sc.getString(PROJECT_ID_ATTR));
            m.put(PROJECT_NAME_ATTR, sc.getString(PROJECT_NAME_ATTR));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return m;
    }

    String getOsProcessId() {
        return osProcessId;
    }
    
    String getLogsDirectory() {
        return logsDirectory;
    }
    
    /**
     * Holds addRemove so no execution can be added between setting FAILED and marking each current
     * execution LAUNCH_FAILED with the same error.
     */
    public void handleDeployFailure(String error) {
        synchronized (addRemove) {
            currentState = EngineState.FAILED;
            executionIdToExecution.values().stream().forEach(execution -> execution.setStatus(Status.LAUNCH_FAILED, error));
        }
        return;
    }
    
    /**
     * The stop is still sent on the next READY pass, even when removing the id from pendingStart
     * means no run was ever sent.
     */
    void markExecutionForStopping(String executionId) {
        pendingStop.add(executionId);
        //if it is still pending start then remove. Waste of time to start then stop.
        pendingStart.remove(executionId);
    }

    /**
     * Dispatches engine messages by type. Details and memory figures are stored, project events
     * decide READY or FAILED, and run and stop responses set the status of the matching execution.
     * Responses for unknown or purged ids are ignored.
     */
    @Override
    public void messageReceived(Message message, MessageSender replySender) {
        
        if (message instanceof EngineDetails) {
            EngineDetails details = (EngineDetails) message;
            this.osProcessId = details.getOsProcessId();
            this.logsDirectory = details.getLogsDirectory();
        } else if (message instanceof EngineMemoryUsage) {
            EngineMemoryUsage usage = (EngineMemoryUsage) message;
            this.maxMemory = usage.getMaxMemory();
            this.consumedMemory = usage.getConsumedMemory();
        } else if (message instanceof ProjectEvent) {
            ProjectEvent event = (ProjectEvent) message;
            if (event.getEventType() == EventType.PROJECT_OPENED) {
                // READY alone does nothing until the scheduled pass sends the pending runs.
                currentState = EngineState.READY;
                update();
            } else if (event.getEventType() == EventType.PROJECT_FAILED) {
                // Just kill this engine.
                synchronized (addRemove) {
                    currentState = EngineState.FAILED;
                }
                // The engine is removed from the manager before CloseWorkspace is sent.
                manager.removeEngine(this);
                terminateNow();
                return;
            }
        } else if (message instanceof EngineRunResourceResponse) {
            EngineRunResourceResponse resp = (EngineRunResourceResponse) message;
            ControlledExecution ce = executionIdToExecution.get(resp.getExecutionId());
            if (ce != null) {
                // Any other response code leaves the status unchanged.
                if (resp.getResponseCode() == EngineResponseCode.OK) {
                    ce.setStatus(Status.STARTED);
                } else if (resp.getResponseCode() == EngineResponseCode.LAUCNH_ERROR) {
                    ce.setStatus(Status.LAUNCH_FAILED, resp.getError());
                } else if (resp.getResponseCode() == EngineResponseCode.ERROR) {
                    ce.setStatus(Status.ERROR, resp.getError());
                }
            }
        } else if (message instanceof EngineStopExecutionResponse) {
            EngineStopExecutionResponse resp = (EngineStopExecutionResponse) message;
            ControlledExecution ce = executionIdToExecution.get(resp.getExecutionId());
            if (ce != null) {
                // Every stop response that is not OK counts as ERROR.
                if (resp.getResponseCode() == ResponseCode.OK) {
                    ce.setStatus(Status.STOPPED);
                } else {
                    ce.setStatus(Status.ERROR, resp.getError());
                }
            }
        }
    }

    /**
     * A process exit removes the engine the same way a lost connection does.
     */
    @Override
    public void processExited(ApplicationProcess process) {
        manager.removeEngine(this);
    }

    /**
     * Keeps the last two path segments as the project file path and turns any leading segments
     * into an anchored regex with escaped slashes. Example: a/b/proj/p.ghp gives proj/p.ghp and
     * ^a\/b\/. With two segments or fewer, the path comes back unchanged with a null prefix.
     */
    static PairValue<String, String> processGhpValue(String ghp) {
        String[] parts = ghp.split("/");
        if (parts.length > 2) {
            StringBuilder prefixSb = new StringBuilder();
            StringBuilder ghpSb = new StringBuilder();
            for(int i = 0; i < parts.length; i++){
                if (i < parts.length - 2) {
                    prefixSb.append(parts[i]).append("/");
                } else if(i == parts.length - 1){
                    ghpSb.append(parts[i]);
                } else {
                    ghpSb.append(parts[i]).append("/");
                }
            }
            String prefixExpr = new StringBuilder("^")
                .append(prefixSb.toString().replace("/", "\\/"))
                .toString();

            return PairValue.of(ghpSb.toString(), prefixExpr);
        }
        return PairValue.of(ghp, null);
    }

    /**
     * Removes the execution from the map and both pending sets under addRemove; when the last one
     * goes, the idle clock starts for terminateIfIdle.
     */
    void purge(String executionId) {
        synchronized (addRemove) {
            executionIdToExecution.remove(executionId);
            pendingStart.remove(executionId);
            pendingStop.remove(executionId);
            if (this.executionIdToExecution.isEmpty()) {
                LOGGER.info(MessageFormat.format(GHMessages.Engine_engineIdle, instanceId));
                this.idleStart = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Works on a snapshot of pendingStart and sends an id only if this call removes it, so an id
     * taken out concurrently by markExecutionForStopping is skipped. Each EngineRunResource uses
     * the execution id in two fields and copies the pass-through, response-time and stub
     * properties. A send failure marks only that execution LAUNCH_FAILED, and the rest are still
     * sent.
     */
    private synchronized void runPendingResources() {
        Set<String> toStart = new HashSet<>(pendingStart);
        for (String id : toStart) {
            boolean removed = pendingStart.remove(id);
            if (removed) {
                ControlledExecution ce = executionIdToExecution.get(id);
                // An id whose execution was already purged is dropped without a message.
                if (ce != null) {
                    RequiredExecution execution = ce.execution;
                    try {
                        EngineRunResource message = new EngineRunResource(
                            id,
                            execution.getResourceId(),
                            execution.getAssetType(),
                            execution.getEnvironmentName(),
                            id,
                            execution.getResultId());
                        List<com.zaldarex.comms.catalog.beans.PassThroughConfig> passThroughConfigs = new ArrayList<>();
                        ce.execution.getPassThroughConfigsList().stream()
                            .forEach(config -> {
                                com.zaldarex.comms.catalog.beans.PassThroughConfig ptc = new com.zaldarex.comms.catalog.beans.PassThroughConfig();
                                // Each text field goes through emptyToNull before it is set on the
                                // bean.
                                ptc.setBehaviour(EngineDeploymentData.emptyToNull(config.getBehaviour()));
                                ptc.setSwitchId(EngineDeploymentData.emptyToNull(config.getSwitchId()));
                                ptc.setTransportType(EngineDeploymentData.emptyToNull(config.getTransportType()));
                                List<Property> properties = new ArrayList<>();
                                config.getPropertiesList().stream().forEach(p -> properties.add(new Property(p.getKey(), p.getValue())));
                                ptc.setProperties(properties);
                                passThroughConfigs.add(ptc);
                            });

                        message.setPassThroughConfigs(passThroughConfigs);
                        
                        List<com.zaldarex.comms.catalog.beans.ResponseTimeConfig> responseTimeConfigs = new ArrayList<>();
                        ce.execution.getResponseTimeConfigsList().stream()
                            .forEach(config -> {
                                com.zaldarex.comms.catalog.beans.ResponseTimeConfig rtc =
                                    new com.zaldarex.comms.catalog.beans.ResponseTimeConfig();
                                rtc.setKey(EngineDeploymentData.emptyToNull(config.getKey()));
                                List<Property> properties = new ArrayList<>();
                                config.getPropertiesList().stream().forEach(p -> properties.add(new Property(p.getKey(), p.getValue())));
                                rtc.setProperties(properties);
                                responseTimeConfigs.add(rtc);
                            });
                        
                        message.setResponseTimeConfigs(responseTimeConfigs);
                        
                        List<Property> stubProperties = new ArrayList<>();
                        ce.execution.getStubPropertiesList().stream().forEach(p -> stubProperties.add(new Property(p.getKey(), p.getValue())));
                        message.setStubProperties(stubProperties);
                        
                        sendMessageToEngine(message);
                    } catch (IOException | MessageProcessingException e) {
                        String error = new StringBuilder(GHMessages.Engine_9).append(instanceId).append(" : ").append(e).toString();
                        LOGGER.severe(error);
                        ce.setStatus(Status.LAUNCH_FAILED, error);
                    }
                }
            }
        }
    }
    
    /**
     * All traffic to the engine process goes through the application instance created in the
     * constructor.
     */
    private boolean sendMessageToEngine(Message message) throws IOException, MessageProcessingException {
        return appInstance.sendMessageToProcess(message);
    }
    
    void setConsumedMemory(long consumedMemory) {
        this.consumedMemory = consumedMemory;
    }
    
    void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }
    
    /**
     * Sets the state without taking the addRemove lock.
     */
    void setState(EngineState state) {
        this.currentState = state;
    }
    
    /**
     * Builds the engine's command line and environment from the deployment data, asks the agent to
     * start it, and returns the agent's status and error text. The engine registers itself as both
     * exit listener and message receiver.
     */
    private ReturnCode startApplicationProcessForInstance(Path projectDir, Path projectFile, int pid) {
        
        List<String> args = new ArrayList<>();
        args.add("-noHTTP");
        args.add("-project");
        args.add(projectFile.toString());
        args.add("-environment");
        args.add(deploymentData.getEnvironmentName());
        args.add("-agentId");
        args.add(agent.getAgentId());
        args.add("-instanceName");
        args.add(instanceName);
        args.add("-instanceUUID");
        args.add(instanceId);
        args.add("-controlledBy");
        // The engine connects back over loopback to this agent's socket server, and spawnId
        // carries the pid used for the temporary directory.
        args.add(
            new StringBuilder("tcp://")
                .append("127.0.0.1:")
                .append(SocketServer.getInstance().getPort())
                .append("/?type=server&spawnId=")
                .append(pid)
            .toString()   
        );
        // -remoteWorkspace is a flag that takes no value.
        args.add("-remoteWorkspace");
        
        Properties inputProperties = new Properties();
        inputProperties.putAll(deploymentData.getVariables());
        
        // Variables reach the engine only through a temporary properties file. If that file cannot
        // be written, the launch is abandoned with code INPUT_PROPS_FAILED.
        if (!inputProperties.isEmpty()) {
            String inputPropertiesFile = createInputPropertiesFile(projectDir.toFile(), inputProperties);
            if (inputPropertiesFile == null) {
                return new ReturnCode(Deployer.INPUT_PROPS_FAILED, GHMessages.DeployHelper_couldntCreateInputFile);
            }
            args.add("-input");
            args.add(inputPropertiesFile);
        }
        
        // A null secrets collection leaves out -secrets.
        if (deploymentData.getSecretsCollectionName() != null) {
            args.add("-secrets");
            args.add(deploymentData.getSecretsCollectionName());
        }

        Map<String, String> environmentVariables = new HashMap<>();
        environmentVariables.putAll(deploymentData.getUserEnvironmentVariables());
        // Set after the user's variables, so user entries with the same keys are overwritten by
        // these fixed values.
        environmentVariables.put(ServerExecutionEnvVars.SERVER_ENGINE, "true");
        // pass in the agent's tier config location into the environment
        if (agent.getConfigLocation() != null) {
            environmentVariables.put(ServerExecutionEnvVars.SERVER_ENGINE_AGENT_CONFIG, agent.getConfigLocation());
        }
        // pass in the STUB_METRICS_CISTERNA_CONFIG environment variable
        String stubMetricsConfig = deploymentData.getGeneralPropertiesList().get(ServerExecutionEnvVars.STUB_METRICS_CONFIGURATION);
        if (stubMetricsConfig != null) {
            environmentVariables.put(ServerExecutionEnvVars.STUB_METRICS_CONFIGURATION, stubMetricsConfig);
        }
        environmentVariables.put(ServerExecutionEnvVars.INGRESS_URL, ingressUri.toString());
        environmentVariables.put(ServerExecutionEnvVars.PROJECT_ID, deploymentData.getProjectId());
        environmentVariables.put(ServerExecutionEnvVars.SPACE_ID, deploymentData.getSpaceId());
        environmentVariables.put(ServerExecutionEnvVars.STUBS_RUNTIME_ID, this.instanceId);
        // The offline token goes under one of two variable names, chosen by the product check.
        environmentVariables.put(Product.getProduct().isHCL() ?
                ServerExecutionEnvVars.OFFLINE_TOKEN_HCL : ServerExecutionEnvVars.OFFLINE_TOKEN_IBM, deploymentData.getOfflineToken());
        environmentVariables.put(Deployer.ENGINE_INSTANCE_NAME, instanceName);
              
        List<DatasetOverride> datasetsOverrides = deploymentData.getDatasetsOverridesList();
        
        // Overrides are flattened into one semicolon-joined list of source and replacement ids in
        // turn. Example: overrides s1 to r1 and s2 to r2 give s1;r1;s2;r2. Without overrides, any
        // IT_DATASETS from the user's variables is removed.
        if (!datasetsOverrides.isEmpty()) {
            List<String> overrides = new ArrayList<>();
            datasetsOverrides.stream()
                .forEach(datasetOverride -> {
                    overrides.add(datasetOverride.getSourceModelId());
                    overrides.add(datasetOverride.getReplacementId());
                });
            environmentVariables.put("IT_DATASETS", String.join(";", overrides));
        } else {
            environmentVariables.remove("IT_DATASETS");
        }

        // The VM arguments from the deployment data are passed on as they are.
        StartApplicationRequest sar = new StartApplicationRequest(appInstance.getAppName(), args.toArray(new String[args.size()]), deploymentData.getVmArgsList(), "");

        StartApplicationResponse response = agent.startApplicationProcess(
            appInstance,
            sar,
            new ProjectDetails(),
            pid,
            environmentVariables,
            this,
            this
        );

        return new ReturnCode(response.getStatus(), response.getErrorText());
    }
    
    /**
     * Drains pendingStop the same way runPendingResources drains pendingStart, then sends all
     * drained ids in one EngineStopExecutions with a random id. If the send fails, the ids are
     * logged and not queued again.
     */
    private synchronized void stopPendingResources() {
        
        Set<String> toStop = new HashSet<>(pendingStop);
        List<String> toSend = new ArrayList<>();
        
        for (String id : toStop) {
            boolean removed = pendingStop.remove(id);
            if (removed) {
                toSend.add(id);
            }
        }
        
        if (!toSend.isEmpty()) {
            try {
                sendMessageToEngine(new EngineStopExecutions(java.util.UUID.randomUUID().toString(), toSend));
            } catch (IOException | MessageProcessingException e) {
                LOGGER.severe(MessageFormat.format(GHMessages.Engine_errorMessageToEngine, instanceId, e));
            }
        }
    }

    /**
     * Moves to TERMINATING only when no executions remain, an idle time was recorded and it
     * exceeds the limit. Example: purged at 10000 ms with a 60000 ms limit, a call at 75000 ms
     * terminates, but one at 65000 ms returns. CloseWorkspace is sent outside the lock, and if
     * that fails the process is killed.
     */
    void terminateIfIdle(long maxAllowedIdleTime) {
        long now = System.currentTimeMillis();
        
        synchronized (addRemove) {
            if (this.executionIdToExecution.isEmpty() && (this.idleStart > 0) && (now - this.idleStart) > maxAllowedIdleTime) {
                this.currentState = EngineState.TERMINATING;
            } else {
                return;
            }
        }
        
        try {
            LOGGER.info(MessageFormat.format(GHMessages.Engine_terminateIdle, instanceId));
            sendMessageToEngine(new CloseWorkspace());
        } catch (IOException | MessageProcessingException e) {
            LOGGER.severe(MessageFormat.format(GHMessages.Engine_exceptionCloseWorkspace, instanceId, e));
            ApplicationProcess process = appInstance.getProcess();
            if (process != null) {
                process.kill();
            }
        }
    }
    
    /**
     * Follows the same closing steps as terminateIfIdle without the idle check, and is used when
     * the project fails to open.
     */
    private void terminateNow() {
        
        synchronized (addRemove) {
            this.currentState = EngineState.TERMINATING;
        }
        
        try {
            LOGGER.info(MessageFormat.format(GHMessages.Engine_terminateIdle, instanceId));
            sendMessageToEngine(new CloseWorkspace());
        } catch (IOException | MessageProcessingException e) {
            LOGGER.severe(MessageFormat.format(GHMessages.Engine_exceptionCloseWorkspace, instanceId, e));
            ApplicationProcess process = appInstance.getProcess();
            if (process != null) {
                process.kill();
            }
        }
    }
    
    /**
     * Drains updatesToProcess, sending one EngineUpdateResource per queued execution with its
     * response-time configs and stub properties. The next entry is polled before sending, so a
     * send failure does not end the loop.
     */
    private void updateExecutions() {
        
        RequiredExecution execution = updatesToProcess.poll();
        
        while(execution != null) {
            try {
                EngineUpdateResource message = new EngineUpdateResource(java.util.UUID.randomUUID().toString(), execution.getId());
                
                List<com.zaldarex.comms.catalog.beans.ResponseTimeConfig> responseTimeConfigs = new ArrayList<>();
                
                execution.getResponseTimeConfigsList().stream()
                    .forEach(config -> {
                        com.zaldarex.comms.catalog.beans.ResponseTimeConfig rtc =
                            new com.zaldarex.comms.catalog.beans.ResponseTimeConfig();
                        rtc.setKey(EngineDeploymentData.emptyToNull(config.getKey()));
                        List<Property> properties = new ArrayList<>();
                        config.getPropertiesList().stream().forEach(p -> properties.add(new Property(p.getKey(), p.getValue())));
                        rtc.setProperties(properties);
                        responseTimeConfigs.add(rtc);
                    });
                
                message.setResponseTimeConfigs(responseTimeConfigs);
                
                List<Property> stubProperties = new ArrayList<>();
                execution.getStubPropertiesList().stream().forEach(p -> stubProperties.add(new Property(p.getKey(), p.getValue())));
                message.setStubProperties(stubProperties);
                execution = updatesToProcess.poll();
                sendMessageToEngine(message);
            } catch (Exception e) {
                LOGGER.severe(MessageFormat.format(GHMessages.Engine_errorMessageToEngine, instanceId, e));
            }
        }
    }
    
    /**
     * Extracts each entry under baseDir after stripping the prefix regex from its name, and throws
     * IOException for any entry whose canonical path lies outside baseDir. Directories are created
     * as they are found. Files get their parent directories first and are then copied in 1 KB
     * chunks.
     */
    private void untar(InputStream is, File baseDir, String prefixExprToRemove) throws IOException {
        TarArchiveInputStream tais = new TarArchiveInputStream(
            new BufferedInputStream(is)
        );
        try {
            TarArchiveEntry entry = null;
            byte[] buf = new byte[1024];
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator makes the prefix test exact: with base /tmp/p, the path
            // /tmp/p2/x does not start with /tmp/p/ and is rejected.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

            while ((entry = tais.getNextTarEntry()) != null) {

                String name = entry.getName();
                if (prefixExprToRemove != null) {
                    // replaceFirst treats the prefix as a regex, and its ^ anchor limits removal
                    // to the start of the name.
                    name = name.replaceFirst(prefixExprToRemove, "");
                }

                File file = FileUtilities.createFromPath(baseDir, name.split("/"));
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                    throw new IOException("Tar entry is outside of the target directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();

                    OutputStream os = new BufferedOutputStream(
                        new FileOutputStream(file)
                    );
                    try {
                        int size = 0;
                        // read on the tar stream returns -1 at the end of the current entry, so
                        // this copies exactly one file.
                        while ((size = tais.read(buf, 0, buf.length)) != -1) {
                            os.write(buf, 0, size);
                        }
                    } finally {
                        os.close();
                    }
                }
            }
        } finally {
            tais.close();
        }
    }

    /**
     * Only schedules a pass and returns at once; the single updater thread runs it later.
     */
    void update() {
        updateExecutor.execute(updator);
        return;
    }

}
