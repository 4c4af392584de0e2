// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

import com.zaldarex.vie.comms1.agent.impl.AgentFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface AgentFactory extends EFactory {

    AgentFactory eINSTANCE = new AgentFactoryImpl();

    Instance createInstance();

    DeployedProject createDeployedProject();

    SystemStats createSystemStats();

    AgentError createAgentError();

    RegistrationDomain createRegistrationDomain();

    RegistrationEnvironment createRegistrationEnvironment();

    AgentStatus createAgentStatus();

    /** Used by the server stand-in for an empty answer to a poll. */
    Instruction createInstruction();
}
