// Replacement for the missing deployment model module: only the members the agent calls.
package com.zaldarex.vie.comms.deployment1;

public interface ProjectDetails extends org.eclipse.emf.ecore.EObject {
    int getVersionMajor();
    int getVersionMinor();
}
