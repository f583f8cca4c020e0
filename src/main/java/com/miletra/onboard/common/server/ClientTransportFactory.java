package com.miletra.onboard.common.server;

import java.net.Socket;

public interface ClientTransportFactory {
    /**
     * Create a new socket connected for the port
     * @param port socket port
     * @return new socket
     * @throws Exception throws exception on error
     */
    ClientTransport create(int port) throws Exception;
    /**
     * Wraps an already accepted socket. The implementation closes the socket if wrapping fails.
     */
    ClientTransport create(Socket socket) throws Exception;
}
