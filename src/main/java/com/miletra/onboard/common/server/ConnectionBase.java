/*
 * Shared protocol core for both ends of a link. The constructor registers handlers for the
 * handshake, status and heartbeat ids on the messenger. start hooks messenger disconnects, starts
 * its listener and launches a heartbeat task on the executor. Incoming handshakes are compared
 * with the expected text, and status messages are unpacked; both are then passed to subclass
 * hooks. Every disconnect path goes through processDisconnectRequired, whose flag lets
 * performDisconnect run at most once however many threads report a failure.
 */
package com.miletra.onboard.common.server;

import com.miletra.onboard.common.util.TaskFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConnectionBase implements LauncherServerConstants {
    /**
     * Milliseconds slept between heartbeats.
     */
    private static final long HEARTBEAT_INTERVAL = 1000L;

    protected final Messenger messenger;
    // a string that is expected of the handshake. can be used for basic client validation
    private final String handshakeText;

    private final AtomicBoolean disconnectInitiated;

    public ConnectionBase(Messenger messenger, String handshakeText) {
        this.messenger = messenger;
        this.handshakeText = handshakeText;

        disconnectInitiated = new AtomicBoolean(false);
        // Called from the constructor, so an overriding addMessages runs before any subclass
        // fields are assigned and must not rely on them.
        addMessages();
    }

    protected void start(Executor executor) throws Exception {
        // Registered before listening starts, so a drop reported by the listener reaches
        // processDisconnectRequired.
        messenger.addDisconnectListener(this::processDisconnectRequired);
        messenger.listen(executor);
        executor.execute(this::heartbeatLoop);
    }

    protected void addMessages() {
        messenger.addMessage(HANDSHAKE_ID, Message.HandshakeMessage::new, this::processHandshakeMessage);
        messenger.addMessage(SERVER_STATUS_ID, Message.StatusMessage::new, this::processServerStatusMessage);
        messenger.addMessage(HEARTBEAT_ID, Message.HeartbeatMessage::new, this::processHeartbeatMessage);
    }

    private void heartbeatLoop() {
        try {
            boolean connected = messenger.isConnected();
            // The loop ends quietly once the messenger reports disconnected; any exception,
            // including one from validate on a send's result, ends it with an error disconnect.
            while (connected) {
                // Sleep comes first, so the first heartbeat goes out one interval after start, and
                // the connection is rechecked after every wait.
                Thread.sleep(HEARTBEAT_INTERVAL);

                connected = messenger.isConnected();
                if (connected) {
                    TaskFuture future = messenger.sendMessage("OUT_heartbeat", HEARTBEAT_ID, new Message.HeartbeatMessage());
                    future.waitUntilComplete().validate();
                }
            }
        } catch (Exception e) {
            processDisconnectRequired(true);
        }
    }

    protected TaskFuture sendHandshake() {
        return messenger.sendMessage("OUT_handshake", HANDSHAKE_ID, new Message.HandshakeMessage(handshakeText));
    }

    protected TaskFuture sendServerStatus(StatusContainer statusContainer) {
        return messenger.sendMessage("OUT_status", SERVER_STATUS_ID, new Message.StatusMessage(statusContainer));
    }

    protected boolean processHandshakeMessage(Message.HandshakeMessage msg) {
        // Called on handshakeText, so a null incoming text counts as invalid rather than throwing.
        boolean valid = handshakeText.equals(msg.getMessage());
        processHandshakeReceived(valid);
        return valid;
    }

    /**
     * Override processHandshakeReceived to complete handshake implementation
     * @param valid whether handshake is valid (true = valid, false = invalid)
     */
    protected abstract void processHandshakeReceived(boolean valid);

    protected boolean processServerStatusMessage(Message.StatusMessage msg) {
        StatusContainer statusContainer = msg.getStatusContainer();
        processServerStatus(statusContainer);
        return true;
    }

    protected abstract void processServerStatus(StatusContainer statusContainer);

    protected final void processDisconnectRequired(boolean error) {
        // compareAndSet lets only the first caller through; later reports, error or not, are
        // ignored.
        if (disconnectInitiated.compareAndSet(false, true)) {
            performDisconnect(error);
        }
    }

    protected boolean processHeartbeatMessage(Message.HeartbeatMessage msg) {
        return true;
    }

    protected void performDisconnect(boolean error) {
        // The messenger gets the inverse flag: an error disconnect passes false, a requested one
        // passes true.
        messenger.disconnect(!error);
    }

    protected boolean isDisconnectInitiated() {
        return disconnectInitiated.get();
    }
}
