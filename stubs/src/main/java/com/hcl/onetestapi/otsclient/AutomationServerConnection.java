// Replacement for the missing automation server client module: only the members the agent calls.
package com.hcl.onetestapi.otsclient;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A connection to an automation server that sends requests as given.
 */
public interface AutomationServerConnection {

    Response execute(Request request) throws IOException;

    void close();
}
