// Replacement for the missing legacy server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.agents;

import com.ibm.rational.rit.rtcpclient.emf.ReadException;
import com.zaldarex.vie.comms1.agent.AgentError;

import java.io.IOException;

/**
 * Posts agent errors to the server's log.
 */
public interface AgentLogger {

    void log(AgentError error) throws IOException, ReadException;
}
