// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.api;

import java.io.Serializable;

/**
 * A message between the agent and an engine; sent over the socket by Java serialization.
 */
public interface Message extends Serializable {
}
