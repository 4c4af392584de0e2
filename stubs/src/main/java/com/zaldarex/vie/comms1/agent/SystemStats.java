// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

public interface SystemStats extends org.eclipse.emf.ecore.EObject {
    void setArchitecture(String value);
    void setFreeMemory(long value);
    void setLoadAverage(double value);
    void setOsName(String value);
    void setOsVersion(String value);
    void setProcessors(int value);
}
