/*
 * Windows environment: the external base is the LocalAppData folder, or <home>/AppData/Local when
 * that variable is unset or empty. Command-line handling uses the Windows utility built from the
 * app info properties, and two user-agent types get Windows strings. After the shared constructor
 * finishes, each new instance checks the per-user registry entry for the .icews extension.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.util.comms.UserAgentType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherEnvironmentWindows extends LauncherEnvironmentCommon {

    private static final Logger logger = LoggerFactory.getLogger("LauncherEnvironmentWindows");

    // HKEY_CURRENT_USER (0x80000001)
    private static final int HKEY_CURRENT_USER = -2147483647;

    public LauncherEnvironmentWindows(OperatingSystem operatingSystem) {
        super(operatingSystem);

        // This runs after the shared constructor, so every environment field is already set.
        checkRegistry();
    }

    @Override
    protected File computeExternalBaseDir() throws Exception {
        File dir = null;
        // try environment variable

        String value = System.getenv("LocalAppData");
        if (value != null && !value.isEmpty()) {
            dir = new File(value);
        }

        // may not exist
        if (dir == null) {
            // compute location
            dir = new File(System.getProperty("user.home"));
            dir = new File(dir, "AppData");
            dir = new File(dir, "Local");
        }

        return dir;
    }

    @Override
    protected CommandLineUtility createCommandLineUtility() {
        // getProperties is already filled by the shared constructor when this hook runs.
        return new CommandLineUtilityWindows(getProperties());
    }

    @Override
    protected String getUserAgentOverrideForType(UserAgentType type) {
        switch (type) {
            case CHROME:
                return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36";
            case FIREFOX:
                return "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:54.0) Gecko/20100101 Firefox/69.0";
            default:
                return super.getUserAgentOverrideForType(type);
        }
    }

    /**
     * If the .icews key has a non-empty value under defaultName, its Content Type is rewritten
     * when it reads anything other than the expected type and left alone when it matches. A
     * missing or empty value only logs. Any exception is logged without its details and does not
     * stop construction.
     */
    private void checkRegistry() {
        try {
            final String regKey = "Software\\Classes\\.icews";
            final String defaultName = "";
            final String defaultValue = WinRegistry.readString(HKEY_CURRENT_USER, regKey, defaultName);
            if (defaultValue != null && !defaultValue.isEmpty()) {
                final String mimeName = "Content Type";
                final String expectedMimeValue = "application/vnd.icews";
                final String actualMimeValue = WinRegistry.readString(HKEY_CURRENT_USER, regKey, mimeName);
                if (!expectedMimeValue.equals(actualMimeValue)) {
                    WinRegistry.writeStringValue(HKEY_CURRENT_USER, regKey, mimeName, expectedMimeValue);
                    logger.info("IWS registry updated for Content Type");
                }
            } else {
                // does not exist as expected
                logger.info("IWS registry does not exist as expected");
            }

        } catch (Exception e) {
            logger.info("IWS registry error");
        }
    }

}
