/*
 * Read-only view of one required execution message. String fields come back as null when empty,
 * and repeated key/value property lists come back as fresh maps. Other lists pass through
 * unchanged. The static helpers do these conversions and can also be used on any property list.
 */
package com.zaldarex.agent.server;

import com.zaldarex.vie.comms.apiagent.ApiAgent;
import com.zaldarex.vie.comms.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class EngineDeploymentData {

    /**
     * Every getter reads this message directly on each call, so nothing is cached.
     */
    private final ApiAgent.RequiredExecution execution;

    public EngineDeploymentData(ApiAgent.RequiredExecution execution) {
        this.execution = execution;
    }

    public String getAssetsIdentifier() {
        return emptyToNull(execution.getAssetsIdentifier());
    }

    public String getAssetType() {
        return emptyToNull(execution.getAssetType());
    }

    public Map<String, String> getCisternaConfigList() {
        return propertiesToMap(execution.getCisternaConfigList());
    }

    public List<ApiAgent.DatasetOverride> getDatasetsOverridesList() {
        // Returned as the message's own list, with no copying or empty-to-null change.
        return execution.getDatasetsOverridesList();
    }

    public boolean isDedicated() {
        return execution.getDedicated();
    }

    public String getEnvironmentName() {
        return emptyToNull(execution.getEnvironmentName());
    }

    public Map<String, String> getGeneralPropertiesList() {
        return propertiesToMap(execution.getGeneralPropertiesList());
    }

    public String getGhp() {
        return emptyToNull(execution.getGhp());
    }

    public String getId() {
        return emptyToNull(execution.getId());
    }

    public String getOfflineToken() {
        return emptyToNull(execution.getOfflineToken());
    }

    public List<ApiAgent.PassThroughConfig> getPassThroughConfigsList() {
        return execution.getPassThroughConfigsList();
    }

    public String getProjectId() {
        return emptyToNull(execution.getProjectId());
    }

    public String getSpaceId() {
        return emptyToNull(execution.getSpaceId());
    }

    public String getProjectUrl() {
        return emptyToNull(execution.getProjectUrl());
    }

    public String getResourceId() {
        return emptyToNull(execution.getResourceId());
    }

    public List<ApiAgent.ResponseTimeConfig> getResponseTimeConfigsList() {
        return execution.getResponseTimeConfigsList();
    }

    public String getResultId() {
        return emptyToNull(execution.getResultId());
    }

    public String getSecretsCollectionName() {
        return emptyToNull(execution.getSecretsCollectionName());
    }

    public Map<String, String> getStubProperties() {
        return propertiesToMap(execution.getStubPropertiesList());
    }

    public Map<String, String> getUserEnvironmentVariables() {
        return propertiesToMap(execution.getUserEnvironmentVariablesList());
    }

    public String getUserId() {
        return emptyToNull(execution.getUserId());
    }

    public Map<String, String> getVariables() {
        return propertiesToMap(execution.getVariablesList());
    }

    public List<String> getVmArgsList() {
        return execution.getVmArgsList();
    }



    /**
     * Returns the value of the first property whose key equals name, even when that value is
     * empty; defaultVal only when no key matches. A null name throws.
     */
    public static String getPropertyValue(String name, String defaultVal, List<Logger.Property> properties) {
        Optional<Logger.Property> optional = properties.stream()
                .filter(p -> name.equals(p.getKey()))
                .findFirst();
        if (optional.isPresent()) {
            return optional.get().getValue();
        } else {
            return defaultVal;
        }
    }

    /**
     * Each call builds a new mutable map; for duplicate keys the ordered walk makes the last entry
     * win, so [(a,1),(a,2)] gives {a=2}.
     */
    public static Map<String, String> propertiesToMap(List<Logger.Property> properties) {
        Map<String, String> map = new HashMap<>();
        properties.stream()
                .forEachOrdered(p -> map.put(p.getKey(), p.getValue()));
        return map;
    }


    /**
     * Only the empty string becomes null; whitespace such as " " is returned unchanged.
     */
    public static String emptyToNull(String s) {
        return s==null || s.isEmpty() ? null : s;
    }
}
