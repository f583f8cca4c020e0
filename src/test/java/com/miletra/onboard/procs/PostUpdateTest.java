/*
 * Writes stored commands as files into the pending-tasks folder with chosen modification times,
 * then checks that a launcher process runs the valid ones, oldest first, and deletes the folder.
 * The arguments in each file are separated by |!|, and only files ending in .command are picked
 * up. The second part shows that a process which becomes primary for its own launch also runs the
 * commands left there.
 */
package com.miletra.onboard.procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miletra.onboard.LauncherRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stored commands of <external>/config/pending-tasks.
 */
class PostUpdateTest {

    /**
     * A fresh install root for the test.
     */
    @TempDir
    Path dir;

    /**
     * Writes the command file and then sets its modification time, which sets the order in which
     * commands run.
     */
    private static void command(Path pending, String name, String content, long modified) throws Exception {
        Files.setLastModifiedTime(Files.writeString(pending.resolve(name), content), FileTime.fromMillis(modified));
    }

    @Test
    void pendingCommandsRunInOrderOfModificationTimeAndTheFolderGoes() throws Exception {
        String url = Procs.echoApp(dir, "post1", "", "");
        LauncherRun run = new LauncherRun(dir);
        Path pending = Files.createDirectories(run.external().resolve("config/pending-tasks"));
        long now = System.currentTimeMillis();
        // b is two minutes old and a one minute, so b runs first.
        command(pending, "a.command", "-url=" + url + "|!|-IAsecond|!|-iws.nogui", now - 60000);
        command(pending, "b.command", "-url=" + url + "|!|-IAfirst|!|-iws.nogui", now - 120000);
        // not run: a stored post-update, an invalid command, a file without the suffix
        command(pending, "c.command", "-post-update", now - 90000);
        command(pending, "d.command", "-url=" + url + "|!|-config", now - 80000);
        command(pending, "e.txt", "-url=" + url + "|!|-IAtxt|!|-iws.nogui", now - 70000);

        // Exits with 0 even though some stored commands are invalid.
        assertEquals(0, run.run("-post-update"));

        // The folder is removed, skipped files included.
        assertFalse(Files.exists(pending));
        Path logs = run.external().resolve("logs/post1/1.0");
        List<String> consoles = Procs.names(logs);
        assertEquals(2, consoles.size(), consoles.toString());
        // Consoles are numbered in the order the commands ran.
        assertTrue(consoles.get(0).startsWith("console-1-") && consoles.get(1).startsWith("console-2-"), consoles.toString());
        // The oldest command, b, wrote ARGS=first to console 1.
        assertEquals("ARGS=first\n", Files.readString(logs.resolve(consoles.get(0))));
        assertEquals("ARGS=second\n", Files.readString(logs.resolve(consoles.get(1))));

        // a process that becomes primary runs them as well, beside its own command
        Files.createDirectories(pending);
        // Stored with the current time, so it is the newest file in the folder.
        command(pending, "f.command", "-url=" + url + "|!|-IAstored|!|-iws.nogui", now);

        // A normal launch, not -post-update, must still pick up the stored command.
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + url, "-IAown"));

        assertFalse(Files.exists(pending));
        String console = run.console("post1", "1.0");
        // Both the stored command and the process's own command ran.
        assertTrue(console.contains("ARGS=stored\n") && console.contains("ARGS=own\n"), console);
    }
}
