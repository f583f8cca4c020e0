/*
 * Local launcher server. connect starts a background loop that accepts transports from the server
 * socket, wraps each in a client connection through the factory, starts it and tracks it. Status
 * begins as PENDING and becomes PRIMARY or REDIRECT through setStatus, which broadcasts the new
 * value to every tracked connection. Both the connection list and the pending-future list are
 * guarded by this object's monitor, and each removal calls notifyAll so waitForEmpty can wake. On
 * shutdown, a PRIMARY server first blocks until every client has disconnected and every pending
 * future has finished, and only then closes the socket.
 */
package com.miletra.onboard.common.server;

import com.miletra.onboard.common.util.TaskFuture;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherLocalServerBase implements LauncherLocalServer, ClientConnectionCallback {
    private static final Logger logger = LoggerFactory.getLogger("LocalServer");

    private final Executor executor;
    private final ClientConnectionFactory connectionFactory;
    /**
     * Copied into every StatusContainer, both the PENDING default and later updates.
     */
    private final long timestampMillis;
    private final ServerTransport socket;

    private final Collection<ClientConnection> connectionList;
    private final Collection<TaskFuture> pendingFutureList;

    private StatusContainer statusContainer;

    public LauncherLocalServerBase(Executor executor, ServerTransport socket, ClientConnectionFactory connectionFactory, long timestampMillis) {
        this.executor = executor;
        this.socket = socket;
        this.connectionFactory = connectionFactory;
        this.timestampMillis = timestampMillis;

        this.connectionList = new LinkedList<>();
        this.pendingFutureList = new LinkedList<>();
        // Null means no status has been set yet; getStatusContainer then builds a PENDING one.
        this.statusContainer = null;
    }

    @Override
    public void init() throws Exception {
        // no op, setup through constructor
    }

    @Override
    public synchronized StatusContainer getStatusContainer() {
        if (statusContainer != null) {
            return statusContainer;
        } else {
            // A fresh container with the current port is built on each call until setStatus runs.
            return new StatusContainer(LauncherServerStatus.PENDING, getPort(), timestampMillis);
        }
    }

    @Override
    public void shutdown() {
        LauncherServerStatus status = getStatusContainer().getStatus();
        if (status == LauncherServerStatus.PRIMARY) {
            // Only a PRIMARY server waits; a PENDING or REDIRECT server closes at once.
            finishPendingTasks();
        }

        try {
            if (socket.isConnected()) {
                socket.disconnect();
            }
        } catch (Throwable e) {
            logger.error("Exception closing socket", e);
        }
    }

    /**
     * Don't terminate this local server until all pending tasks have completed
     * Override this method to add pending tasks to the pendingFutureList
     */
    protected void finishPendingTasks() {
        waitForEmpty();
    }

    @Override
    public void connect() throws Exception {
        executor.execute(this::listenForConnections);
    }

    private void listenForConnections() {
        // Runs until the server socket disconnects; if accept then throws, isConnected is already
        // false and the error is not logged.
        while (socket.isConnected()) {
            try {
                ClientTransport clientSocket = socket.acceptConnection();
                logger.info("New connection accepted on port {}", clientSocket.getPort());

                ClientConnection connection = connectionFactory.create(clientSocket, this);
                addConnection(connection);
            } catch (Throwable e) {
                if (isConnected()) {
                    logger.error("Error accepting new connection", e);
                }
            }
        }
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public void notifyPrimary() {
        setStatus(LauncherServerStatus.PRIMARY);
    }

    @Override
    public void redirect(LauncherRemoteServer target) {
        setStatus(LauncherServerStatus.REDIRECT);
    }

    private synchronized void setStatus(LauncherServerStatus status) {
        int port = getPort();
        logger.info("Status updated to {}", status, port);
        statusContainer = new StatusContainer(status, port, timestampMillis);

        // Runs under the monitor, so a concurrent add or disconnect waits until every connection
        // has been told.
        for (ClientConnection clientHandler : connectionList) {
            clientHandler.notifyServerStatus(statusContainer);
        }
    }

    protected synchronized void waitForEmpty() {
        try {
            while (!isEmpty()) {
                // wait releases the monitor so onDisconnected and removePendingFuture can run and
                // call notifyAll; each wake-up rechecks both lists. An interrupt ends the wait
                // early and is only logged.
                wait();
            }
        } catch (Exception e) {
            logger.error("Interrupted while waiting for connections to terminate", e);
        }
    }

    protected synchronized boolean isEmpty() {
        return connectionList.isEmpty() && pendingFutureList.isEmpty();
    }

    private synchronized void addConnection(ClientConnection connection) {
        try {
            connection.listen(executor);
            // Added only if listen succeeds, so a connection that failed to start never enters the
            // list that waitForEmpty waits on.
            connectionList.add(connection);
        } catch (Exception e) {
            logger.error("Error starting connection listener", e);
        }
    }

    @Override
    public synchronized void onDisconnected(ClientConnection connection) {
        connectionList.remove(connection);
        notifyAll();
    }

    protected synchronized void addPendingFuture(TaskFuture future) {
        // remove pending when completed
        pendingFutureList.add(future);
        // The completion callback takes the monitor again to remove the future and wake
        // waitForEmpty.
        future.addCompletionCallback(s -> removePendingFuture(future));
    }

    private synchronized void removePendingFuture(TaskFuture future) {
        pendingFutureList.remove(future);
        notifyAll();
    }
}
