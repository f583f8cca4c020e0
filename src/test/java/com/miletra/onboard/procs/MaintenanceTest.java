/*
 * Runs the launcher as separate processes over one temporary install and checks the cache cleanup
 * that runs at least one day after the last one. Two apps share one resource, and one of them also
 * owns a resource of its own. After the first day is recorded, the older app's last use is set
 * back 31 days and the last maintenance is moved more than a day back. A -post-update run must
 * then delete the unused app version and the shared files nothing else references, while keeping
 * the rest. A second run on the same day must delete nothing.
 */
package com.miletra.onboard.procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Site;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cache maintenance at the primary's shutdown, with the install folder (internal base) apart from
 * the user's folder (external base) as LauncherRun has them.
 */
class MaintenanceTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    @TempDir
    Path dir;

    /**
     * A shared resource element with version 1 whose file is id.txt, so shared("x") lands in
     * shared/x/1.
     */
    private static String shared(String id) {
        return "<resource shared=\"true\" id=\"" + id + "\" version=\"1\">" + id + ".txt</resource>";
    }

    /**
     * Appends a second lastUsed line; Properties keeps the last value of a repeated key, so this
     * overrides the one the launcher wrote.
     */
    private static void lastUsed(LauncherRun run, String app, long time) throws Exception {
        Files.writeString(run.external().resolve("apps/" + app + "/1.0/resourceInfo.properties"), "lastUsed=" + time + "\n",
                StandardOpenOption.APPEND);
    }

    /**
     * Reads the time of the last maintenance, and 0 when it was never stored.
     */
    private static long lastMaintenance(LauncherRun run) throws Exception {
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(run.base.resolve("config/iws.properties"))) {
            config.load(in);
        }
        return Long.parseLong(config.getProperty("ice.onboard.maintenance", "0"));
    }

    @Test
    void onceADayItRemovesVersionsUnusedFor30DaysAndSharedFilesNothingReferences() throws Exception {
        // Each app's codebase serves both files, so either app can fetch them.
        for (String app : new String[] {"mkeep", "mold"}) {
            Site.get().put(app + "/mshared.txt", "both");
            Site.get().put(app + "/monly.txt", "old only");
        }
        // mkeep references only mshared, while mold references mshared and monly.
        String keep = Procs.echoApp(dir, "mkeep", shared("mshared"), "");
        String old = Procs.echoApp(dir, "mold", shared("mshared") + shared("monly"), "");
        LauncherRun run = new LauncherRun(dir);
        // self-update brings an iws version whose JRE is shared
        SelfUpdateTest.iwsUpdate(run, "mupd", "<resource jre=\"true\" unzip=\"true\" shared=\"true\" id=\"mjre\" version=\"1\">jre.zip</resource>");
        Path sharedDir = run.base.resolve("shared");

        long start = System.currentTimeMillis();
        // The start time is taken first, so the stored day can be checked against it.
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-iws.downloadonly", "-url=" + keep));
        // the first time only notes the day
        assertTrue(lastMaintenance(run) >= start, run.log());
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-iws.downloadonly", "-url=" + old));
        // The shared JRE that came with the self-update is present before maintenance runs.
        assertTrue(Files.isDirectory(sharedDir.resolve("mjre/1")), run.log());
        assertTrue(Files.isDirectory(sharedDir.resolve("monly/1")), run.log());

        // 31 days is past the 30-day limit.
        lastUsed(run, "mold", System.currentTimeMillis() - 31 * DAY);
        // A day and a minute ago, so maintenance is due on the next shutdown.
        run.config("ice.onboard.maintenance", Long.toString(System.currentTimeMillis() - DAY - 60000));
        start = System.currentTimeMillis();

        // The -post-update run shuts down as the primary, which triggers the maintenance.
        assertEquals(0, run.run("-post-update"));

        assertFalse(Files.exists(run.external().resolve("apps/mold")), run.log());
        // monly was referenced only by the removed version.
        assertFalse(Files.exists(sharedDir.resolve("monly")), run.log());
        assertTrue(Files.isDirectory(run.external().resolve("apps/mkeep/1.0")));
        // mshared is still referenced by mkeep.
        assertTrue(Files.isDirectory(sharedDir.resolve("mshared/1")), run.log());
        assertTrue(Files.isDirectory(sharedDir.resolve("mjre/1")), run.log());
        // The self-updated launcher version and its JRE are not removed.
        assertTrue(Files.isDirectory(run.base.resolve("apps/iws/2.0")), run.log());
        assertTrue(lastMaintenance(run) >= start);

        // not again the same day
        lastUsed(run, "mkeep", System.currentTimeMillis() - 31 * DAY);
        // mkeep is now 31 days old too, but the stored day is recent, so nothing is removed.
        assertEquals(0, run.run("-post-update"));
        assertTrue(Files.isDirectory(run.external().resolve("apps/mkeep/1.0")), run.log());
    }
}
