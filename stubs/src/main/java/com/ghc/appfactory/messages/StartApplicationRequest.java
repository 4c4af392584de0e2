// Replacement for the missing application factory module: only the members the agent calls.
package com.ghc.appfactory.messages;

import java.util.List;

/**
 * A request to start an application: its name ("type" or "type/instance"), arguments, JVM
 * arguments and the URL its events go to.
 */
public class StartApplicationRequest {

    private final String application;
    private final String[] args;
    private final List<String> jvmArgs;
    private final String eventURL;

    public StartApplicationRequest(String application, String[] args, List<String> jvmArgs, String eventURL) {
        this.application = application;
        this.args = args;
        this.jvmArgs = jvmArgs;
        this.eventURL = eventURL;
    }

    public String getApplication() {
        return this.application;
    }

    public String[] getArgs() {
        return this.args;
    }

    public List<String> getJvmArgs() {
        return this.jvmArgs;
    }

    public String getEventURL() {
        return this.eventURL;
    }
}
