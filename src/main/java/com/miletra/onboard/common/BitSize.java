/*
 * Names the 32- and 64-bit sizes plus UNKNOWN, whose size() is -1, so its toString gives "-1-bit".
 */
package com.miletra.onboard.common;

public enum  BitSize {
    SIZE_32, SIZE_64, UNKNOWN;

    public int size() {
        switch(this) {
            case SIZE_32: return 32;
            case SIZE_64: return 64;
            default: return -1;
        }
    }

    public boolean isValid() { return this != UNKNOWN; }

    /**
     * Linear search by size(); any other number, e.g. 16, yields UNKNOWN.
     */
    public static BitSize fromAttribute(int bsValue) {
        BitSize bs = BitSize.UNKNOWN;
        for (BitSize size : BitSize.values()) {
            if (size.size() == bsValue) {
                bs = size;
                break;
            }
        }
        return bs;
    }

    public String toString() {
        return size() + "-bit";
    }
}
