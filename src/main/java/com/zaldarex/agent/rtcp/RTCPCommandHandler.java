/*
 * Polls the server for agent instructions and hands each AgentCommand to a switch whose doSwitch
 * picks the case that matches the command type. The cases create a RUN_TESTS application instance,
 * deploy or run a project through the Deployer, or close an instance's workspace. A deployment
 * that returns a non-zero code becomes an AgentError posted through the AgentLogger. The
 * constructor sets up the command URL, callback, logger and deployer, and start must be called
 * afterwards to create and start the poller.
 */
package com.zaldarex.agent.rtcp;

import com.ghc.common.app.nls.GHMessages;
import com.ghc.licence.AgentSpawnedAppType;
import com.zaldarex.agent.Agent;
import com.zaldarex.agent.ApplicationInstance;
import com.zaldarex.agent.ReturnCode;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;
import com.zaldarex.vie.comms1.agent.AgentCommand;
import com.zaldarex.vie.comms1.agent.AgentError;
import com.zaldarex.vie.comms1.agent.AgentFactory;
import com.zaldarex.vie.comms1.agent.CloseWorkspace;
import com.zaldarex.vie.comms1.agent.Command;
import com.zaldarex.vie.comms1.agent.CreateNewInstance;
import com.zaldarex.vie.comms1.agent.DeployProject;
import com.zaldarex.vie.comms1.agent.Instruction;
import com.zaldarex.vie.comms1.agent.RunProject;
import com.zaldarex.vie.comms1.agent.util.AgentSwitch;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.rational.rit.rtcpclient.RTCPClientManager;
import com.ibm.rational.rit.rtcpclient.agents.AgentCommandPoller;
import com.ibm.rational.rit.rtcpclient.agents.AgentLogger;
import com.ibm.rational.rit.rtcpclient.agents.AgentsClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;

import org.eclipse.emf.ecore.EObject;

public class RTCPCommandHandler {
    /**
     * caseDeployProject reports this code with the no-valid-licence message.
     */
    private static final int NOT_LICENSED_RETURN_CODE = 64;
    private static final Logger log = LoggerFactory.getLogger(RTCPCommandHandler.class.getName());
    /**
     * Non-null marker returned by every case; processCommand discards the result of doSwitch.
     */
    private static final Object FOUND = new Object();

    /**
     * Only printed by start; polling itself is addressed by agent id through the client.
     */
    private final String agentCommandURL;
    private final CommandCallback commandCallback;
    private final Deployer deployer;
    private final AgentLogger agentLogger;
    private final Set<String> capabilities;
    private final ObjectCommunicatorImpl.SecurityToken securityToken;
    private final Agent agent;
    private final String rtcpURL;

    public RTCPCommandHandler(Agent agent, String rtcpURL, Set<String> capabilities, ObjectCommunicatorImpl.SecurityToken securityToken,
            AgentStatusSender statusSender) throws URISyntaxException, MalformedURLException {
        this.agent = agent;
        // Holds the URL exactly as given; only the local copy below gets the trailing slash, and
        // that copy feeds the command URL, the client lookup and the Deployer.
        this.rtcpURL = rtcpURL;
        this.capabilities = capabilities;

        if (!rtcpURL.endsWith("/")) {
            rtcpURL = (rtcpURL + "/");
        }
        this.securityToken = securityToken;
        this.agentCommandURL = rtcpURL + "rest/agent/commands/" + agent.getAgentId();

        commandCallback = new CommandCallback();

        AgentsClient agentsClient = RTCPClientManager.getInstance(rtcpURL).getAgentsClient();
        // The logger is bound to the token's value here, so every later error post carries the
        // same token.
        agentLogger = agentsClient.getAgentLogger(ObjectCommunicatorImpl.SecurityToken.getTokenValue(securityToken));
        deployer = new Deployer(agent, rtcpURL, securityToken, agentLogger, statusSender);
    }

    public void start() throws MalformedObjectNameException, InstanceAlreadyExistsException,
    MBeanRegistrationException, NotCompliantMBeanException, MalformedURLException, IOException {


        System.out.println("Polling for commands on REST url: " + agentCommandURL);
        // This lookup uses the stored URL as given, not the slash-normalized copy used in the
        // constructor.
        AgentsClient agentsClient = RTCPClientManager.getInstance(rtcpURL).getAgentsClient();

        // Passes the agent id, a null second argument, a time value of 5 seconds, the raw token or
        // null when there is no token object, and the shared callback.
        AgentCommandPoller poller = agentsClient.newAgentCommandPoller(
                agent.getAgentId(),
                null,
                5, TimeUnit.SECONDS,
                (securityToken != null ? securityToken.securityToken : null),
                commandCallback);
        poller.start();
    }

    private class CommandCallback implements AgentCommandPoller.Callback {


