// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.catalog.beans.EngineResponseCode;

public class EngineRunResourceResponse implements Message {

    private final String executionId;
    private final EngineResponseCode responseCode;
    private final String error;

    public EngineRunResourceResponse(String executionId, EngineResponseCode responseCode, String error) {
        this.executionId = executionId;
        this.responseCode = responseCode;
        this.error = error;
    }

    public String getExecutionId() {
        return this.executionId;
    }

    public EngineResponseCode getResponseCode() {
        return this.responseCode;
    }

    public String getError() {
        return this.error;
    }
}
