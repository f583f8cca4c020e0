package com.miletra.onboard.gui.config;

import static com.miletra.onboard.gui.config.Gui.after;
import static com.miletra.onboard.gui.config.Gui.button;
import static com.miletra.onboard.gui.config.Gui.msg;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miletra.onboard.LauncherRun;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Proxy tab of the settings window, clicked through as a user does; OK saves the proxy.* keys
 * and sets the process's proxy selector.
 */
class ProxySettingsTest {

    @TempDir
    Path dir;
    LauncherRun run;
    Gui gui;

    @BeforeEach
    void folders() throws Exception {
        run = new LauncherRun(dir);
    }

    @AfterEach
    void closeAll() throws Exception {
        if (gui != null) {
            gui.close();
        }
    }

    Properties saved() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(run.base.resolve("config/iws.properties").toFile())) {
            p.load(in);
        }
        return p;
    }

    static String proxyFor(String url) {
        Proxy proxy = ProxySelector.getDefault().select(URI.create(url)).get(0);
        if (proxy.type() == Proxy.Type.DIRECT) {
            return "DIRECT";
        }
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        return address.getHostString() + ":" + address.getPort();
    }

    @Test
    void serverPerProtocolAndBypassAreSavedAndApplied() throws Exception {
        // an HTTP proxy set before, which the new address replaces
        run.config("proxy.setting", "server");
        run.config("proxy.server.http", "stale.example:3128");
        gui = new Gui(run);
        LauncherConfigWindow window = gui.open(null);
        Component panel = Gui.tab(window, "settings.proxy.title");
        JTextField address = after(panel, msg("settings.proxy.address") + ":", JTextField.class);
        JTextField port = after(panel, msg("settings.proxy.port") + ":", JTextField.class);
        assertEquals("stale.example:3128", Gui.edt(() -> address.getText() + ":" + port.getText()));

        Gui.run(() -> {
            address.setText("proxy1.example");
            port.setText("");
            for (char c : "80a8x00".toCharArray()) {
                port.replaceSelection(String.valueOf(c));
            }
        });
        assertEquals("8080", Gui.edt(port::getText));
        Gui.run(() -> port.setText("65536"));
        assertEquals("8080", Gui.edt(port::getText));

        Gui.click(button(panel, msg("settings.proxy.advanced")));
        ProxyServerProtocolsDialog dialog = (ProxyServerProtocolsDialog) Gui.waitFor(w -> w instanceof ProxyServerProtocolsDialog);
        Gui.run(() -> {
            // address and port of http, https, ftp and socks, in rows
            java.util.List<JTextField> fields = Gui.all(dialog, JTextField.class);
            assertEquals("proxy1.example", fields.get(0).getText());
            button(dialog, msg("settings.proxy.usesame")).doClick();
            fields.get(2).setText("proxy2.example");
            fields.get(3).setText("8443");
            fields.get(6).setText("socks.example");
            fields.get(7).setText("1080");
            button(dialog, msg("button.ok")).doClick();
            button(panel, msg("settings.proxy.bypass")).doClick();
            Gui.all(panel, JTextArea.class).get(0).setText("intra.example;*.corp.example");
        });
        gui.close(window, "button.ok");

        Properties saved = saved();
        assertEquals("server", saved.getProperty("proxy.setting"));
        assertEquals("proxy1.example:8080", saved.getProperty("proxy.server.http"));
        assertEquals("proxy1.example:8080", saved.getProperty("proxy.server.default"));
        assertEquals("proxy2.example:8443", saved.getProperty("proxy.server.https"));
        assertEquals("socks.example:1080", saved.getProperty("proxy.server.socks"));
        assertEquals("false", saved.getProperty("proxy.server.same"));
        assertEquals("intra.example;*.corp.example;<local>", saved.getProperty("proxy.server.bypass"));
        assertEquals("proxy1.example:8080", proxyFor("http://www.example.org/"));
        assertEquals("proxy2.example:8443", proxyFor("https://www.example.org/"));
        assertEquals("DIRECT", proxyFor("http://intra.example/"));
        assertEquals("DIRECT", proxyFor("http://printer/"));

        // "use same" again: every protocol goes to the one server
        LauncherConfigWindow second = gui.open(null);
        Gui.click(button(Gui.tab(second, "settings.proxy.title"), msg("settings.proxy.advanced")));
        ProxyServerProtocolsDialog again = (ProxyServerProtocolsDialog) Gui.waitFor(w -> w instanceof ProxyServerProtocolsDialog && w.isShowing());
        Gui.run(() -> {
            button(again, msg("settings.proxy.usesame")).doClick();
            button(again, msg("button.ok")).doClick();
        });
        gui.close(second, "button.ok");
        assertEquals("proxy1.example:8080", proxyFor("https://www.example.org/"));
    }

    /**
     * Opens the window, clicks the mode's radio button, lets the change run, and closes with the button.
     */
    void choose(String mode, java.util.function.Consumer<Component> change, String close) throws Exception {
        LauncherConfigWindow window = gui.open(null);
        Component panel = Gui.tab(window, "settings.proxy.title");
        Gui.run(() -> {
            button(panel, msg(mode)).doClick();
            change.accept(panel);
        });
        gui.close(window, close);
    }

    @Test
    void eachModeIsSavedAndCancelWritesNothing() throws Exception {
        Path pac = Files.writeString(dir.resolve("proxy.pac"),
                "function FindProxyForURL(url, host) { return \"PROXY pac.example:3128\"; }");
        gui = new Gui(run);

        choose("settings.proxy.configscript", panel -> after(panel, msg("settings.proxy.configscripturl") + ":",
                JTextField.class).setText(pac.toUri().toString()), "button.ok");
        assertEquals("script", saved().getProperty("proxy.setting"));
        assertEquals(pac.toUri().toString(), saved().getProperty("proxy.script.url"));
        assertEquals("pac.example:3128", proxyFor("http://www.example.org/"));

        choose("settings.proxy.direct", panel -> { }, "button.ok");
        assertEquals("direct", saved().getProperty("proxy.setting"));
        assertEquals("DIRECT", proxyFor("http://www.example.org/"));

        choose("settings.proxy.system", panel -> { }, "button.ok");
        assertEquals("system", saved().getProperty("proxy.setting"));
        assertEquals("DIRECT", proxyFor("http://www.example.org/"));

        byte[] before = Files.readAllBytes(run.base.resolve("config/iws.properties"));
        choose("settings.proxy.proxyserver", panel -> {
            after(panel, msg("settings.proxy.address") + ":", JTextField.class).setText("proxy9.example");
            after(panel, msg("settings.proxy.port") + ":", JTextField.class).setText("9");
        }, "button.cancel");
        assertArrayEquals(before, Files.readAllBytes(run.base.resolve("config/iws.properties")));
        assertEquals("DIRECT", proxyFor("http://www.example.org/"));
    }
}
