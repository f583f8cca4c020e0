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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * An environment on a LauncherRun's folders in this JVM, its command processor started as the
 * core server starts it, the settings window opened by a -config command, and lookups and clicks
 * through the Swing tree on the event thread.
 */
class Gui {

    private static final AtomicInteger ids = new AtomicInteger(1000);
    private static final ProxySelector originalSelector = ProxySelector.getDefault();
    private final String home = System.getProperty("user.home");
    final LauncherEnvironment env;
    TaskFuture configTask;

    // user.home and iws.script stay set until close(), as in a launcher process
    Gui(LauncherRun run) throws Exception {
        System.setProperty("user.home", run.home.toString());
        System.setProperty("iws.script", run.base.resolve("iws.sh").toString());
        env = LauncherEnvironmentCommon.createEnvironment();
        env.getCommandProcessor().queueSiteDiscovery();
        env.getCommandProcessor().executeTasks();
    }

    void close() throws Exception {
        run(() -> List.of(Window.getWindows()).forEach(Window::dispose));
        ProxySelector.setDefault(originalSelector);
        System.setProperty("user.home", home);
        System.clearProperty("iws.script");
    }

    static String msg(String key, Object... arguments) {
        LanguageManager lm = LanguageManager.getInstance();
        return arguments.length == 0 ? lm.getMessage(key) : lm.getMessage(key, arguments);
    }

    // queues a command as the core server does
    TaskFuture submit(LaunchParameters parameters, Consumer<LaunchParameters> followOn) {
        return env.getCommandProcessor().queueCommand(new LaunchCommand(ids.incrementAndGet(), parameters), followOn);
    }

    LauncherConfigWindow open(Consumer<LaunchParameters> followOn) throws Exception {
        configTask = submit(LaunchParameters.parseCommand("-config"), followOn);
        return (LauncherConfigWindow) waitFor(w -> w instanceof LauncherConfigWindow);
    }

    // clicks OK or Cancel and waits until the command that opened the window has ended
    void close(LauncherConfigWindow window, String buttonKey) throws Exception {
        click(button(window, msg(buttonKey)));
        configTask.waitUntilComplete().validate();
    }

    static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void run(Runnable r) throws Exception {
        edt(() -> {
            r.run();
            return "";
        });
    }

    // clicks later, for buttons whose action opens a modal dialog
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !edt(condition); i++) {
            Thread.sleep(50);
        }
        if (!edt(condition)) {
            throw new AssertionError("condition not met");
        }
    }

    static Window waitFor(Predicate<Window> match) throws Exception {
        until(() -> Stream.of(Window.getWindows()).anyMatch(w -> w.isShowing() && match.test(w)));
        return edt(() -> Stream.of(Window.getWindows()).filter(w -> w.isShowing() && match.test(w)).findFirst().get());
    }

    // waits for an option pane, presses its button (text of the UI key) and returns the message
    static String answer(String buttonKey) throws Exception {
        Window dialog = waitFor(w -> !all(w, JOptionPane.class).isEmpty());
        String message = String.valueOf(all(dialog, JOptionPane.class).get(0).getMessage());
        run(() -> button(dialog, UIManager.getString(buttonKey)).doClick());
        return message;
    }

    static <T extends Component> List<T> all(Component root, Class<T> type) {
        Stream<Component> children = root instanceof Container ? Stream.of(((Container) root).getComponents()) : Stream.empty();
        return Stream.concat(Stream.of(root).filter(type::isInstance).map(type::cast),
                children.flatMap(c -> all(c, type).stream())).collect(Collectors.toList());
    }

    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> match) {
        return all(root, type).stream().filter(match).findFirst().orElseThrow();
    }

    static AbstractButton button(Component root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    // the first component of the type after the label with the text, in the label's container
    static <T extends Component> T after(Component root, String labelText, Class<T> type) {
        JLabel label = find(root, JLabel.class, l -> labelText.equals(l.getText()));
        List<Component> siblings = List.of(label.getParent().getComponents());
        return siblings.subList(siblings.indexOf(label) + 1, siblings.size()).stream()
                .filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    // selects the tab titled with the message of the key and returns its panel
    static Component tab(LauncherConfigWindow window, String key) throws Exception {
        return edt(() -> {
            JTabbedPane tabs = all(window, JTabbedPane.class).get(0);
            tabs.setSelectedIndex(tabs.indexOfTab(msg(key)));
            return tabs.getSelectedComponent();
        });
    }
}
