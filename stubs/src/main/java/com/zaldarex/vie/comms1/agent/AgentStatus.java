// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;

public interface AgentStatus extends org.eclipse.emf.ecore.EObject {
    String getId();
    void setId(String value);
    void setHost(String value);
    void setHttpPort(int value);
    void setVersion(String value);
    void setConfigurationLocation(String value);
    EList<RegistrationDomain> getDomains();
    EList<String> getCapabilities();
    EList<String> getAgentTags();
    void setIdentifierName(String value);
    EMap<String, String> getConfigurationMetadata();
    void setSystemStats(SystemStats value);
    EList<Instance> getInstances();
}
