package com.miletra.onboard.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Site;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            List<String> tunnels = tunnel(proxy);
            Site.get().put("stats1/data.txt", "data");
            LauncherRun run = new LauncherRun(dir);
            run.config("proxy.setting", "server");
            run.config("proxy.server.default", "127.0.0.1:" + proxy.getLocalPort());

            assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", SiteApps.app("stats1", 0, "<resource>data.txt</resource>")));

            JsonObject report = SiteApps.report("stats1");
            JsonObject app = report.get("applicationStats").asObject();
            assertEquals("stats1 app", app.getString("applicationName", null));
            assertEquals("1.0", app.getString("applicationVersion", null));
            assertEquals(List.of(Site.get().url("stats1/data.txt"), Site.get().url("stats1/run.sh")),
                    app.get("resourceStatsList").asArray().values().stream()
                            .map(r -> r.asObject().getString("resourceURL", null)).sorted().toList());
            JsonObject iws = report.get("iwsStats").asObject();
            assertEquals("localhost", iws.getString("iwsHost", null));
            String proxyUrl = iws.get("proxy").asObject().getString("proxyURL", "");
            assertTrue(proxyUrl.startsWith("HTTP @") && proxyUrl.endsWith(":" + proxy.getLocalPort()), proxyUrl);
            assertTrue(iws.get("proxy").asObject().getBoolean("isConfiguredInIWS", false));
            assertFalse(report.getBoolean("isAppTerminatedWithError", true));
            assertNull(report.get("errorDescription"));
            assertNull(report.get("isUntrustedCertDiscovered"));
            assertTrue(tunnels.contains("localhost:443"), tunnels.toString());
        }
    }

    /**
     * An HTTP proxy that tunnels CONNECT requests; returns the targets it was asked for.
     */
    private static List<String> tunnel(ServerSocket server) {
        List<String> targets = new CopyOnWriteArrayList<>();
        daemon(() -> {
            while (!server.isClosed()) {
                Socket client = server.accept();
                daemon(() -> {
                    try (client) {
                        InputStream in = client.getInputStream();
                        StringBuilder head = new StringBuilder();
                        int c;
                        while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
                            head.append((char) c);
                        }
                        String target = head.toString().split(" ")[1];
                        targets.add(target);
                        try (Socket upstream = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1]))) {
                            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                                    .getBytes(StandardCharsets.US_ASCII));
                            daemon(() -> in.transferTo(upstream.getOutputStream()));
                            upstream.getInputStream().transferTo(client.getOutputStream());
                        }
                    }
                });
            }
        });
        return targets;
    }

    private interface Io {
        void run() throws IOException;
    }

    private static void daemon(Io io) {
        Thread thread = new Thread(() -> {
            try {
                io.run();
            } catch (IOException e) {
                // the connection or the proxy closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void failedLaunchPostsOneReportWithTheError() throws Exception {
        LauncherRun run = new LauncherRun(dir);

        assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", SiteApps.app("fail1", 3, "")));
        JsonObject ended = SiteApps.report("fail1");
        assertEquals("fail1 app ended unexpectedly with exit code 3.", ended.getString("errorDescription", null));
        assertTrue(ended.getBoolean("isAppTerminatedWithError", false));

        assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", SiteApps.app("fail2", 0, "<resource>missing.txt</resource>")));
        JsonObject failed = SiteApps.report("fail2");
        assertEquals("Failed to validate one or more resources", failed.getString("errorDescription", null));
        assertTrue(failed.toString().contains("\"downloadError\":\"File not found: " + Site.get().url("fail2/missing.txt")),
                failed.toString());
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

        assertEquals("data", Files.readString(run.external().resolve("apps/host1/1.0/data.txt")));
        assertTrue(SiteApps.report("host1").toString().contains("\"resourceURL\":\"https://127.0.0.1/host1/data.txt\""),
                SiteApps.report("host1").toString());
    }
}
