package com.zaldarex.agent.processes;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.zaldarex.agent.DebugMode;

/**
 * A JVM older than the Windows release it runs on names it "Windows NT (unknown)". The OS name
 * becomes an agent tag on the server, and engines run inside this VM in debug mode read it too.
 */
public class OSNameHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(OSNameHelper.class.getName());

    /**
     * Replaces an unknown Windows name by one made from os.version, e.g. "Windows 10.0". In a
     * debug mode the name in use is logged.
     */
    public static void updateOSNameIfRequired(DebugMode debugMode) {
        String name = System.getProperty("os.name");
        if (name.startsWith("Windows") && name.contains("unknown")) {
            name = "Windows " + System.getProperty("os.version");
            System.setProperty("os.name", name);
            LOGGER.log(Level.INFO, "Unknown Windows release; OS name set to " + name);
        }
        if (!debugMode.isOff()) {
            LOGGER.log(Level.DEBUG, "OS name: " + name);
        }
    }
}
