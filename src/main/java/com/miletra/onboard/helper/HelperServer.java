/*
 * Common helper server contract: it reports whether the instance talks to another process, and
 * submit hands activation arguments on, returning a TaskFuture.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.LauncherServer;
import com.miletra.onboard.common.util.TaskFuture;

import java.util.List;

interface HelperServer extends LauncherServer {
    boolean isRemote();
    TaskFuture submit(List<String> arguments);
}
