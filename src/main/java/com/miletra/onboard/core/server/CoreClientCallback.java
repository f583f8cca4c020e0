package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.ClientConnectionCallback;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.command.LaunchCommand;

/**
 * Extension of ClientCallback for core processes.
 */
public interface CoreClientCallback extends ClientConnectionCallback
{
    /**
     * Submit a command to the CommandProcessor.
     * @param command The command to execute.
     * @return A future object for use by the caller.
     */
    TaskFuture submit(LaunchCommand command);
}
