package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.LauncherServer;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.command.LaunchParameters;

/**
 * Interface for servers in the core module.
 */
public interface CoreServer extends LauncherServer
{
    /**
     * Submit a set of parameters to the CommandProcessor for execution. This is just a convenience method that merges
     * command tracking with a submission into a single call.
     * @param parameters - The command parameters to submit.
     * @return - A future object for use by the caller to track execution.
     */
    TaskFuture submit(LaunchParameters parameters);
}
