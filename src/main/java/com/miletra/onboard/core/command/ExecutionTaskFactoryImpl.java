/*
 * Builds the tasks that the command processor runs: a launch task sends its command to the
 * configuration window, a settings import, or an app launch, depending on its parameters. Site
 * discovery and self update both come from one SelfUpdateTask instance, and maintenance calls the
 * cache's general maintenance. The configuration window lives in one field that is handled on the
 * Swing event thread. Each app launch hands its outcome, success or exception, to the stats
 * service from a finally block.
 */
package com.miletra.onboard.core.command;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.util.ExecutionTask;
import com.miletra.onboard.common.util.ProcessTerminatedException;
import com.miletra.onboard.core.cache.LauncherResourceCache;
import com.miletra.onboard.core.stats.AppLaunchStats;
import com.miletra.onboard.core.stats.AppStats;
import com.miletra.onboard.core.stats.IWSStats;
import com.miletra.onboard.core.stats.StatsService;
import com.miletra.onboard.environment.HttpsTrust;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.environment.SiteDiscovery;
import com.miletra.onboard.gui.config.LauncherConfigWindow;
import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.proxy.ProxyManager;
import com.miletra.onboard.util.Assert;
import com.miletra.onboard.util.comms.ResourceTransport;
import com.miletra.onboard.util.comms.ResourceTransportFactory;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionTaskFactoryImpl implements ExecutionTaskFactory {

    private static final Logger logger = LoggerFactory.getLogger("ExecutionTaskFactory");
    private static LanguageManager lm = LanguageManager.getInstance();

    private final LauncherEnvironment env;
    private final StatsService statsService;
    /**
     * One instance backs both the discovery task and the update task, so any state it keeps is
     * shared between them.
     */
    private final SelfUpdateTask selfUpdateTask;

    /**
     * Non-null while a configuration window is open; it is set in showConfigWindow and cleared by
     * the window listener, and both run on the Swing event thread.
     */
    private LauncherConfigWindow configWindow;

    public ExecutionTaskFactoryImpl(
            LauncherEnvironment env,
            StatsService statsService,
            SiteDiscovery siteDiscovery) {
        this.env = Assert.notNull(env, "env");
        this.statsService = Assert.notNull(statsService, "statsService");
        this.selfUpdateTask = new SelfUpdateTask(env, siteDiscovery);
    }

    @Override
    public ExecutionTask createLaunchTask(LaunchCommand command, Consumer<LaunchParameters> followOnConsumer) {

        // the launch task only wraps a lambda to invoke executeCommand
        return () -> executeCommand(command, followOnConsumer);
    }

    @Override
    public ExecutionTask createSiteDiscoveryTask() {
        return selfUpdateTask.asDiscoveryTask();
    }

    @Override
    public ExecutionTask createSelfUpdateTask() {
        return selfUpdateTask.asUpdateTask();
    }

    @Override
    public ExecutionTask createMaintenanceTask() {
        LauncherResourceCache cache = env.getCache();
        // The cache is looked up when the task is created, not when the task later runs.
        return cache::performGeneralMaintenance;
    }

    private void executeCommand(LaunchCommand command, Consumer<LaunchParameters> followOnConsumer) throws Exception {

        LaunchParameters parameters = command.getParameters();

        // config command opens the launcher configuration window
        if (parameters.isConfig()) {

            // the current thread waits until the configuration window
            // is closed, or was already open and brought to front

            CountDownLatch latch = new CountDownLatch(1);
            // Swing components must be created on the event dispatch thread, so the window work is
            // posted there rather than done on this pool thread.
            SwingUtilities.invokeLater(() ->
                    showConfigWindow(command, followOnConsumer, latch));
            // While this thread blocks, the command task still holds its read lock, so a queued
            // maintenance task, which needs the write lock, waits until the window closes.
            latch.await();
        }

        // import command imports saved launcher configuration settings
        else if (parameters.isImport()) {
            importSettings(command);
        }

        // all other commands are application launches
        else {
            launchApp(command);
        }
    }

    private void showConfigWindow(
            LaunchCommand command,
            Consumer<LaunchParameters> followOnConsumer,
            CountDownLatch latch) {

        if (this.configWindow == null) {
            logger.info("{}|opening configuration window", command.getId());
            String title = lm.getMessage("launcher.config.title");
            configWindow = new LauncherConfigWindow(env, followOnConsumer, title);
            configWindow.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    logger.info("{}|configuration window opened", command.getId());
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    logger.info("{}|configuration window closed", command.getId());
                    // Clearing the field lets a later config command open a new window instead of
                    // raising this disposed one.
                    configWindow = null;
                    latch.countDown();
                }
            });
            // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, the only place the
            // latch is released for a newly opened window; hiding it instead would not fire that
            // event.
            configWindow.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            configWindow.setLocationRelativeTo(null);
            configWindow.setVisible(true);
        }
        else {
            // A second config command does not wait for the open window to close; it raises the
            // window and lets its task finish at once.
            configWindow.toFront();
            latch.countDown();
        }
    }

    private void importSettings(LaunchCommand command) throws Exception {

        // Every failure here, including connection and close errors, is logged and swallowed, so
        // an import task completes normally despite its throws clause.
        try {
            // import configuration settings
            String urlString = command.getParameters().getUrl();
            logger.info("{}|importing settings from: {}", command.getId(), urlString);
            ResourceTransportFactory transportFactory = env.getTransportFactory();
            ResourceTransport transport = transportFactory.connect(urlString);
            try {
                InputStream inputStream = transport.getInputStream();
                try {
                    AppConfiguration cfg = env.getConfiguration();
                    cfg.importFrom(inputStream);
                    logger.info("{}|saving imported settings", command.getId());
                    cfg.save();
                    ProxyManager.getInstance().initProxy(cfg);
                } finally {
                    inputStream.close();
                }
            } finally {
                transport.close();
            }
        }
        catch (Throwable e) {
            logger.error("Error importing configuration settings", e);
        }
    }

    private void launchApp(LaunchCommand command) throws Exception {

        // task stays null if the LaunchAppTask constructor throws, and submitAppLaunchStats then
        // only logs the exception.
        LaunchAppTask task = null;
        Exception exception = null;
        try {
            task = new LaunchAppTask(env, command);
            task.execute();
        }
        catch (Exception e) {
            exception = e;
            // The exception is recorded for stats and then rethrown, so the caller still sees the
            // launch failure.
            throw e;
        } finally {
            submitAppLaunchStats(task, exception);
        }
    }

    /**
     * Submits app launch stats to the stats service
     * @param exception exception thrown during launch attempt,
     *                  or null when no exception occurred.
     *
     */
    private void submitAppLaunchStats(LaunchAppTask task, Exception exception) {

        if (task == null) {
            logger.error("submitAppLaunchStats: unable to submit stats, app task is null", exception);
            return;
        }

        try {
            AppLaunchStats.Builder statsBuilder = new AppLaunchStats.Builder();
            if (exception != null) {
                statsBuilder.exception(exception);
                // Only a ProcessTerminatedException sets the terminated-with-error flag; any other
                // exception is recorded as the exception alone.
                statsBuilder.isAppTerminatedWithError(exception instanceof ProcessTerminatedException);
            }

            // collect stats related to certificate
            HttpsTrust.Stats certStats = HttpsTrust.getInstance().getAndClearStats();
            if (certStats != null) {
                statsBuilder
                        .isUntrustedCertDiscovered(certStats.untrustedCertDialogShown())
                        .isUserAcceptedUntrustedCert(certStats.userAcceptedUntrustedCert());
            }

            // collect iws stats
            IWSStats iwsStats = statsService.getIWSStats();
            statsBuilder.iwsStats(iwsStats);

            // collects stats related to the application
            AppStats appStats = task.getAppStats();
            statsBuilder.applicationStats(appStats);

            AppLaunchStats launchStats = statsBuilder.build();
            statsService.submitStats(launchStats);
        }
        catch (Exception e) {
            // Stats failures are logged and not rethrown, so they cannot replace the launch
            // exception that launchApp is already throwing.
            logger.error("submitAppLaunchStats: unexpected exception", e);
        }
    }
}
