// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;

/**
 * Asks an engine to close its workspace and exit.
 */
public class CloseWorkspace implements Message {
}
