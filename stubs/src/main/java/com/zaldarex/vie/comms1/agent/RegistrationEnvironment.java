// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

public interface RegistrationEnvironment extends org.eclipse.emf.ecore.EObject {
    void setName(String value);
    void setId(String value);
}
