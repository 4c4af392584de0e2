// Replacement for the missing logging module: only the members the agent calls.
package com.ibm.greenhat.logging;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import com.ibm.greenhat.logging.jul.LoggingConfig;
import com.ibm.rational.rit.rtcpclient.RTCPClientManager;
import com.zaldarex.vie.comms.logger.Logger.LogEvent;

public final class LoggerFactory {

    private static volatile String uuid;
    private static volatile String rtcpUrl;
    private static Handler diagnosticHandler;

    static {
        LoggingConfig.configure();
    }

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    /**
     * The agent id given by the control server, named in the errors forwarded to it.
     */
    public static void setUUID(String agentId) {
        uuid = agentId;
    }

    /**
     * From now on errors are also posted, in the background, to the control server's log.
     */
    public static synchronized void setRTCPUrl(String serverBaseUrl) {
        rtcpUrl = serverBaseUrl;
        if (diagnosticHandler == null) {
            ExecutorService poster = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "diagnostic-log-poster");
                t.setDaemon(true);
                return t;
            });
            diagnosticHandler = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (record.getLevel().intValue() >= java.util.logging.Level.SEVERE.intValue()) {
                        String message = "Agent " + uuid + ": " + record.getMessage();
                        poster.execute(() -> post(message, record.getMillis()));
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            LogManager.getLogManager().getLogger("").addHandler(diagnosticHandler);
        }
    }

    private static void post(String message, long created) {
        try {
            RTCPClientManager.getInstance(rtcpUrl).getSystemClient().logToServer(LogEvent.newBuilder().setCreated(created)
                    .setLevel(LogEvent.Level.ERROR).setSourceType(LogEvent.SourceType.AGENT)
                    .setSourceHost(InetAddress.getLocalHost().getHostAddress()).setMessage(message).build());
        } catch (Exception e) {
            // not logged, which would post again
            System.err.println("Unable to post a log event to " + rtcpUrl + ": " + e);
        }
    }
}
