/*
 * Carries a LaunchCommand over the server messenger. subWrite sends the command id as an int
 * followed by its parameters encoded as one UTF string, and subRead reads them back in the same
 * order to rebuild the command. The no-argument constructor leaves the command null until subRead
 * fills it.
 */
package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.Message;
import com.miletra.onboard.core.command.LaunchCommand;
import com.miletra.onboard.core.command.LaunchParameters;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Message class that transports a command between local/remote servers that are connected.
 */
class CommandMessage extends Message
{
    private LaunchCommand command;

    public CommandMessage() { this(null); }

    public CommandMessage(LaunchCommand command)
    {
        this.command = command;
    }

    public LaunchCommand getCommand() { return command; }

    @Override
    protected void subWrite(DataOutput out) throws Exception
    {
        // Serialize command fields
        out.writeInt(command.getId());
        // writeUTF throws UTFDataFormatException when the encoded parameter text exceeds 65535
        // bytes.
        out.writeUTF(LaunchParameters.createCommandMessage(command.getParameters()));
    }

    @Override
    protected void subRead(DataInput in) throws Exception
    {
        // Deserialize command fields
        int commandId = in.readInt();
        LaunchParameters parameters = LaunchParameters.parseCommandMessage(in.readUTF());
        command = new LaunchCommand(commandId, parameters);
    }

    @Override
    protected void appendString(StringBuilder sb)
    {
        // Suppress commands that must not be logged
        if (command.canLog()) {
            sb.append('|').append(command);
        }
        else {
            sb.append('|').append("suppressed");
        }
    }
}
