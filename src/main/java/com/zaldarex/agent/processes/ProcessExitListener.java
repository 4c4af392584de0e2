package com.zaldarex.agent.processes;

/**
 * Told once, after an ApplicationProcess has exited.
 */
@FunctionalInterface
public interface ProcessExitListener {

	void processExited(ApplicationProcess process);
}
