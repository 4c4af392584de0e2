// Replacement for the missing logging module: only the members the agent calls.
package com.ibm.greenhat.logging.jul;

import com.ghc.utils.systemproperties.InstallLocation;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;

/**
 * Unless java.util.logging.config.file names a configuration, logs go to the console and to
 * agent.log in the logs directory (system property com.ghc.logs.dir, default logs under the install
 * location), one line a record.
 */
public final class LoggingConfig {

    private static final String CONFIG_FILE_PROPERTY = "java.util.logging.config.file";
    private static String logsDirectory;

    private LoggingConfig() {
    }

    public static synchronized void configure() {
        if (logsDirectory != null || System.getProperty(CONFIG_FILE_PROPERTY) != null) {
            return;
        }
        File dir = new File(System.getProperty("com.ghc.logs.dir", new File(InstallLocation.getInstallLocationFile(), "logs").getPath()));
        java.util.logging.Logger root = LogManager.getLogManager().getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        Handler console = new ConsoleHandler();
        console.setFormatter(new LogFileFormatter());
        root.addHandler(console);
        try {
            dir.mkdirs();
            Handler file = new FileHandler(new File(dir, "agent%u.log").getPath(), true);
            file.setFormatter(new LogFileFormatter());
            root.addHandler(file);
            logsDirectory = dir.getAbsolutePath();
        } catch (IOException e) {
            root.warning("No log file in " + dir + ": " + e);
        }
    }

    /**
     * @return the directory of the agent's log files, or null when they are not written by this
     *         configuration
     */
    public static String getLogsDirectory() {
        return logsDirectory;
    }

    /**
     * @param directory where to look for logging.properties; null for the configuration the agent runs with
     * @param mayBeMissing whether a file that does not exist is returned too
     * @return the logging properties file, or null
     */
    public static File getLoggingFileLocation(File directory, boolean mayBeMissing) {
        File file = directory != null ? new File(directory, "logging.properties")
                : System.getProperty(CONFIG_FILE_PROPERTY) != null ? new File(System.getProperty(CONFIG_FILE_PROPERTY)) : null;
        return file != null && (mayBeMissing || file.isFile()) ? file.getAbsoluteFile() : null;
    }
}
