/*
 * Decides how this instance joins the helper port range. LauncherServerConnector is given
 * PORT_START to PORT_END and two factory methods, one that opens a local server and one that
 * attaches to a running one. A remote attempt first tries the current messenger protocol. If that
 * fails, it probes with the legacy line protocol only to detect an outdated server, which is then
 * closed. Each client accepted by a local server gets a HelperClientConnection, and all of them
 * share this connector's handshake text and listener.
 */
package com.miletra.onboard.helper;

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

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HelperServerConnector implements HelperServerConstants {
    private static final String NAME = "HelperServer";
    private static final String HANDSHAKE_TEXT_BASE = "IWS_HELPER_SYN";
    private static final Logger logger = LoggerFactory.getLogger(NAME);

    private final String appId;
    private final String appVersion;
    private final String handshakeText;
    private final IwsSingleInstanceListener singleInstanceListener;
    private final ClientTransportFactory clientTransportFactory;
    private final ServerTransportFactory serverTransportFactory;
    private final Executor executor;

    /**
     * Uses the real transport factories; the package-private constructor lets callers supply their
     * own.
     */
    public HelperServerConnector(Executor executor, String appId, String appVersion, IwsSingleInstanceListener singleInstanceListener) {
        this.executor = executor;

        // Allocate the connection data
        this.appId = appId;
        this.appVersion = appVersion;
        this.singleInstanceListener = singleInstanceListener;
        // For example, app id "demo" gives the handshake text "IWS_HELPER_SYN:demo".
        this.handshakeText = HANDSHAKE_TEXT_BASE + ":" + appId;

        // Setup the needed factories using real implementations
        clientTransportFactory = new ClientTransportFactoryImpl();
        // The server factory is built on the client factory, so both use the same client
        // transports.
        serverTransportFactory = new ServerTransportFactoryImpl(clientTransportFactory);
    }

    HelperServerConnector(String appId, String appVersion, IwsSingleInstanceListener singleInstanceListener,
                          ClientTransportFactory clientTransportFactory, ServerTransportFactory serverTransportFactory,
                          Executor executor) {
        // Allocate the connection data
        this.appId = appId;
        this.appVersion = appVersion;
        this.singleInstanceListener = singleInstanceListener;
        this.clientTransportFactory = clientTransportFactory;
        this.serverTransportFactory = serverTransportFactory;
        this.executor = executor;

        // Build the handshake line for this instance
        this.handshakeText = HANDSHAKE_TEXT_BASE + ":" + appId;
    }

    /**
     * allowLocal is passed straight to the launcher connector, and whichever server it settles on
     * is returned.
     */
    public HelperServer connect(boolean allowLocal) throws Exception {
        LauncherServerConnector<HelperServer> delegate =
                new LauncherServerConnector<>(PORT_START, PORT_END, executor,
                        this::createLocalServer,
                        this::createRemoteServer,
                        logger);

        return delegate.connect(allowLocal);
    }

    /**
     * Returns a connected HelperRemoteServer, or null when the port has no server speaking the
     * current protocol.
     */
    private HelperRemoteServer createRemoteServer(int port) {
        try {
            // Create the connection to the given port
            ClientTransport socket = clientTransportFactory.create(port);

            try {
                HelperRemoteServer server = new HelperRemoteServerImpl(new MessengerImpl(socket),
                        handshakeText, socket, appVersion);

                // A failed connect or handshake closes the transport and falls through to the
                // legacy probe.
                server.connect(executor);
                return server;
            } catch (Exception e) {
                socket.disconnect();
            }

            // Try it with the legacy protocol; null is returned either way
            socket = clientTransportFactory.create(port);

            try {
                HelperRemoteServerLegacy server = new HelperRemoteServerLegacy(appId, appVersion, socket);
                server.connect(executor);
                // an obsolete server is not used, so its connection is closed
                server.shutdown();
                // Null is returned even after a successful legacy handshake, so the launcher
                // connector never uses a legacy server.
                return null;
            } catch (Exception e) {
                socket.disconnect();
            }
        } catch (Exception e) {
            // Ignore the error, null is returned instead
        }

        return null;
    }

    /**
     * Returns the local server once its connect succeeds. Otherwise it closes the transport and
     * returns null; a failure to create the transport also yields null.
     */
    private HelperLocalServer createLocalServer(int port) {
        try {
            // Create the server on the given port
            ServerTransport socket = serverTransportFactory.create(port);

            try {
                // Create the server instance
                HelperLocalServer server = new HelperLocalServerImpl(executor, socket, this::createClientConnection);
                server.connect();
                return server;
            } catch (Exception e) {
                // Close the socket if we were unable to connect
                socket.disconnect();
            }
        } catch (Exception e) {
            // Ignore the error, null is returned instead
        }

        return null;
    }

    private ClientConnection createClientConnection(ClientTransport socket, HelperClientCallback callback) {
        // Each client gets its own MessengerImpl over its own transport.
        Messenger messenger = new MessengerImpl(socket);
        return new HelperClientConnection(messenger, handshakeText, callback, singleInstanceListener);
    }
}
