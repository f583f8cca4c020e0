package com.miletra.onboard.common;

import com.miletra.onboard.util.Assert;

import java.util.Arrays;

public enum RuntimeBitSize {
    /**
     * fromString matches these constant names, not the toString labels: "x64bit" parses, "64-bit"
     * does not.
     */
    Auto, x32Bit, x64Bit;

    public String toString()
    {
        switch (this)
        {
            case Auto: return "Auto";
            case x32Bit: return "32-bit";
            case x64Bit: return "64-bit";
            default: return "N/A";
        }
    }

    /**
     * Converts a text representation to its enum value, matching the constant name case-insensitively.
     * If the original string can't be translated then the default value is used. The default must not be null.
     *
     * @param s text to translate to its enum value
     * @param defaultValue the default value if the original string can't be translated
     * @return an instance of {@link RuntimeBitSize}
     */
    public static RuntimeBitSize fromString(String s, RuntimeBitSize defaultValue) {
        Assert.notNull(defaultValue, "defaultValue");
        // A null s matches nothing because equalsIgnoreCase(null) is false, so defaultValue is
        // returned.
        return Arrays.stream(values())
                .filter(e -> e.name().equalsIgnoreCase(s))
                .findFirst()
                .orElse(defaultValue);
    }
}
