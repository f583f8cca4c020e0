/*
 * Shared timeout in milliseconds and the message ids of the common protocol.
 */
package com.miletra.onboard.common.server;

public interface LauncherServerConstants {
    long DEFAULT_TIMEOUT = 5000L;

    // common message IDs
    int HANDSHAKE_ID = 1000;
    int SERVER_STATUS_ID = 1001;
    int HEARTBEAT_ID = 1002;
}
