// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

public interface Command extends org.eclipse.emf.ecore.EObject {
}
