/*
 * Decides from app id, version and arguments whether a launch may go ahead; true means proceed.
 */
package com.miletra.onboard.helper;

import java.util.List;
import java.util.concurrent.Executor;

public interface IwsSingleInstanceTester {
    public boolean tryExistingService(Executor executor, String appId, String appVersion, List<String> arguments);
}
