// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.api;

import java.io.IOException;

public interface MessageSender {

    void sendMessage(Message message) throws IOException, MessageProcessingException;
}
