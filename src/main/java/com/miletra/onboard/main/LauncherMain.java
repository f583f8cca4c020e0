package com.miletra.onboard.main;

import com.miletra.onboard.common.OperatingSystemType;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.core.app.Launcher;
import com.miletra.onboard.core.command.LaunchParameters;
import com.miletra.onboard.core.server.CoreServerConnector;
import com.miletra.onboard.environment.CommandLineUtility;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.environment.LauncherEnvironmentCommon;
import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.logging.LoggingManager;
import com.miletra.onboard.proxy.ProxyManager;
import com.miletra.onboard.util.license.UserAcknowledgement;
import com.miletra.onboard.util.license.UserAcknowledgementString;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ReflectionException;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for housing the main function for the project.
 */
public class LauncherMain {
    // Language manager used for local strings.
    private final static LanguageManager lm = LanguageManager.getInstance();
    // Logger for our entry class.
    private final static Logger logger = LoggerFactory.getLogger("LauncherMain");

    /**
     * Messages longer than this many characters are broken into lines by splitMessageForDisplay
     * before they are shown in the dialog.
     */
    private static final int MAX_MESSAGE_LINE_LENGTH = 120;

    /**
     * Main function for the launcher.
     *
     * @param args Optional arguments passed to launcher.
     */
    public static void main(String[] args) {
        // Stays 0 unless an exception escapes the try block, and the finally block always exits
        // with it, so the JVM ends even while Swing threads are alive.
        int exitCode = 0;

        try {
            final LauncherEnvironment env = LauncherEnvironmentCommon.createEnvironment();
            final String relaunchCommand = "-iws.needs.relaunch";
            // With the relaunch flag present, this process only starts a new one and exits. No
            // logging setup or launch happens here.
            if (Arrays.stream(args).filter(relaunchCommand::equals).findAny().isPresent()) {
                final CommandLineUtility clUtil = env.getCommandLineUtility();
                final List<String> commands = new LinkedList<String>();

                // Add the iws script line.
                commands.add(clUtil.sanitizeArgument(System.getProperty("iws.script")));

                // Add all the remaining arguments.
                Arrays.stream(args).filter(c -> !c.equals(relaunchCommand)).map(clUtil::sanitizeArgument).forEach(commands::add);

                // The child process is not waited on. The finally block exits this process
                // straight after start().
                new ProcessBuilder(commands).start();
            }
            else {
                LaunchParameters params = LaunchParameters.parseCommand(args);
                // Initialised before any of the startup details below are logged.
                LoggingManager.init(env);

                final AppDirectories directories = env.getDirectories();
                final String launchKey = chooseLaunchKey(directories);

                logger.info("IWS Version:    " + env.getIwsVersion());
                logger.info("Java Home:      " + LauncherEnvironment.JAVA_HOME);
                logger.info("Launch Key:     " + launchKey);
                logger.info("Split Detected: " + directories.isSplitDirectories());
                logger.info("Write Enabled:  " + directories.hasInternalWritePermissions());
                logger.info("Script Path:    " + System.getProperty("iws.script"));

                final TimeZone timeZone = TimeZone.getDefault();
                // Whole hours, truncated toward zero and without daylight saving time. For
                // example, 19800000 ms (+5:30) logs as 5.
                logger.info("Time Zone: " + timeZone.getID() + ", " + timeZone.getRawOffset() / (1000 * 60 * 60));

                // Passing -iws.noargs keeps the raw command line out of the log.
                if (!params.contains("-iws.noargs")) {
                    logArguments(args);
                }

                //Init the Swing LAF
                SwingUtilities.invokeLater(LauncherMain::initLookAndFeel);

                //Init the SwingUtilities repaint manager.
                SwingUtilities.invokeLater(LauncherMain::initRepaintManager);

                // An invalid command shows the usage error, unless -iws.nopopup is given, and then
                // reaches the finally block with exit code 0.
                if (!params.isValid()) {
                    showErrorMessage(lm.getMessage("launcher.error.usage"), params);
                }
                else {
                    // Launch our memory analyzer.
                    new Thread(LauncherMain::logMemory).start();

                    // Run the launch in the main thread.
                    launch(env, params, launchKey);
                }
            }
        }
        catch (Exception e) {
            // Any failure before launch, including a failed relaunch, ends the process with exit
            // code 1.
            e.printStackTrace();
            exitCode = 1;
        } finally {
          System.exit(exitCode);
        }
    }

    /**
     * Helper funciton to chose the launch key for our launcher to connect to.
     *
     * @param directories  Structure with IWS file system directory information.
     *
     * @return Launch key used for connecting.
     */
    private static String chooseLaunchKey(AppDirectories directories) {
        // Only a split install that the launcher can write to uses the common "shared" key.
        // Otherwise each user gets their own key.
        if (directories.isSplitDirectories() && directories.hasInternalWritePermissions()) {
            return "shared";
        }
        else {
            String launchKey = System.getProperty("user.name");
            // Falls back to the home directory path when no user name is set. The key can still be
            // null if neither property is set.
            if (launchKey == null || launchKey.isEmpty()) {
                launchKey = System.getProperty("user.home");
            }
            return launchKey;
        }
    }

