package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.LauncherRemoteServerBase;
import com.miletra.onboard.common.server.Messenger;
import com.miletra.onboard.common.server.TimeoutExpectationFactory;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.command.LaunchCommand;
import com.miletra.onboard.core.command.LaunchParameters;

import java.util.function.IntSupplier;

/**
 * Implementation class extending from RemoteServerBase for use by the core processes.
 */
class CoreRemoteServerImpl extends LauncherRemoteServerBase implements CoreRemoteServer, CoreServerConstants
{
    private final IntSupplier idFactory;

    public CoreRemoteServerImpl(Messenger messenger, String handshakeText, TimeoutExpectationFactory timeoutExpectationFactory, IntSupplier idFactory)
    {
        super(messenger, handshakeText, timeoutExpectationFactory);
        this.idFactory = idFactory;
    }

    @Override
    public TaskFuture submit(LaunchParameters parameters)
    {
        // Wrap command in a LaunchCommand object and message it to the local server. Return the future the
        // messenger provides for tracking the message.
        int commandId = idFactory.getAsInt();
        LaunchCommand command = new LaunchCommand(commandId, parameters);
        return messenger.sendMessage("OUT_command", COMMAND_ID, new CommandMessage(command));
    }
}
