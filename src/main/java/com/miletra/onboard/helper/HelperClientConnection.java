/*
 * Serves one client connected to the local helper server. It registers a handler for
 * ACTIVATION_ID, passes each received version and argument list to the application listener, and
 * sends the listener's boolean answer back as an ActivationResponseMessage. The handler returns
 * true only when the activation carried a version.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.ClientConnectionBase;
import com.miletra.onboard.common.server.Messenger;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HelperClientConnection extends ClientConnectionBase<HelperClientCallback> implements HelperServerConstants {
    private static final Logger logger = LoggerFactory.getLogger("HelperClientConnection");

    private final IwsSingleInstanceListener singleInstanceListener;

    public HelperClientConnection(Messenger messenger, String handshakeText, HelperClientCallback callback,
                                  IwsSingleInstanceListener singleInstanceListener) {
        super(messenger, handshakeText, callback);
        this.singleInstanceListener = singleInstanceListener;
    }

    @Override
    protected void addMessages() {
        // Keeps the base class registrations and adds the activation handler on top of them.
        super.addMessages();

        messenger.addMessage(ACTIVATION_ID, ActivationMessage::new, this::processActivationMessage);
    }

    private boolean processActivationMessage(ActivationMessage msg) {
        boolean success = false;
        String version = msg.getVersion();
        List<String> arguments = msg.getArguments();

        // A missing or empty version is only logged with the message ack id. No response is sent
        // and false is returned.
        if (version == null || version.isEmpty()) {
            logger.error("{}|Invalid activation received, ignoring ({})", callback.getPort(), msg.getAckId());
        } else {
            // Missing initialization is only logged; the activation is still handed to the
            // listener.
            if (!isInitialized()) {
                logger.error("Activation received from client before initialization is complete");
            }

            // Delegate activation to the listener at the application level
            boolean result = singleInstanceListener.newActivation(version, arguments);
            sendActivationResponse(result);

            success = true;
        }

        return success;
    }

    /**
     * The reply uses ACTIVATION_RESULT_ID, which HelperRemoteServerImpl registers to decode an
     * ActivationResponseMessage.
     */
    private void sendActivationResponse(boolean result) {
        messenger.sendMessage("OUT_activationResponse", ACTIVATION_RESULT_ID, new ActivationResponseMessage(result));
    }
}
