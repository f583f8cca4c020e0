/*
 * Helper server run by the instance that opened the port. The launcher base class accepts client
 * connections through the given factory, and the current clock time is passed as its start time.
 * It reports itself as local, and its submit does nothing, because activations reach it from
 * clients through HelperClientConnection.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.ClientConnectionFactory;
import com.miletra.onboard.common.server.LauncherLocalServerBase;
import com.miletra.onboard.common.server.ServerTransport;
import com.miletra.onboard.common.util.TaskFuture;

import java.util.List;
import java.util.concurrent.Executor;

class HelperLocalServerImpl extends LauncherLocalServerBase implements HelperLocalServer, HelperClientCallback {
    public HelperLocalServerImpl(Executor executor, ServerTransport socket,
                                 ClientConnectionFactory<HelperClientCallback> connectionFactory) {
        super(executor, socket, connectionFactory, System.currentTimeMillis());
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public TaskFuture submit(List<String> arguments) {
        // Nothing to do here, since we're the local version, we should receive
        // the submit from the remote
        return TaskFuture.EMPTY;
    }
}
