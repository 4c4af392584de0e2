// Replacement for the missing metric client module: only the members the agent calls.
package com.ibm.greenhat.metric.client;

import java.util.List;

/**
 * System properties that tag the metrics of a launched engine.
 */
public enum EnvProperties {
    METRIC_ALIAS("com.ghc.metric.alias");

    private final String propertyName;

    EnvProperties(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * @param suffix "_name=value"
     * @return the name=value system property settings for this property
     */
    public Iterable<String> keys(String suffix) {
        return List.of(this.propertyName + suffix);
    }
}
