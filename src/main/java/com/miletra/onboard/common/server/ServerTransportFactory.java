/*
 * Opens a server transport bound to a given port.
 */
package com.miletra.onboard.common.server;

public interface ServerTransportFactory {
	ServerTransport create(int port) throws Exception;
}
