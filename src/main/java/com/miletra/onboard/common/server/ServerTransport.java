/*
 * Listens for connections on a port and wraps each accepted connection as a client transport.
 */
package com.miletra.onboard.common.server;

public interface ServerTransport {
	void disconnect() throws Exception;
	
	boolean isConnected();
	
	int getPort();
	
	ClientTransport acceptConnection() throws Exception;
}
