// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog.beans;

import java.io.Serializable;
import java.util.List;

public class ResponseTimeConfig implements Serializable {

    private String key;
    private List<Property> properties;

    public void setKey(String key) {
        this.key = key;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
