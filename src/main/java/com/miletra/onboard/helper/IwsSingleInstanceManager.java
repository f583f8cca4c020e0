/*
 * Keeps one running copy per application by way of a helper server obtained from
 * HelperServerConnector. tryLocalServer runs inside the application. It either hands its arguments
 * to a remote server and returns false, or keeps its own server in serverRef, and that server's
 * activation callback passes incoming arguments to the registered listeners. The static
 * testForSingleInstance does the same hand-off from outside and shuts its connection down in every
 * case. stopServer and dispose release the kept server.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.util.NamedThreadFactory;
import com.miletra.onboard.common.util.TaskFuture;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IWS singleton manager
 * Supports multiple listeners
 */
public final class IwsSingleInstanceManager implements HelperServerConstants {
    private static final Logger logger = LoggerFactory.getLogger("IwsSingleInstanceManager");

    /**
     * Created lazily under the class lock in getInstance; clearInstance drops it, so the next
     * getInstance builds a new manager with no listeners and no server.
     */
    private static IwsSingleInstanceManager instance = null;

    /**
     * A copy-on-write list lets processNewActivation iterate on a server thread while listeners
     * are added or removed elsewhere.
     */
    private final List<IwsSingleInstanceListener> listeners = new CopyOnWriteArrayList<IwsSingleInstanceListener>();
    /**
     * Read once at construction; JavaExecution passes both values to the launched JVM as
     * -Diws.app-id and -Diws.app-version.
     */
    private final String appId = System.getProperty("iws.app-id");
    private final String appVersion = System.getProperty("iws.app-version");
    /**
     * Set only by compareAndSet from null and cleared by getAndSet, so at most one server is kept
     * and only one stopServer call gets it to shut down.
     */
    private final AtomicReference<HelperServer> serverRef = new AtomicReference<>();

    public static synchronized IwsSingleInstanceManager getInstance() {
        if (instance == null) {
            instance = new IwsSingleInstanceManager();
        }
        return instance;
    }

    static void clearInstance() {
        instance = null;
    }

    /**
     * Returns false only when a remote server accepted the arguments and the submitted task
     * completed and validated, so the caller should not start a new process; any exception,
     * including one from validate, is logged and leaves true.
     */
    public static boolean testForSingleInstance(Executor executor, String appId, String appVersion, List<String> arguments) {
        boolean retVal = true;

        try {
            HelperServerConnector connector = new HelperServerConnector(executor, appId, appVersion, null);
            HelperServer server = connector.connect(false);
            if (server != null) {
                try {
                    if (server.isRemote()) {
                        TaskFuture future = server.submit(arguments);
                        future.waitUntilComplete().validate();

                        retVal = false;
                    } else {
                        logger.warn("Created a local {} instance - something went REALLY wrong!", appId);
                    }
                } finally {
                    // Reached for both remote and local servers, failed or not, so this check never
                    // leaves a server running.
                    server.shutdown();
                }
            }
        } catch (Throwable e) {
            logger.error("Error testing single instance ", e);
        }

        return retVal;
    }

    private IwsSingleInstanceManager() {
    }

    /**
     * Unlike testForSingleInstance, it passes this manager's activation callback and true to
     * connect; a remote result means another process already runs, so the arguments go to it and
     * false is returned.
     */
    boolean tryLocalServer(String[] arguments) {
        boolean retVal = true;

        try {
            // Core size 0 with a SynchronousQueue gives each task its own thread, with no cap, so
            // the probe of every helper port runs at once. Idle threads end after 5 seconds.
            Executor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("IWS-Helper"));
            HelperServerConnector connector = new HelperServerConnector(executor, appId, appVersion, this::processNewActivation);
            HelperServer server = connector.connect(true);
            if ((server != null) && server.isRemote()) {
                TaskFuture future = server.submit(Arrays.asList(arguments));
                try {
                    future.waitUntilComplete().validate();
                } finally {
                    server.shutdown();
                }

                retVal = false;
                logger.warn("Another {} instance already running!", appId);
            } else if (server != null && !serverRef.compareAndSet(null, server)) {
                logger.warn("Another {} instance already running locally - something went REALLY wrong!", appId);

                server.shutdown();
            }
        } catch (Throwable e) {
            logger.error("Error testing single instance ", e);
        }

        return retVal;
    }

    public String getAppId() {
        return System.getProperty("iws.app-id");
    }

    public String getAppVersion() {
        return System.getProperty("iws.app-version");
    }

    /**
     * Because || short-circuits, once a listener returns true the later listeners are not called;
     * a listener that throws is logged and counts as false.
     */
    private boolean processNewActivation(String version, List<String> arguments) {
        boolean result = false;

        for (IwsSingleInstanceListener listener : listeners) {
            try {
                result = result || listener.newActivation(version, arguments);
            } catch (Throwable e) {
                logger.error("Error processing single instance activation", e);
            }
        }

        return result;
    }

    public void addListener(IwsSingleInstanceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IwsSingleInstanceListener listener) {
        listeners.remove(listener);
    }

    public void dispose() {
        listeners.clear();
        stopServer();
    }

    /**
     * getAndSet(null) clears the reference before shutdown, so a second call finds null and does
     * nothing.
     */
    public void stopServer() {
        HelperServer server = serverRef.getAndSet(null);
        if (server != null) {
            server.shutdown();
        }
    }
}
