/*
 * Fetches a zipped project from the server, unpacks it into a temporary directory for one process
 * and launches an engine process for it, reporting the outcome as a ReturnCode. Both deploy and
 * run follow the same path: reserve a process id, download and unzip, read the META-INF metadata,
 * find the .ghp project file, read its attributes, then build a command line in
 * startApplicationProcessForInstance and hand it to the agent. Every failure after unzipping
 * removes the directory again. The Deployer registers itself as the exit listener of each process
 * it starts, so processExited later maps a failing exit code to a message and posts it through the
 * agent logger.
 */
package com.zaldarex.agent.rtcp;

import com.ghc.appfactory.messages.StartApplicationRequest;
import com.ghc.appfactory.messages.StartApplicationResponse;
import com.ghc.common.app.nls.GHMessages;
import com.ghc.config.SimpleXMLConfig;
import com.ghc.licence.AgentSpawnedAppType;
import com.ghc.utils.Iterables;
import com.ghc.utils.SlowFailOverride;
import com.ghc.utils.ZipUtils;

import com.zaldarex.agent.Agent;
import com.zaldarex.agent.ApplicationInstance;
import com.zaldarex.agent.ProjectDetails;
import com.zaldarex.agent.ReturnCode;
import com.zaldarex.agent.filesystem.TempFileCleaner;
import com.zaldarex.agent.processes.ApplicationProcess;
import com.zaldarex.agent.processes.ProcessExitListener;
import com.zaldarex.comms.tcp.SocketServer;
import com.zaldarex.vie.comms.deployment1.ProjectMetadata;
import com.zaldarex.vie.comms.deployment1.Scheduling;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl.SecurityToken;
import com.zaldarex.vie.comms1.agent.AgentError;
import com.zaldarex.vie.comms1.agent.AgentFactory;
import com.zaldarex.vie.comms1.agent.DeployProject;
import com.zaldarex.vie.comms1.agent.Property;
import com.zaldarex.vie.comms1.agent.RunProject;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.greenhat.metric.client.EnvProperties;
import com.ibm.rational.rit.rtcpclient.agents.AgentLogger;
import com.ibm.rational.rit.rtcpclient.emf.EMFUtils;
import com.ibm.rational.rit.rtcpclient.emf.ReadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.eclipse.emf.ecore.EObject;

/**
 * Holds the server base URL and session token shared by every download and launch; it keeps no
 * per-deployment state, since each call carries its own pid and ProjectDetails.
 */
