package com.miletra.onboard.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miletra.onboard.LauncherRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Site discovery in the launcher process: the update site that answers gives the IWS host, which
 * the stats report names and receives. localhost and 127.0.0.1 both reach the stand-in.
 */
class SiteDiscoveryTest {

    @TempDir
    Path dir;

    private String discoveredHost(String id, String primary, String secondary) throws Exception {
        LauncherRun run = new LauncherRun(dir.resolve(id));
        run.appInfo("whitelist.hosts", "localhost,127.0.0.1");
        run.appInfo("updater.basehref", primary);
        run.appInfo("updater.basehref_secondary", secondary);
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", SiteApps.app(id, 0, "")), run.log());
        return SiteApps.report(id).get("iwsStats").asObject().getString("iwsHost", null);
    }

    @Test
    void answeringPrimaryElseSecondaryElseFirstBaseHostIsTheIwsHost() throws Exception {
        // both answer: the primary
        assertEquals("127.0.0.1", discoveredHost("disc1", "https://127.0.0.1/", "https://localhost/"));
        // the primary fails; a secondary answer is taken once the primaries had their time
        assertEquals("127.0.0.1", discoveredHost("disc2", "https://localhost/none/", "https://127.0.0.1/"));
        // none answers: after the resolver's wait, the host of the first primary entry
        assertEquals("localhost", discoveredHost("disc3", "https://localhost/none/, https://127.0.0.1/none/",
                "https://127.0.0.1/none/"));
    }
}
