package com.miletra.onboard.procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Site;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Self-update at the primary's shutdown, from the iws descriptor that site discovery fetched.
 */
class SelfUpdateTest {

    private static final long DAY = 86400000L;

    @TempDir
    Path dir;

    /**
     * Puts an iws descriptor of version 2.0 with a JRE on the site, and points discovery of the
     * run at it.
     */
    static String iwsUpdate(LauncherRun run, String path, String extra) throws Exception {
        Site.get().put(path + "/jre.zip", Procs.zip("bin/java", "#!/bin/sh\n"));
        String descriptor = "<app><type>java</type><id>iws</id><name>IWS</name><version>2.0</version><codebase>"
                + Site.get().url(path + "/") + "</codebase>" + extra + "</app>";
        Site.get().put(path + "/iws.xml", descriptor);
        run.appInfo("updater.linux.href", Site.get().url(path + "/iws.xml"));
        return descriptor;
    }

    @Test
    void withTheLockThePrimaryShutdownInstallsTheOtherVersion() throws Exception {
        LauncherRun run = new LauncherRun(dir);
        // a root resource unpacked into iws-root itself, whose files go to the install folder
        Site.get().put("upd1/root.zip", Procs.zip("lib/readme.txt", "root"));
        String descriptor = iwsUpdate(run, "upd1", "<resource jre=\"true\" unzip=\"true\">jre.zip</resource>"
                + "<resource iws-root=\"true\" unzip=\"true\" url=\"root.zip\">.</resource>");

        assertEquals(0, run.run("-post-update"));

        assertEquals("#!/bin/sh\n", Files.readString(run.base.resolve("apps/iws/2.0/jre.zip/bin/java")), run.log());
        assertEquals("root", Files.readString(run.base.resolve("lib/readme.txt")), run.log());
        assertEquals(descriptor, Files.readString(run.base.resolve("config/iws.xml")));
        assertTrue(Files.readString(run.base.resolve("config/iws.properties")).contains("ice.resolver.version=102001"));
    }

    @Test
    void withoutTheLockItWaitsForItsDeadlineAndThenWarns() throws Exception {
        LauncherRun run = new LauncherRun(dir);
        // an install folder that cannot be written: no lock
        Files.delete(run.base.resolve("shared"));
        // the warning is a dialog; headless, showing it fails after the decision is logged
        run.jvmOptions.add("-Djava.awt.headless=true");
        String jre = "<resource jre=\"true\" unzip=\"true\">jre.zip</resource>";

        iwsUpdate(run, "upd2", "<deadline>" + (System.currentTimeMillis() + 3 * DAY + 60000) + "</deadline>" + jre);
        assertEquals(0, run.run("-post-update"));
        assertTrue(run.log().contains("we don't have permission, grace period in effect (3 days remaining)"), run.log());
        assertFalse(run.log().contains("HeadlessException"), run.log());

        iwsUpdate(run, "upd2", "<deadline>" + (System.currentTimeMillis() - 2 * DAY - 60000) + "</deadline>" + jre);
        assertEquals(0, run.run("-post-update"));
        assertTrue(run.log().contains("we don't have permission, notifying user (2 days past)"), run.log());
        assertTrue(run.log().contains("java.awt.HeadlessException"), run.log());

        assertFalse(Files.exists(run.base.resolve("apps/iws/2.0")));
        assertFalse(Files.exists(run.base.resolve("config/iws.xml")));
    }
}
