/*
 * Swing panel for choosing one of four proxy modes (system settings, configuration script,
 * explicit server, direct connection) through a button group, with sub-fields for the script URL,
 * server address and port, and a bypass list. loadValues fills the widgets from the launcher
 * configuration and saveValues writes them back. Both go through one ProxyServerParams object that
 * is also handed to the advanced per-protocol dialog. Each radio click re-runs
 * enableDisableComponents so only the selected mode's fields are active. When the internal write
 * lock cannot be taken, every control is disabled except the advanced button, which stays usable
 * for viewing in server mode.
 */
package com.miletra.onboard.gui.config;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;

/**
 * Proxy settings panel.
 */
public class ProxySettingsPanel extends JPanel {

    private static final LanguageManager lm = LanguageManager.getInstance();

    /**
     * Makes the four mode radio buttons mutually exclusive, so the chained checks in saveValues
     * find at most one selected.
     */
    private ButtonGroup proxySettingsGroup;
    private JRadioButton systemSettingsRButton;
    private JRadioButton configScriptRButton;
    private JLabel configScriptLabel;
    private JTextField configScriptField;
    private JRadioButton proxyServerRButton;
    private JLabel addressLabel;
    private JTextField addressField;
    private JLabel portLabel;
    private JTextField portField;
    private JButton advancedButton;
    private JCheckBox bypassChbox;
    private JLabel doNotUseLabel;
    private JTextArea bypassTextArea;
    private JLabel useSemicolonLabel;
    private JRadioButton directRButton;

    /**
     * Holds the default server and the per-protocol server entries; the same instance is given to
     * the advanced dialog, so the panel and the dialog read one shared object.
     */
    private ProxyServerParams serverParams = new ProxyServerParams();
    /**
     * Built lazily on the first click of the advanced button and reused for every later click.
     */
    private ProxyServerProtocolsDialog protocolsDialog;

    /**
     * Last value passed to enableDisableComponents; the dialog receives only the value current
     * when it is first constructed.
     */
    private boolean editable = true;

    public ProxySettingsPanel() {
        createGui();
    }

