package com.miletra.onboard.environment;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * String values of the Windows registry, through jna-platform. hkey is a predefined root key as an
 * int, e.g. 0x80000001 for HKEY_CURRENT_USER; an empty value name is the key's default value.
 */
public final class WinRegistry {

    private WinRegistry() {
    }

    /**
     * Null when the key or the value does not exist.
     */
    public static String readString(int hkey, String key, String valueName) {
        WinReg.HKEY root = new WinReg.HKEY(hkey);
        if (!Advapi32Util.registryValueExists(root, key, valueName)) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(root, key, valueName);
    }

    public static void writeStringValue(int hkey, String key, String valueName, String value) {
        Advapi32Util.registrySetStringValue(new WinReg.HKEY(hkey), key, valueName, value);
    }
}
