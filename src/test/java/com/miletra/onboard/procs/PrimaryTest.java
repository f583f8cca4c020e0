package com.miletra.onboard.procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miletra.onboard.LauncherRun;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Several launcher processes of one install: one primary core server, the others hand it their
 * command and exit.
 */
class PrimaryTest {

    @TempDir
    Path dir;

    @Test
    void secondProcessHandsItsLaunchToThePrimaryAndExits() throws Exception {
        String url = Procs.echoApp(dir, "fwd1", "", "");
        LauncherRun run = new LauncherRun(dir);
        Process primary = run.command().start();
        try {
            Procs.await("settings window", () -> run.log().contains("configuration window opened"));

            assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + url, "-IAforwarded"));

            Procs.await("app started by the primary", () -> run.console("fwd1", "1.0").contains("ARGS=forwarded"));
            // the command keeps the id the handing process gave it (from 200001)
            assertEquals("console-200001-", Procs.names(run.external().resolve("logs/fwd1/1.0")).get(0).substring(0, 15));
            assertTrue(primary.isAlive());
            assertEquals(1, Procs.count(run.log(), "Status updated to PRIMARY"), run.log());
        } finally {
            Procs.endAll(dir);
        }
    }

    @Test
    void processesStartedTogetherElectOnePrimary() throws Exception {
        String url = Procs.echoApp(dir, "both1", "", "");
        LauncherRun run = new LauncherRun(dir);
        // a program on the last core port that never answers holds every probe of the ports for
        // its 5-second timeout, so both processes surely look for a primary at the same time
        try (ServerSocket silent = new ServerSocket(6799)) {
            Process a = run.command("-iws.nopopup", "-iws.nogui", "-url=" + url, "-IAa").start();
            Process b = run.command("-iws.nopopup", "-iws.nogui", "-url=" + url, "-IAb").start();
            assertTrue(a.waitFor(120, TimeUnit.SECONDS) && b.waitFor(120, TimeUnit.SECONDS), run.log());
            assertEquals(0, a.exitValue());
            assertEquals(0, b.exitValue());
        } finally {
            Procs.endAll(dir);
        }

        String log = run.log();
        assertEquals(1, Procs.count(log, "Status updated to PRIMARY"), log);
        assertEquals(1, Procs.count(log, "Status updated to REDIRECT"), log);
        String console = run.console("both1", "1.0");
        assertTrue(console.contains("ARGS=a\n") && console.contains("ARGS=b\n"), console);
    }
}
