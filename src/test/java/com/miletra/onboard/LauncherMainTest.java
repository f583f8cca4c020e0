/*
 * Runs the launcher in a child JVM through LauncherRun with a command line the test treats as
 * invalid, then checks the exit code and what the launcher's log holds.
 */
package com.miletra.onboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the launcher as a user does and checks what a start leaves behind.
 */
class LauncherMainTest {

    @TempDir
    Path dir;

    @Test
    void invalidCommandLineEndsWithoutLaunchAndWritesTheLog() throws Exception {
        LauncherRun run = new LauncherRun(dir);

        assertEquals(0, run.run("-iws.nopopup", "a", "b"));

        String log = run.log();
        assertTrue(log.contains("Launcher arguments: -iws.nopopup a b"), log);
        assertTrue(log.contains("IWS Version:    1.0.0"), log);
        // The missing discovery line shows that the launcher stopped before it asked any server
        // anything.
        assertFalse(log.contains("Initiating server discovery"), log);
    }
}