    /**
    * Simple logger for the command arguments passed to the Launcher.
     * @param args  Arguments passed on command-line.
    */
    private static void logArguments(String[] args) {
        StringBuilder sb = new StringBuilder("Launcher arguments:");
        for (String arg : args) {
            sb.append(' ').append(arg);
        }
        logger.info(sb.toString());
    }

    /**
     * Initialize the platform look and feel for swing.
     */
    private static void initLookAndFeel() {
        try {
            // Any Throwable moves on to the cross-platform look and feel. A second failure is only
            // logged, and Swing keeps its default.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch ( Throwable t ) {
            logger.error("Error setting system look and feel", t);
            // Try cross platform
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            }
            catch ( Throwable t1 ) {
                logger.error("Error setting cross-platform look and feel", t1);
            }
        }
    }

    /**
     * An initialization method to create the repaint manager.
     */
    private static void initRepaintManager() {
        try {
            // Runs on the event thread. A failure is logged and startup continues with the
            // existing manager.
            RepaintManager.setCurrentManager(new RepaintManager());
        }
        catch ( Throwable t ) {
            logger.error("Error initializing repaint manager", t);
        }
    }

    /**
     * Main launch routine to launch core.
     *
     * @param env       Launcher environment to use during launch phase.
     * @param params    Parsed start parameters and configuration for execution.
     * @param launchKey Unique key to use with launcher startup.
     */
    private static void launch(LauncherEnvironment env, LaunchParameters params, String launchKey) {
        try {
            // Init the proxy for all services.
            ProxyManager.getInstance().initProxy(env.getConfiguration());

            // Connect to core and launch
            final CoreServerConnector connector = new CoreServerConnector(env.getSharedPool(), launchKey,
                    env::getCommandProcessor, () -> checkUserNotifications(env));

            Launcher launcher = new Launcher(connector::connect);
            // When launch() returns, the process exits with 0. Any Throwable, Errors included,
            // shows the launch error and exits with 1.
            launcher.launch(params);

            logger.info("Calling exit, clean");
            System.exit(0);
        }
        catch (Throwable err) {
            // err.getMessage() can be null and is passed into the message as it is.
            showErrorMessage(lm.getMessage("launcher.error.launching", err.getMessage()), params);
            logger.error("Calling exit, error during launch", err);
            System.exit(1);
        }
    }

    /**
     * Helper function for checking and processing acknowledgments of each user.
     * If the user has not acknowledged the notification necessary to continue
     * then the notification will be processed.
     *
     * @param env Launcher environment to use.
     *
     * @throws Exception
     */
    private static void checkUserNotifications(LauncherEnvironment env) throws Exception {
        logger.info("Checking user acknowledgements...");

        final Collection<UserAcknowledgement> ackArray = new LinkedList<>();

        //If we are not on windows then we need to warn users that we make use of OpenJDK
        final OperatingSystemType osType = env.getOperatingSystem().getType();
        // Every system other than Windows gets the OpenJDK notice. On Windows the list stays empty
        // and nothing is processed.
        if (osType != OperatingSystemType.WINDOWS) {
            ackArray.add(UserAcknowledgementString.create(lm, "launcher.openjdk", false));
        }

        // For each acknowledgement, validate and process the action.
        for (UserAcknowledgement ack : ackArray) {
            // An exception from process() skips the remaining acknowledgements and propagates to
            // the caller.
            ack.process(env);
        }
    }

    /**
     * Display an error message.
     *
     * @param message Text of error message.
     */
    private static void showErrorMessage(String message, LaunchParameters params) {
        // A null message or -iws.nopopup suppresses the dialog entirely. Nothing is logged here in
        // that case.
        if (message != null && !params.contains("-iws.nopopup")) {
            Object messageObj = message;
            // Short messages are passed as one string. Longer ones are passed as a String[], which
            // JOptionPane shows one element per line.
            if (message.length() > MAX_MESSAGE_LINE_LENGTH) {
                messageObj = splitMessageForDisplay(message);
            }

            JOptionPane.showMessageDialog(null, messageObj, lm.getMessage("launcher.error.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Split the message into multiple lines before returning
     */
    private static Object splitMessageForDisplay(String message) {
        try {
            List<String> retVal = new LinkedList<>();
            StringBuilder sb = new StringBuilder(MAX_MESSAGE_LINE_LENGTH);

            // Splitting on runs of whitespace collapses existing line breaks and repeated spaces
            // into single spaces.
            String[] splits = message.split("\\s+");
            for (int i = 0; i < splits.length; i++) {
                String word = splits[i];
                int wordLen = word.length();
                // The +1 counts the joining space. For example, with 115 characters buffered, a
                // 4-letter word makes 120 and still fits, but a 5-letter word starts a new line.
                int lineLen = sb.length() + wordLen + 1;
                if (lineLen > MAX_MESSAGE_LINE_LENGTH) {
                    if (sb.length() > 0) {
                        retVal.add(sb.toString());
                        sb.setLength(0);
                    }

                    // A word longer than the limit gets a line of its own: 117 characters plus
                    // "...", 120 in all.
                    if (wordLen > MAX_MESSAGE_LINE_LENGTH) {
                        sb.append(word.substring(0, MAX_MESSAGE_LINE_LENGTH - 3)).append("...");
                        retVal.add(sb.toString());
                        sb.setLength(0);
                    } else {
                        sb.append(word);
                    }
                } else {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(word);
                }
            }

            if (sb.length() > 0) {
                retVal.add(sb.toString());
                sb.setLength(0);
            }

            // A String[] is returned so the dialog renders each entry as a separate line.
            return retVal.stream().toArray(String[]::new);
        }
        catch (Exception e) {
            logger.error("error splitting message", e);
            StringBuilder sb = new StringBuilder();
            // Only reached for messages over 120 characters, so this substring is always in range.
            sb.append(message.substring(0, MAX_MESSAGE_LINE_LENGTH - 3));
            sb.append("...");
            return sb.toString();
        }
    }

    /**
     * Log memory consumption periodically.
     */
    private static void logMemory() {
        logOSMemory();

        // Decimal megabytes, unlike the 1024 * 1024 used for the OS figures. For example, a
        // 1073741824-byte heap logs as 1073mb.
        final long mb = 1000000L;
        final Runtime runtime = Runtime.getRuntime();

        long totalMemoryBytes = runtime.totalMemory();
        int usedMemory = (int) ((totalMemoryBytes - runtime.freeMemory()) / mb);
        int totalMemory = (int) (totalMemoryBytes / mb);
        int maxMemory = (int) (runtime.maxMemory() / mb);

        // Log initial startup memory.
        logger.info(String.format("Initial memory usage: %dmb / %dmb / %dmb", usedMemory, totalMemory, maxMemory));

        while (true) {
            try {
                // Polls every 100 ms. An interrupt is printed and polling continues, so the loop
                // never exits.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            long newTotalMemoryBytes = runtime.totalMemory();
            int newUsedMemory = (int) ((newTotalMemoryBytes - runtime.freeMemory()) / mb);
            int newTotalMemory = (int) (newTotalMemoryBytes / mb);

            // Check if there has been an increase since last reading.
            if (newUsedMemory > usedMemory || newTotalMemory > totalMemory ) {
                usedMemory = Math.max(usedMemory, newUsedMemory);
                totalMemory = Math.max(totalMemory, newTotalMemory);

                // Log the amended memory statistic.
                logger.info(String.format("Max memory usage: %dmb / %dmb",
                        usedMemory, totalMemory));
            }
        }
    }

    private static void logOSMemory() {
        final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        if (osBean == null) {
            logger.warn("logOSMemory - operating system MX bean is not available");
            return;
        }

        // These attributes are read by name through the MBean server because
        // java.lang.management.OperatingSystemMXBean does not declare them.
        final String[] attrNames = { "TotalPhysicalMemorySize", "FreePhysicalMemorySize" };
        List<Attribute> attributes;
        try {
            final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // getAttributes leaves out attributes it cannot read instead of failing, so the list
            // can be shorter than requested or empty.
            attributes = server.getAttributes(osBean.getObjectName(), attrNames).asList();
        }
        catch (InstanceNotFoundException | ReflectionException ex) {
            logger.error("logOSMemory - unable to retrieve MX bean attributes " + ex.getMessage());
            attributes = Collections.emptyList();
        }

        if (!attributes.isEmpty()) {
            logMemoryAttributes(attributes);
        }
        else {
            logger.warn("logOSMemory - operating system MX bean did not return any memory attributes");
        }
    }

    private static void logMemoryAttributes(final List<Attribute> attributes) {
        // Binary megabytes: 17179869184 bytes logs as 16384mb.
        final long mb = (1024L * 1024L);
        for (final Attribute attribute : attributes) {
            // -1 marks a value that is neither a Long nor a numeric String. Such attributes are
            // skipped without a log line.
            long attrValueBytes = -1;
            final Object attrValue = attribute.getValue();
            if (attrValue instanceof Long) {
                attrValueBytes = (Long)attrValue;
            }
            else if (attrValue instanceof String) {
                try { attrValueBytes = Long.parseLong((String)attrValue); }
                catch (NumberFormatException ex) {}
            }
            if (attrValueBytes != -1) {
                logger.info("OS reported memory - {}: {}mb",
                    attribute.getName(),
                    attrValueBytes / mb);
            }
        }
    }
}
