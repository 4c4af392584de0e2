// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils;

/**
 * The value of an engine's -overrideSlowFail option: keep the project's setting, or force it.
 */
public enum SlowFailOverride {
    NONE, TRUE, FALSE;

    public static String fromBoolean(Boolean slowFail) {
        return (slowFail == null ? NONE : slowFail ? TRUE : FALSE).name();
    }
}
