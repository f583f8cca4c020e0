/*
 * Lifecycle shared by local and remote launcher servers: init, then shutdown.
 */
package com.miletra.onboard.common.server;

public interface LauncherServer {
    void init() throws Exception;
    void shutdown();
}
