package com.miletra.onboard.gui.config;

import static com.miletra.onboard.gui.config.Gui.after;
import static com.miletra.onboard.gui.config.Gui.all;
import static com.miletra.onboard.gui.config.Gui.button;
import static com.miletra.onboard.gui.config.Gui.label;
import static com.miletra.onboard.gui.config.Gui.msg;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Site;
import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.common.RuntimeBitSize;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.core.app.LauncherDirectories;
import com.miletra.onboard.environment.LauncherEnvironmentLinux;
import com.miletra.onboard.util.comms.UserAgentType;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The About, Applications, Security and Advanced tabs of the settings window, clicked through as
 * a user does, and the window without the internal write lock.
 */
class SettingsWindowTest {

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

    static String text(Component root) {
        return all(root, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null).collect(Collectors.joining("|"));
    }

    @Test
    void aboutTabShowsVersionJavaHomeScriptAndPlatform() throws Exception {
        Properties bundled = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/app_info.properties")) {
            bundled.load(in);
        }
        gui = new Gui(run);
        Component about = Gui.tab(gui.open(null), "settings.about.title");

        assertEquals(bundled.getProperty("appVersion"), after(about, "IWS Version:", JLabel.class).getText());
        assertEquals(System.getProperty("java.home"), after(about, "Java Home:", JLabel.class).getText());
        assertEquals(run.base.resolve("iws.sh").toString(), after(about, "Script Path:", JLabel.class).getText());
        assertEquals("LINUX", after(about, "Detected OS:", JLabel.class).getText());
        assertEquals("64", after(about, "Detected Bits:", JLabel.class).getText());
    }

    static String app(String id, String version, String icon) {
        return "<app><type>executable</type><id>" + id + "</id><name>" + id + " app</name><version>" + version
                + "</version><codebase>" + Site.get().url(id + "/") + "</codebase>" + icon
                + "<resource exec=\"true\" eperm=\"true\">run.sh</resource>"
                + "<executable><argument>" + version + "</argument></executable></app>";
    }

    static JPanel appList(Component appsTab) {
        JPanel inner = (JPanel) all(appsTab, JScrollPane.class).get(0).getViewport().getView();
        return (JPanel) inner.getComponent(0);
    }

    @Test
    void applicationsTabListsAndDeletesLogsVersionsAndAll() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        Site.get().put("gapp/icon.png", png.toByteArray());
        // the app sleeps as many seconds as its version's major number
        Site.get().put("gapp/run.sh", "#!/bin/sh\nsleep ${1%%.*}\n");
        Site.get().put("gapp/app1.xml", app("gapp", "0.1", "<icon>icon.png</icon>"));
        Site.get().put("gapp/app2.xml", app("gapp", "4.0", "<icon>icon.png</icon>"));
        Site.get().put("other/run.sh", "#!/bin/sh\n");
        Site.get().put("other/app.xml", app("other", "1.0", ""));
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("gapp/app1.xml")));
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-iws.downloadonly", "-url=" + Site.get().url("gapp/app2.xml")));
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-iws.downloadonly", "-url=" + Site.get().url("other/app.xml")));
        Path apps = run.external().resolve("apps");
        Path logs = run.external().resolve("logs");
        assertTrue(Files.isDirectory(logs.resolve("gapp/0.1")));

        gui = new Gui(run);
        Component tab = Gui.tab(gui.open(null), "settings.apps.title");
        JPanel list = appList(tab);
        Component[] rows = Gui.edt(list::getComponents);
        assertEquals(3, rows.length);
        assertTrue(text(rows[0]).matches("gapp app\\|0\\.1\\|Last used: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\|.*"), text(rows[0]));
        assertTrue(text(rows[1]).startsWith("gapp app|4.0|Last used: "), text(rows[1]));
        assertTrue(text(rows[2]).startsWith("other app|1.0|"), text(rows[2]));
        assertEquals(48, ((ImageIcon) all(rows[1], JLabel.class).get(0).getIcon()).getIconWidth());

        // delete logs
        JLabel deleteLogs = label(rows[0], msg("settings.apps.deletelogs"));
        Gui.run(() -> deleteLogs.dispatchEvent(new MouseEvent(deleteLogs, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 1, 1, 1, false)));
        assertFalse(Files.exists(logs.resolve("gapp")));
        assertEquals(Color.GRAY, deleteLogs.getForeground());

        // a version is not deleted while a launch of it runs, and is once it ended
        TaskFuture launch = gui.submit(null, "-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("gapp/app2.xml"));
        for (int i = 0; i < 100 && !Files.isDirectory(logs.resolve("gapp/4.0")); i++) {
            Thread.sleep(50);
        }
        Gui.click(all(rows[1], javax.swing.JButton.class).get(0));
        assertEquals(msg("settings.apps.deleteconfirm").replace("{0} {1}", "gapp app 4.0"), Gui.answer("OptionPane.yesButtonText"));
        assertTrue(Gui.answer("OptionPane.okButtonText").contains("Application is active and cannot be deleted."));
        launch.waitUntilComplete().validate();
        assertTrue(Files.isDirectory(apps.resolve("gapp/4.0")));
        Gui.click(all(rows[0], javax.swing.JButton.class).get(0));
        Gui.answer("OptionPane.yesButtonText");
        // the rows below move up
        Gui.until(() -> rows[1].getY() == 0);
        assertFalse(Files.exists(apps.resolve("gapp/0.1")));
        assertTrue(Files.isDirectory(apps.resolve("gapp/4.0")));
        assertEquals(List.of(rows[1], rows[2]), Gui.edt(() -> List.of(list.getComponents())));

        // delete all: nothing when refused, everything once confirmed
        Gui.click(button(tab, msg("settings.apps.delete.all")));
        assertEquals(msg("settings.apps.delete.all.confirm"), Gui.answer("OptionPane.noButtonText"));
        assertTrue(Files.isDirectory(apps.resolve("other/1.0")));
        Gui.click(button(tab, msg("settings.apps.delete.all")));
        Gui.answer("OptionPane.yesButtonText");
        Gui.until(() -> list.getComponentCount() + list.getHeight() == 0);
        assertArrayEquals(new String[0], apps.toFile().list());
    }

    @Test
    void securityTabSavesTheUserWhitelistAndInsecureUrlsAndTheFilterAppliesThem() throws Exception {
        run.appInfo("whitelist.hosts", "localhost,*.vendor.example");
        gui = new Gui(run);
        LauncherConfigWindow window = gui.open(null);
        Component tab = Gui.tab(window, "settings.security.title");
        List<JTextArea> areas = all(tab, JTextArea.class);
        assertEquals("localhost,\n*.vendor.example", Gui.edt(areas.get(0)::getText));
        assertFalse(areas.get(0).isEnabled());
        assertFalse(gui.env.getUrlFilter().isUrlAllowed(new URL("http://localhost/")));

        Gui.run(() -> {
            areas.get(1).setText("a.example\nb.example c.example");
            button(tab, msg("settings.security.insecureUrls")).doClick();
        });
        gui.close(window, "button.ok");

        assertEquals("a.example,b.example,c.example", saved().getProperty("whitelist.hosts"));
        assertEquals("true", saved().getProperty("allowNonSecure"));
        assertTrue(gui.env.getUrlFilter().isUrlAllowed(new URL("http://localhost/")));
        assertTrue(gui.env.getUrlFilter().isUrlAllowed(new URL("https://b.example/app.xml")));
        assertFalse(gui.env.getUrlFilter().isUrlAllowed(new URL("https://d.example/app.xml")));
    }

    @Test
    void advancedTabSavesThreadsAgentAndBitSizeAndZipsLogs() throws Exception {
        Path logs = run.external().resolve("logs");
        Files.createDirectories(logs.resolve("iws"));
        Files.writeString(logs.resolve("iws/iws_1.log"), "launcher");
        Files.createDirectories(logs.resolve("gapp/1.0"));
        Files.writeString(logs.resolve("gapp/1.0/console-1.log"), "app");
        Files.createDirectories(logs.resolve("other"));
        Files.writeString(logs.resolve("other/notes.txt"), "not a log");
        gui = new Gui(run);
        LauncherConfigWindow window = gui.open(null);
        Component tab = Gui.tab(window, "settings.advanced.title");
        JSpinner threads = all(tab, JSpinner.class).get(0);
        List<JComboBox> boxes = all(tab, JComboBox.class);
        Gui.run(() -> {
            threads.setValue(6);
            boxes.get(0).setSelectedItem(UserAgentType.FIREFOX);
            boxes.get(1).setSelectedItem(RuntimeBitSize.x32Bit);
        });

        Gui.click(button(tab, msg("settings.advanced.zipLogs")));
        javax.swing.JDialog select = (javax.swing.JDialog) Gui.waitFor(w -> w instanceof javax.swing.JDialog && !all(w, JCheckBox.class).isEmpty());
        JCheckBox iws = all(select, JCheckBox.class).stream().filter(b -> b.getText().equals("iws")).findFirst().get();
        assertTrue(iws.isSelected() && !iws.isEnabled());
        Gui.run(() -> button(select, "gapp").doClick());
        Gui.answer("OptionPane.okButtonText");
        Path zip = logs.resolve("iwsLogsToSend.zip");
        assertEquals(msg("settings.advanced.zipLogs.zip.success").replace("{0}", zip.toString()), Gui.answer("OptionPane.okButtonText"));
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            assertEquals(List.of("gapp/1.0/console-1.log", "iws/iws_1.log"),
                    zipFile.stream().map(e -> e.getName()).sorted().collect(Collectors.toList()));
        }
        Files.delete(logs.resolve("iws/iws_1.log"));
        Gui.click(button(tab, msg("settings.advanced.zipLogs")));
        Gui.answer("OptionPane.okButtonText");
        assertEquals(msg("settings.advanced.zipLogs.select.error"), Gui.answer("OptionPane.okButtonText"));

        gui.close(window, "button.ok");
        Properties saved = saved();
        assertEquals("6", saved.getProperty("onboard.max.downloads"));
        assertEquals("FIREFOX", saved.getProperty("onboard.user.agent"));
        assertEquals("x32Bit", saved.getProperty("onboard.runtime.bit.size"));

        LauncherConfigWindow again = gui.open(null);
        Component tab2 = Gui.tab(again, "settings.advanced.title");
        assertEquals(6, Gui.edt(all(tab2, JSpinner.class).get(0)::getValue));
        assertEquals(UserAgentType.FIREFOX, all(tab2, JComboBox.class).get(0).getSelectedItem());
        Gui.run(() -> all(tab2, JComboBox.class).get(1).setSelectedItem(RuntimeBitSize.Auto));
        gui.close(again, "button.ok");
        assertNull(saved().getProperty("onboard.runtime.bit.size"));
    }

    /**
     * An install the user cannot write to: the directories are built without write permission.
     */
    @Test
    void withoutTheInternalWriteLockOkIsDisabledAndNothingIsSaved() throws Exception {
        byte[] before = Files.readAllBytes(run.base.resolve("config/iws.properties"));
        gui = new Gui(run, () -> new LauncherEnvironmentLinux(OperatingSystem.newInstance()) {
            @Override
            protected AppDirectories computeDirectories() {
                AppDirectories d = super.computeDirectories();
                try {
                    return new LauncherDirectories(d.getBaseDirectory(true), d.getBaseDirectory(false), false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        LauncherConfigWindow window = gui.open(null);
        Component proxy = Gui.tab(window, "settings.proxy.title");
        Component security = Gui.tab(window, "settings.security.title");
        Component advanced = Gui.tab(window, "settings.advanced.title");
        assertFalse(button(window, msg("button.ok")).isEnabled());
        assertFalse(button(proxy, msg("settings.proxy.direct")).isEnabled());
        assertFalse(all(security, JTextArea.class).get(1).isEnabled());
        assertFalse(all(advanced, JSpinner.class).get(0).isEnabled());

        Gui.run(() -> {
            button(security, msg("settings.security.insecureUrls")).doClick();
            button(window, msg("button.ok")).doClick();
        });
        assertTrue(window.isShowing());
        gui.close(window, "button.cancel");
        assertArrayEquals(before, Files.readAllBytes(run.base.resolve("config/iws.properties")));
    }
}
