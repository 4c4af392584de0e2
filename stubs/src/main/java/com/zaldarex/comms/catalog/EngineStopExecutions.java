// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;

import java.util.List;

/**
 * Asks an engine to stop executions; it answers one EngineStopExecutionResponse per id.
 */
public class EngineStopExecutions implements Message {

    private final String messageId;
    private final List<String> executionIds;

    public EngineStopExecutions(String messageId, List<String> executionIds) {
        this.messageId = messageId;
        this.executionIds = executionIds;
    }

    public List<String> getExecutionIds() {
        return this.executionIds;
    }
}
