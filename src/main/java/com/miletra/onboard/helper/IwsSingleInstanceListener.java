/*
 * Application hook that receives each activation's version and arguments; HelperClientConnection
 * sends its boolean result back as the activation response.
 */
package com.miletra.onboard.helper;

import java.util.List;

public interface IwsSingleInstanceListener {
    boolean newActivation(String appVersion, List<String> arguments);
}
