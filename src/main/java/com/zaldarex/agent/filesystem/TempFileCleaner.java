package com.zaldarex.agent.filesystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

/**
 * Removes temporary files: the directories of agents that are gone, the agent's own directory
 * when it stops, and engine directories no longer in use.
 */
public class TempFileCleaner {

    private static final Logger LOGGER = LoggerFactory.getLogger(TempFileCleaner.class.getName());
    private static final TempFileCleaner INSTANCE = new TempFileCleaner();

    private volatile Path sharedDirectory;
    private volatile Path agentDirectory;

    public static TempFileCleaner getInstance() {
        return INSTANCE;
    }

    /**
     * @param sharedItaDir the directory holding one directory per agent
     * @param agentDir this agent's own directory, locked by it
     */
    public void init(Path sharedItaDir, Path agentDir) {
        this.sharedDirectory = sharedItaDir;
        this.agentDirectory = agentDir;
    }

    /**
     * Removes, on a background thread, every other agent directory whose lock no live agent holds.
     *
     * @return the thread doing it
     */
    public Thread start() {
        Thread thread = new Thread(this::removeStaleAgentDirectories, "Temp file cleaner");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public void deleteAgentTempDir() {
        delete(this.agentDirectory);
    }

    public void cleanupEngineDirectory(Path engineOrProjectDir) {
        delete(engineOrProjectDir);
    }

    private void removeStaleAgentDirectories() {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(this.sharedDirectory, Files::isDirectory)) {
            for (Path dir : dirs) {
                if (dir.equals(this.agentDirectory)) {
                    // never probe our own lock: closing a second channel on its file releases it
                    continue;
                }
                try {
                    LockFile lock = new LockFile(dir, false);
                    if (lock.isLocked()) {
                        lock.unlock();
                        LOGGER.log(Level.INFO, "Removing the temporary files of a stopped agent: " + dir);
                        delete(dir);
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.DEBUG, "Unable to check the lock of " + dir + ": " + e);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to list " + this.sharedDirectory + ": " + e);
        }
    }

    private static void delete(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            // children before their parents; links are removed, not followed
            for (Iterator<Path> i = paths.sorted(Comparator.reverseOrder()).iterator(); i.hasNext();) {
                Files.deleteIfExists(i.next());
            }
        } catch (IOException | UncheckedIOException e) {
            LOGGER.log(Level.WARNING, "Unable to delete " + dir + ": " + e);
        }
    }
}
