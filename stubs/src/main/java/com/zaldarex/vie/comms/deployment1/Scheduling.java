// Replacement for the missing deployment model module: only the members the agent calls.
package com.zaldarex.vie.comms.deployment1;

import org.eclipse.emf.common.util.EList;

public interface Scheduling extends org.eclipse.emf.ecore.EObject {
    String getEnvironmentId();
    EList<String> getToRun();
    Boolean getSlowFail();
}
