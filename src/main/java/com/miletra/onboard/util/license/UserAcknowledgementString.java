/*
 * Holds acknowledgement header and text given directly as strings, so load has nothing to fetch
 * and always reports success.
 */
package com.miletra.onboard.util.license;

import com.miletra.onboard.i18n.LanguageManager;

/**
 * String based user acknowledgement.
 */
public class UserAcknowledgementString extends UserAcknowledgementBase {

    private final String header;
    private final String text;

    /**
     * Create a string version.
     *
     * @param lm languagemanager.
     * @param key key to load.
     * @param requiresAcceptance does this require acceptance.
     * @return userAcknowledgement.
     */
    public static UserAcknowledgement create(LanguageManager lm, String key, boolean requiresAcceptance) {
        // Looks up the title, header, text and click URL under the key with the suffixes .title,
        // .header, .text and .url. The same key names the configuration flag recorded on
        // acceptance.
        return new UserAcknowledgementString(
                key,
                lm.getMessage(key + ".title"),
                lm.getMessage(key + ".header"),
                lm.getMessage(key + ".text"),
                lm.getMessage(key + ".url"),
                requiresAcceptance);
    }

    public UserAcknowledgementString(String key, String title, String header, String text, String clickUrl, boolean requiresAcceptance) {
        super(key, title, clickUrl, requiresAcceptance);
        this.header = header;
        this.text = text;
    }


    @Override
    protected boolean load() {
        // Content is fixed at construction, so the dialog is always shown while the flag is unset.
        return true;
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
