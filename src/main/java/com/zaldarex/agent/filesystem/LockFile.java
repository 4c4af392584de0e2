package com.zaldarex.agent.filesystem;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A lock on the file ".lock" in a directory. An agent holds the lock on its own temp directory for
 * its whole life, so a directory whose lock can be taken belongs to no live agent.
 */
public class LockFile {

    private final Path directory;
    private FileChannel channel;
    private FileLock lock;

    /**
     * Tries to take the lock at once; isLocked tells whether it was taken.
     *
     * @param create whether to create a missing lock file. Without it a directory whose agent has
     *            not yet made its lock file is never locked.
     */
    public LockFile(Path directory, boolean create) throws IOException {
        this.directory = directory;
        try {
            this.channel = FileChannel.open(directory.resolve(".lock"), StandardOpenOption.WRITE,
                    create ? StandardOpenOption.CREATE : StandardOpenOption.WRITE);
            this.lock = this.channel.tryLock();
        } catch (NoSuchFileException | OverlappingFileLockException e) {
            // no lock file yet, or the lock is held in this JVM
        }
        if (this.lock == null) {
            unlock();
        }
    }

    public boolean isLocked() {
        return this.lock != null && this.lock.isValid();
    }

    /**
     * Releases the lock, if held, by closing the lock file.
     */
    public void unlock() {
        try {
            if (this.channel != null) {
                this.channel.close();
            }
        } catch (IOException e) {
            // closing releases the lock whatever happens
        }
        this.channel = null;
        this.lock = null;
    }

    public Path getDirectory() {
        return this.directory;
    }
}
