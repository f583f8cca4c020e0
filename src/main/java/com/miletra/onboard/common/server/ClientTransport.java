/*
 * One socket link to a peer: its data streams, port, disconnect, and acknowledgement timeouts
 * inherited from TimeoutExpectationFactory.
 */
package com.miletra.onboard.common.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface ClientTransport extends TimeoutExpectationFactory {
    void disconnect() throws Exception;
    boolean isConnected();
    int getPort();
    DataInputStream getInput();
    DataOutputStream getOutput();
}
