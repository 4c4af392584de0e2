// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

import org.eclipse.emf.common.util.EList;

public interface Instruction extends org.eclipse.emf.ecore.EObject {
    EList<Command> getCommands();
}
