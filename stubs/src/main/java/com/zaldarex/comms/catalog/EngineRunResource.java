// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.catalog.beans.PassThroughConfig;
import com.zaldarex.comms.catalog.beans.Property;
import com.zaldarex.comms.catalog.beans.ResponseTimeConfig;

import java.util.List;

/**
 * Asks an engine to run a resource (e.g. a stub) as one execution.
 */
public class EngineRunResource implements Message {

    private final String id;
    private final String resourceId;
    private final String assetType;
    private final String environmentName;
    private final String executionId;
    private final String resultId;
    private List<PassThroughConfig> passThroughConfigs;
    private List<ResponseTimeConfig> responseTimeConfigs;
    private List<Property> stubProperties;

    public EngineRunResource(String id, String resourceId, String assetType, String environmentName, String executionId, String resultId) {
        this.id = id;
        this.resourceId = resourceId;
        this.assetType = assetType;
        this.environmentName = environmentName;
        this.executionId = executionId;
        this.resultId = resultId;
    }

    public String getExecutionId() {
        return this.executionId;
    }

    public void setPassThroughConfigs(List<PassThroughConfig> passThroughConfigs) {
        this.passThroughConfigs = passThroughConfigs;
    }

    public void setResponseTimeConfigs(List<ResponseTimeConfig> responseTimeConfigs) {
        this.responseTimeConfigs = responseTimeConfigs;
    }

    public void setStubProperties(List<Property> stubProperties) {
        this.stubProperties = stubProperties;
    }
}
