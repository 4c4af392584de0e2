// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

import org.eclipse.emf.common.util.EList;

public interface DeployProject extends AgentCommand {
    String getProjectURL();
    String getDomain();
    String getEnvironment();
    String getSourceEnvironment();
    String getInstanceName();
    String getInstanceUUID();
    String getDeployString();
    boolean isOverrideDbValues();
    String getDbDriver();
    String getDbUrl();
    String getDbUser();
    String getDbPass();
    boolean isDedicatedDeployment();
    EList<String> getDeploymentJvmOptions();
    EList<Property> getEnvProperties();
}
