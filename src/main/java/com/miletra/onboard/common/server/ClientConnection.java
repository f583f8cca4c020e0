package com.miletra.onboard.common.server;

import java.util.concurrent.Executor;

public interface ClientConnection {
    /**
     * Listen for connections on client connection, use executor to launch listener tasks
     * @param executor
     * @throws Exception
     */
    void listen(Executor executor) throws Exception;
    /**
     * Pushes a new status to this client; the local server calls it on every connection whenever
     * its status changes.
     */
    void notifyServerStatus(StatusContainer statusContainer);
}
