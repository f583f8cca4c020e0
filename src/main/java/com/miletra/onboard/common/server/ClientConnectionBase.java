/*
 * Server-side end of one client link. It starts the messenger and heartbeat through
 * ConnectionBase, and answers a matching handshake by sending its own handshake and then the
 * current status taken from the callback. A mismatched handshake triggers an error disconnect.
 * Every disconnect is reported back to the callback so its owner can drop this connection.
 */
package com.miletra.onboard.common.server;

import java.util.concurrent.Executor;

public class ClientConnectionBase<Callback extends ClientConnectionCallback> extends ConnectionBase implements ClientConnection {
    protected final Callback callback;
    private boolean initialized;

    // specify handshake text to include in the authentication handshake message
    public ClientConnectionBase(Messenger messenger, String handshakeText, Callback callback) {
        super(messenger, handshakeText);
        this.callback = callback;
        this.initialized = false;
    }

    @Override
    public void listen(Executor executor) throws Exception {
        start(executor);
    }

    @Override
    protected void processHandshakeReceived(boolean valid) {
        if (valid) {
            // Set before replying, so isInitialized reports true as soon as the client's handshake
            // has matched.
            initialized = true;
            sendHandshake();
            StatusContainer status = callback.getStatusContainer();
            // The status follows the handshake reply; LauncherRemoteServerBase waits for both,
            // handshake first.
            sendServerStatus(status);
        } else {
            processDisconnectRequired(true);
        }
    }

    @Override
    protected void performDisconnect(boolean error) {
        super.performDisconnect(error);
        // Super runs first, so the messenger is already disconnected when the callback removes
        // this connection.
        callback.onDisconnected(this);
    }

    @Override
    public void notifyServerStatus(StatusContainer statusContainer) {
        sendServerStatus(statusContainer);
    }

    @Override
    protected void processServerStatus(StatusContainer statusContainer) {
    }

    /**
     * state of initialization handshake
     * @return true if initialization has completed
     */
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '|' + messenger.getPort();
    }
}
