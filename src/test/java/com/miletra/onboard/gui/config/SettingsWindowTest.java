/*
 * Drives the settings window through the Gui helpers against a LauncherRun built in a fresh
 * temporary folder, then checks what it saved in config/iws.properties, what changed on disk and
 * what took effect in the running process, such as the default proxy selector and the URL filter.
 * Each test creates gui itself, and closeAll closes it afterwards. Saved values are read only
 * after gui.close(window, button) has pressed OK or Cancel. Launches go through gui.submit and are
 * awaited on the returned TaskFuture, whose validate throws when the launch failed.
 */
package com.miletra.onboard.gui.config;

import static com.miletra.onboard.gui.config.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Site;
import com.miletra.onboard.common.RuntimeBitSize;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.command.LaunchParameters;
import com.miletra.onboard.gui.LauncherProgressFrame;
import com.miletra.onboard.util.comms.UrlFilter;
import com.miletra.onboard.util.comms.UserAgentType;

import java.awt.Color;
import java.awt.Component;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.*;
import java.awt.dnd.*;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.*;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings window as ./iws.sh -config opens it, clicked through tab by tab as a user does,
 * the settings import, and the progress window of launches queued as the core server queues them.
 */
class SettingsWindowTest {

    /**
     * A new folder for every test, and the root of the LauncherRun that folders builds from it.
     */
    @TempDir
    Path dir;
    /**
     * Rebuilt before each test, so no test sees another test's config or installed apps.
     */
    LauncherRun run;
    /**
     * Set by each test; closeAll checks it for null, so a test that fails before creating it still
     * tears down.
     */
    Gui gui;

    /**
     * Runs before every test, so run and its files always exist when a test body starts.
     */
    @BeforeEach
    void folders() throws Exception {
        run = new LauncherRun(dir);
    }

    @AfterEach
    void closeAll() throws Exception {
        // The null check covers a test that fails before it assigns gui.
        if (gui != null) {
            gui.close();
        }
    }

