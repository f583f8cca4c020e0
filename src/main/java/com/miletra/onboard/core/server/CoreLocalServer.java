package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.LauncherLocalServer;

/**
 * Extension of LocalServer for "core" processes.
 */
interface CoreLocalServer extends LauncherLocalServer, CoreServer
{
}
