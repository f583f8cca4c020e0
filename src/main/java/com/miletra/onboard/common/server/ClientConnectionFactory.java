/*
 * Builds a client connection over an accepted transport, reporting to the given callback.
 */
package com.miletra.onboard.common.server;

public interface ClientConnectionFactory<Callback extends ClientConnectionCallback> {
    ClientConnection create(ClientTransport transport, Callback callback) throws Exception;
}
