/*
 * Exercises the updater's public static calls against real files in a JUnit temporary directory.
 * The update helper runs the update on its own thread inside a fresh thread group, then joins the
 * threads left in that group, so the file checks only start once the update has finished. The
 * tests check that downloads replace or add targets, that version logs are written and appended,
 * that leftover files are removed, that a missing download leaves the target as it was, and how
 * the delete and copy helpers handle trees and bad arguments.
 */
package com.torberel.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the updater's public calls
 *
 */
@SuppressWarnings ("unchecked")
class UpdaterTest {

    /**
     * runs an update and waits, at most ten seconds, for its thread to end
     */
    private static void update (final HashMap updated, final HashMap logs) throws InterruptedException {
        // the update thread joins the caller's group, the dialog's event thread does not
        ThreadGroup group = new ThreadGroup ("update");
        // Threads the update starts inherit this group by default, which lets enumerate find them
        // below.
        Thread caller = new Thread (group, () -> Updater.runUpdate (updated, logs));
        caller.start ();
        caller.join ();
        // Enumerate fills at most four slots, so any further live threads in the group go
        // unchecked.
        Thread[] threads = new Thread[4];
        int count = group.enumerate (threads);
        for (int i=0; i<count; i++){
            // Join gives up after ten seconds, so isAlive tells a finished thread from a timeout.
            threads[i].join (10000);
            assertFalse (threads[i].isAlive (), "update thread still running");
        }
    }

    private static File write (File file, String text) throws IOException {
        Files.write (file.toPath (), text.getBytes ("UTF-8"));
        return file;
    }

    private static String read (File file) throws IOException {
        return new String (Files.readAllBytes (file.toPath ()), "UTF-8");
    }

    @Test
    void runUpdateReplacesAddsAndLogs (@TempDir File dir) throws Exception {
        File a = write (new File (dir, "a.jar"), "old a");
        // c.jar is never written, which tests adding a file where no target existed yet.
        File[] targets = { a, write (new File (dir, "b.jar"), "old b"), new File (dir, "c.jar") };
        String[] versions = { "1.0", "2.0", "3.0" };
        HashMap updated = new HashMap (), logs = new HashMap ();
        for (int i=0; i<targets.length; i++){
            // Downloads 0.new, 1.new and 2.new hold "new 0" to "new 2" and map to targets a, b and
            // c.
            updated.put (write (new File (dir, i+".new"), "new "+i), targets[i]);
            logs.put (targets[i], versions[i]);
        }
        update (updated, logs);
        for (int i=0; i<targets.length; i++){
            assertEquals ("new "+i, read (targets[i]));
            // The log sits beside the target as its path plus ".log" and holds the version text.
            assertEquals (versions[i], read (new File (targets[i]+".log")));
            assertFalse (new File (dir, i+".new").exists ());
            // A ".tmp2" file beside each target must not outlive the update.
            assertFalse (new File (targets[i]+".tmp2").exists ());
        }

        //a second update appends its version to the log
        updated.clear ();
        updated.put (write (new File (dir, "a.newer"), "newer a"), a);
        logs.put (a, "1.1");
        update (updated, logs);
        assertEquals ("newer a", read (a));
        // The second version goes after a newline, so the log reads "1.0\n1.1".
        assertEquals ("1.0\n1.1", read (new File (a+".log")));

        //a null map changes nothing
        String[] before = dir.list ();
        // The logs map stays filled here, so only the null download map keeps files from changing.
        update (null, logs);
        String[] after = dir.list ();
        Arrays.sort (before);
        Arrays.sort (after);
        assertArrayEquals (before, after);
        assertEquals ("newer a", read (a));
    }

    @Test
    void runUpdateRestoresTargetWhenDownloadIsMissing (@TempDir File dir) throws Exception {
        File target = write (new File (dir, "a.jar"), "old a");
        HashMap updated = new HashMap (), logs = new HashMap ();
        // The download file is never created, so the replacement step has nothing to move in.
        updated.put (new File (dir, "missing.jar"), target);
        logs.put (target, "1.0");
        update (updated, logs);
        assertEquals ("old a", read (target));
        assertFalse (new File (target+".tmp2").exists ());
        // No log is written for an update that did not take place.
        assertFalse (new File (target+".log").exists ());
    }

    @Test
    void deleteDirRemovesTree (@TempDir File dir) throws Exception {
        File tree = new File (dir, "tree");
        File sub = new File (tree, "sub");
        sub.mkdirs ();
        write (new File (tree, "a.txt"), "a");
        write (new File (sub, "b.txt"), "b");
        assertTrue (Updater.deleteDir (tree));
        assertFalse (tree.exists ());
        // Both delete helpers report false for a null argument.
        assertFalse (Updater.deleteFile (null));
        assertFalse (Updater.deleteDir (null));
    }

    @Test
    void copyFileAndDirectory (@TempDir File dir) throws Exception {
        File from = new File (dir, "from");
        File sub = new File (from, "sub");
        sub.mkdirs ();
        File a = write (new File (from, "a.txt"), "a");
        write (new File (sub, "b.txt"), "b");

        File copy = new File (dir, "copy.txt");
        Updater.copyFile (a, copy);
        assertEquals ("a", read (copy));

        File to = new File (dir, "to");
        Updater.copyDirectory (from, to);
        assertEquals ("a", read (new File (to, "a.txt")));
        assertEquals ("b", read (new File (to, "sub/b.txt")));

        assertThrows (IOException.class, () -> Updater.copyDirectory (null, to));
        // Copying a directory onto an existing plain file fails with an IOException, just as a
        // null source does.
        assertThrows (IOException.class, () -> Updater.copyDirectory (from, copy));
    }
}
