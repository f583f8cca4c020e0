package com.miletra.onboard.environment;

/**
 * Prepares one command-line argument for ProcessBuilder on this platform.
 */
public interface CommandLineUtility {

    public String sanitizeArgument(String argument);

}
