/*
 * Wraps one socket in data streams and hands timeout expectations to a
 * TimeoutExpectationFactoryImpl built on the caller's scheduler and id source. When an expectation
 * times out, the delegate's callback logs the id and port and closes the whole transport, so a
 * missed acknowledgement ends the connection. disconnect closes the socket first and then ends any
 * outstanding expectations.
 */
package com.miletra.onboard.common.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClientTransportImpl implements ClientTransport {
    private final static Logger logger = LoggerFactory.getLogger("ClientTransport");

    private final Socket socket;
    private final DataOutputStream output;
    private final DataInputStream input;
    private final TimeoutExpectationFactoryImpl delegate;

    public ClientTransportImpl(Socket socket, ScheduledExecutorService executorService, IntSupplier idFactory) throws IOException {
        this.socket = socket;
        this.output = new DataOutputStream(socket.getOutputStream());
        // Both streams are created once here and returned by the getters, so all callers share the
        // same stream objects.
        this.input = new DataInputStream(socket.getInputStream());

        this.delegate = new TimeoutExpectationFactoryImpl(executorService, idFactory, (id) -> {
            try {
                logger.error("ACK timeout, closing socket" +
                        ", id=" + id +
                        ", port=" + getPort());
                // Close errors are logged, not thrown, because this runs inside the delegate's
                // timeout callback.
                disconnect();
            } catch (Exception e) {
                logger.error("Error closing socket", e);
            }
        });
    }

    @Override
    public void disconnect() throws IOException {
        socket.close();
        // Reached only if socket.close() did not throw.
        delegate.terminateExpectations();
    }

    @Override
    public boolean isConnected() {
        // All three checks are needed because a closed socket still reports bound and connected;
        // isClosed decides after shutdown.
        return socket.isBound() && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public DataInputStream getInput() {
        return input;
    }

    @Override
    public DataOutputStream getOutput() {
        return output;
    }

    @Override
    public TimeoutExpectation createExpectation(String label, boolean canRetry) {
        return delegate.createExpectation(label, canRetry);
    }

    @Override
    public void notifyExpectationSatisfied(int id) {
        delegate.notifyExpectationSatisfied(id);
    }

    @Override
    public void notifyExpectationFailed(int id) {
        delegate.notifyExpectationFailed(id);
    }
}
