// Replacement for the missing common module: only the members the agent calls.
package com.ghc.common;

public final class Version {

    public static final String RELEASE_VERSION_STRING = "1.0.0";

    private Version() {
    }
}
