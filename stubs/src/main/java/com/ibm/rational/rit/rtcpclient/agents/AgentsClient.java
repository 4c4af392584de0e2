// Replacement for the missing legacy server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.agents;

import com.ibm.rational.rit.rtcpclient.RTCPClientManager;
import com.ibm.rational.rit.rtcpclient.emf.ReadException;
import com.zaldarex.vie.comms1.agent.AgentStatus;

import java.io.IOException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.ecore.EObject;

/**
 * The agent calls of a legacy control server: rest/agent/register, rest/agent/status/{id},
 * rest/agent/commands/{id} and rest/agent/log.
 */
public class AgentsClient {

    private final RTCPClientManager manager;

    public AgentsClient(RTCPClientManager manager) {
        this.manager = manager;
    }

    /**
     * @return the server's answer: the status with the agent's id
     */
    public EObject registerAgent(AgentStatus registration, String securityToken) throws IOException, ReadException {
        return this.manager.sendXML("rest/agent/register", securityToken, registration);
    }

    public void sendAgentStatus(String agentId, AgentStatus status, String securityToken) throws IOException, ReadException {
        this.manager.sendXML("rest/agent/status/" + agentId, securityToken, status);
    }

    public AgentLogger getAgentLogger(String securityToken) {
        return error -> this.manager.sendXML("rest/agent/log", securityToken, error);
    }

    /**
     * @param threadFactory makes the polling thread; null for a daemon thread "agent-command-poller"
     */
    public AgentCommandPoller newAgentCommandPoller(String agentId, ThreadFactory threadFactory, long period, TimeUnit unit,
            String securityToken, AgentCommandPoller.Callback callback) {
        return new AgentCommandPoller(this.manager, "rest/agent/commands/" + agentId, threadFactory, unit.toMillis(period),
                securityToken, callback);
    }
}
