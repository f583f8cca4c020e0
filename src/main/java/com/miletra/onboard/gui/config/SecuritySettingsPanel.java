/*
 * Swing panel showing the application's URL whitelist read-only, the user's own whitelist as
 * editable text, and a checkbox for allowing non-secure URLs. loadValues reads the application
 * list from AppProperties and the user list from AppConfiguration, putting each host after a comma
 * on its own line. saveValues turns the edited text back into a comma-separated list and stores it
 * only when it differs from the stored value, reinitialising the URL filter in that case; the
 * checkbox is written every time.
 */
package com.miletra.onboard.gui.config;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.AppProperties;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.gui.layout.FormBuilder;
import com.miletra.onboard.i18n.LanguageManager;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * User-specified URL Whitelist and other Security-related settings.
 */

public class SecuritySettingsPanel extends JPanel {

    private static final LanguageManager lm = LanguageManager.getInstance();
    private JTextArea appWhitelistTextArea;
    private JTextArea userWhitelistTextArea;
    private JCheckBox insecureUrlsCheckbox;

    public SecuritySettingsPanel() {
        createGui();
    }

    private void createGui() {

        // Disabled and painted with the panel's background so it reads as information rather than
        // input; it wraps at word boundaries.
        appWhitelistTextArea = new JTextArea(5, 40);
        appWhitelistTextArea.setEnabled(false);
        appWhitelistTextArea.setBackground(getBackground());
        appWhitelistTextArea.setLineWrap(true);
        appWhitelistTextArea.setWrapStyleWord(true);

        userWhitelistTextArea = new JTextArea(5, 40);
        // Wraps long lines without word boundaries, so a long host name may break mid-word on
        // screen.
        userWhitelistTextArea.setLineWrap(true);

        insecureUrlsCheckbox = new JCheckBox(lm.getMessage("settings.security.insecureUrls"));

        setBorder(new EmptyBorder(10, 10, 10, 10));

        FormBuilder builder = new FormBuilder(this);

        builder.newRow(new JLabel(lm.getMessage("settings.security.iwswhitelist") + ':'));
        builder.newRow(new JScrollPane(appWhitelistTextArea)).weight(1.0).both().top(5);

        builder.newRow(new JLabel(lm.getMessage("settings.security.userwhitelist") + ':')).top(10);
        builder.newRow(new JScrollPane(userWhitelistTextArea)).weight(1.0).both().top(5);

        // Allow insecure URLs checkbox.
        builder.newRow(insecureUrlsCheckbox).top(5);

        builder.build();
    }

    void loadValues(LauncherEnvironment env) {
        AppProperties props = env.getProperties();
        AppConfiguration config = env.getConfiguration();
        boolean editable = env.getDirectories().tryInternalWriteLock();

        // Each comma gets a following newline for display; saveValues turns newlines back into
        // commas and collapses the resulting doubles.
        appWhitelistTextArea.setText(props.getProperty("whitelist.hosts", "").replace(",", ",\n"));
        userWhitelistTextArea.setText(config.getProperty("whitelist.hosts", "").replace(",", ",\n"));
        // Only the user whitelist follows the write lock here.
        userWhitelistTextArea.setEnabled(editable);

        insecureUrlsCheckbox.setSelected(config.getBoolean("allowNonSecure", false));
    }

    void saveValues(LauncherEnvironment env) {
        AppConfiguration config = env.getConfiguration();

        // User whitelist
        String prevWhitelist = config.getProperty("whitelist.hosts", "");
        String userWhitelist = userWhitelistTextArea.getText().trim();

        // Loaded text such as "a,\nb" becomes "a,,b" here; the loop below collapses it.
        userWhitelist = userWhitelist.replace('\n', ',');

        // Make sure whitelist has no spaces
        userWhitelist = userWhitelist.replace(' ', ',');

        // Collapse double (possibly triple, etc.) commas
        boolean reduce = true;

        // Repeats until a pass changes nothing, because one replace does not catch runs of three
        // or more: "a,,,b" becomes "a,,b" and then "a,b", and the third pass exits. A single
        // leading or trailing comma is left in place.
        while (reduce) {
            String temp = userWhitelist.replace(",,", ",");
            if (userWhitelist.equals(temp)) {
                reduce = false;
            } else {
                userWhitelist = temp;
            }
        }

        // Writing and reinitialising happen only when the normalised list differs from the stored
        // one.
        if (!userWhitelist.equals(prevWhitelist)) {
            config.setProperty("whitelist.hosts", userWhitelist);
            // Called after setProperty, so the new list is already in the configuration when the
            // filter is reinitialised.
            env.getUrlFilter().init();
        }

        // Allow non-secure urls
        config.setProperty("allowNonSecure", insecureUrlsCheckbox.isSelected());
    }
}
