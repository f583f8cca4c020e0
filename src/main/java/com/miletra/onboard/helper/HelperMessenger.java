/*
 * Messenger contract adding two calls: one sends an activation's arguments, the other an
 * activation result. Each returns a TaskFuture.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.Messenger;
import com.miletra.onboard.common.util.TaskFuture;

import java.util.List;

interface HelperMessenger extends Messenger {
    TaskFuture sendActivation(List<String> arguments);

    TaskFuture sendActivationResponse(boolean success);
}
