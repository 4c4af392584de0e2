// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

public interface AgentError extends org.eclipse.emf.ecore.EObject {
    void setDomainName(String value);
    void setEnvironmentName(String value);
    void setAgentUUID(String value);
    void setDeployedProject(String value);
    void setInstanceUUID(String value);
    void setErrorMessage(String value);
}
