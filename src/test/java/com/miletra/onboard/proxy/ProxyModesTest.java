/*
 * Drives the ProxyManager singleton through each proxy mode: config builds an install and a home
 * under dir/name and reads their configuration, apply plants a stale default selector and runs
 * initProxy, and at asks the manager for the proxy of one URI. The manager, the user.home and
 * iws.script properties and the default ProxySelector are process-wide, so the properties and
 * selector are saved before each test and put back after. The migration test reads back the
 * iws.properties the start saved and compares it with props.
 */
package com.miletra.onboard.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.markusbernhardt.proxy.util.ProxyUtil;
import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.environment.LauncherEnvironmentCommon;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy modes as the program applies them: the launcher's configuration (install folder and
 * home from iws.script and user.home) handed to ProxyManager.initProxy, as at start, after the
 * settings window's OK and after -import; the answers read back through getProxyURL, the stats'
 * proxyURL. Before each call the default selector answers a proxy, so a mode that leaves it in
 * place shows.
 */
class ProxyModesTest {

    @TempDir
    Path dir;

    /**
     * One shared instance, so the state an earlier initProxy left stays until the next call; the
     * direct test relies on this to check that stale flags are cleared.
     */
    final ProxyManager manager = ProxyManager.getInstance();
    final Map<String, String> saved = new HashMap<>();
    ProxySelector savedSelector;

    @BeforeEach
    void keepGlobals() {
        for (String key : new String[] {"user.home", "iws.script"}) {
            // A null is stored for an unset property so that restoring clears it instead of
            // setting it.
            saved.put(key, System.getProperty(key));
        }
        savedSelector = ProxySelector.getDefault();
    }

    @AfterEach
    void restoreGlobals() {
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
        ProxySelector.setDefault(savedSelector);
    }

    /**
     * The configuration of a launcher installed under dir/name with these iws.properties lines.
     */
    AppConfiguration config(String name, String... lines) throws Exception {
        // Creating install/shared and taking its parent makes both folders in one call and yields
        // install.
        Path install = Files.createDirectories(dir.resolve(name).resolve("install/shared")).getParent();
        Files.createDirectories(install.resolve("config"));
        // With no lines nothing is written, so a file left by an earlier call under the same name
        // stays; deployment relies on this.
        if (lines.length > 0) {
            Files.write(install.resolve("config/iws.properties"), List.of(lines));
        }
        System.setProperty("iws.script", install.resolve("iws.sh").toString());
        System.setProperty("user.home", Files.createDirectories(dir.resolve(name).resolve("home")).toString());
        // Read only after both properties are set, since the environment takes its folders from
        // them.
        return LauncherEnvironmentCommon.createEnvironment().getConfiguration();
    }

    AppConfiguration apply(AppConfiguration config) {
        // A selector that answers stale.example:1 for every URI; asserting it before initProxy
        // shows that any later answer comes from the mode.
        ProxySelector.setDefault(ProxyUtil.parseProxySettings("stale.example:1"));
        assertEquals(proxy("stale.example:1"), at("http://www.example.com/"));
        manager.initProxy(config);
        return config;
    }

    String at(String uri) {
        return manager.getProxyURL(URI.create(uri));
    }

