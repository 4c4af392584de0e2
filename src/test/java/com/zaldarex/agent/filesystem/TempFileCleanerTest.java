/*
 * Tests TempFileCleaner and LockFile against real directories. When started, the cleaner walks the
 * temp root and removes sibling directories whose .lock file nobody holds, keeping the agent's own
 * directory, one locked by another live JVM and one that has no .lock file at all. It can also
 * remove one engine's project directory, and then the agent's own directory once its lock is
 * released. A LockFile built with false never creates .lock, but it takes a lock file that already
 * exists.
 */
package com.zaldarex.agent.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TempFileCleanerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A live agent in another process: holds the lock on a directory until its input ends. */
    public static class Holder {
        /**
         * Prints whether it got the lock, then blocks reading stdin, so the lock stays held until
         * the parent destroys this process.
         */
        public static void main(String[] args) throws Exception {
            System.out.println(new LockFile(Paths.get(args[0]), true).isLocked());
            System.in.read();
        }
    }

    @Test
    public void startRemovesOnlyTheDirectoriesNoLiveAgentLocks() throws Exception {
        Path ita = this.tmp.getRoot().toPath();
        // The agent's own directory, passed to init as the one to keep.
        Path own = Files.createDirectories(ita.resolve("own"));
        Path stale = ita.resolve("stale");
        // Nested directories under stale check that removal is recursive, not limited to empty
        // directories.
        Files.createDirectories(stale.resolve("engines/1/workspace"));
        Path live = Files.createDirectories(ita.resolve("live"));
        // Has no .lock file at all, and must survive the sweep.
        Path settingUp = Files.createDirectories(ita.resolve("settingUp"));
        LockFile ownLock = new LockFile(own, true);
        // Creating and then releasing the lock leaves a .lock file that no process holds, which
        // marks the directory as removable.
        new LockFile(stale, true).unlock();

        // Holder runs in a separate JVM because file locks are held per process; with a lock taken
        // in this JVM the cleaner would see only this process.
        Process holder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Holder.class.getName(), live.toString()).redirectErrorStream(true).start();
        try {
            // Waits for Holder's first line, true, so the lock on live is certainly held before
            // the cleaner runs; stderr is merged, so an error would show here instead.
            assertEquals("true", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            TempFileCleaner cleaner = TempFileCleaner.getInstance();
            cleaner.init(ita, own);
            // start returns a thread; the join waits at most 5 seconds before the checks.
            cleaner.start().join(5000);

            assertFalse(Files.exists(stale));
            assertTrue(Files.exists(live));
            assertTrue(Files.exists(settingUp));
            // The sweep must not have released or disturbed this process's own lock.
            assertTrue(ownLock.isLocked());
        } finally {
            holder.destroy();
            holder.waitFor(5, TimeUnit.SECONDS);
            ownLock.unlock();
        }
    }

    @Test
    public void removesEngineDirectoriesAndTheAgentsOwnDirectory() throws Exception {
        Path own = this.tmp.newFolder().toPath();
        Path engine = Files.createDirectories(own.resolve("engines/3/project/ProjectFiles"));
        // A file inside makes the project directory non-empty, so its removal must be recursive.
        Files.write(engine.resolve("p.ghp"), new byte[1]);
        LockFile lock = new LockFile(own, true);
        TempFileCleaner cleaner = TempFileCleaner.getInstance();
        cleaner.init(this.tmp.getRoot().toPath(), own);

        cleaner.cleanupEngineDirectory(own.resolve("engines/3/project"));
        // Only the given project directory goes; its parent engines/3 stays.
        assertFalse(Files.exists(own.resolve("engines/3/project")));
        assertTrue(Files.exists(own.resolve("engines/3")));

        // The lock is released first so the own directory can then be deleted.
        lock.unlock();
        cleaner.deleteAgentTempDir();
        assertFalse(Files.exists(own));
    }

    @Test
    public void lockIsReleasedByUnlockAndNeverCreatedByAProbe() throws Exception {
        Path dir = this.tmp.newFolder().toPath();
        // A probe with false on a directory without .lock reports unlocked and creates nothing.
        assertFalse(new LockFile(dir, false).isLocked());
        assertFalse(Files.exists(dir.resolve(".lock")));

        LockFile lock = new LockFile(dir, true);
        assertTrue(lock.isLocked());
        lock.unlock();
        assertFalse(lock.isLocked());
        LockFile again = new LockFile(dir, false);
        // Once .lock exists, a LockFile built with false takes the released lock, so it must be
        // unlocked as well.
        assertTrue(again.isLocked());
        again.unlock();
    }
}
