// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

import org.eclipse.emf.common.util.EList;

public interface RegistrationDomain extends org.eclipse.emf.ecore.EObject {
    void setName(String value);
    void setId(String value);
    EList<RegistrationEnvironment> getEnvironments();
}
