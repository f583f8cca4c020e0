/*
 * Drives the OpenJDK acknowledgement inside this JVM. A UserAcknowledgementString for the key
 * launcher.openjdk is processed on a background thread while the test finds its window by title,
 * reads its text and presses OK. The test then checks that the answer was written to
 * config/iws.properties next to the iws.script path. A second test scans the main sources for
 * getMessage calls with literal keys and requires each key to have a text.
 */
package com.miletra.onboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.environment.LauncherEnvironmentCommon;
import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.util.license.UserAcknowledgementString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The notice a primary process shows on the first start on Linux, as LauncherMain builds it, and
 * the texts of messages.properties.
 */
class OpenJdkNoticeTest {

    @TempDir
    Path dir;

    @Test
    void acceptedNoticeIsStoredAndNotShownAgain() throws Exception {
        Files.createDirectories(dir.resolve("shared"));
        // These properties are not restored afterwards, so they stay set for later tests in the
        // same JVM.
        System.setProperty("iws.script", dir.resolve("iws.sh").toString());
        System.setProperty("user.home", dir.resolve("home").toString());
        LauncherEnvironment env = LauncherEnvironmentCommon.createEnvironment();
        LanguageManager lm = LanguageManager.getInstance();

        // process blocks until the notice is answered, so it runs off the test thread. Its checked
        // exceptions are rethrown as RuntimeException, so the future completes exceptionally.
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> process(env, lm));
        JFrame notice = waitForFrame(lm.getMessage("launcher.openjdk.title"));
        String text = texts(notice).toString();
        assertTrue(text.contains(lm.getMessage("launcher.openjdk.url")), text);
        // The URL placeholder must have been replaced by the URL text.
        assertFalse(text.contains("{url}"), text);
        // The click runs on the event thread. first.get then fails after 10 seconds if the
        // acknowledgement never returns.
        SwingUtilities.invokeAndWait(() -> button(notice, "OK").doClick());
        first.get(10, TimeUnit.SECONDS);

        assertTrue(Files.readString(dir.resolve("config/iws.properties")).contains("launcher.openjdk=true"));
        // a second start asks nothing and returns at once
        CompletableFuture.runAsync(() -> process(env, lm)).get(10, TimeUnit.SECONDS);
    }

    private static void process(LauncherEnvironment env, LanguageManager lm) {
        try {
            UserAcknowledgementString.create(lm, "launcher.openjdk", false).process(env);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls all frames every 100 ms, 100 times, about 10 seconds in all. A matching frame that is
     * not a JFrame fails the cast with ClassCastException.
     */
    private static JFrame waitForFrame(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && title.equals(frame.getTitle())) {
                    return (JFrame) frame;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Joins the text of every text component, depth first and with no separator. Labels and
     * buttons are not JTextComponents, so they add nothing.
     */
    private static StringBuilder texts(Component c) {
        StringBuilder sb = new StringBuilder();
        if (c instanceof JTextComponent) {
            sb.append(((JTextComponent) c).getText());
        }
        if (c instanceof Container) {
            Arrays.stream(((Container) c).getComponents()).forEach(child -> sb.append(texts(child)));
        }
        return sb;
    }

    /**
     * Searches depth first and returns the first button whose text matches exactly, or null when
     * none matches.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Every key that the code asks for by name has a text, so no dialog or label shows a key.
     */
    @Test
    void everyMessageKeyOfTheCodeHasAText() throws Exception {
        LanguageManager lm = LanguageManager.getInstance();
        // Only a string literal directly after getMessage( is caught, so keys built at run time or
        // passed in variables go unchecked. A lookup that returns the key itself unchanged counts
        // as a missing text.
        Pattern call = Pattern.compile("getMessage\\(\"([^\"]+)\"");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher m = call.matcher(Files.readString(file));
                while (m.find()) {
                    assertFalse(m.group(1).equals(lm.getMessage(m.group(1))), file + ": " + m.group(1));
                }
            }
        }
        // Checks argument substitution: "x" is placed into the launching error message.
        assertEquals("IWS could not launch the application: x", lm.getMessage("launcher.error.launching", "x"));
    }
}
