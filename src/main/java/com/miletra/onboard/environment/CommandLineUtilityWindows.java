package com.miletra.onboard.environment;

import com.miletra.onboard.common.AppConstants;
import com.miletra.onboard.common.AppProperties;

/**
 * Windows joins the arguments into one command line, so an argument holding spaces, tabs or quotes
 * is quoted: embedded quotes are escaped, and so are the backslashes before them or before the
 * closing quote. The app_info property onboard.sanitization set to false turns this off.
 */
public class CommandLineUtilityWindows implements CommandLineUtility {

    private final boolean sanitize;

    public CommandLineUtilityWindows(AppProperties properties) {
        this.sanitize = properties.getBoolean(AppConstants.CFG_PRINT_SANITIZATION, true);
    }

    @Override
    public String sanitizeArgument(String argument) {
        if (!sanitize || argument == null || argument.isEmpty() || !argument.matches("(?s).*[ \t\"].*")) {
            return argument;
        }
        StringBuilder sb = new StringBuilder("\"");
        int backslashes = 0;
        for (char c : argument.toCharArray()) {
            if (c == '\\') {
                backslashes++;
            } else {
                if (c == '"') {
                    // double the backslashes before the quote, then escape the quote itself
                    sb.append("\\".repeat(backslashes + 1));
                }
                backslashes = 0;
            }
            sb.append(c);
        }
        // backslashes before the closing quote are doubled
        sb.append("\\".repeat(backslashes));
        return sb.append('"').toString();
    }

}
