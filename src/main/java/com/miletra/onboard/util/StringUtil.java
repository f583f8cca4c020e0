package com.miletra.onboard.util;

/**
 * Null-safe string tests and conversions. Blank means null, empty or white space only.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean notBlank(String s) {
        return !isBlank(s);
    }

    public static String emptyToNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    public static String nullToEmpty(String s) {
        return (s == null) ? "" : s;
    }
}
