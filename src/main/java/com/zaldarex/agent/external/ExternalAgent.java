package com.zaldarex.agent.external;

import org.jdom2.Document;

/**
 * An agent extension contributed to the extension point com.ghc.common.externalAgents. The agent
 * creates it through its public no-argument constructor, gives it the agent config, then starts it.
 */
public interface ExternalAgent {

    void init(Document agentConfig) throws Exception;

    void start() throws Exception;
}
