package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.LauncherRemoteServer;

/**
 * Extension of RemoteServer for core processes.
 */
interface CoreRemoteServer extends LauncherRemoteServer, CoreServer
{
}
