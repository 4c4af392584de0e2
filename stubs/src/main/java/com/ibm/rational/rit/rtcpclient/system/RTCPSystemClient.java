// Replacement for the missing legacy server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.system;

import com.ibm.rational.rit.rtcpclient.RTCPClientManager;
import com.zaldarex.vie.comms.logger.Logger.LogEvent;

import java.io.IOException;

/**
 * The system calls of a legacy control server.
 */
public class RTCPSystemClient {

    private final RTCPClientManager manager;

    public RTCPSystemClient(RTCPClientManager manager) {
        this.manager = manager;
    }

    /**
     * Posts the event, as protobuf bytes, to the server's log at rest/system/log.
     */
    public void logToServer(LogEvent event) throws IOException {
        this.manager.send("rest/system/log", null, "application/x-protobuf", event.toByteArray());
    }
}
