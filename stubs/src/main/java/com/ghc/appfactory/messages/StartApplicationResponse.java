// Replacement for the missing application factory module: only the members the agent calls.
package com.ghc.appfactory.messages;

/**
 * Status: 0 started, 1 error, 2 instance busy, 3 no such instance, 4 not licensed.
 */
public class StartApplicationResponse {

    private final int pid;
    private final int status;
    private final String errorText;

    public StartApplicationResponse(int pid, int status, String errorText) {
        this.pid = pid;
        this.status = status;
        this.errorText = errorText;
    }

    public int getPid() {
        return this.pid;
    }

    public int getStatus() {
        return this.status;
    }

    public String getErrorText() {
        return this.errorText;
    }
}
