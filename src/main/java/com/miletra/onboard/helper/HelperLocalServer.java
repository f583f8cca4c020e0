/*
 * Local-side helper server contract, combining both parent types and redeclaring connect() to take
 * no arguments and throw Exception.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.LauncherLocalServer;

interface HelperLocalServer extends LauncherLocalServer, HelperServer {
    @Override
    void connect() throws Exception;
}