    private void createGui() {

        setBorder(new EmptyBorder(5,5,5,5));

        proxySettingsGroup = new ButtonGroup();

        setLayout(new BorderLayout());

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        add(innerPanel, BorderLayout.NORTH);

        JPanel systemSettingsPanel = new JPanel();
        systemSettingsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        systemSettingsRButton = new JRadioButton(lm.getMessage("settings.proxy.system"));
        // System settings is the selection until loadValues picks the stored mode.
        systemSettingsRButton.setSelected(true);
        proxySettingsGroup.add(systemSettingsRButton);
        systemSettingsPanel.add(systemSettingsRButton);
        innerPanel.add(systemSettingsPanel);

        JPanel configScriptPanel = new JPanel();
        configScriptPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        configScriptRButton = new JRadioButton(lm.getMessage("settings.proxy.configscript"));
        proxySettingsGroup.add(configScriptRButton);
        configScriptPanel.add(configScriptRButton);
        innerPanel.add(configScriptPanel);

        JPanel configScriptUrlPanel = new JPanel();
        configScriptUrlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        // The 20-pixel strut indents each sub-option under its radio button; the same indent is
        // used for the server and bypass rows.
        configScriptUrlPanel.add(Box.createHorizontalStrut(20));
        configScriptLabel = new JLabel(lm.getMessage("settings.proxy.configscripturl") + ":");
        configScriptUrlPanel.add(configScriptLabel);
        configScriptField = new JTextField();
        configScriptField.setColumns(25);
        configScriptUrlPanel.add(configScriptField);
        innerPanel.add(configScriptUrlPanel);

        JPanel proxyServerPanel = new JPanel();
        proxyServerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        proxyServerRButton = new JRadioButton(lm.getMessage("settings.proxy.proxyserver"));
        proxySettingsGroup.add(proxyServerRButton);
        proxyServerPanel.add(proxyServerRButton);
        innerPanel.add(proxyServerPanel);

        JPanel proxyServerPortPanel = new JPanel();
        proxyServerPortPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        proxyServerPortPanel.add(Box.createHorizontalStrut(20));
        addressLabel = new JLabel(lm.getMessage("settings.proxy.address") + ":");
        proxyServerPortPanel.add(addressLabel);
        addressField = new JTextField();
        addressField.setColumns(10);
        proxyServerPortPanel.add(addressField);
        proxyServerPortPanel.add(Box.createHorizontalStrut(2));
        portLabel = new JLabel(lm.getMessage("settings.proxy.port") + ":");
        proxyServerPortPanel.add(portLabel);
        portField = new JTextField();
        portField.setColumns(4);
        ((AbstractDocument)portField.getDocument()).setDocumentFilter(new PortDocumentFilter(portField));
        proxyServerPortPanel.add(portField);
        proxyServerPortPanel.add(Box.createHorizontalStrut(2));
        advancedButton = new JButton(lm.getMessage("settings.proxy.advanced"));
        proxyServerPortPanel.add(advancedButton);
        advancedButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProxySettingsPanel.this.showAdvancedDialog();
            }
        });
        innerPanel.add(proxyServerPortPanel);

        JPanel bypassPanel = new JPanel();
        bypassPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        bypassPanel.add(Box.createHorizontalStrut(20));
        bypassChbox = new JCheckBox(lm.getMessage("settings.proxy.bypass"));
        bypassPanel.add(bypassChbox);
        innerPanel.add(bypassPanel);

        JPanel bypassIndentPanel = new JPanel();
        bypassIndentPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        bypassIndentPanel.add(Box.createHorizontalStrut(20));
        JPanel bypassListPanel = new JPanel();
        bypassListPanel.setLayout(new BorderLayout());
        doNotUseLabel = new JLabel(lm.getMessage("settings.proxy.donotuse"));
        bypassListPanel.add(doNotUseLabel, BorderLayout.NORTH);
        bypassTextArea = new JTextArea(2, 30);
        bypassListPanel.add(bypassTextArea, BorderLayout.CENTER);
        useSemicolonLabel = new JLabel(lm.getMessage("settings.proxy.usesemicolon"));
        bypassListPanel.add(useSemicolonLabel, BorderLayout.SOUTH);
        bypassIndentPanel.add(bypassListPanel);
        innerPanel.add(bypassIndentPanel);

        JPanel directConnectionPanel = new JPanel();
        directConnectionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        directRButton = new JRadioButton(lm.getMessage("settings.proxy.direct"));
        proxySettingsGroup.add(directRButton);
        directConnectionPanel.add(directRButton);
        innerPanel.add(directConnectionPanel);

        // With only system settings selected at this point, this call starts the script and server
        // sub-fields disabled.
        enableDisableComponents(true);

        registerListener();
    }

    /**
     * Copies the typed address and port into the default server, then into servers[0] so the first
     * protocol entry mirrors it; callers run this before the dialog opens and before saving,
     * otherwise those entries would hold stale text.
     */
    private void updateServerParams() {
        serverParams.defaultServer.address = addressField.getText();
        serverParams.defaultServer.port = portField.getText();
        serverParams.servers[0].copyFrom(serverParams.defaultServer);
    }

    /**
     * The dialog is modal, so setVisible blocks until it closes; the address and port fields are
     * then refreshed from the default server to pick up any change made there.
     */
    private void showAdvancedDialog() {
        if (protocolsDialog == null) {
            protocolsDialog = new ProxyServerProtocolsDialog(serverParams, editable);
            protocolsDialog.pack();
            protocolsDialog.setAlwaysOnTop(true);
            protocolsDialog.setLocationRelativeTo(this);
            protocolsDialog.setModal(true);
        }

        // Runs on every click, not only the first, so the dialog always sees what is currently
        // typed in the address and port fields.
        updateServerParams();

        protocolsDialog.setVisible(true);

        addressField.setText(serverParams.defaultServer.address);
        portField.setText(serverParams.defaultServer.port);
    }

    /**
     * In editable mode the radio buttons are left as they are and only each mode's sub-fields
     * follow its selection; in read-only mode every control is switched off.
     */
    private void enableDisableComponents(boolean editable) {
        this.editable = editable;
        if (editable) {
            boolean configScriptChecked = configScriptRButton.isSelected();
            configScriptLabel.setEnabled(configScriptChecked);
            // The script URL field toggles editability rather than enablement, unlike the server
            // fields below.
            configScriptField.setEditable(configScriptChecked);

            boolean proxyServerChecked = proxyServerRButton.isSelected();
            addressLabel.setEnabled(proxyServerChecked);
            addressField.setEnabled(proxyServerChecked);
            portLabel.setEnabled(proxyServerChecked);
            portField.setEnabled(proxyServerChecked);
            advancedButton.setEnabled(proxyServerChecked);
            bypassChbox.setEnabled(proxyServerChecked);
            doNotUseLabel.setEnabled(proxyServerChecked);
            bypassTextArea.setEnabled(proxyServerChecked);
            useSemicolonLabel.setEnabled(proxyServerChecked);
        } else {
            systemSettingsRButton.setEnabled(false);

            configScriptRButton.setEnabled(false);
            configScriptLabel.setEnabled(false);
            configScriptField.setEnabled(false);

            proxyServerRButton.setEnabled(false);
            addressLabel.setEnabled(false);
            addressField.setEnabled(false);
            portLabel.setEnabled(false);
            portField.setEnabled(false);
            // Stays clickable only when server mode is selected, so the stored per-protocol values
            // can still be opened.
            advancedButton.setEnabled(proxyServerRButton.isSelected()); // Allow viewing.
            bypassChbox.setEnabled(false);
            doNotUseLabel.setEnabled(false);
            bypassTextArea.setEnabled(false);
            // Disabling alone does not stop editing here, so editability is turned off as well.
            bypassTextArea.setEditable(false);
            useSemicolonLabel.setEnabled(false);

            directRButton.setEnabled(false);
        }
    }

    /**
     * One listener is shared by all four radio buttons; any click recomputes enablement in
     * editable mode, which clicks can reach only while the buttons are enabled.
     */
    private void registerListener() {
        ActionListener radioActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                enableDisableComponents(true);
            }
        };

        systemSettingsRButton.addActionListener(radioActionListener);
        configScriptRButton.addActionListener(radioActionListener);
        proxyServerRButton.addActionListener(radioActionListener);
        directRButton.addActionListener(radioActionListener);
    }

    /**
     * Reads values from config into GUI.
     * @param env Launcher Environment
     */
    void loadValues(LauncherEnvironment env) {
        AppConfiguration config = env.getConfiguration();
        // Whether this lock is obtained decides whether the panel is editable or read-only.
        boolean editable = env.getDirectories().tryInternalWriteLock();

        // A missing property reads as system, and any unrecognised value also falls back to system
        // in the default branch.
        String proxySetting = config.getProperty("proxy.setting", "system");
        switch (proxySetting) {
            case "system":
                systemSettingsRButton.setSelected(true);
                break;
            case "script":
                configScriptRButton.setSelected(true);
                break;
            case "server":
                proxyServerRButton.setSelected(true);
                break;
            case "direct":
                directRButton.setSelected(true);
                break;
            default:
                systemSettingsRButton.setSelected(true);
                break;
        }

        configScriptField.setText(config.getProperty("proxy.script.url", ""));

        // Fills the shared params from the configuration; the visible fields then show its default
        // server.
        serverParams.setValues(config);
        addressField.setText(serverParams.defaultServer.address);
        portField.setText(serverParams.defaultServer.port);

        String bypass = config.getProperty("proxy.server.bypass", "");
        // The "<local>" token is shown as the checkbox instead of as text. For example
        // "a.com;<local>;b.com" becomes "a.com;;b.com", then ";;" is collapsed to give
        // "a.com;b.com"; for "<local>;a.com" the leading ";" is stripped to give "a.com".
        boolean bypassLocal = bypass.indexOf("<local>") != -1;
        if (bypassLocal) {
            bypass = bypass.replace("<local>", "").replaceAll(";;", ";").replaceFirst("^;", "").replaceFirst(";$", "");
        }
        bypassChbox.setSelected(bypassLocal);
        bypassTextArea.setText(bypass);

        // Applied after the stored mode is selected, so enablement reflects the loaded mode rather
        // than the default one.
        enableDisableComponents(editable);
    }

    /**
     * Saves values from GUI into config.
     * @param env Launcher Environment
     */
    void saveValues(LauncherEnvironment env) {
        AppConfiguration config = env.getConfiguration();

        // The first selected button wins; if none is selected the value falls back to system,
        // matching loadValues' default.
        String proxySetting =
                systemSettingsRButton.isSelected() ?
                        "system"
                        :
                configScriptRButton.isSelected() ?
                        "script"
                        :
                proxyServerRButton.isSelected() ?
                        "server"
                        :
                directRButton.isSelected() ?
                        "direct"
                        :
                        "system";
        // These strings are the same four keys the switch in loadValues recognises.
        config.setProperty("proxy.setting", proxySetting);

        config.setProperty("proxy.script.url", configScriptField.getText());

        // Must precede updateConfig so the typed address and port reach the configuration.
        updateServerParams();
        serverParams.updateConfig(config);

        // Reverses the load-time split: "a.com" with the box ticked is saved as "a.com;<local>",
        // and empty text with the box ticked becomes just "<local>".
        String bypass = bypassTextArea.getText().trim();
        if (bypassChbox.isSelected()) {
            bypass = bypass + (bypass.length() == 0 ? "" : ";") + "<local>";
        }
        config.setProperty("proxy.server.bypass", bypass);
    }
}
