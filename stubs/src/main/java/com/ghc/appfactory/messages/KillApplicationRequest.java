// Replacement for the missing application factory module: only the members the agent calls.
package com.ghc.appfactory.messages;

public class KillApplicationRequest {

    private final int pid;

    public KillApplicationRequest(int pid) {
        this.pid = pid;
    }

    public int getProcessId() {
        return this.pid;
    }
}
