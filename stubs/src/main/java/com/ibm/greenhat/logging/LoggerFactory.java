// Replacement for the missing logging module: only the members the agent calls.
package com.ibm.greenhat.logging;

import com.ibm.greenhat.logging.jul.LoggingConfig;

public final class LoggerFactory {

    private static volatile String uuid;
    private static volatile String rtcpUrl;

    static {
        LoggingConfig.configure();
    }

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    /**
     * The agent id given by the control server, named in each log line from then on.
     */
    public static void setUUID(String agentId) {
        uuid = agentId;
    }

    public static String getUUID() {
        return uuid;
    }

    /**
     * The control server the agent registered with.
     */
    public static void setRTCPUrl(String serverBaseUrl) {
        rtcpUrl = serverBaseUrl;
    }

    public static String getRTCPUrl() {
        return rtcpUrl;
    }
}
