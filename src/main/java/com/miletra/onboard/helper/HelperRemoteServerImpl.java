/*
 * Talks to an already running helper server through the messenger. submit sends this instance's
 * version and arguments as an ActivationMessage. The reply arrives under ACTIVATION_RESULT_ID as
 * an ActivationResponseMessage and is only logged, so addMessages must register that id for the
 * reply to be decoded.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.LauncherRemoteServerBase;
import com.miletra.onboard.common.server.Messenger;
import com.miletra.onboard.common.server.TimeoutExpectationFactory;
import com.miletra.onboard.common.util.TaskFuture;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HelperRemoteServerImpl extends LauncherRemoteServerBase implements HelperRemoteServer, HelperServerConstants {
    private static final Logger logger = LoggerFactory.getLogger("HelperRemoteServer");

    private final String appVersion;

    public HelperRemoteServerImpl(Messenger messenger, String handshakeText,
                                  TimeoutExpectationFactory timeoutExpectationFactory, String appVersion) {
        super(messenger, handshakeText, timeoutExpectationFactory);
        this.appVersion = appVersion;
    }

    @Override
    protected void addMessages() {
        super.addMessages();

        messenger.addMessage(ACTIVATION_RESULT_ID, ActivationResponseMessage::new, this::processActivationResponse);
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public TaskFuture submit(List<String> arguments) {
        // The returned future is the one the messenger gives for this send.
        return messenger.sendMessage("OUT_activation", ACTIVATION_ID,
                new ActivationMessage(appVersion, arguments));
    }

    private boolean processActivationResponse(ActivationResponseMessage message) {
        logger.info("received activation response: " + message.isSuccess());
        // Returns true whatever the reported result, so a failed activation shows only in the log.
        return true;
    }
}
