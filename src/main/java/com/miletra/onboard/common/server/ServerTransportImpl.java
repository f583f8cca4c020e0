/*
 * Adapts a ServerSocket to the server transport contract. Each accepted socket is turned into a
 * client transport by the factory passed in.
 */
package com.miletra.onboard.common.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class ServerTransportImpl implements ServerTransport {
	private final ServerSocket socket;
	private final ClientTransportFactory clientFactory;

	public ServerTransportImpl(ServerSocket socket, ClientTransportFactory clientFactory) {
		this.socket = socket;
		this.clientFactory = clientFactory;
	}

	@Override
	public void disconnect() throws IOException {
		socket.close();
	}

	@Override
	public boolean isConnected() {
		// Counts as connected only once the socket is bound and until it is closed.
		return socket.isBound() && !socket.isClosed(); 
	}

	@Override
	public int getPort() {
		return socket.getLocalPort();
	}

	@Override
	public ClientTransport acceptConnection() throws Exception {
		// Blocks until a client connects. Closing the ServerSocket from another thread makes this
		// throw.
		Socket s = socket.accept();
		return clientFactory.create(s);
	}
}