        @Override
        public void onReceived(EObject object) {
            // Anything other than an Instruction is logged and dropped; within an Instruction,
            // commands are handled one at a time in list order, and a non-AgentCommand is skipped
            // without stopping the rest.
            if (object instanceof Instruction) {
                Instruction instruction = (Instruction) object;
                final List<Command> commands = instruction.getCommands();
                for (Command command : commands) {
                    if (command instanceof AgentCommand) {
                        processCommand(command);
                    } else {
                        log.log(Level.ERROR, "Wrong command object received: " + command.getClass() + " ignoring.");
                    }

                }
            } else {
                log.log(Level.ERROR, "Wrong instruction object received: " + object.getClass() + " ignoring.");
            }

        }
    }

    public void processCommand(Command command) {
        // A new switch is built on each call; its cases read the enclosing handler's agent,
        // deployer, capabilities and logger.
        AgentSwitch<Object> commandSwitch = new AgentSwitch<Object>() {

            @Override
            public Object caseCreateNewInstance(CreateNewInstance createNewInstanceCommand) {
                String newInstanceName = createNewInstanceCommand.getInstanceName();
                agent.createApplicationInstance(AgentSpawnedAppType.RUN_TESTS, newInstanceName);
                return FOUND;
            }

            @Override
            public Object caseDeployProject(DeployProject deployProject) {
                ReturnCode result;
                // Without this capability the deployer is never called and the result is the
                // not-licensed code, which is then reported below like any other failure.
                if (capabilities.contains("com.ibm.rational.rit.capabilities.vie")) {
                    result = deployer.deploy(deployProject);
                } else {
                    result = new ReturnCode(NOT_LICENSED_RETURN_CODE, GHMessages.RTCPCommandHandler_notLicensed);
                }
                // Zero is success and sends nothing; for example code 64 maps to the licence-key
                // message, code 4 to the no-licence message, and code 2 to the formatted
                // open-project error with 2 and the deployer's message.
                if (result.code != 0) {
                    final AgentError error = AgentFactory.eINSTANCE.createAgentError();
                    error.setDomainName(deployProject.getDomain());
                    error.setEnvironmentName(deployProject.getEnvironment());
                    error.setAgentUUID(agent.getAgentId());
                    error.setDeployedProject(deployProject.getDeployString());
                    error.setInstanceUUID(deployProject.getInstanceUUID());
                    if (result.code == NOT_LICENSED_RETURN_CODE) {
                        error.setErrorMessage(GHMessages.RESTApplicationFactorySPI_noValidLicenseKeyAvailable);
                    } else if (result.code == 4) {
                        error.setErrorMessage(GHMessages.ApplicationFactory_NoLicense);
                    } else {
                        error.setErrorMessage(MessageFormat.format(
                                GHMessages.RESTApplicationFactorySPI_errorOccuredOpenProject, result.code,
                                result.errorMessage));
                    }
                    // A failed post is logged locally and not rethrown, so the remaining commands
                    // in the instruction still run.
                    try {
                        agentLogger.log(error);
                    } catch (Exception e) {
                        log.log(Level.ERROR, e, "Failed to post log to server");
                    }
                }
                return FOUND;
            }

            @Override
            public Object caseCloseWorkspace(CloseWorkspace object) {
                // Every exception from closing is logged here, so a bad close does not stop later
                // commands.
                try {
                    closeRemoteWorkspace(object);
                } catch (Exception e) {
                    log.log(Level.ERROR, e, "Failed to close remote workspace");
                }
                return FOUND;

            }

            @Override
            public Object caseRunProject(RunProject runProjectCommand) {
                // The deployer's result is not inspected here, unlike in the deploy case.
                deployer.run(runProjectCommand);
                return FOUND;
            }

        };
        commandSwitch.doSwitch(command);

    }



    private void closeRemoteWorkspace(CloseWorkspace closeWorkspaceCommand) throws MalformedURLException, IOException,
    InstanceNotFoundException, MBeanException, ReflectionException, MalformedObjectNameException {


        try {
            // The instance is found by the name in the command; a null result means this agent
            // holds no matching engine and only a warning is logged.
            ApplicationInstance instance = agent.getApplicationInstance(AgentSpawnedAppType.RUN_TESTS,
                    closeWorkspaceCommand.getInstanceName());
            if(instance == null) {
                log.log(Level.WARNING, "Unable to send close workspace request to engine: " + closeWorkspaceCommand.getInstanceName()
                        + " No reference to engine found in agent.");
            } else {
                instance.closeWorkspace();
                // Waits for the engine process to end after the close request, bounded at two
                // minutes.
                instance.waitForProcessToEnd(2, TimeUnit.MINUTES);
            }

        } catch (MessageProcessingException e) {
            // Only MessageProcessingException is handled here; other exceptions propagate to
            // caseCloseWorkspace, which logs them as errors.
            log.log(Level.WARNING, "An exception occurred sending close workspace request to engine: " + e.getLocalizedMessage());
        }
    }
}
