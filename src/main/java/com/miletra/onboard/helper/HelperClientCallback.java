/*
 * Names the callback type shared by helper client connections and the local server, adding no
 * members of its own.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.ClientConnectionCallback;

interface HelperClientCallback extends ClientConnectionCallback {
}