    static String proxy(String hostPort) {
        // Expects exactly one colon; the address is created unresolved, so no name lookup happens.
        String[] p = hostPort.split(":");
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(p[0], Integer.parseInt(p[1]))).toString();
    }

    @Test
    void directAnswersDirectForEveryUri() throws Exception {
        // The default server in the file doesn't matter once the setting is direct.
        AppConfiguration config = apply(config("d", "proxy.setting=direct", "proxy.server.default=p.example:3128"));

        for (String uri : new String[] {"http://www.example.com/", "https://localhost/", "ftp://f.example/", "socket://s.example:25"}) {
            assertEquals("DIRECT", at(uri), uri);
        }
        assertTrue(manager.getProxyParameters(config).isEmpty());

        // the stats' flags of the mode before (the settings window's OK in a running launcher) go
        manager.initProxy(config("s", "proxy.setting=server"));
        manager.initProxy(config);
        assertFalse(manager.isProxyConfiguredInIWS());
        manager.initProxy(config("p", "proxy.setting=script"));
        manager.initProxy(config);
        assertFalse(manager.isProxyViaPACFile());
    }

    @Test
    void serverUsesThePerProtocolProxiesAndBypassesListedAndLocalHosts() throws Exception {
        apply(config("s", "proxy.setting=server", "proxy.server.same=false", "proxy.server.default=p.example:3128",
                "proxy.server.https=s.example:8443", "proxy.server.bypass=*.corp.example;<local>"));

        assertEquals(proxy("p.example:3128"), at("http://www.example.com/"));
        assertEquals(proxy("s.example:8443"), at("https://www.example.com/"));
        // No ftp entry, so ftp falls back to the default.
        assertEquals(proxy("p.example:3128"), at("ftp://f.example/"));
        assertEquals("DIRECT", at("https://a.corp.example/"));
        // A host without a dot counts as local and is bypassed by <local>.
        assertEquals("DIRECT", at("http://intranet/"));
        assertTrue(manager.isProxyConfiguredInIWS());

        // "<local>" alone takes its own way; with the same proxy for all, an https entry kept
        // aside by the settings window is not in force
        apply(config("l", "proxy.setting=server", "proxy.server.same=true", "proxy.server.default=p.example:3128",
                "proxy.server.https=kept.example:1", "proxy.server.bypass=<local>"));
        // Only the local host is direct; a.corp.example isn't bypassed and, with same=true, https
        // goes to the default rather than kept.example.
        assertEquals("DIRECT", at("https://intranet:8443/"));
        assertEquals(proxy("p.example:3128"), at("https://a.corp.example/"));
    }

    @Test
    void scriptAnswersWhatThePacFileSays() throws Exception {
        Path pac = Files.writeString(dir.resolve("proxy.pac"), "function FindProxyForURL(url, host) {\n"
                + "  if (dnsDomainIs(host, '.corp.example')) return 'DIRECT';\n"
                + "  return 'PROXY pac.example:3128';\n}\n");
        apply(config("p", "proxy.setting=script", "proxy.script.url=" + pac.toUri()));

        assertEquals(proxy("pac.example:3128"), at("https://www.example.com/"));
        assertEquals("DIRECT", at("https://a.corp.example/"));
        assertTrue(manager.isProxyViaPACFile());

        // the old "file://" + path form is read as a file URL
        apply(config("o", "proxy.setting=script", "proxy.script.url=file://" + pac.toString().substring(1)));
        assertEquals(proxy("pac.example:3128"), at("https://www.example.com/"));

        // a script that can't be read, or none, means no proxy
        apply(config("m", "proxy.setting=script", "proxy.script.url=" + dir.resolve("missing.pac").toUri()));
        assertEquals("DIRECT", at("https://www.example.com/"));
        // An empty URL behaves like an unreadable one.
        apply(config("b", "proxy.setting=script", "proxy.script.url="));
        assertEquals("DIRECT", at("https://www.example.com/"));
    }

    @Test
    void systemIsDirectOnLinux() throws Exception {
        AppConfiguration config = apply(config("y", "proxy.setting=system"));

        assertEquals("DIRECT", at("https://www.example.com/"));
        assertFalse(manager.isProxyConfiguredInIWS());
        assertTrue(manager.getProxyParameters(config).isEmpty());
    }

    /**
     * Without proxy.setting, the start takes the user's Java deployment settings once and saves them.
     */
    @Test
    void migrationSavesTheDeploymentSettings() throws Exception {
        apply(deployment("j", "deployment.proxy.type=1",
                "deployment.proxy.http.host=h.example", "deployment.proxy.http.port=8080",
                "deployment.proxy.https.host=s.example", "deployment.proxy.https.port=8443",
                "deployment.proxy.socks.host=k.example", "deployment.proxy.socks.port=1080",
                "deployment.proxy.bypass.list=a.example;b.example", "deployment.proxy.bypass.local=true"));
        // Manual type 1 becomes server mode: the http host is also the default, each protocol
        // keeps its own host, and bypass.local=true appends <local> to the bypass list.
        assertEquals(props("launcher.openjdk=true", "proxy.setting=server", "proxy.server.same=false",
                "proxy.server.default=h.example:8080", "proxy.server.http=h.example:8080",
                "proxy.server.https=s.example:8443", "proxy.server.socks=k.example:1080",
                "proxy.server.bypass=a.example;b.example;<local>"), saved("j"));
        assertEquals(proxy("s.example:8443"), at("https://www.example.com/"));
        assertEquals("DIRECT", at("https://b.example/"));

        apply(deployment("t", "deployment.proxy.type=1", "deployment.proxy.same=true",
                "deployment.proxy.http.host=h.example", "deployment.proxy.http.port=8080",
                "deployment.proxy.https.host=s.example", "deployment.proxy.https.port=8443"));
        // With same=true only the default is saved, the https host is dropped and the bypass is
        // empty.
        assertEquals(props("launcher.openjdk=true", "proxy.setting=server", "proxy.server.same=true",
                "proxy.server.default=h.example:8080", "proxy.server.bypass="), saved("t"));
        assertEquals(proxy("h.example:8080"), at("https://www.example.com/"));
        // once set, the setting is not migrated again
        apply(deployment("t", "deployment.proxy.type=0"));
        assertEquals("server", saved("t").getProperty("proxy.setting"));

        apply(deployment("u", "deployment.proxy.type=2", "deployment.proxy.auto.config.url=http://w.example/p.pac"));
        // Type 2 saves script mode with the auto-config URL, and type 0 below saves direct.
        assertEquals(props("launcher.openjdk=true", "proxy.setting=script", "proxy.script.url=http://w.example/p.pac"), saved("u"));
        apply(deployment("z", "deployment.proxy.type=0"));
        assertEquals(props("launcher.openjdk=true", "proxy.setting=direct"), saved("z"));

        // no deployment settings: the system's, which are direct here
        apply(config("n", "launcher.openjdk=true"));
        // No deployment.properties at all saves system.
        assertEquals(props("launcher.openjdk=true", "proxy.setting=system"), saved("n"));
        assertEquals("DIRECT", at("https://www.example.com/"));
    }

    /**
     * The configuration of a launcher without proxy settings (the first time) whose user has these
     * deployment.properties lines.
     */
    AppConfiguration deployment(String name, String... lines) throws Exception {
        // Checked before createDirectories below, which makes dir/name exist.
        boolean first = !Files.exists(dir.resolve(name));
        Path file = Files.createDirectories(dir.resolve(name).resolve("home/.java/deployment")).resolve("deployment.properties");
        Files.write(file, List.of(lines));
        // launcher.openjdk=true without proxy.setting on the first call lets migration run; later
        // calls keep the file the previous start saved.
        return first ? config(name, "launcher.openjdk=true") : config(name);
    }

    Properties saved(String name) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(Files.readString(dir.resolve(name).resolve("install/config/iws.properties"))));
        return p;
    }

    static Properties props(String... lines) throws Exception {
        Properties p = new Properties();
        // Compared as Properties, so the order and format of the saved file don't matter.
        p.load(new StringReader(String.join("\n", lines)));
        return p;
    }
}
