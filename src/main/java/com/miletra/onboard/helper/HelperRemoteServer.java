/*
 * Client-side helper server contract joining the launcher remote server with HelperServer, with no
 * members of its own.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.LauncherRemoteServer;

interface HelperRemoteServer extends LauncherRemoteServer, HelperServer {
}
