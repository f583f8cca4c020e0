package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.ClientConnectionBase;
import com.miletra.onboard.common.server.Messenger;
import com.miletra.onboard.core.command.LaunchCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ClientConnectionBase with the added receiver of the CommandMessage messages.
 */
public class CoreClientConnection extends ClientConnectionBase<CoreClientCallback> implements CoreServerConstants
{
    private static Logger logger = LoggerFactory.getLogger("CoreClientConnection");

    public CoreClientConnection(Messenger messenger, String handshakeText, CoreClientCallback localServer)
    {
        super(messenger, handshakeText, localServer);
    }

    @Override
    protected void addMessages()
    {
        // Build upon the base class' messages by adding now a "launch command" that we will execute.
        super.addMessages();
        // Incoming COMMAND_ID messages are built with the no-arg CommandMessage and routed to
        // processCommandMessage.
        messenger.addMessage(COMMAND_ID, CommandMessage::new, this::processCommandMessage);
    }

    /**
     * Process a command message by passing it to CommandProcessor via the callback method.
     * @param msg The CommandMessage with a command to execute.
     * @return True if the message was submitted successfully, else false.
     */
    private boolean processCommandMessage(CommandMessage msg)
    {
        LaunchCommand command = msg.getCommand();
        // Invalid commands are logged with their ack id and never reach the processor. The future
        // from submit is dropped, so true means only that the command was queued.
        if (command.isValid())
        {
            callback.submit(command);
            return true;
        }
        else
        {
            logger.error("{}|Invalid command received, ignoring ({})", callback.getPort(), msg.getAckId());
            return false;
        }
    }
}
