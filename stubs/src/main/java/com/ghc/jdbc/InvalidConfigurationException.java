// Replacement for the missing jdbc module: only the members the agent calls.
package com.ghc.jdbc;

public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
