// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog.beans;

import java.io.Serializable;
import java.util.List;

/**
 * How a stub passes on requests it does not handle.
 */
public class PassThroughConfig implements Serializable {

    private String behaviour;
    private String switchId;
    private String transportType;
    private List<Property> properties;

    public void setBehaviour(String behaviour) {
        this.behaviour = behaviour;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
