// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;

public class ProjectEvent implements Message {

    public enum EventType { PROJECT_OPENED, PROJECT_FAILED }

    private final EventType eventType;

    public ProjectEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return this.eventType;
    }
}