    /**
     * Loads the saved settings file under run.base; it throws if the file is missing.
     */
    Properties saved() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(run.base.resolve("config/iws.properties"))) {
            p.load(in);
        }
        return p;
    }

    /**
     * Looks up the keys in the order given and joins their values with single spaces; a missing
     * key yields the word null, so saved("a", "b") with only a=1 stored gives "1 null".
     */
    String saved(String... keys) throws Exception {
        Properties p = saved();
        return Stream.of(keys).map(p::getProperty).collect(Collectors.joining(" "));
    }

    /**
     * Raw bytes of the settings file, compared before and after to show that nothing rewrote it.
     */
    byte[] savedBytes() throws Exception {
        return Files.readAllBytes(run.base.resolve("config/iws.properties"));
    }

    /**
     * after() finds a value by its label text, and field labels are the message followed by a
     * colon: if msg returns "Port", this returns "Port:".
     */
    static String field(String key) {
        return msg(key) + ":";
    }

    /**
     * Builds an executable app descriptor served from the site folder id/, whose run.sh is marked
     * executable and receives the version as its only argument; icon is inserted as given and may
     * be empty. app("gapp", "0.1", "") names the app "gapp app" and passes 0.1 to run.sh.
     */
    static String app(String id, String version, String icon) {
        return "<app><type>executable</type><id>" + id + "</id><name>" + id + " app</name><version>" + version
                + "</version><codebase>" + Site.get().url(id + "/") + "</codebase>" + icon
                + "<resource exec=\"true\" eperm=\"true\">run.sh</resource>"
                + "<executable><argument>" + version + "</argument></executable></app>";
    }

    @Test
    void aboutTabShowsVersionJavaHomeScriptAndPlatform() throws Exception {
        // The bundled app_info.properties supplies the version the tab must show.
        Properties bundled = new Properties();
        bundled.load(getClass().getResourceAsStream("/app_info.properties"));
        gui = new Gui(run);
        // null means no follow-on consumer for launches, since this test launches nothing.
        Component about = tab(gui.open(null), "settings.about.title");

        // Each value is the label that follows its caption, and the values are joined with a bar;
        // the expected LINUX and 64 tie this test to a 64-bit Linux machine.
        assertEquals(bundled.getProperty("appVersion") + "|" + System.getProperty("java.home") + "|"
                + run.base.resolve("iws.sh") + "|LINUX|64", Stream.of("IWS Version:", "Java Home:", "Script Path:",
                "Detected OS:", "Detected Bits:").map(l -> after(about, l, JLabel.class).getText()).collect(Collectors.joining("|")));
    }

    @Test
    void applicationsTabListsAndDeletesLogsVersionsAndAll() throws Exception {
        // sleeps as many seconds as the version's major number
        Path script = Site.get().put("gapp/run.sh", "#!/bin/sh\nsleep ${1%%.*}\n");
        // A 32-pixel PNG beside run.sh; each row is still expected to show it 48 pixels wide.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", script.resolveSibling("icon.png").toFile());
        // Both descriptors share one codebase and differ only in version, which gives two rows for
        // the same app.
        Site.get().put("gapp/app1.xml", app("gapp", "0.1", "<icon>icon.png</icon>"));
        Site.get().put("gapp/app2.xml", app("gapp", "4.0", "<icon>icon.png</icon>"));
        // Version 0.1 really runs, and sleeps zero seconds, which creates its log folder; 4.0 is
        // only downloaded.
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("gapp/app1.xml")));
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-iws.downloadonly", "-url=" + Site.get().url("gapp/app2.xml")));
        Path apps = run.external().resolve("apps");
        Path logs = run.external().resolve("logs");
        gui = new Gui(run);
        Component tab = tab(gui.open(null), "settings.apps.title");
        // The scroll pane's view holds a panel whose first child is the list with one row per
        // version.
        JPanel list = (JPanel) ((JPanel) all(tab, JScrollPane.class).get(0).getViewport().getView()).getComponent(0);
        // Read on the event thread, because the list is built and changed there.
        Component[] rows = edt(list::getComponents);

        // The rows come in the order 0.1, then 4.0.
        assertEquals(2, rows.length);
        for (int i = 0; i < 2; i++) {
            // The labels of a row are, in order: icon, name, version and last-used time.
            List<JLabel> labels = all(rows[i], JLabel.class);
            assertEquals(48, labels.get(0).getIcon().getIconWidth());
            assertEquals("gapp app " + (i == 0 ? "0.1" : "4.0"), labels.get(1).getText() + " " + labels.get(2).getText());
            assertTrue(labels.get(3).getText().matches("Last used: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"), labels.get(3).getText());
        }
        // Delete-logs is a clickable label on the 0.1 row, found by its text.
        JLabel deleteLogs = Gui.find(rows[0], JLabel.class, l -> msg("settings.apps.deletelogs").equals(l.getText()));
        // A label has no doClick, so a synthetic mouse click is dispatched to it on the event
        // thread.
        Gui.run(() -> deleteLogs.dispatchEvent(new MouseEvent(deleteLogs, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        assertFalse(Files.exists(logs.resolve("gapp/0.1")));
        // Once its logs are gone the link is greyed.
        assertEquals(Color.GRAY, deleteLogs.getForeground());

        // refused while a launch of the version runs (its app sleeps 4 s), deleted once it ended
        TaskFuture launch = gui.submit(LaunchParameters.parseCommand("-iws.nogui", "-url=" + Site.get().url("gapp/app2.xml")), null);
        // The log folder appearing shows that the 4.0 launch is running.
        Gui.until(() -> Files.isDirectory(logs.resolve("gapp/4.0")));
        // The first button of a row deletes that version.
        Gui.click(all(rows[1], JButton.class).get(0));
        // answer presses the named option-pane button and returns the dialog's message: first the
        // confirmation, then the refusal below.
        assertEquals(msg("settings.apps.deleteconfirm", "gapp app", "4.0"), answer("OptionPane.yesButtonText"));
        assertTrue(answer("OptionPane.okButtonText").contains("Application is active and cannot be deleted."));
        // Waits until the 4-second app ends; validate throws if the launch failed.
        launch.waitUntilComplete().validate();
        // rows[0] is still the 0.1 row, which has no launch running, so the delete goes through.
        Gui.click(all(rows[0], JButton.class).get(0));
        answer("OptionPane.yesButtonText");
        // the row below moves up
        Gui.until(() -> rows[1].getY() == 0);
        // The 4.0 row is now the only child of the list.
        assertEquals(List.of(rows[1]), edt(() -> List.of(list.getComponents())));
        assertFalse(Files.exists(apps.resolve("gapp/0.1")));

        Gui.click(button(tab, msg("settings.apps.delete.all")));
        // Answering No leaves the 4.0 version in place.
        assertEquals(msg("settings.apps.delete.all.confirm"), answer("OptionPane.noButtonText"));
        assertTrue(Files.isDirectory(apps.resolve("gapp/4.0")));
        Gui.click(button(tab, msg("settings.apps.delete.all")));
        answer("OptionPane.yesButtonText");
        // The count and the height can't be negative, so a sum of 0 means the list is empty and
        // has collapsed.
        Gui.until(() -> list.getComponentCount() + list.getHeight() == 0);
        // Nothing at all is left in the apps folder.
        assertArrayEquals(new String[0], apps.toFile().list());

        // launched again from the same process, the deleted version is fetched anew
        gui.submit(LaunchParameters.parseCommand("-iws.nogui", "-url=" + Site.get().url("gapp/app2.xml")), null)
                .waitUntilComplete().validate();
        // The descriptor's run.sh is back on disk after the relaunch.
        assertTrue(Files.isRegularFile(apps.resolve("gapp/4.0/run.sh")));
    }

    /**
     * Asks the JVM's default ProxySelector, where the tests expect the saved settings to take
     * effect, for its first proxy for url. A direct proxy has a null address, which the cast lets
     * through; the address is read only on the non-direct branch.
     */
    static String proxyFor(String url) {
        Proxy proxy = ProxySelector.getDefault().select(URI.create(url)).get(0);
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        return proxy.type() == Proxy.Type.DIRECT ? "DIRECT" : address.getHostString() + ":" + address.getPort();
    }

    @Test
    void proxyServerPerProtocolAndBypassAreSavedAndApplied() throws Exception {
        // an HTTP proxy set before, which the new address replaces
        run.config("proxy.setting", "server");
        // The stored address must show up split into the address and port fields.
        run.config("proxy.server.http", "stale.example:3128");
        gui = new Gui(run);
        LauncherConfigWindow window = gui.open(null);
        Component panel = tab(window, "settings.proxy.title");
        JTextField address = after(panel, field("settings.proxy.address"), JTextField.class);
        JTextField port = after(panel, field("settings.proxy.port"), JTextField.class);
        assertEquals("stale.example:3128", edt(() -> address.getText() + ":" + port.getText()));
        Gui.run(() -> {
            address.setText("proxy1.example");
            port.setText("");
            // Typed one character at a time, the port field keeps only digits that keep it a valid
            // port: 8, 80, a refused, 808, x refused, 8080, then 80800 refused for both zeros. The
            // test also expects 65536 to be refused, so 8080 remains.
            for (char c : "80a8x00".toCharArray()) {
                port.replaceSelection(String.valueOf(c));
            }
            port.setText("65536");
        });
        assertEquals("8080", edt(port::getText));

        Gui.click(button(panel, msg("settings.proxy.advanced")));
        // waitFor looks through the open windows until the protocols dialog appears.
        JDialog dialog = (JDialog) Gui.waitFor(w -> w instanceof ProxyServerProtocolsDialog);
        Gui.run(() -> {
            // address and port of http, https, ftp and socks
            List<JTextField> rows = all(dialog, JTextField.class);
            // The http row starts filled from the main address and port fields.
            assertEquals("proxy1.example:8080", rows.get(0).getText() + ":" + rows.get(1).getText());
            // This click clears use-same, which is saved below as false, so each protocol can get
            // its own server.
            button(dialog, msg("settings.proxy.usesame")).doClick();
            // Rows 2 and 3 are https and rows 6 and 7 are socks; ftp, in rows 4 and 5, stays
            // empty.
            rows.get(2).setText("proxy2.example");
            rows.get(3).setText("8443");
            rows.get(6).setText("socks.example");
            rows.get(7).setText("1080");
            button(dialog, msg("button.ok")).doClick();
            button(panel, msg("settings.proxy.bypass")).doClick();
            // Hosts are separated by semicolons, and wildcards are allowed.
            all(panel, JTextArea.class).get(0).setText("intra.example;*.corp.example");
        });
        // OK both saves and applies, which is why proxyFor can be checked right after.
        gui.close(window, "button.ok");

        // The default server mirrors http, the old https address is replaced, and the saved bypass
        // list gains <local>.
        assertEquals("server proxy1.example:8080 proxy1.example:8080 proxy2.example:8443 socks.example:1080 false "
                + "intra.example;*.corp.example;<local>", saved("proxy.setting", "proxy.server.http", "proxy.server.default",
                "proxy.server.https", "proxy.server.socks", "proxy.server.same", "proxy.server.bypass"));
        assertEquals("proxy1.example:8080", proxyFor("http://www.example.org/"));
        assertEquals("proxy2.example:8443", proxyFor("https://www.example.org/"));
        assertEquals("DIRECT", proxyFor("http://intra.example/"));
        // A host name without a dot is also sent direct.
        assertEquals("DIRECT", proxyFor("http://printer/"));

        // the same server again for every protocol
        LauncherConfigWindow second = gui.open(null);
        Gui.click(button(tab(second, "settings.proxy.title"), msg("settings.proxy.advanced")));
        JDialog again = (JDialog) Gui.waitFor(w -> w instanceof ProxyServerProtocolsDialog);
        Gui.run(() -> {
            button(again, msg("settings.proxy.usesame")).doClick();
            button(again, msg("button.ok")).doClick();
        });
        gui.close(second, "button.ok");
        // With use-same set again, https falls back to the http server.
        assertEquals("proxy1.example:8080", proxyFor("https://www.example.org/"));
    }

    // opens the window, clicks the mode's radio button, makes the change and closes with the button
    void proxyMode(String mode, Consumer<Component> change, String close) throws Exception {
        LauncherConfigWindow window = gui.open(null);
        Component panel = tab(window, "settings.proxy.title");
        Gui.run(() -> {
            // mode is the message key of the radio button's label; the change runs in the same
            // event-thread task.
            button(panel, msg(mode)).doClick();
            change.accept(panel);
        });
        // close names the button that ends the window, OK or Cancel.
        gui.close(window, close);
    }

    @Test
    void eachProxyModeIsSavedAndAppliedAndCancelWritesNothing() throws Exception {
        // A PAC script that sends every URL to one proxy; its file URI is typed in as the script
        // URL.
        String pac = Files.writeString(dir.resolve("proxy.pac"),
                "function FindProxyForURL(url, host) { return \"PROXY pac.example:3128\"; }").toUri().toString();
        gui = new Gui(run);

        proxyMode("settings.proxy.configscript",
                p -> after(p, field("settings.proxy.configscripturl"), JTextField.class).setText(pac), "button.ok");
        assertEquals("script " + pac, saved("proxy.setting", "proxy.script.url"));
        // The script really runs, so its proxy answers for any URL.
        assertEquals("pac.example:3128", proxyFor("http://www.example.org/"));
        proxyMode("settings.proxy.direct", p -> { }, "button.ok");
        assertEquals("direct", saved("proxy.setting"));
        assertEquals("DIRECT", proxyFor("http://www.example.org/"));
        proxyMode("settings.proxy.system", p -> { }, "button.ok");
        assertEquals("system", saved("proxy.setting"));
        // The test expects system mode to resolve to a direct connection in its environment.
        assertEquals("DIRECT", proxyFor("http://www.example.org/"));

        // Snapshot taken before a proxy change that gets cancelled.
        byte[] before = savedBytes();
        proxyMode("settings.proxy.proxyserver", p -> {
            after(p, field("settings.proxy.address"), JTextField.class).setText("proxy9.example");
            after(p, field("settings.proxy.port"), JTextField.class).setText("9");
        }, "button.cancel");
        // Cancel writes nothing: the file is identical byte for byte.
        assertArrayEquals(before, savedBytes());
        // The system mode set before stays in effect.
        assertEquals("DIRECT", proxyFor("http://www.example.org/"));
    }

    @Test
    void securityTabSavesTheUserWhitelistAndInsecureUrlsAndTheUrlFilterAppliesThem() throws Exception {
        // A whitelist bundled with the app, rather than set by the user, is shown but can't be
        // edited.
        run.appInfo("whitelist.hosts", "localhost,*.vendor.example");
        gui = new Gui(run);
        LauncherConfigWindow window = gui.open(null);
        List<JTextArea> areas = all(tab(window, "settings.security.title"), JTextArea.class);
        // Bundled hosts are shown one per line, with their commas kept.
        assertEquals("localhost,\n*.vendor.example", edt(areas.get(0)::getText));
        assertFalse(areas.get(0).isEnabled());
        // The same filter object is checked before and after saving, which shows the change is
        // applied to it in place.
        UrlFilter filter = gui.env.getUrlFilter();
        // Plain http is refused until insecure URLs are allowed, even for a whitelisted host.
        assertFalse(filter.isUrlAllowed(new URL("http://localhost/")));
        Gui.run(() -> {
            // User hosts split on newlines and spaces are saved as one comma-separated list, as
            // the assertion below shows.
            areas.get(1).setText("a.example\nb.example c.example");
            button(window, msg("settings.security.insecureUrls")).doClick();
        });
        gui.close(window, "button.ok");

        assertEquals("a.example,b.example,c.example true", saved("whitelist.hosts", "allowNonSecure"));
        assertTrue(filter.isUrlAllowed(new URL("http://localhost/")) && filter.isUrlAllowed(new URL("https://b.example/")));
    }

    @Test
    void advancedTabSavesThreadsAgentAndBitSizeAndZipsLogs() throws Exception {
        Path logs = run.external().resolve("logs");
        // Logs of the launcher itself, of one app version, and an unrelated folder that must stay
        // out of the zip.
        for (String file : List.of("iws/iws_1.log", "gapp/1.0/console-1.log", "other/notes.txt")) {
            Files.createDirectories(logs.resolve(file).getParent());
            Files.writeString(logs.resolve(file), file);
        }
        gui = new Gui(run);
        LauncherConfigWindow window = gui.open(null);
        Component tab = tab(window, "settings.advanced.title");
        Gui.run(() -> {
            // The spinner sets the maximum number of parallel downloads, and the two combo boxes
            // set the user agent and the runtime bit size.
            all(tab, JSpinner.class).get(0).setValue(6);
            all(tab, JComboBox.class).get(0).setSelectedItem(UserAgentType.FIREFOX);
            all(tab, JComboBox.class).get(1).setSelectedItem(RuntimeBitSize.x32Bit);
        });

        Gui.click(button(tab, msg("settings.advanced.zipLogs")));
        // The folder-selection dialog is the one JDialog that has checkboxes.
        JDialog select = (JDialog) Gui.waitFor(w -> w instanceof JDialog && !all(w, JCheckBox.class).isEmpty());
        // The launcher's own logs are always included and can't be unticked.
        assertTrue(button(select, "iws").isSelected() && !button(select, "iws").isEnabled());
        Gui.run(() -> button(select, "gapp").doClick());
        // Confirms the selection; the second answer reads the result message.
        answer("OptionPane.okButtonText");
        Path zip = logs.resolve("iwsLogsToSend.zip");
        assertEquals(msg("settings.advanced.zipLogs.zip.success", zip), answer("OptionPane.okButtonText"));
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // Entries are named relative to the logs folder, and the unticked other folder is left
            // out.
            assertEquals("[gapp/1.0/console-1.log, iws/iws_1.log]", zipFile.stream().map(e -> e.getName()).sorted().collect(Collectors.toList()).toString());
        }
        // With the launcher's only log gone, confirming the selection as offered gives an error
        // instead of a zip.
        Files.delete(logs.resolve("iws/iws_1.log"));
        Gui.click(button(tab, msg("settings.advanced.zipLogs")));
        answer("OptionPane.okButtonText");
        assertEquals(msg("settings.advanced.zipLogs.select.error"), answer("OptionPane.okButtonText"));
        gui.close(window, "button.ok");
        assertEquals("6 FIREFOX x32Bit", saved("onboard.max.downloads", "onboard.user.agent", "onboard.runtime.bit.size"));

        LauncherConfigWindow again = gui.open(null);
        Component tab2 = tab(again, "settings.advanced.title");
        assertEquals("6 FIREFOX", edt(() -> all(tab2, JSpinner.class).get(0).getValue() + " " + all(tab2, JComboBox.class).get(0).getSelectedItem()));
        // Choosing Auto saves no value, so the key is removed instead of being written as Auto.
        Gui.run(() -> all(tab2, JComboBox.class).get(1).setSelectedItem(RuntimeBitSize.Auto));
        gui.close(again, "button.ok");
        assertNull(saved().getProperty("onboard.runtime.bit.size"));
    }

    @Test
    void withoutTheInternalWriteLockOkIsDisabledAndNothingIsSaved() throws Exception {
        // Snapshot taken before the window opens without the lock.
        byte[] before = savedBytes();
        // the lock file is held, as another launcher process holds it
        FileLock held = FileChannel.open(run.base.resolve(".iws_lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        gui = new Gui(run);
        LauncherConfigWindow window = gui.open(null);
        // Controls on every tab are disabled, not only the buttons.
        assertFalse(button(tab(window, "settings.proxy.title"), msg("settings.proxy.direct")).isEnabled());
        assertFalse(all(tab(window, "settings.security.title"), JTextArea.class).get(1).isEnabled());
        assertFalse(all(tab(window, "settings.advanced.title"), JSpinner.class).get(0).isEnabled());
        assertFalse(button(window, msg("button.ok")).isEnabled());
        // Programmatic clicks on disabled buttons do nothing, so the window stays open and nothing
        // is saved.
        Gui.run(() -> {
            button(window, msg("settings.security.insecureUrls")).doClick();
            button(window, msg("button.ok")).doClick();
        });
        assertTrue(window.isShowing());
        gui.close(window, "button.cancel");
        assertArrayEquals(before, savedBytes());
        // Closing the channel releases the lock.
        held.channel().close();
    }

    @Test
    void progressWindowClosesAfterADownloadOnlyLaunchAndAFailedDownload() throws Exception {
        Site.get().put("papp/run.sh", "#!/bin/sh\n");
        Site.get().put("papp/app.xml", app("papp", "1.0", ""));
        // its run.sh is missing
        Site.get().put("pbad/app.xml", app("pbad", "1.0", ""));
        gui = new Gui(run);

        // A download-only launch must also close its progress window.
        gui.submit(LaunchParameters.parseCommand("-iws.downloadonly", "-url=" + Site.get().url("papp/app.xml")), null)
                .waitUntilComplete().validate();
        TaskFuture failed = gui.submit(LaunchParameters.parseCommand("-url=" + Site.get().url("pbad/app.xml")), null);
        // The failure reaches the caller through validate.
        assertThrows(Exception.class, () -> failed.waitUntilComplete().validate());

        assertTrue(Files.isRegularFile(run.external().resolve("apps/papp/1.0/run.sh")));
        // Polls until no progress window is showing, after both the success and the failure.
        Gui.until(() -> Stream.of(Window.getWindows()).noneMatch(w -> w.isShowing() && w instanceof LauncherProgressFrame));
    }

    @Test
    void launchMenuAndDroppedDescriptorsGoToTheFollowOnConsumerAndLaunch() throws Exception {
        Site.get().put("lapp/run.sh", "#!/bin/sh\necho launched $1\n");
        // Descriptors saved in the home folder, which is where the file chooser opens.
        File a = Files.writeString(run.home.resolve("a.icews"), app("lapp", "1.0", "")).toFile();
        File b = Files.writeString(run.home.resolve("b.icews"), app("lapp", "2.0", "")).toFile();
        gui = new Gui(run);
        // Copy-on-write lists, because the consumer is called off the test thread.
        List<String> urls = new CopyOnWriteArrayList<>();
        List<TaskFuture> launches = new CopyOnWriteArrayList<>();
        // the core server's consumer queues each as a new command
        LauncherConfigWindow window = gui.open(p -> {
            urls.add(p.getUrl());
            launches.add(gui.submit(p, null));
        });

        // The first item of the first menu is expected to be the launch item.
        MenuItem item = window.getMenuBar().getMenu(0).getItem(0);
        assertEquals(msg("settings.menu.launch.item"), item.getLabel());
        // Posted with invokeLater because the modal chooser blocks the event thread; the test
        // thread then finds the chooser and answers it.
        SwingUtilities.invokeLater(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "")));
        JFileChooser chooser = all(Gui.waitFor(w -> !all(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
        Gui.run(() -> {
            assertEquals(run.home.toFile(), chooser.getCurrentDirectory());
            // Both files are approved at once, and each becomes its own launch.
            chooser.setSelectedFiles(new File[] {a, b});
            chooser.approveSelection();
        });
        // Waits until the consumer has seen both chosen files.
        Gui.until(() -> urls.size() == 2);

        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            // Handed over as b, a text file, a; only the two descriptors are expected, recorded as
            // a then b.
            public Object getTransferData(DataFlavor flavor) { return List.of(b, dir.resolve("notes.txt").toFile(), a); }
        };
        // the drop as the windowing system delivers it
        DropTarget target = window.getDropTarget();
        // The drop event is overridden to return the prepared files and to skip acceptDrop, since
        // no real drag session backs it.
        Gui.run(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY,
                DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() { return files; }
            public void acceptDrop(int action) { }
        }));

        // Two from the menu and two from the drop, each passed to the consumer under its file
        // path.
        assertEquals(List.of(a.getPath(), b.getPath(), a.getPath(), b.getPath()), urls);
        for (TaskFuture launch : launches) {
            // Every launch queued by the consumer must have succeeded.
            launch.waitUntilComplete().validate();
        }
        // Splitting "launched 1.0\nlaunched 1.0\n" on "launched 1.0" gives "", "\n", "\n", so
        // length minus one counts 2; the trailing newline keeps the last piece from being dropped.
        assertEquals(2, run.console("lapp", "1.0").split("launched 1.0").length - 1);
        assertEquals(2, run.console("lapp", "2.0").split("launched 2.0").length - 1);
    }

    @Test
    void importMergesSavesAndAppliesSettingsAndABadUrlChangesNothing() throws Exception {
        // Old values that the imports must replace or ignore.
        run.config("whitelist.hosts", "old.example");
        run.config("proxy.server.https", "old.example:1");
        // One settings file is imported from the site over HTTP, the other from a local file URI.
        Site.get().put("settings/s.properties", "onboard.max.downloads=2\nwhitelist.hosts=new.example\n");
        Path file = Files.writeString(dir.resolve("s.properties"),
                "proxy.setting=server\nproxy.server.default=localhost:9\nproxy.server.same=true\n");
        assertEquals(0, run.run("-import=" + Site.get().url("settings/s.properties")));
        assertEquals(0, run.run("-import=" + file.toUri()));

        // The values of both imports are merged in; launcher.openjdk is expected to be true
        // although neither file sets it.
        assertEquals("2 new.example server localhost:9 true", saved("onboard.max.downloads", "whitelist.hosts",
                "proxy.setting", "proxy.server.default", "launcher.openjdk"));
        // applied, the same proxy for every protocol
        assertTrue(run.log().contains("Parsed proxy settings for default: localhost:9"), run.log());
        // With use-same, the old https entry is not parsed, so one server serves every protocol.
        assertFalse(run.log().contains("Parsed proxy settings for https"), run.log());
        byte[] before = savedBytes();
        // A missing file still exits with 0, but it logs an error and leaves the file byte for
        // byte as it was.
        assertEquals(0, run.run("-import=" + dir.resolve("missing.properties").toUri()));
        assertTrue(run.log().contains("Error importing configuration settings"), run.log());
        assertArrayEquals(before, savedBytes());
    }
}
