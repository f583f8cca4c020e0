/*
 * Mac environment: the external base is <home>/Library/Application Support, so directories resolve
 * to its ICE/IWS subfolder. Command-line handling reuses the Unix utility. Two user-agent types
 * get Mac strings and the rest fall back to the shared mapping.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.util.comms.UserAgentType;

import java.io.File;

public class LauncherEnvironmentMac extends LauncherEnvironmentCommon {

    public LauncherEnvironmentMac(OperatingSystem operatingSystem) {
        super(operatingSystem);
    }

    /**
     * The path is built from user.home without checking that these folders exist.
     */
    @Override
    protected File computeExternalBaseDir() throws Exception {
        File dir = new File(System.getProperty("user.home"));
        dir = new File(dir, "Library");
        dir = new File(dir, "Application Support");
        return dir;
    }

    @Override
    protected CommandLineUtility createCommandLineUtility() {
        return new CommandLineUtilityUnix();
    }

    @Override
    protected String getUserAgentOverrideForType(UserAgentType type) {
        switch (type) {
            case CHROME:
                return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36";
            case FIREFOX:
                return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.13; rv:61.0) Gecko/20100101 Firefox/69.0";
            default:
                return super.getUserAgentOverrideForType(type);
        }
    }

}
