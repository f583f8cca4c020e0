/*
 * Runs the launcher process against Site with a proxy mode in config/iws.properties and a Relay as
 * the proxy, started before and closed after each test. The server-mode test publishes a probe app
 * with the launcher's classes and the proxy-vole and slf4j jars, and checks what the app's JVM
 * sees in its system properties and default ProxySelector. The script-mode test uses a PAC file
 * and a shell executable that prints its environment. Both check that the relay saw the tunnel
 * request, that the launcher logged the chosen proxy and that the stats report recorded it.
 */
package com.miletra.onboard.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Relay;
import com.miletra.onboard.Site;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launches through the real launcher process with a proxy mode in config/iws.properties and a
 * proxy of the test's own between the launcher and the site stand-in.
 */
class ProxyLaunchTest {

    @TempDir
    Path dir;

    Relay relay;
    String expected;

    @BeforeEach
    void startRelay() throws IOException {
        relay = new Relay();
        // The Proxy string for the relay's port, in the form ProxyModesTest compares getProxyURL
        // answers with, is what each log line, selector answer and report must show.
        expected = ProxyModesTest.proxy("localhost:" + relay.server.getLocalPort());
    }

    @AfterEach
    void stopRelay() throws IOException {
        relay.server.close();
    }

    /**
     * The Java app runs through the launcher's helper, the launcher's own classes and the libraries
     * they need being resources of the app.
     */
    @Test
    void serverModeFetchesThroughTheProxyAndTheJavaAppGetsTheSameSelector() throws Exception {
        // The probe prints every proxy.* system property sorted, then what the default
        // ProxySelector picks for each argument URL.
        Path src = Files.writeString(Files.createDirectories(dir.resolve("src")).resolve("ProxyProbe.java"), String.join("\n",
                "public class ProxyProbe {",
                "  public static void main(String[] a) {",
                "    System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith(\"proxy.\")).sorted()",
                "        .forEach(k -> System.out.println(\"PROP \" + k + \"=\" + System.getProperty(k)));",
                "    for (String u : a) System.out.println(\"SELECT \" + u + \" \" + java.net.ProxySelector.getDefault().select(java.net.URI.create(u)));",
                "  }",
                "}"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getParent().toString(), src.toString()));
        StringBuilder jars = new StringBuilder();
        Site.get().put("px1/probe.jar", jar(src.getParent()));
        // jar walks the whole tree, so the helper classes keep their package folders.
        Site.get().put("px1/iws.jar", jar(Path.of("target/classes")));
        try (Stream<Path> lib = Files.list(Path.of("target/lib"))) {
            // Takes only proxy-vole and slf4j jars whose name ends in a dash and a version of
            // digits and dots; each becomes a jar resource next to iws.jar.
            for (Path j : lib.filter(f -> f.getFileName().toString().matches("(proxy-vole|slf4j-.*)-[0-9.]+\\.jar")).toList()) {
                Site.get().put("px1/" + j.getFileName(), Files.readAllBytes(j));
                jars.append("<resource jar=\"true\">").append(j.getFileName()).append("</resource>");
            }
        }
        Site.get().put("px1/app.xml", descriptor("java", "px1", "<resource jar=\"true\">iws.jar</resource>" + jars
                + "<resource jar=\"true\">probe.jar</resource><java><main-class>com.miletra.onboard.helper.JavaAppHelper</main-class>"
                + "<property key=\"launcher.main_class\">ProxyProbe</property>"
                + "<argument>http://www.example.com/</argument><argument>https://a.corp.example/</argument></java>"));
        LauncherRun run = new LauncherRun(dir);
        run.config("proxy.setting", "server");
        run.config("proxy.server.default", "localhost:" + relay.server.getLocalPort());
        // same=true puts every protocol on the default proxy, and the bypass pattern is what keeps
        // the second probe URL direct.
        run.config("proxy.server.same", "true");
        run.config("proxy.server.bypass", "*.corp.example");

        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("px1/app.xml")));

        assertThroughTheRelay(run, "px1");
        String console = run.console("px1", "1.0");
        // The app's JVM received proxy.server.default as a system property.
        assertTrue(console.contains("PROP proxy.server.default=localhost:" + relay.server.getLocalPort() + "\n"), console);
        assertTrue(console.contains("SELECT http://www.example.com/ [" + expected + "]\n"), console);
        assertTrue(console.contains("SELECT https://a.corp.example/ [DIRECT]\n"), console);
        JsonObject proxy = report("px1");
        assertEquals(expected, proxy.getString("proxyURL", null));
        assertTrue(proxy.getBoolean("isConfiguredInIWS", false));
    }

    @Test
    void scriptModeFetchesThroughThePacProxyAndTheExecutableGetsTheScript() throws Exception {
        // The PAC file sends only host localhost through the relay and everything else direct.
        Path pac = Files.writeString(dir.resolve("proxy.pac"), "function FindProxyForURL(url, host) {\n"
                + "  return host == 'localhost' ? 'PROXY localhost:" + relay.server.getLocalPort() + "' : 'DIRECT';\n}\n");
        // Reads its own NUL-separated environment from /proc, one variable per line, and prints
        // the proxy.* ones, so this needs Linux.
        Site.get().put("px2/run.sh", "#!/bin/sh\ntr '\\0' '\\n' < /proc/$$/environ | grep '^proxy\\.'\n");
        Site.get().put("px2/app.xml", descriptor("executable", "px2", "<resource exec=\"true\" eperm=\"true\">run.sh</resource>"));
        LauncherRun run = new LauncherRun(dir);
        run.config("proxy.setting", "script");
        run.config("proxy.script.url", pac.toUri().toString());

        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("px2/app.xml")));

        assertThroughTheRelay(run, "px2");
        // The only proxy.* variable the executable gets is the PAC URL.
        assertEquals("proxy.script.url=" + pac.toUri() + "\n", run.console("px2", "1.0"));
        JsonObject proxy = report("px2");
        assertEquals(expected, proxy.getString("proxyURL", null));
        assertTrue(proxy.getBoolean("isPACFile", false));
    }

    void assertThroughTheRelay(LauncherRun run, String id) throws IOException {
        // A CONNECT to localhost:443 shows the HTTPS fetch was tunnelled through the relay.
        assertTrue(relay.requests.contains("CONNECT localhost:443 HTTP/1.1"), relay.requests.toString());
        String log = run.log();
        assertTrue(log.contains("url=" + Site.get().url(id + "/app.xml") + ", proxy=" + expected), log);
        assertFalse(log.contains("Error opening connection"), log);
    }

    static String descriptor(String type, String id, String body) {
        return "<app><type>" + type + "</type><id>" + id + "</id><name>" + id + "</name><version>1.0</version>"
                + "<codebase>" + Site.get().url(id + "/") + "</codebase>" + body + "</app>";
    }

    /**
     * The "proxy" part of the app's stats report.
     */
    static JsonObject report(String id) throws IOException {
        // The first report whose raw JSON names the app id wins; the match expects no space around
        // the colon.
        for (String report : Site.get().reports()) {
            if (report.contains("\"applicationID\":\"" + id + "\"")) {
                return Json.parse(report).asObject().get("iwsStats").asObject().get("proxy").asObject();
            }
        }
        throw new AssertionError("no report for " + id);
    }

    /**
     * Walks recursively and names entries by relative path with forward slashes; only regular
     * files are added, with no directory entries and no manifest.
     */
    static byte[] jar(Path classes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                jar.putNextEntry(new ZipEntry(classes.relativize(f).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(f));
            }
        }
        return bytes.toByteArray();
    }
}
