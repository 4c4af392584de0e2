// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

public interface RunProject extends AgentCommand {
    String getProjectURL();
    String getInstanceName();
    String getInstanceUUID();
    String getDeployString();
    String getSecurityToken();
}
