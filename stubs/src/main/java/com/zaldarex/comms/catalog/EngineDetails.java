// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;

public class EngineDetails implements Message {

    private final String osProcessId;
    private final String logsDirectory;

    public EngineDetails(String osProcessId, String logsDirectory) {
        this.osProcessId = osProcessId;
        this.logsDirectory = logsDirectory;
    }

    public String getOsProcessId() {
        return this.osProcessId;
    }

    public String getLogsDirectory() {
        return this.logsDirectory;
    }
}
