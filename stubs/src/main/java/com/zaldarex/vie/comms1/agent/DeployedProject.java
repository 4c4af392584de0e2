// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

import org.eclipse.emf.common.util.EList;

public interface DeployedProject extends org.eclipse.emf.ecore.EObject {
    void setName(String value);
    void setDeployString(String value);
    void setDomain(String value);
    void setEnvironment(String value);
    void setUuid(String value);
    void setVersion(String value);
    void setDedicatedDeployment(boolean value);
    EList<String> getDeploymentJvmOptions();
}
