package com.miletra.onboard.gui.config;

import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.command.LaunchCommand;
import com.miletra.onboard.core.command.LaunchParameters;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.environment.LauncherEnvironmentCommon;
import com.miletra.onboard.i18n.LanguageManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Drives the settings window in this JVM: an environment on a LauncherRun's folders, the window
 * opened by a -config command through the environment's command processor (as the core server
 * does), and lookups and clicks through the Swing tree on the event thread.
 */
class Gui {

    private static final AtomicInteger ids = new AtomicInteger(1000);
    private static final ProxySelector originalSelector = ProxySelector.getDefault();

    final LauncherRun run;
    final LauncherEnvironment env;
    TaskFuture configTask;
    private final String home = System.getProperty("user.home");
    private final String script = System.getProperty("iws.script");

    /**
     * The system properties the launcher reads stay set until close(), as in a launcher process.
     */
    Gui(LauncherRun run, Callable<LauncherEnvironment> factory) throws Exception {
        this.run = run;
        System.setProperty("user.home", run.home.toString());
        System.setProperty("iws.script", run.base.resolve("iws.sh").toString());
        this.env = factory.call();
        // as the core server starts: site discovery first (launches wait for its host)
        env.getCommandProcessor().queueSiteDiscovery();
        env.getCommandProcessor().executeTasks();
    }

    Gui(LauncherRun run) throws Exception {
        this(run, LauncherEnvironmentCommon::createEnvironment);
    }

    static String msg(String key) {
        return LanguageManager.getInstance().getMessage(key);
    }

    /**
     * Queues a command as the core server does, with a follow-on consumer for launches it starts.
     */
    TaskFuture submit(Consumer<LaunchParameters> followOn, String... args) {
        return env.getCommandProcessor().queueCommand(
                new LaunchCommand(ids.incrementAndGet(), LaunchParameters.parseCommand(args)), followOn);
    }

    LauncherConfigWindow open(Consumer<LaunchParameters> followOn) throws Exception {
        configTask = submit(followOn, "-config");
        return (LauncherConfigWindow) waitFor(w -> w instanceof LauncherConfigWindow);
    }

    /**
     * Clicks OK or Cancel and waits until the command that opened the window has ended.
     */
    void close(LauncherConfigWindow window, String button) throws Exception {
        click(button(window, msg(button)));
        configTask.waitUntilComplete().validate();
    }

    void close() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
        ProxySelector.setDefault(originalSelector);
        System.setProperty("user.home", home);
        if (script == null) {
            System.clearProperty("iws.script");
        } else {
            System.setProperty("iws.script", script);
        }
    }

    static <T> T edt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void run(Runnable r) throws Exception {
        edt(() -> {
            r.run();
            return null;
        });
    }

    /**
     * Clicks later, for buttons that open a modal dialog and so hold the event thread.
     */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits up to 5 seconds for the condition, checked on the event thread.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !edt(condition); i++) {
            Thread.sleep(50);
        }
        if (!edt(condition)) {
            throw new AssertionError("condition not met");
        }
    }

    static Window waitFor(Predicate<Window> match) throws Exception {
        for (int i = 0; i < 200; i++) {
            Window found = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && match.test(w)) {
                        return w;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such window");
    }

    /**
     * Waits for an option pane, presses the button with the UI key's text (e.g. "OptionPane.yesButtonText")
     * and returns the pane's message.
     */
    static String answer(String buttonKey) throws Exception {
        Window dialog = waitFor(w -> !all(w, JOptionPane.class).isEmpty());
        JOptionPane pane = all(dialog, JOptionPane.class).get(0);
        String message = String.valueOf(pane.getMessage());
        run(() -> button(dialog, UIManager.getString(buttonKey)).doClick());
        return message;
    }

    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                result.addAll(all(c, type));
            }
        }
        return result;
    }

    static AbstractButton button(Component root, String text) {
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    static JLabel label(Component root, String text) {
        return all(root, JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no label " + text));
    }

    /**
     * The first component of the type that follows the label in the label's container.
     */
    static <T extends Component> T after(Component root, String labelText, Class<T> type) {
        JLabel label = label(root, labelText);
        Component[] siblings = label.getParent().getComponents();
        for (int i = List.of(siblings).indexOf(label) + 1; i < siblings.length; i++) {
            if (type.isInstance(siblings[i])) {
                return type.cast(siblings[i]);
            }
        }
        throw new AssertionError("nothing after " + labelText);
    }

    /**
     * Selects the tab with the title of the message key and returns its panel.
     */
    static Component tab(LauncherConfigWindow window, String key) throws Exception {
        return edt(() -> {
            JTabbedPane tabs = all(window, JTabbedPane.class).get(0);
            tabs.setSelectedIndex(tabs.indexOfTab(msg(key)));
            return tabs.getSelectedComponent();
        });
    }
}
