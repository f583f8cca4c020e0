package com.miletra.onboard.common.server;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;

import org.slf4j.Logger;

/**
 * Finds or becomes the launcher server on ports [portStart, portEnd). It joins an existing server,
 * or else binds a local one and checks again for a better peer.
 */
public class LauncherServerConnector<S extends LauncherServer> {
    private final int portStart;
    private final int portEnd;
    private final Executor executor;
    private final IntFunction<LauncherLocalServer> localServerFactory;
    private final IntFunction<LauncherRemoteServer> remoteServerFactory;
    private final Logger logger;

    public LauncherServerConnector(int portStart, int portEnd, Executor executor, IntFunction<LauncherLocalServer> localServerFactory, IntFunction<LauncherRemoteServer> remoteServerFactory, Logger logger) {
        this.portStart = portStart;
        this.portEnd = portEnd;
        this.executor = executor;
        this.localServerFactory = localServerFactory;
        this.remoteServerFactory = remoteServerFactory;
        this.logger = logger;
    }

    /**
     * Returns null when no remote server answers and either allowLocal is false or no port could
     * be bound.
     */
    public S connect(boolean allowLocal) throws Exception {
        S retVal = null;
        // try to connect to existing server
        LauncherRemoteServer remoteServer = tryConnectRemoteServer(null);
        if (remoteServer != null) {
            retVal = (S)remoteServer;
        } else if (allowLocal) {
            // create local server
            LauncherLocalServer localServer = tryConnectLocalServer();
            if (localServer != null) {
                // also look for a remote server that should take priority over the local one
                remoteServer = tryConnectRemoteServer(localServer);
                if (remoteServer != null) {
                    // stop trying to be the primary, found a better remote server
                    retVal = (S)remoteServer;
                    localServer.redirect(remoteServer);
                    // A redirected server does not wait for its clients on shutdown.
                    localServer.shutdown();
                } else {
                    localServer.notifyPrimary();
                    retVal = (S)localServer;
                }
            }
        }

        return retVal;
    }

    private LauncherRemoteServer tryConnectRemoteServer(LauncherLocalServer localServer) {
        // spawn a task for each port to find existing launcher server
        AtomicInteger numActive = new AtomicInteger(portEnd - portStart);
        int localPort = -1;
        if (localServer != null) {
            localPort = localServer.getPort();
            numActive.decrementAndGet();
        }

        AtomicReference<LauncherRemoteServer> ref = new AtomicReference<>(null);
        // Ports are probed in parallel on the executor, which needs spare threads for this.
        for (int i = portStart; i < portEnd; i++) {
            // don't bother checking local port
            if (i != localPort) {
                int port = i;
                executor.execute(() -> {
                    try {
                        LauncherRemoteServer remoteServer = remoteServerFactory.apply(port);
                        if (remoteServer != null) {
                            if (isRemoteServerBetter(remoteServer, localServer)) {
                                // found remote server, check correct instance set
                                boolean set = ref.compareAndSet(null, remoteServer);
                                if (!set) {
                                    // already found connection, close this one
                                    remoteServer.shutdown();
                                }
                            } else {
                                remoteServer.shutdown();
                            }
                        }
                    } catch (Exception e) {
                        // no remote server found, eat the exception
                    } finally {
                        // decrement thread count
                        synchronized (numActive) {
                            // Wakes the waiting thread once all tasks are done or a server is
                            // found, without waiting for the rest.
                            if (numActive.decrementAndGet() == 0 || (ref.get() != null)) {
                                // wake up control thread
                                numActive.notifyAll();
                            }
                        }
                    }
                });
            }
        }

        synchronized (numActive) {
            // The timed wait only rechecks; waiting goes on while tasks remain and nothing has
            // been found.
            while ((ref.get() == null) && (numActive.get() > 0)) {
                try {
                    // wait until all ports are resolved or a server is found
                    numActive.wait(LauncherServerConstants.DEFAULT_TIMEOUT);
                } catch (Exception e) {
                    logger.error("Error while waiting for threads", e);
                }
            }
        }

        LauncherRemoteServer server = ref.get();
        if (server == null) {
            logger.info("Unable to connect to server.");
        }
        return server;
    }

    /**
     * Decides whether the remote peer should take control over the local server.
     */
    private boolean isRemoteServerBetter(LauncherRemoteServer remoteServer, LauncherLocalServer localServer) {
        boolean retVal = false;

        if (localServer == null) {
            // if we're only checking remote servers, always return remote
            retVal = true;
        } else {
            // compare remote and local status to decide who gets control
            StatusContainer remoteStatus = remoteServer.getRemoteStatus();
            StatusContainer localStatus = localServer.getStatusContainer();

            LauncherServerStatus status = remoteStatus.getStatus();
            // PRIMARY always wins. PENDING wins only if it orders before the local status.
            // REDIRECT and NONE never win.
            switch (status) {
                case PRIMARY: {
                    // if remote is primary, return that one
                    retVal = true;
                    break;
                }
                case PENDING: {
                    // if remote is pending, prefer it when it orders before the local status
                    retVal = (localStatus == null) || remoteStatus.compareTo(localStatus) < 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return retVal;
    }

    private LauncherLocalServer tryConnectLocalServer() {
        // this socket only happens in the scenario where no other server has been connected to
        for (int i = portStart; i < portEnd; i++) {
            try {
                LauncherLocalServer localServer = localServerFactory.apply(i);

                if (localServer == null) {
                    // port already in use or error connecting, keep going
                    continue;
                }

                try {
                    logger.info("Server socket created on port " + i);
                    return localServer;
                } catch (Throwable e) {
                    localServer.shutdown();
                }
            } catch (Throwable e) {
                // eat all exceptions, keep looking
            }
        }

        logger.info("{}|Unable to create local server socket!");
        return null;
    }
}
