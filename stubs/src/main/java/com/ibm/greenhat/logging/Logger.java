// Replacement for the missing logging module: only the members the agent calls.
package com.ibm.greenhat.logging;

/**
 * Logs through the java.util.logging logger of the same name. Messages are logged verbatim.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void log(Level level, String message) {
        this.delegate.log(level.julLevel, message);
    }

    public void log(Level level, Throwable t, String message) {
        this.delegate.log(level.julLevel, message, t);
    }

    /**
     * @param format a String.format pattern, used only when arguments are given
     */
    public void log(Level level, String format, Object... args) {
        if (this.delegate.isLoggable(level.julLevel)) {
            this.delegate.log(level.julLevel, args.length == 0 ? format : String.format(format, args));
        }
    }
}
