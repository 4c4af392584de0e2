// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

public interface Instance extends org.eclipse.emf.ecore.EObject {
    void setName(String value);
    void setUuid(String value);
    void setDeployedProject(DeployedProject value);
}
