package com.miletra.onboard.core.command;

/**
 * A container for a url found in the LaunchDescriptor
 *
 *
 */
public class DescriptorUrl {

    private final String urlString;
    private final boolean isPrimary;

    /**
     * Immutable value; urlString is stored exactly as given, with no parsing or checks.
     */
    public DescriptorUrl(String urlString, boolean isPrimary) {
        this.urlString = urlString;
        this.isPrimary = isPrimary;
    }

    public String getUrlString() {
        return urlString;
    }

    public boolean isPrimary() {
        return isPrimary;
    }
}
