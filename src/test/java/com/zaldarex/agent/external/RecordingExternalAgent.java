package com.zaldarex.agent.external;

import org.jdom2.Document;

/**
 * Contributed by the test plugin.xml: prints that the agent initialised it with its config and
 * started it.
 */
public class RecordingExternalAgent implements ExternalAgent {

    private Document config;

    @Override
    public void init(Document agentConfig) {
        this.config = agentConfig;
    }

    @Override
    public void start() {
        System.out.println("External agent started with config " + this.config.getRootElement().getName());
    }
}
