/*
 * Supplies the status for new clients and is told of each disconnect.
 */
package com.miletra.onboard.common.server;

public interface ClientConnectionCallback {
    int getPort();

    StatusContainer getStatusContainer();
    void onDisconnected(ClientConnection clientConnection);
}
