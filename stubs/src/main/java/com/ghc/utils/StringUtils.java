// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlankOrNull(String s) {
        return s == null || s.trim().isEmpty();
    }
}
