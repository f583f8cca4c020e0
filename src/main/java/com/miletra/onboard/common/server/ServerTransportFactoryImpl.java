/*
 * Binds a ServerSocket to the port and wraps it, handing each accepted socket to the client
 * transport factory.
 */
package com.miletra.onboard.common.server;

import java.net.ServerSocket;

public class ServerTransportFactoryImpl implements ServerTransportFactory {
	private final ClientTransportFactory clientFactory;

	public ServerTransportFactoryImpl(ClientTransportFactory clientFactory) {
		this.clientFactory = clientFactory;
	}

	@Override
	public ServerTransport create(int port) throws Exception {
		ServerSocket socket = new ServerSocket(port);
		try {
			return new ServerTransportImpl(socket, clientFactory);
		} catch (Exception e) {
			socket.close();
			throw e;
		}
	}

}
