/*
 * Client side of the protocol. The constructor creates non-retrying expectations for an incoming
 * handshake and an incoming status, keyed by message id. connect starts the messenger and
 * heartbeat, sends its own handshake, then arms each expectation with the default timeout and
 * waits on it. It therefore returns only after the remote has answered with a matching handshake
 * and a status. Each arriving message satisfies and removes its expectation; a mismatched
 * handshake fails it and disconnects with an error.
 */
package com.miletra.onboard.common.server;

import com.miletra.onboard.common.util.TaskFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherRemoteServerBase extends ConnectionBase implements LauncherRemoteServer {
    private static final Logger logger = LoggerFactory.getLogger("RemoteServer");

    private final Map<Integer, TimeoutExpectation> expectationMap;
    /**
     * Last status sent by the remote; null until the first status message.
     */
    private final AtomicReference<StatusContainer> statusContainerRef;

    public LauncherRemoteServerBase(Messenger messenger, String handshakeText, TimeoutExpectationFactory timeoutExpectationFactory) {
        super(messenger, handshakeText);

        expectationMap = new HashMap<>();
        expectationMap.put(HANDSHAKE_ID, timeoutExpectationFactory.createExpectation("IN_handshake", false));
        expectationMap.put(SERVER_STATUS_ID, timeoutExpectationFactory.createExpectation("IN_status", false));
        statusContainerRef = new AtomicReference<>(null);
    }

    @Override
    public void connect(Executor executor) throws Exception {
        start(executor);

        sendHandshake()
                .waitUntilComplete()
                .validate();
        // If the handshake has already arrived, its expectation was removed, and getFuture returns
        // TaskFuture.EMPTY instead of waiting.
        getFuture(HANDSHAKE_ID, DEFAULT_TIMEOUT)
                .waitUntilComplete()
                .validate();
        // The status expectation is armed with its own DEFAULT_TIMEOUT, separate from the
        // handshake's.
        getFuture(SERVER_STATUS_ID, DEFAULT_TIMEOUT)
                .waitUntilComplete()
                .validate();
    }

    @Override
    public void init() throws Exception {
        // no op, setup through constructor
    }

    @Override
    public StatusContainer getRemoteStatus() {
        return statusContainerRef.get();
    }

    @Override
    public void shutdown() {
        try {
            // Uses the same once-only path as error disconnects, so it does nothing if the link
            // has already closed.
            processDisconnectRequired(false);
        } catch (Throwable e) {
            logger.error("Exception closing socket", e);
        }
    }

    @Override
    public int getPort() {
        return messenger.getPort();
    }

    @Override
    protected void processHandshakeReceived(boolean valid) {
        if (valid) {
            satisfyExpectation(HANDSHAKE_ID);
        } else {
            logger.error("{}|unexpected handshake received, closing connection", getPort());
            failExpectation(HANDSHAKE_ID);
            processDisconnectRequired(true);
        }
    }

    @Override
    protected void processServerStatus(StatusContainer statusContainer) {
        // Stored before the expectation is satisfied, so connect, once woken, finds
        // getRemoteStatus set; later status messages just overwrite it.
        statusContainerRef.set(statusContainer);
        satisfyExpectation(SERVER_STATUS_ID);
    }

    protected TaskFuture getFuture(int key, long timeoutMillis) throws InterruptedException {
        TimeoutExpectation expectation = null;
        // The map lock covers only lookup and removal; calls on the expectation run outside it.
        synchronized (expectationMap) {
            expectation = expectationMap.get(key);
        }
        if (expectation != null) {
            expectation.submit(timeoutMillis);
            return expectation.createWait();
        } else {
            return TaskFuture.EMPTY;
        }
    }

    protected void satisfyExpectation(int key) {
        TimeoutExpectation expectation = null;
        synchronized (expectationMap) {
            // Removal makes each expectation settle at most once; a repeated message finds nothing
            // and does nothing.
            expectation = expectationMap.remove(key);
        }
        if (expectation != null) {
            expectation.notifySatisfied();
        }
    }

    protected void failExpectation(int key) {
        TimeoutExpectation expectation = null;
        synchronized (expectationMap) {
            expectation = expectationMap.remove(key);
        }
        if (expectation != null) {
            expectation.notifyFailed();
        }
    }
}
