// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;

public class EngineStopExecutionResponse implements Message {

    private final String executionId;
    private final ResponseCode responseCode;
    private final String error;

    public EngineStopExecutionResponse(String executionId, ResponseCode responseCode, String error) {
        this.executionId = executionId;
        this.responseCode = responseCode;
        this.error = error;
    }

    public String getExecutionId() {
        return this.executionId;
    }

    public ResponseCode getResponseCode() {
        return this.responseCode;
    }

    public String getError() {
        return this.error;
    }
}
