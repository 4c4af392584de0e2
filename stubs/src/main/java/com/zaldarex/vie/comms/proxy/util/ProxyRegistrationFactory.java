// Replacement for the missing server communication module: only the members the agent calls.
package com.zaldarex.vie.comms.proxy.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ProxyRegistrationFactory {

    /**
     * @return the name of this machine, as the server should address it
     */
    public static String getMachineName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
