/*
 * Reads the acknowledgement text from a classpath resource when load is called and keeps it for
 * getText. loadText reflows the lines so that wrapped source lines join into paragraphs.
 */
package com.miletra.onboard.util.license;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * File based user acknowledgement.
 */
public class UserAcknowledgementFile extends UserAcknowledgementBase {

    private final String textUrl;
    private final String header;
    private String text;

    public UserAcknowledgementFile(String key, String title, String header, String textUrl, String clickUrl, boolean requiresAcceptance) {
        super(key, title, clickUrl, requiresAcceptance);
        this.header = header;
        this.textUrl = textUrl;
    }


    @Override
    protected boolean load() {

        try {
            // An exception is logged and leaves text unchanged. An empty resource yields null, so
            // load reports failure and process throws.
            text = loadText();
        } catch (Exception e) {
            logger.error("error loading text: " + textUrl);
        }

        return text != null;
    }

    /**
     * Load the specified text.
     *
     * @return loaded text.
     * @throws Exception if failure.
     */
    public String loadText() throws Exception {
        String retVal = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(textUrl)));

        try {
            final StringBuilder sb = new StringBuilder();

            // Each line is trimmed. An empty line or one ending in a period ends a line; any other
            // line is joined to the next with a space. For example, "Hello", "world.", "" gives
            // "Hello world.\n\n".
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                sb.append(line);
                if (line.isEmpty() || line.endsWith(".")) {
                    sb.append('\n');
                } else {
                    sb.append(' ');
                }
            }

            if (sb.length() > 0) {
                retVal = sb.toString();
            }
        } finally {
            // Closes the reader even when reading fails.
            in.close();
        }

        return retVal;
    }

    @Override
    protected String getHeader() {
        return header;
    }

    @Override
    protected String getText() {
        return text;
    }
}
