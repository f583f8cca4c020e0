/*
 * Client-side link to another launcher server, exposing the status it reported.
 */
package com.miletra.onboard.common.server;

import java.util.concurrent.Executor;

public interface LauncherRemoteServer extends LauncherServer {
    void connect(Executor executor) throws Exception;
    StatusContainer getRemoteStatus();
    int getPort();
}
