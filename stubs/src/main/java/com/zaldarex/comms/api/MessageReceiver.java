// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.api;

/**
 * Told about one engine's connection and each message it sends.
 */
public interface MessageReceiver {

    void connectionStarted();

    /**
     * @param expected true when the engine closed the connection itself
     */
    void connectionEnded(boolean expected);

    void messageReceived(Message message, MessageSender replySender);
}
