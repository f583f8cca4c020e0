package com.miletra.onboard.environment;

/**
 * ProcessBuilder hands each argument to the process unchanged on Unix, so nothing is done.
 */
public class CommandLineUtilityUnix implements CommandLineUtility {

    @Override
    public String sanitizeArgument(String argument) {
        return argument;
    }

}
