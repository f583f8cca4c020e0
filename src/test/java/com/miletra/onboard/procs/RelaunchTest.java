/*
 * Checks that -iws.needs.relaunch makes the launcher start the script at base/iws.sh with the
 * other arguments and exit 0 without creating the logs folder, and exit 1 once that script is
 * gone.
 */
package com.miletra.onboard.procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.miletra.onboard.LauncherRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelaunchTest {

    @TempDir
    Path dir;

    @Test
    void relaunchStartsTheScriptWithTheOtherArgumentsAndExits() throws Exception {
        LauncherRun run = new LauncherRun(dir);
        Path seen = run.base.resolve("relaunched.txt");
        // the script iws.script names: it notes what it was started with
        Path script = Files.writeString(run.base.resolve("iws.sh"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + seen + ".tmp\nmv " + seen + ".tmp " + seen + "\n");
        script.toFile().setExecutable(true);

        assertEquals(0, run.run("-url=https://localhost/r/app.xml", "-iws.needs.relaunch", "two words"));

        Procs.await("relaunched script", () -> Files.exists(seen));
        // One argument per line: the relaunch flag is gone and two words stays one argument.
        assertEquals("-url=https://localhost/r/app.xml\ntwo words\n", Files.readString(seen));
        // this process only started the other one
        assertFalse(Files.exists(run.external().resolve("logs")));

        Files.delete(script);
        assertEquals(1, run.run("-iws.needs.relaunch", "-config"));
    }
}
