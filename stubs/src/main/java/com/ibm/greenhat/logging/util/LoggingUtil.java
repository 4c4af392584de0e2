// Replacement for the missing logging module: only the members the agent calls.
package com.ibm.greenhat.logging.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rate limits repeated messages: a key is logged at most once a period until its suppression ends.
 */
public final class LoggingUtil {

    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private LoggingUtil() {
    }

    public static boolean shouldLogSuppressableMessage(String key, long periodMillis) {
        long now = System.currentTimeMillis();
        boolean[] log = new boolean[1];
        LAST_LOGGED.compute(key, (k, last) -> {
            log[0] = last == null || now - last >= periodMillis;
            return log[0] ? now : last;
        });
        return log[0];
    }

    public static void endSuppression(String... keys) {
        for (String key : keys) {
            LAST_LOGGED.remove(key);
        }
    }
}
