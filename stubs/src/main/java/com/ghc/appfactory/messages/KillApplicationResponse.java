// Replacement for the missing application factory module: only the members the agent calls.
package com.ghc.appfactory.messages;

/**
 * Status: 0 killed, 1 no process with that id.
 */
public class KillApplicationResponse {

    private final int status;

    public KillApplicationResponse(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }
}
