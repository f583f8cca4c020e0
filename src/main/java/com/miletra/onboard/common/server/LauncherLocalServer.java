package com.miletra.onboard.common.server;

/**
 * Server hosted by this process. Clients are told its status whenever it changes.
 */
public interface LauncherLocalServer extends LauncherServer {
    /**
     * Start listening for connections
     * @throws Exception throws exception on error
     */
    void connect() throws Exception;

    /**
     * Update server status to redirect, notify all connected clients
     */
    void redirect(LauncherRemoteServer remoteServer);

    /**
     * Update server status to primary, notify all connected clients
     */
    void notifyPrimary();

    boolean isConnected();

    int getPort();

    StatusContainer getStatusContainer();
}
