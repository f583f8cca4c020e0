package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.ClientConnection;
import com.miletra.onboard.common.server.ClientTransport;
import com.miletra.onboard.common.server.ClientTransportFactory;
import com.miletra.onboard.common.server.ClientTransportFactoryImpl;
import com.miletra.onboard.common.server.LauncherServerConnector;
import com.miletra.onboard.common.server.Messenger;
import com.miletra.onboard.common.server.MessengerImpl;
import com.miletra.onboard.common.server.ServerTransport;
import com.miletra.onboard.common.server.ServerTransportFactory;
import com.miletra.onboard.common.server.ServerTransportFactoryImpl;
import com.miletra.onboard.common.util.ExecutionTask;
import com.miletra.onboard.core.command.CommandProcessor;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialization of LauncherServerConnector for the messages and transport needed with the core launcher processes.
 */
public class CoreServerConnector implements CoreServerConstants
{
    /**
     * Sets up the core process either as the local server listening on a port in
     * PORT_START..PORT_END or as a client of one. Both roles use the same handshake text, which
     * includes uniqueId.
     */
    private static final String NAME = "CoreServer";
    private static String HANDSHAKE_TEXT_BASE = "IWS_CORE_SYN";
    private static final Logger logger = LoggerFactory.getLogger("CoreServer");
    /**
     * incrementAndGet is used, so the first ids are 100001 and 200001.
     */
    private static final int LOCAL_COMMAND_BASE = 100000;
    private static final int REMOTE_COMMAND_BASE = 200000;

    private final Supplier<CommandProcessor> commandProcessorFactory;
    private final ExecutionTask userAcknowledgement;
    private final ClientTransportFactory clientTransportFactory;
    private final ServerTransportFactory serverTransportFactory;
    private final Executor executor;
    private final String handshakeText;

    public CoreServerConnector(Executor executor, String uniqueId, Supplier<CommandProcessor> commandProcessorFactory, ExecutionTask userAcknowledgement)
    {
        this.handshakeText = HANDSHAKE_TEXT_BASE + ":" + uniqueId;
        this.executor = executor;
        this.commandProcessorFactory = commandProcessorFactory;
        this.userAcknowledgement = userAcknowledgement;
        this.clientTransportFactory = new ClientTransportFactoryImpl();
        this.serverTransportFactory = new ServerTransportFactoryImpl(clientTransportFactory);
    }

    /**
     * Package-private constructor taking explicit transport factories.
     */
    CoreServerConnector(String uniqueId, Supplier<CommandProcessor> commandProcessorFactory, ExecutionTask userAcknowledgement,
                        ClientTransportFactory clientTransportFactory, ServerTransportFactory serverTransportFactory, Executor executor)
    {
        this.handshakeText = HANDSHAKE_TEXT_BASE + ":" + uniqueId;
        this.commandProcessorFactory = commandProcessorFactory;
        this.userAcknowledgement = userAcknowledgement;
        this.clientTransportFactory = clientTransportFactory;
        this.serverTransportFactory = serverTransportFactory;
        this.executor = executor;
    }

    /**
     * Connect to the core server (local or remote).
     * @return A CoreServer instance that represents the connected server.
     */
    public CoreServer connect() throws Exception
    {
        LauncherServerConnector<CoreServer> delegate = new LauncherServerConnector<>(PORT_START, PORT_END, executor, this::createLocalServer, this::createRemoteServer, logger);
        return delegate.connect(true);
    }

    /**
     * Create a core remote server and connect to a local master that is listening.
     */
    private CoreRemoteServer createRemoteServer(int port)
    {
        // Any failure returns null, which tells LauncherServerConnector that this port gave no
        // server.
        try
        {
            // Create the client transport for the given port.
            ClientTransport socket = clientTransportFactory.create(port);
            try
            {
                // Create the remote server around the messenger and launch it.
                AtomicInteger nextCommandId = new AtomicInteger(REMOTE_COMMAND_BASE);
                // The client transport also serves as the timeout expectation factory.
                CoreRemoteServer server = new CoreRemoteServerImpl(new MessengerImpl(socket), handshakeText, socket, nextCommandId::incrementAndGet);
                server.connect(executor);
                return server;
            }
            catch (Exception ex)
            {
                // If anything goes wrong above, we want the disconnect() to be called on the transport.
                socket.disconnect();
            }
        }
        catch (Exception ex)
        {
            // Any issue connecting is silent; null tells the caller no server was created on this port.
        }

        return null;
    }

    /**
     * Create a local server.
     */
    private CoreLocalServer createLocalServer(int port)
    {
        try
        {
            // Create the server transport for the given port.
            ServerTransport socket = serverTransportFactory.create(port);
            try
            {
                // Create instance of the command processor class.
                CommandProcessor commandProcessor = commandProcessorFactory.get();

                // Create the local server around the transport and launch it.
                AtomicInteger nextCommandId = new AtomicInteger(LOCAL_COMMAND_BASE);
                CoreLocalServer server = new CoreLocalServerImpl(executor, socket, this::createClientConnection, commandProcessor, nextCommandId::incrementAndGet, userAcknowledgement);
                server.connect();
                return server;
            }
            catch (Exception ex)
            {
                // If anything goes wrong above, we want the disconnect() to be called on the transport.
                socket.disconnect();
            }
        }
        catch (Exception ex)
        {
            // Failure to create the transport is silent; null tells the caller no server was created on this port.
        }

        return null;
    }

    /**
     * Each accepted client gets its own messenger but shares this connector's handshake text.
     */
    private ClientConnection createClientConnection(ClientTransport socket, CoreClientCallback callback) throws Exception
    {
        Messenger messenger = new MessengerImpl(socket);
        return new CoreClientConnection(messenger, handshakeText, callback);
    }
}
