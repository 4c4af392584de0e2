// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.api;

public class MessageProcessingException extends Exception {

    public MessageProcessingException(String message) {
        super(message);
    }
}
