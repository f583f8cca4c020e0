package com.miletra.onboard.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Site;
import com.sun.net.httpserver.HttpServer;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which sites the launcher process trusts: the stand-in's certificate in iws_cacerts, any other only
 * when the user accepts it; and https alone unless allowNonSecure is set.
 */
class TrustTest {

    /**
     * Log text written when the certificate dialog is asked; both answering and dialogs key on it.
     */
    private static final String ASKED = "Untrusted certificate: subject=";

    @TempDir
    Path dir;

    /**
     * A launcher whose iws_cacerts does not hold the stand-in's certificate.
     */
    private LauncherRun untrusting(String name) throws Exception {
        LauncherRun run = new LauncherRun(dir.resolve(name));
        Files.delete(run.base.resolve("config/iws_cacerts"));
        return run;
    }

    @Test
    void certificateInIwsCacertsIsTrustedAndWithoutADisplayNoOtherIs() throws Exception {
        LauncherRun trusting = new LauncherRun(dir.resolve("trusting"));
        // Headless here shows a trusted certificate needs no dialog; below, the same option leaves
        // no way to ask, so the untrusted launch exits with 1.
        trusting.jvmOptions.add("-Djava.awt.headless=true");
        assertEquals(0, trusting.run("-iws.nopopup", "-iws.nogui", SiteApps.app("cert1", 0, "")), trusting.log());

        LauncherRun headless = untrusting("headless");
        headless.jvmOptions.add("-Djava.awt.headless=true");
        assertEquals(1, headless.run("-iws.nopopup", "-iws.nogui", SiteApps.app("cert2", 0, "")));
        assertTrue(headless.log().contains("Untrusted certificate: " + Site.get().url("cert2/app.xml")), headless.log());
    }

    /**
     * Runs the launch while pressing Alt+key, the mnemonic of a button of the certificate dialog,
     * once the launcher has met an untrusted certificate; returns the exit code.
     */
    private static int answering(LauncherRun run, int key, String... args) throws Exception {
        Process process = run.command(args).start();
        Robot robot = new Robot();
        // Two minutes in all; a launcher still running then is killed and the test fails with its
        // log.
        long end = System.currentTimeMillis() + 120_000;
        // waitFor with a timeout polls every 500 ms and returns true once the process has ended.
        while (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > end) {
                process.destroyForcibly();
                throw new AssertionError("launcher did not end: " + run.log());
            }
            // The log keeps the prompt text, so the keys are sent again on each poll until the
            // process ends.
            if (run.log().contains(ASKED)) {
                // Alt is held while the mnemonic key is pressed and released, then released last,
                // as a user types Alt+key.
                robot.keyPress(KeyEvent.VK_ALT);
                robot.keyPress(key);
                robot.keyRelease(key);
                robot.keyRelease(KeyEvent.VK_ALT);
            }
        }
        return process.exitValue();
    }

    private static int dialogs(LauncherRun run) throws Exception {
        // Limit -1 keeps trailing empty strings, so a prompt at the very end still counts: x ASKED
        // y ASKED splits into x, y and an empty string, three parts, giving 2.
        return run.log().split(ASKED, -1).length - 1;
    }

    @Test
    void untrustedCertificateIsAskedOnceRefusedEndsTheLaunchAcceptedIsReported() throws Exception {
        LauncherRun refused = untrusting("refused");
        assertEquals(1, answering(refused, KeyEvent.VK_N, "-iws.nopopup", "-iws.nogui", SiteApps.app("cert3", 0, "")));
        assertTrue(refused.log().contains("Untrusted certificate: " + Site.get().url("cert3/app.xml")), refused.log());
        // One prompt shows the refusal is not followed by a second question in the same launch.
        assertEquals(1, dialogs(refused), refused.log());

        LauncherRun accepted = untrusting("accepted");
        // Alt+Y accepts; the app then exits 0 and the report records both the discovery and the
        // acceptance.
        assertEquals(0, answering(accepted, KeyEvent.VK_Y, "-iws.nopopup", "-iws.nogui", SiteApps.app("cert4", 0, "")));
        assertEquals(1, dialogs(accepted), accepted.log());
        JsonObject report = SiteApps.report("cert4");
        assertTrue(report.getBoolean("isUntrustedCertDiscovered", false), report.toString());
        assertTrue(report.getBoolean("isUserAcceptedUntrustedCert", false), report.toString());
    }

    @Test
    void nonSecureUrlIsRefusedUnlessAllowNonSecureAndARedirectTargetMustPassTheFilter() throws Exception {
        byte[] descriptor = SiteApps.descriptor("http1", 0, "").getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(dir.resolve("moved.xml"), descriptor);
        // Loopback with port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context answers every path that /moved does not match, /app.xml included, with
        // the descriptor.
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, descriptor.length);
            exchange.getResponseBody().write(descriptor);
            exchange.close();
        });
        http.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", file.toUri().toString());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        http.start();
        try {
            String url = "-url=http://localhost:" + http.getAddress().getPort() + "/app.xml";
            LauncherRun run = new LauncherRun(dir);
            // By default the http URL alone makes the launch fail.
            assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", url));
            assertTrue(run.log().contains("Non-secure URLs are not allowed"), run.log());

            // The same launcher base is reused, so the setting holds for both runs below.
            run.appInfo("allowNonSecure", "true");
            assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", url), run.log());
            // a file: URL names no whitelisted host
            assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", url.replace("app.xml", "moved")), run.log());
            assertTrue(run.log().contains("URL " + file.toUri() + " is not allowed"), run.log());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            http.stop(0);
        }
    }
}
