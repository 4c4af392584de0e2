package com.zaldarex.agent.processes;

public class OSProcessIDFinder {

    /**
     * @return the agent's own OS process id, or null when the platform does not give it
     */
    public static String getPID() {
        try {
            return Long.toString(ProcessHandle.current().pid());
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }
}
