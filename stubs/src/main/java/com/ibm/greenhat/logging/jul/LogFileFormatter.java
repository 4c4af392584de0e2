// Replacement for the missing logging module: only the members the agent calls.
package com.ibm.greenhat.logging.jul;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record. A header set with setLogFileHeader is written before the next record.
 */
public class LogFileFormatter extends Formatter {

    private static volatile String pendingHeader;

    public static void setLogFileHeader(String header) {
        pendingHeader = header;
    }

    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        String header = pendingHeader;
        if (header != null) {
            pendingHeader = null;
            sb.append(header);
        }
        sb.append(Instant.ofEpochMilli(record.getMillis())).append(' ').append(record.getLevel()).append(' ')
                .append(record.getLoggerName()).append(": ").append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
