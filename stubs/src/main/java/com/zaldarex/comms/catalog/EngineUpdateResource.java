// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.catalog.beans.Property;
import com.zaldarex.comms.catalog.beans.ResponseTimeConfig;

import java.util.List;

/**
 * New settings for a running execution.
 */
public class EngineUpdateResource implements Message {

    private final String messageId;
    private final String executionId;
    private List<ResponseTimeConfig> responseTimeConfigs;
    private List<Property> stubProperties;

    public EngineUpdateResource(String messageId, String executionId) {
        this.messageId = messageId;
        this.executionId = executionId;
    }

    public void setResponseTimeConfigs(List<ResponseTimeConfig> responseTimeConfigs) {
        this.responseTimeConfigs = responseTimeConfigs;
    }

    public void setStubProperties(List<Property> stubProperties) {
        this.stubProperties = stubProperties;
    }
}
