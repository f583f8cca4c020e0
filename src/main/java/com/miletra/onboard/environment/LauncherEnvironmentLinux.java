/*
 * Linux environment: the external base is the home folder, so directories resolve to
 * <home>/ICE/IWS. Command-line handling uses the Unix utility. Two user-agent types get Linux
 * strings and the rest use the shared mapping.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.util.comms.UserAgentType;

import java.io.File;

public class LauncherEnvironmentLinux extends LauncherEnvironmentCommon {

    public LauncherEnvironmentLinux(OperatingSystem operatingSystem) {
        super(operatingSystem);
    }

    @Override
    protected File computeExternalBaseDir() throws Exception {
        return new File(System.getProperty("user.home"));
    }

    @Override
    protected CommandLineUtility createCommandLineUtility() {
        return new CommandLineUtilityUnix();
    }

    /**
     * Types not handled here go to the shared mapping, which returns null for unknown ones.
     */
    @Override
    protected String getUserAgentOverrideForType(UserAgentType type) {
        switch (type) {
            case CHROME:
                return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36";
            case FIREFOX:
                return "Mozilla/5.0 (X11; Linux i586; rv:31.0) Gecko/20100101 Firefox/69.0";
            default:
                return super.getUserAgentOverrideForType(type);
        }
    }

}
