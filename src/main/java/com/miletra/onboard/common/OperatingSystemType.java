/*
 * Names the supported platform families, with UNHANDLED as the catch-all.
 */
package com.miletra.onboard.common;

public enum OperatingSystemType {

    WINDOWS, MAC, LINUX, UNHANDLED;

    public boolean isValid() { return this != UNHANDLED; }

    /**
     * Matches constant names ignoring case, so "mac" gives MAC; null or unknown text gives
     * UNHANDLED.
     */
    public static OperatingSystemType fromAttribute(String osString) {
        OperatingSystemType os = OperatingSystemType.UNHANDLED;
        for (OperatingSystemType type : OperatingSystemType.values()) {
            if (type.name().equalsIgnoreCase(osString)) {
                os = type;
                break;
            }
        }
        return os;
    }
}
