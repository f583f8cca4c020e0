/*
 * Shared names and numbers: three key strings, the helper port range, and the message ids for an
 * activation and its result. Both ends must agree on the ids.
 */
package com.miletra.onboard.helper;

public interface HelperServerConstants {
    String ENV_IWS_SINGLE_INSTANCE = "iws.single-instance";
    String ENV_IWS_APP_ID = "iws.app-id";
    String ENV_IWS_APP_VERSION = "iws.app-version";

    int PORT_START = 6900;
    int PORT_END = 7000;

    int ACTIVATION_ID = 10000;
    int ACTIVATION_RESULT_ID = 10001;
}
