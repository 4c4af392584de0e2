// Replacement for the missing legacy server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.http;

import java.io.IOException;

/**
 * A call the server answered with a status other than 2xx.
 */
public class VieHttpException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public VieHttpException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }
}
