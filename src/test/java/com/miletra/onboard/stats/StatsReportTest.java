package com.miletra.onboard.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Relay;
import com.miletra.onboard.Site;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stats report the launcher process posts to https://<IWS host>/report after each launch.
 */
class StatsReportTest {

    @TempDir
    Path dir;

    @Test
    void launchPostsOneReportNamingTheAppItsResourcesAndTheProxyInUse() throws Exception {
        // Relay is the proxy the launcher is configured with below; the try block closes its
        // socket even when an assertion fails.
        Relay relay = new Relay();
        try (ServerSocket proxy = relay.server) {
            Site.get().put("stats1/data.txt", "data");
            LauncherRun run = new LauncherRun(dir);
            run.config("proxy.setting", "server");
            run.config("proxy.server.default", "127.0.0.1:" + proxy.getLocalPort());

            // SiteApps adds run.sh to every descriptor, so this app has two resources: run.sh and
            // data.txt.
            assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", SiteApps.app("stats1", 0, "<resource>data.txt</resource>")));

            JsonObject report = SiteApps.report("stats1");
            JsonObject app = report.get("applicationStats").asObject();
            assertEquals("stats1 app", app.getString("applicationName", null));
            assertEquals("1.0", app.getString("applicationVersion", null));
            // The report's resource order is not asserted, so the URLs are sorted; both share the
            // stats1 folder prefix, so data.txt sorts before run.sh.
            assertEquals(List.of(Site.get().url("stats1/data.txt"), Site.get().url("stats1/run.sh")),
                    app.get("resourceStatsList").asArray().values().stream()
                            .map(r -> r.asObject().getString("resourceURL", null)).sorted().toList());
            JsonObject iws = report.get("iwsStats").asObject();
            assertEquals("localhost", iws.getString("iwsHost", null));
            String proxyUrl = iws.get("proxy").asObject().getString("proxyURL", "");
            // The proxy appears as text of the form HTTP @<address>:<port>, and only its two ends
            // are checked.
            assertTrue(proxyUrl.startsWith("HTTP @") && proxyUrl.endsWith(":" + proxy.getLocalPort()), proxyUrl);
            assertTrue(iws.get("proxy").asObject().getBoolean("isConfiguredInIWS", false));
            // The defaults passed to getBoolean are the opposite of the expected value, so a
            // missing key fails the check too.
            assertFalse(report.getBoolean("isAppTerminatedWithError", true));
            // The keys must be absent, not merely false or empty.
            assertNull(report.get("errorDescription"));
            assertNull(report.get("isUntrustedCertDiscovered"));
            // The CONNECT line shows the launcher opened a tunnel to localhost:443 through the
            // relay.
            assertTrue(relay.requests.contains("CONNECT localhost:443 HTTP/1.1"), relay.requests.toString());
        }
    }

    @Test
    void failedLaunchPostsOneReportWithTheError() throws Exception {
        LauncherRun run = new LauncherRun(dir);

        // Exit code 3 from run.sh makes the launcher exit with 1; the description quotes the app's
        // name and its own code.
        assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", SiteApps.app("fail1", 3, "")));
        JsonObject ended = SiteApps.report("fail1");
        assertEquals("fail1 app ended unexpectedly with exit code 3.", ended.getString("errorDescription", null));
        assertTrue(ended.getBoolean("isAppTerminatedWithError", false));

        // missing.txt is never put on the site, so validation fails and the launcher again exits
        // with 1.
        assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", SiteApps.app("fail2", 0, "<resource>missing.txt</resource>")));
        JsonObject failed = SiteApps.report("fail2");
        assertEquals("Failed to validate one or more resources", failed.getString("errorDescription", null));
        // The download error sits inside the nested resource stats, so the serialized report is
        // searched as text.
        assertTrue(failed.toString().contains("\"downloadError\":\"File not found: " + Site.get().url("fail2/missing.txt")),
                failed.toString());
        // A validation failure leaves this flag false, unlike the exit-code case above.
        assertFalse(failed.getBoolean("isAppTerminatedWithError", true));
    }

    @Test
    void iwsHostPlaceholderIsFetchedFromTheDiscoveredHost() throws Exception {
        Site.get().put("host1/data.txt", "data");
        LauncherRun run = new LauncherRun(dir);
        run.appInfo("whitelist.hosts", "localhost,127.0.0.1");
        run.appInfo("updater.basehref", "https://127.0.0.1/");

        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui",
                SiteApps.app("host1", 0, "<resource url=\"https://${[IWS_HOST]}/host1/data.txt\">data.txt</resource>")));

        // The file lands under apps/<id>/<version>, with 1.0 taken from the descriptor.
        assertEquals("data", Files.readString(run.external().resolve("apps/host1/1.0/data.txt")));
        assertTrue(SiteApps.report("host1").toString().contains("\"resourceURL\":\"https://127.0.0.1/host1/data.txt\""),
                SiteApps.report("host1").toString());
    }
}