public class Deployer implements ProcessExitListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(Deployer.class.getName());

	/**
	 * Bit flags tested against an engine exit code in processExited; INPUT_PROPS_FAILED is also
	 * returned as a code when the input properties file cannot be written. One code can carry
	 * several bits, e.g. 0x600 has both DB_ERROR and INPUT_PROPS_FAILED set.
	 */
	public static final int DB_ERROR = 0x200;
	public static final int INPUT_PROPS_FAILED = 0x400;
	public static final int UNKNOWN_ERROR = 0x10000;

	/**
	 * Name of the environment variable that carries the instance name into each started engine
	 * process.
	 */
	public static final String ENGINE_INSTANCE_NAME = "ENGINE_INSTANCE_NAME";

	/**
	 * Keys read from the .ghp file by getInfoFromProjectFile and also used as the keys of the map
	 * it returns.
	 */
	private static final String PROJECT_NAME_ATTR = "name";
	private static final String PROJECT_ID_ATTR = "uuid";
	private static final String PROJECT_DOMAIN_ATTR = "domain";

	private final Agent agent;
	/**
	 * Base URL that project URL fragments are joined to in unzipApp.
	 */
	private final String rtcpURL;
	/**
	 * Sent as the Authorization header on every project download and passed to engines started by
	 * deploy; run passes the token from its own command instead.
	 */
	private final SecurityToken securityToken;
	private final AgentLogger agentLogger;
	/**
	 * Asked to send status right away after each successful start.
	 */
	private final AgentStatusSender statusSender;

	public Deployer(Agent agent,String rtcpURL, SecurityToken securityToken,
					AgentLogger agentLogger, AgentStatusSender statusSender) {
		this.agent = agent;
		this.rtcpURL = rtcpURL;
		this.securityToken = securityToken;
		this.agentLogger = agentLogger;
		this.statusSender = statusSender;
	}

	/**
	 * Deploys a project as an engine in remote-workspace mode, returning 0 on success or a
	 * negative code naming the failed step: -10 download or unzip, -20 metadata unreadable, -22
	 * metadata missing or not ProjectMetadata, -24 no .ghp file; other codes come from the launch
	 * itself.
	 */
	public ReturnCode deploy(DeployProject deployProject) {
		// The pid names the temporary directory and is also sent to the engine as its spawnId, so
		// both steps must use this one value.
		int pid = agent.getNextProcessId();
		Path projectDirectory;
		try {
			projectDirectory = unzipApp(
					deployProject.getProjectURL(),
					pid);
		} catch (IOException ioe) {
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, ioe, "Failed to unzip project due to exception: " + ioe); //$NON-NLS-1$
			return new ReturnCode(-10, MessageFormat.format(GHMessages.Deployer_failedToUnzip, ioe.getLocalizedMessage()));
		}

		String domainName = deployProject.getDomain();
		String environmentName = deployProject.getEnvironment();
		String sourceEnvironmentName = deployProject.getSourceEnvironment();
		String instanceName = deployProject.getInstanceName();
		String instanceUUID = deployProject.getInstanceUUID();
		String projectString = deployProject.getDeployString();
		boolean overrideDbValues = deployProject.isOverrideDbValues();
		String databaseDriver = deployProject.getDbDriver();
		String databaseUrl = deployProject.getDbUrl();
		String databaseUsername = deployProject.getDbUser();
		String databasePassword = deployProject.getDbPass();
		boolean dedicatedDeployment = deployProject.isDedicatedDeployment();
		List<String> jvmOptions = deployProject.getDeploymentJvmOptions();

		// Copied into Properties so they can be written as the engine's -input file; an empty list
		// still yields an empty, non-null Properties, so deploy always writes a file.
		List<Property> envPropsEMF = deployProject.getEnvProperties();
		Properties environmentProperties = new Properties();
		for (Property next : envPropsEMF) {
			environmentProperties.put(next.getName(), next.getValue());
		}

		ProjectMetadata metaData;

		try {
			// readProjectMetadata returns null when no metadata file exists, the file is empty or
			// the XML cannot be parsed, and null fails this instanceof test, giving -22 rather
			// than -20.
			EObject object = readProjectMetadata(projectDirectory);
			if (object instanceof ProjectMetadata) {
				metaData = (ProjectMetadata) object;
			} else {
				LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, GHMessages.Deployer_failedToReadMetadata);
				cleanUpProjectDirectory(projectDirectory);
				return new ReturnCode(-22, GHMessages.Deployer_failedToReadMetadata);
			}
		} catch (IOException ioe) {     //Trap IOException rather than ReadException
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, ioe, MessageFormat.format(GHMessages.Deployer_failedToReadMetadata2, ioe.getLocalizedMessage()));
			cleanUpProjectDirectory(projectDirectory);
			return new ReturnCode(-20, MessageFormat.format(GHMessages.Deployer_failedToReadMetadata2, ioe.getLocalizedMessage()));
		}

		// The .ghp file is expected directly under ProjectFiles in the unpacked archive.
		Path projectFileDirectory = projectDirectory.resolve("ProjectFiles");

		Path projectFileName = null;
		try {
			projectFileName = getProjectFile(projectFileDirectory);
		} catch (IOException ioe) {
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, ioe, MessageFormat.format(GHMessages.Deployer_failedToLocateProject, ioe.getLocalizedMessage()));
			cleanUpProjectDirectory(projectDirectory);
			return new ReturnCode(-24, MessageFormat.format(GHMessages.Deployer_failedToLocateProject, ioe.getLocalizedMessage()));
		}

		if (projectFileName == null) {
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, MessageFormat.format(GHMessages.Deployer_failedToLocateProject, "No .ghp found")); //$NON-NLS-1$
			cleanUpProjectDirectory(projectDirectory);
			return new ReturnCode(-24, MessageFormat.format(GHMessages.Deployer_failedToLocateProject, "No .ghp found"));
		}

		// If the project file cannot be parsed the map is empty and both values below are null.
		Map<String, String> m = getInfoFromProjectFile(projectFileName);
		String projectName = m.get(PROJECT_NAME_ATTR);
		String projectId = m.get(PROJECT_ID_ATTR);
				
		// Version is built as major.minor, e.g. 3 and 1 give 3.1, and is passed to the engine as
		// -version.
		String majorVersion = String.valueOf(metaData.getProjectDetails().getVersionMajor());
		String minorVersion = String.valueOf(metaData.getProjectDetails().getVersionMinor());
				
		String version = "";
		if (majorVersion != null && minorVersion != null) {
			version = String.format("%s.%s", majorVersion, minorVersion);
		}

		if (dedicatedDeployment) {
			LOGGER.log(com.ibm.greenhat.logging.Level.INFO, "Launching project in a dedicated instance.");
		}

		if (!jvmOptions.isEmpty()) {
			LOGGER.log(com.ibm.greenhat.logging.Level.INFO,
					String.format("Launching virtual app with the following JVM arguments: %s",
							Arrays.toString(jvmOptions.toArray())));
		}

		// details travels with the started process and comes back in processExited, where
		// reportError and the JVM-options hint read it.
		ProjectDetails details = new ProjectDetails();
		details.setProjectName(projectName);
		details.setProjectId(projectId);
		details.setVersion(version);
		details.setDomainName(domainName);
		details.setEnvironmentName(environmentName);
		details.setProjectString(projectString);
		details.setProjectDirectory(projectDirectory.toFile());
		details.setUsingDatabaseOverrides(overrideDbValues);
		details.setDatabaseDriver(databaseDriver);
		details.setDatabaseUrl(databaseUrl);
		details.setDatabaseUsername(databaseUsername);
		details.setDatabasePassword(databasePassword);
		details.setDedicatedDeployment(dedicatedDeployment);
		details.setDeploymentJvmOptions(jvmOptions);
		details.setInstanceUUID(instanceUUID);

		// Nulls for idToRun and isSlowFail make the engine start with -remoteWorkspace instead of
		// running one test id; jvmOptions become overrides appended after the metrics options.
		ReturnCode result =
				startApplicationProcessForInstance(
						domainName,
						environmentName,
						sourceEnvironmentName,
						environmentProperties,
						instanceName,
						instanceUUID,
						projectFileName,
						version,
						projectString,
						details,
						null,
						null,
						jvmOptions,
						securityToken,
						pid);
		// A nonzero code means no engine took over the directory, so it is removed; on success the
		// directory is left in place for the running engine.
		if (result.code != 0) {
			cleanUpProjectDirectory(projectDirectory);
		}
		else{
			LOGGER.log(com.ibm.greenhat.logging.Level.DEBUG, "    Deployed instance id: " + instanceName);
			LOGGER.log(com.ibm.greenhat.logging.Level.DEBUG, "Deployed project version: " + version);
			LOGGER.log(com.ibm.greenhat.logging.Level.DEBUG, "     Deployed project id: " + projectId);
			statusSender.sendNow();
		}
		return result;
	}

	/**
	 * Runs one test id from a scheduling payload in a new engine; failure codes match deploy, plus
	 * -23 when the schedule lists nothing to run.
	 */
	public ReturnCode run(RunProject runProjectCommand) {
		int pid = agent.getNextProcessId();
		Path projectDirectory;
		try {
			projectDirectory = unzipApp(runProjectCommand.getProjectURL(), pid);
		} catch (IOException ioe) {
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, ioe, "Failed to unzip project due to exception: " + ioe); //$NON-NLS-1$
			return new ReturnCode(-10, MessageFormat.format(GHMessages.Deployer_failedToUnzip, ioe.getLocalizedMessage()));
		}

		String instanceName = runProjectCommand.getInstanceName();
		String instanceUUID = runProjectCommand.getInstanceUUID();
		String projectString = runProjectCommand.getDeployString();

		Scheduling schedulingDetails;

		try {
			// Here the metadata must be a Scheduling object; an archive holding ProjectMetadata
			// gives -22.
			EObject object = readProjectMetadata(projectDirectory);
			if (object instanceof Scheduling) {
				schedulingDetails = (Scheduling) object;
			} else {
				LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, GHMessages.Deployer_failedToReadMetadata);
				cleanUpProjectDirectory(projectDirectory);
				return new ReturnCode(-22, GHMessages.Deployer_failedToReadMetadata);
			}
		} catch (IOException ioe) {     //Trap IOException rather than ReadException
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, ioe, MessageFormat.format(GHMessages.Deployer_failedToReadMetadata2, ioe.getLocalizedMessage()));
			cleanUpProjectDirectory(projectDirectory);
			return new ReturnCode(-20, MessageFormat.format(GHMessages.Deployer_failedToReadMetadata2, ioe.getLocalizedMessage()));
		}

		Path projectFileDirectory = projectDirectory.resolve("ProjectFiles");

		Path projectFileName = null;
		try {
			projectFileName = getProjectFile(projectFileDirectory);
		} catch (IOException ioe) {
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, ioe, MessageFormat.format(GHMessages.Deployer_failedToLocateProject, ioe.getLocalizedMessage()));
			cleanUpProjectDirectory(projectDirectory);
			return new ReturnCode(-24, MessageFormat.format(GHMessages.Deployer_failedToLocateProject, ioe.getLocalizedMessage()));
		}

		if (projectFileName == null) {
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, MessageFormat.format(GHMessages.Deployer_failedToLocateProject, "No .ghp found")); //$NON-NLS-1$
			cleanUpProjectDirectory(projectDirectory);
			return new ReturnCode(-24, MessageFormat.format(GHMessages.Deployer_failedToLocateProject, "No .ghp found"));
		}


		Map<String, String> m = getInfoFromProjectFile(projectFileName);

		String projectName = m.get(PROJECT_NAME_ATTR);
		String projectId = m.get(PROJECT_ID_ATTR);
		// Unlike deploy, the domain comes from the project file's domain attribute and the
		// environment from the schedule, not from the command.
		String domainName = m.get(PROJECT_DOMAIN_ATTR);
		
		String environmentName = schedulingDetails.getEnvironmentId();
		List<String> toRun = schedulingDetails.getToRun();
		if (toRun.isEmpty()) {
			cleanUpProjectDirectory(projectDirectory);
			return new ReturnCode(-23, GHMessages.Deployer_nothingToRun);
		}
		// Only the first id in toRun is started; further entries are ignored.
		String idToRun = schedulingDetails.getToRun().get(0);
		Boolean isSlowFail = schedulingDetails.getSlowFail();
		// An empty version keeps -version off the command line.
		String version = "";

		ProjectDetails details = new ProjectDetails();
		details.setProjectName(projectName);
		details.setProjectId(projectId);
		details.setVersion(version);
		details.setDomainName(domainName);
		details.setEnvironmentName(environmentName);
		details.setProjectString(projectString);
		details.setProjectDirectory(projectDirectory.toFile());
		details.setInstanceUUID(instanceUUID);

		// This local token shadows the field: the engine gets the token from the run command,
		// while the download above used the field.
		String token = runProjectCommand.getSecurityToken();
		SecurityToken securityToken = token != null ? new SecurityToken(token): null;
		
		// Null environment properties mean no -input file is written, and null JVM overrides leave
		// only the metrics options.
		ReturnCode result =
				startApplicationProcessForInstance(
						domainName,
						environmentName,
						null,
						null,
						instanceName,
						instanceUUID,
						projectFileName,
						version,
						projectString,
						details,
						idToRun,
						isSlowFail,
						null,
						securityToken,
						pid);

		if (result.code != 0) {
			cleanUpProjectDirectory(projectDirectory);
		}
		else{
			LOGGER.log(com.ibm.greenhat.logging.Level.DEBUG, "    Deployed instance id: " + instanceName);
			LOGGER.log(com.ibm.greenhat.logging.Level.DEBUG, "Deployed project version: " + version);
			LOGGER.log(com.ibm.greenhat.logging.Level.DEBUG, "     Deployed project id: " + projectId);
			statusSender.sendNow();
		}
		return result;
	}

	/**
	 * Called when a process started here exits; a zero exit after reaching the started state
	 * reports nothing.
	 */
	@Override
	public void processExited(ApplicationProcess process) {
		int exitCode = process.getExitCode();
		boolean failedToStart = !process.getStartedStateAchieved();
		if (exitCode != 0 || failedToStart) {
			String errorMessage = "";
			// Negative exit codes skip the mapping below and fall through to the generic
			// unknown-reason message.
			if (exitCode >= 0) {
				// 64 is matched exactly, before any bit test.
				if (exitCode == 64) {
					errorMessage = GHMessages.DeployHelper_noValidLicenseKeyAvailable;
				} else {
					// Bits are tested in this order, so the first set flag wins: 0x600 reports the
					// database message, and 0x10400 reports the input-file message.
					if ((exitCode & DB_ERROR) == DB_ERROR) {
						errorMessage = GHMessages.DeployHelper_unableRunStub;
					} else if ((exitCode & INPUT_PROPS_FAILED) == INPUT_PROPS_FAILED) {
						errorMessage = GHMessages.DeployHelper_couldntCreateInputFile;
					} else if ((exitCode & UNKNOWN_ERROR) == UNKNOWN_ERROR) {
						errorMessage = GHMessages.DeployHelper_unexpectedErrorOccured1;
					} else if (exitCode == 0 && failedToStart){
						errorMessage = GHMessages.DeployHelper_unexpectedEngineExit;
						errorMessage = checkForAndAddJvmOptionsErrorHint(errorMessage, process.getProjectDetails());
					}
				}
			}

			// Any exit code not matched above, e.g. 5 or -1, gets the generic message with the
			// code inserted.
			if (errorMessage.isEmpty()) {
				errorMessage = MessageFormat.format(GHMessages.DeployHelper_unknownEngineExitReason, exitCode);
				errorMessage = checkForAndAddJvmOptionsErrorHint(errorMessage, process.getProjectDetails());
			}

			reportError(process.getProjectDetails(), errorMessage);
		}
	}

	/**
	 * Reads the first entry under META-INF whose name contains METADATA.xml and parses it as an
	 * EMF object. Directory order is not defined, so with several matches the one chosen may vary.
	 * A missing META-INF directory throws, while no match, an empty file or a parse failure return
	 * null.
	 */
	private EObject readProjectMetadata(Path projectDirectory) throws IOException {
		Path firstPath = null;
		try (DirectoryStream<Path> elements = Files.newDirectoryStream(projectDirectory.resolve("META-INF"))) {
			for (Path element : elements) {
				String name = element.getFileName().toString();
				if (name.contains("METADATA.xml")) {
					firstPath = element;
					break;
				}
			}
		}
		if (firstPath == null) {
			return null;
		}

		try (FileInputStream fis = new FileInputStream(firstPath.toFile());
				Scanner scanner = new Scanner(fis, "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one token.
			scanner.useDelimiter("\\A");
			String data = scanner.hasNext() ? scanner.next() : null;
			if (data == null) {
				return null;
			}


			try {
				return EMFUtils.getFromXML(data);
			} catch (final ReadException e) {
				LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, "Invalid EMF object, cannot read from file");
				return null;
			}
		}
	}

	/**
	 * Builds the engine command line and asks the agent to start it, returning the status and
	 * error text of the agent's response. Early returns: INPUT_PROPS_FAILED if the properties file
	 * cannot be written, and 3 if the agent has no RUN_TESTS application instance with this name.
	 */
	private ReturnCode startApplicationProcessForInstance(
			String domainName,
			String environmentName,
			String sourceEnvironmentName,
			Properties environmentProperties,
			String instanceName,
			String instanceUUID,
			Path projectFile,
			String version,
			String projectString,
			ProjectDetails details,
			String idToRun,
			Boolean isSlowFail,
			List<String> jvmOptionOverrides,
			SecurityToken securityToken,
			int pid) {


		List<String> args = new ArrayList<>();
		// Flags and values are added as adjacent pairs, so each value must directly follow its
		// flag.
		args.add("-noHTTP");

		args.add("-project");
		args.add(projectFile.toString());

		args.add("-domain");
		args.add(domainName);

		args.add("-environment");
		args.add(environmentName);

		if (sourceEnvironmentName != null && !sourceEnvironmentName.isEmpty()) {
			args.add("-sourceEnvironment");
			args.add(sourceEnvironmentName);
		}

		args.add("-agentId");
		args.add(agent.getAgentId());

	    args.add("-instanceName");
		args.add(instanceName);
		
		args.add("-instanceUUID");
		args.add(instanceUUID);
	
		if (StringUtils.isNotBlank(version)) {
			args.add("-version");
			args.add(version);
		}
		args.add("-projectString");
		args.add(projectString);

		args.add("-overrideSlowFail");
		args.add(SlowFailOverride.fromBoolean(isSlowFail));
		
    	if (securityToken != null && securityToken.securityToken != null) {
			args.add("-securityToken");
			args.add(securityToken.securityToken);
		}
		
		args.add("-controlledBy");
		args.add("tcp://127.0.0.1:" +  SocketServer.getInstance().getPort() + "/"  + "?spawnId=" + pid);

		// Database result overrides are added only when deploy turned them on; run never sets
		// them.
		if (details.isUsingDatabaseOverrides()) {
			args.add("-resultDatabaseDriver");
			args.add(details.getDatabaseDriver());

			args.add("-resultDatabaseURL");
			args.add(details.getDatabaseUrl());

			args.add("-resultDatabaseUsername");
			args.add(details.getDatabaseUsername());

			args.add("-resultDatabasePassword");
			args.add(details.getDatabasePassword());
		}

		// A test id makes the engine run that single test; without one it starts in
		// remote-workspace mode.
		if (idToRun != null) {
			args.add("-run");
			args.add(idToRun);
		} else {
			args.add("-remoteWorkspace");
		}

		// The properties file is written inside the project directory.
		if (environmentProperties != null) {
			String inputProperties = createInputPropertiesFile(details.getProjectDirectory(), environmentProperties);
			if (inputProperties == null) {
				return new ReturnCode(INPUT_PROPS_FAILED);
			}
			args.add("-input");
			args.add(inputProperties);
		}

		List<String> jvmOptions = new ArrayList<>();

		// Metrics -D options go first and any caller overrides are appended after them.
		addRtcpUsageMetricsMetadata(domainName, environmentName, jvmOptions);
		if (jvmOptionOverrides != null) {
			jvmOptions.addAll(jvmOptionOverrides);
		}

		ApplicationInstance appInstance = agent.getApplicationInstance(AgentSpawnedAppType.RUN_TESTS, instanceName);
		if (appInstance==null)
			return new ReturnCode(3, GHMessages.Deployer_noEngine + instanceName);

		StartApplicationRequest sar = new StartApplicationRequest(appInstance.getAppName(),
				args.toArray(new String[args.size()]),
				jvmOptions, "");
		
		Map<String, String> environmentVariables = new HashMap<>();
		environmentVariables.put(ENGINE_INSTANCE_NAME, instanceName);

		// Passing this registers the Deployer as exit listener, so processExited runs when the
		// engine ends.
		StartApplicationResponse response = agent.startApplicationProcess(appInstance, sar, details,
				pid, environmentVariables, this, null);
		return new ReturnCode(response.getStatus(), response.getErrorText());
	}

	/**
	 * Create the environment input properties file.
	 *
	 * @return the absolute path of the file created.
	 */
	private String createInputPropertiesFile(File projectDir, Properties environmentProperties) {
		// Writes the properties with Properties.store into a uniquely named
		// environment*.properties file in projectDir and marks it for deletion on JVM exit.
		// Returns null if creating or writing the file fails or it does not exist afterwards; a
		// close failure is only logged.
		File inputPropertiesFile = null;
		// Write the environment properties into a temp file.
		FileOutputStream out = null;
		try {

			inputPropertiesFile = File.createTempFile("environment", ".properties", projectDir); //$NON-NLS-1$ //$NON-NLS-2$
			out = new FileOutputStream(inputPropertiesFile);
			environmentProperties.store(out, "---No Comment---"); //$NON-NLS-1$
		} catch (IOException e) {
			System.err.println("An error occurred whilst creating an environment properties file: " + e.getMessage()); //$NON-NLS-1$
			inputPropertiesFile = null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, e, "Failed to close environment properties temporary file writer."); //$NON-NLS-1$
			}
		}
		if (inputPropertiesFile == null || !inputPropertiesFile.exists()) {
			return null;
		}
		inputPropertiesFile.deleteOnExit();
		return inputPropertiesFile.getAbsolutePath();
	}

	/**
	 * Adds three -D system properties tagging the launch as rtcp with its domain and environment,
	 * each built from the first entry METRIC_ALIAS.keys returns for the given text.
	 */
	private void addRtcpUsageMetricsMetadata(String domainName, String environmentName, List<String> jvmOptions) {
		jvmOptions.add("-D" + Iterables.getFirst(EnvProperties.METRIC_ALIAS.keys("_launch=rtcp")));
		jvmOptions.add("-D" + Iterables.getFirst(EnvProperties.METRIC_ALIAS.keys("_domain=" + domainName)));
		jvmOptions.add("-D" + Iterables.getFirst(EnvProperties.METRIC_ALIAS.keys("_env=" + environmentName)));
	}

	/**
	 * Given the url fragment of the required application, download and unzip it.
	 */
	@SuppressWarnings("resource")
	private Path unzipApp(String projectURLFragment, int pid) throws IOException {

		// A slash is added only when missing, so base and frag join as base/frag whether or not
		// base already ends in a slash.
		String baseURL = rtcpURL;
		if (!baseURL.endsWith("/")) baseURL += "/";
		String projectURL = baseURL + projectURLFragment;
		try {
			try (CloseableHttpClient client = HttpClients.createSystem()) {
				HttpGet get = new HttpGet(projectURL);
				if (securityToken != null) {
					// The session token goes in the Authorization header; with no token the
					// request is sent without it.
					get.addHeader("Authorization", "X-Jazz-Session " + securityToken.securityToken);
				}

				try (CloseableHttpResponse response = client.execute(get)) {
					int statusCode = response.getCode();
					// Only status 200 is accepted; any other status becomes an IOException.
					if (statusCode == 200) {

						InputStream responseBodyAsStream = response.getEntity().getContent();

						// The body is unpacked into the directory reserved for this pid, which
						// becomes the project directory for all later steps.
						Path engineProcessDir = agent.createEngineTemporaryDirectoryIfDoesNotExist(pid);
						LOGGER.log(com.ibm.greenhat.logging.Level.INFO,
								"Extracting project to temporary directory: "
										+ engineProcessDir.toString());
						ZipUtils.unzip(responseBodyAsStream, engineProcessDir.toFile());
						return engineProcessDir;
					}
					LOGGER.log(com.ibm.greenhat.logging.Level.ERROR,
							"Error getting project from url: " + projectURL);
					LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, "Status code: " + statusCode);
					throw new IOException("Error retrieving project data: " + statusCode);
				}
			}
		} catch (IOException ioe) {
			// Any I/O failure, from the request, a bad status or unzipping, is logged with the URL
			// and rethrown for the caller to turn into -10.
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR,
					"Error getting project from url: " + projectURL);
			throw ioe;
		}
	}

	/**
	 * Returns the first .ghp entry the directory stream yields, or null if none; the suffix match
	 * is case-sensitive, the stream order is not defined, and a missing directory throws.
	 */
	private Path getProjectFile(Path projectDirectory) throws IOException {
		try (DirectoryStream<Path> elements = Files.newDirectoryStream(projectDirectory)) {
			for (Path element : elements) {
				String name = element.getFileName().toString();
				if (name.endsWith(".ghp")) {
					return element;
				}
			}
		}
		return null;
	}

	/*
	 * very simple function to read the uuid, name and domain name from project file.
	 */
	private Map<String, String> getInfoFromProjectFile(Path strProjectFile) {
		// Any failure while loading or reading is printed and swallowed, so the caller may get an
		// empty map and null values.
		Map<String, String> m = new HashMap<>();

		SimpleXMLConfig sc = new SimpleXMLConfig();

		try {
			sc.loadFromFile(strProjectFile.toString());

			m.put(PROJECT_ID_ATTR, sc.getString(PROJECT_ID_ATTR));
			m.put(PROJECT_NAME_ATTR, sc.getString(PROJECT_NAME_ATTR));
			m.put(PROJECT_DOMAIN_ATTR, sc.getString(PROJECT_DOMAIN_ATTR));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return m;
	}

	/**
	 * Accepts null; removal is delegated to the shared TempFileCleaner.
	 */
	private void cleanUpProjectDirectory(Path projectDirectory) {
		if (projectDirectory != null) {
			TempFileCleaner.getInstance().cleanupEngineDirectory(projectDirectory);
		}
	}

	/**
	 * Appends the JVM-options hint on a new line when the process was deployed with custom JVM
	 * options, or returns the hint alone if errorMsg is blank; otherwise returns errorMsg
	 * unchanged.
	 */
	private String checkForAndAddJvmOptionsErrorHint(String errorMsg, ProjectDetails projectDetails){
		boolean deployedWithCustomJvmOptions = projectDetails.getDeploymentJvmOptions().size() > 0;
		if(deployedWithCustomJvmOptions){
			if(StringUtils.isBlank(errorMsg)){
				return GHMessages.DeployHelper_jvmOptionsForFailingEngine;
			}else{
				return errorMsg + "\n" + GHMessages.DeployHelper_jvmOptionsForFailingEngine;
			}
		}
		return errorMsg;
	}

	/**
	 * Builds an AgentError from the process's details and posts it through agentLogger; a posting
	 * failure is logged and not rethrown, so processExited does not throw from here.
	 */
	private void reportError(ProjectDetails projectDetails, String errorMessage) {
		AgentError error = AgentFactory.eINSTANCE.createAgentError();
		error.setDomainName(projectDetails.getDomainName());
		error.setEnvironmentName(projectDetails.getEnvironmentName());
		error.setDeployedProject(projectDetails.getProjectString());
		error.setAgentUUID(agent.getAgentId());
		error.setInstanceUUID(projectDetails.getInstanceUUID());
		error.setErrorMessage(errorMessage);

		try {
			agentLogger.log(error);
		} catch (Exception e) {
			LOGGER.log(com.ibm.greenhat.logging.Level.ERROR, e, "Failed to post log to server");
		}
	}

}
