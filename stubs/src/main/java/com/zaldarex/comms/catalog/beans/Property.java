// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog.beans;

import java.io.Serializable;

public class Property implements Serializable {

    private final String key;
    private final String value;

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
