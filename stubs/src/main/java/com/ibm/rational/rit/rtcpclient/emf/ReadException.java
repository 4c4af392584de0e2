// Replacement for the missing legacy server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.emf;

/**
 * Text that is not the XML of a registered model object.
 */
public class ReadException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReadException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
