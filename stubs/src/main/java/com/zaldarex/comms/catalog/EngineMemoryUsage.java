// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.Message;

/**
 * An engine's heap, in bytes.
 */
public class EngineMemoryUsage implements Message {

    private final long maxMemory;
    private final long consumedMemory;

    public EngineMemoryUsage(long maxMemory, long consumedMemory) {
        this.maxMemory = maxMemory;
        this.consumedMemory = consumedMemory;
    }

    public long getMaxMemory() {
        return this.maxMemory;
    }

    public long getConsumedMemory() {
        return this.consumedMemory;
    }
}
