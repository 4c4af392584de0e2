/*
 * Represents one named instance of an application definition. It builds the command line that
 * launches the application as a child process, or, in debug mode, the arguments for running it
 * inside the agent's own VM. It also tracks the process currently attached to it and the one
 * before. All reads and swaps of those two fields take one lock, and setProcess only replaces a
 * process that is absent, STOPPED or ERROR. Message sending, waiting and report building read the
 * state under that lock.
 */
package com.zaldarex.agent;

import com.ghc.licence.AgentSpawnedAppType;
import com.ghc.utils.StringUtils;
import com.zaldarex.agent.processes.ApplicationProcess;
import com.zaldarex.agent.processes.ApplicationProcess.State;
import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.catalog.CloseWorkspace;
import com.zaldarex.comms.tcp.SocketServer;
import com.zaldarex.vie.comms1.agent.AgentFactory;
import com.zaldarex.vie.comms1.agent.DeployedProject;
import com.zaldarex.vie.comms1.agent.Instance;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.greenhat.logging.jul.LoggingConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationInstance {

	private final static Logger LOGGER = LoggerFactory.getLogger(ApplicationInstance.class.getName());

	/**
	 * Guards currentProcess and previousProcess; it is re-entrant, so methods that already hold it
	 * can call getCurrentProcessState.
	 */
	private final Object applicationProcessLock = new Object();
	private ApplicationProcess currentProcess;
	private ApplicationProcess previousProcess;
	
	private final ApplicationDefinition definition;
    private final String instanceName;
    private final String appName;
    /**
     * Taken from the shared static counter at construction, so the first instance in the class
     * loader gets 0 and later ones get larger numbers.
     */
    private final int creationOrderNumber;

    /**
     * getAndIncrement is atomic, so instances constructed concurrently still get distinct order
     * numbers.
     */
    private static AtomicInteger instanceCounter = new AtomicInteger();

	public ApplicationInstance(final String instanceName, final ApplicationDefinition definition) {
        this.instanceName = instanceName;
		this.definition = definition;
		// A blank or null name is replaced only in appName: type name "X" with a null name gives
		// "X/default-instance", while getInstanceName still returns null.
		String name = instanceName;
		if(StringUtils.isBlankOrNull(name)) {
		    name = "default-instance";
		}
        appName = definition.getAppType().typeName()+ "/" + name;
        this.creationOrderNumber = instanceCounter.getAndIncrement();
	}

	public String getInstanceName() {
		return instanceName;
	}

    public int getCreationOrderNumber() {
        return creationOrderNumber;
    }

	public String getAppName() {
		return appName;
	}
	
	public AgentSpawnedAppType getType() {
		return definition.getAppType();
	}
	
	public String getDebugClassName() {
		return definition.getDebugClassName();
	}

	/**
	 * Builds the command in this order: the definition's args resolved for this process id and
	 * event URL, then the request args, then "-data" with the data directory, then optional
	 * "-configuration" and "-ghServerURL" pairs. How the JVM settings are added depends on the
	 * debug mode.
	 */
	public ProcessBuilder getProcessBuilder(final int processId, final String eventURL, String[] reqArgs,
			List<String> jvmOptions, Map<String, String> environmentVariables, String serverURL,
			Path dataDir, Path configDir, Path tmpDir, DebugMode debugMode) {
		
		List<String> args = new ArrayList<>();
		for(ApplicationConfigArg configArg : definition.getArgs()) {
			args.add(configArg.getValue(processId, eventURL));
		}
		args.addAll(Arrays.asList(reqArgs));
		args.add("-data");
		args.add(dataDir.toString());
		if(configDir != null) {
			args.add("-configuration");
			args.add(configDir.toString());
		}
		
		if(serverURL != null) {
			args.add("-ghServerURL");
			args.add(serverURL);
		}
		
		// In ENHANCED mode each setting is inserted at index 1, after the first argument. Since
		// "-data" is always added, the list has at least two entries. With jvmOptions [A, B], the
		// result after the first argument is eclipse.application, agent.spawned, the logging
		// config, tmpdir, B, A.
		if (debugMode.getMode() == DebugMode.Mode.ENHANCED) {
			if (jvmOptions != null) {
				for (String jvmOption : jvmOptions) {
					args.add(1, jvmOption);			// inserted at index 1, so they end up in reverse order
				}
			}
			args.add(1, "-Djava.io.tmpdir="+tmpDir.toString());
			File loggingProperties = LoggingConfig.getLoggingFileLocation(null, false);
			if (loggingProperties != null) {
				// Drops any logging-config property already in the list, quoted or not, including
				// one passed in jvmOptions. Only the one inserted next remains.
				args.removeIf(arg -> arg.startsWith("-Djava.util.logging.config.file=") || arg.startsWith("\"-Djava.util.logging.config.file="));
				try {
					args.add(1, "-Djava.util.logging.config.file=" + loggingProperties.getCanonicalPath());
				} catch (IOException e) {
					//fall back to the absolute path
					LOGGER.log(Level.DEBUG, "IOException getting canonical path for logging properties: " + e);
					args.add(1, "-Djava.util.logging.config.file=" + loggingProperties.getAbsolutePath());
				}
			}
			args.add(1, "-Dagent.spawned=true");
			args.add(1, "-Declipse.application=com.ghc.ghTester.commandLine.application.application");
		} else {
			// Otherwise the settings are appended after "-vmargs" at the end, following the
			// launcher convention that arguments after "-vmargs" go to the VM. jvmOptions keep
			// their given order here, and an existing logging property is not removed.
			args.add("--launcher.appendVmargs");
			args.add("-vmargs");
			args.add("-Djava.io.tmpdir="+tmpDir.toString());
			File loggingProperties = LoggingConfig.getLoggingFileLocation(null, false);
			if (loggingProperties != null) {
				try {
					args.add("-Djava.util.logging.config.file=" + loggingProperties.getCanonicalPath());
				} catch (IOException e) {
					//fall back to the absolute path
					LOGGER.log(Level.DEBUG, "IOException getting canonical path for logging properties: " + e);
					args.add("-Djava.util.logging.config.file=" + loggingProperties.getAbsolutePath());
				}
			}
			args.add("-Dagent.spawned=true");
			if (jvmOptions != null) {
				for (String jvmOption : jvmOptions) {
					args.add(jvmOption);
				}
			}
		}
		
		ProcessBuilder pb = new ProcessBuilder(args);

		// Without a configured working directory, the ProcessBuilder default applies: the agent's
		// own current directory.
		if(definition.getWorkingDirectory() != null) {
			pb.directory(new File(definition.getWorkingDirectory()));
		}
		// Caller variables overlay the environment inherited from the agent.
		if(environmentVariables != null) {
			pb.environment().putAll(environmentVariables);
		}
		
		try {
			// Removed after the caller's variables are applied, so a caller-supplied DISPLAY is
			// dropped too. Any exception from the environment map is ignored, so the builder is
			// still returned.
			pb.environment().remove("DISPLAY");
		} catch (Exception discard) {
			
		}
		
		// Stderr is merged into stdout, so reading the single output stream captures both.
		pb.redirectErrorStream(true);
		
		return pb;
	}
	
	/**
	 * Builds arguments for running in the agent's own VM. It adds only the config args, the
	 * request args and an optional server URL: no "-data", configuration or VM options. jvmOptions
	 * must not be null here, unlike in getProcessBuilder.
	 */
	public List<String> getDebugRunnableArgs(int processId, String eventURL, String[] reqArgs, List<String> jvmOptions, String serverURL) {

		List<String> args = new ArrayList<>();
		for(ApplicationConfigArg configArg : definition.getArgs()) {
			args.add(configArg.getValue(processId, eventURL));
		}
		
		for (String arg: reqArgs) {
			args.add(arg);
		}
		
		if (!jvmOptions.isEmpty()) {
			//Log that we're ignoring the JVM Options and applying system properties instead.
			LOGGER.log(Level.WARNING, "JVM options were specified when the agent is running in debug mode. Will apply -D arguments and ignore the rest.");
			
			//Take any -D arguments and try to apply them as System properties.
			for (String jvmOption : jvmOptions) {
				if (jvmOption.startsWith("-D")) {
					// For "-Dfoo=bar" the key is "foo" and the value "bar". Without '=', indexOf
					// gives -1, so substring throws IndexOutOfBoundsException, which is caught and
					// logged below.
					int endOfKey = jvmOption.indexOf('=');
					try {
						String key = jvmOption.substring(2, endOfKey);
						String value = jvmOption.substring(endOfKey + 1);
						System.setProperty(key, value);
						LOGGER.log(Level.WARNING, "Setting system property <%s> to <%s>. However, this is in the Agent VM as the Agent is in debug mode. THIS PROPERTY WILL NOT BE UNSET WHEN THE STUB IS STOPPED!", key, value);
						
					} catch (IndexOutOfBoundsException e) {
						LOGGER.log(Level.WARNING, "Could not extract system property name and value from %s", jvmOption);
					}
				} else {
					LOGGER.log(Level.ERROR, "JVM Option not supported when the agent is running in debug mode: %s", jvmOption);
				}
			}
		}
		
		if(serverURL != null) {
			args.add("-ghServerURL");
			args.add(serverURL);
		}

		return args;
	}

	public ApplicationProcess getProcess() {
		synchronized(applicationProcessLock) {
			return currentProcess;
		}
	}
	public ApplicationProcess getPreviousProcess() {
        synchronized(applicationProcessLock) {
            return previousProcess;
        }
    }

	/**
	 * Attaches the new process only when none is attached or the current one is STOPPED or ERROR;
	 * the replaced one becomes the previous process. While the current process is STARTING or
	 * STARTED, it returns false and leaves both fields untouched.
	 */
	public boolean setProcess(final ApplicationProcess applicationProcess) {
		synchronized(applicationProcessLock) {
			State currentState = getCurrentProcessState();
			if(currentState == null || currentState == ApplicationProcess.State.STOPPED || currentState == ApplicationProcess.State.ERROR) {
				previousProcess = currentProcess;
				currentProcess = applicationProcess;
				return true;
			}
			return false;
		}
	}

	/**
	 * Any state other than STOPPED counts as active, including ERROR, so a failed process still
	 * reports as active until replaced.
	 */
	public boolean isActive() {
		synchronized(applicationProcessLock) {
			State currentState = getCurrentProcessState();
			return currentState!=null && currentState != State.STOPPED;
		}
	}

	
	//Send close workspace to the current process
	public boolean closeWorkspace() throws IOException, MessageProcessingException {
		// Because this method holds the lock, the socket send inside sendMessageToProcess runs
		// while the lock is still held. The result is false when no process is attached or it is
		// not STARTED.
		synchronized (applicationProcessLock) {
			if(currentProcess!=null) {
				return sendMessageToProcess(new CloseWorkspace());
			}
			return false;
		}
	}
	
	public boolean sendMessageToProcess(Message message) throws IOException, MessageProcessingException {
		String clientId = null;

		synchronized (applicationProcessLock) {
			// Only a STARTED process receives messages; its PID, as text, is used as the socket
			// client id.
			if (getCurrentProcessState() != State.STARTED) {
				return false;
			}
			clientId = String.valueOf(currentProcess.getPID());
		}
		// The lock is released before the send when called directly, so a slow socket write does
		// not block other threads waiting on the lock.
		SocketServer.getInstance().sendMessageToClient(clientId, message);
		return true;
	}

	/**
	 * Waits only if the process is STARTED at the moment of the call and returns at once
	 * otherwise. The reference is captured under the lock and the wait happens outside it.
	 */
	public void waitForProcessToEnd(long maxTimeToWait, TimeUnit unit) {
		ApplicationProcess ap = null;
		synchronized (applicationProcessLock) {
			if(getCurrentProcessState() == State.STARTED) {
				ap = currentProcess;
			}
		}
		
		if(ap!=null) {
			ap.waitForProcessExitCode(maxTimeToWait, unit);
		}
	}
	
	/**
	 * The result always carries the instance name. Deployment details and the uuid are added only
	 * while a process is STARTING or STARTED.
	 */
	public Instance toInstance() {
        Instance instance = AgentFactory.eINSTANCE.createInstance();
        instance.setName(instanceName);
 
        populateProjectDetails(instance);
        
        return instance;
    }
	
	ApplicationDefinition getDefinition() {
		return definition;
	}
	
	private void populateProjectDetails(Instance instance) {
		ProjectDetails details = null;
        synchronized (applicationProcessLock) {
            State currentState = getCurrentProcessState();
            if(currentState == State.STARTED || currentState == State.STARTING) {
                details = currentProcess.getProjectDetails();
            }
        }
        if(details!=null) {
            DeployedProject project = AgentFactory.eINSTANCE.createDeployedProject();

            project.setName(details.getProjectName());
            project.setDeployString(details.getProjectString());
            project.setDomain(details.getDomainName());
            project.setEnvironment(details.getEnvironmentName());
            project.setUuid(details.getProjectId());
            project.setVersion(details.getVersion());
            project.setDedicatedDeployment(details.isDedicatedDeployment());
            // getDeploymentJvmOptions returns an empty list rather than null, so addAll is safe
            // when no options were set.
            project.getDeploymentJvmOptions().addAll(details.getDeploymentJvmOptions());
            
            instance.setDeployedProject(project);
            instance.setUuid(details.getInstanceUUID());
        }
	}
	
	/**
	 * Returns null when no process is attached; callers treat null like an empty slot.
	 */
	private State getCurrentProcessState() {
		synchronized (applicationProcessLock) {
			return currentProcess != null ? currentProcess.getCurrentState() : null;
		}
	}
}
