/*
 * Settings tab with a download-thread spinner, a user-agent chooser, a runtime bit-size chooser
 * and a button that zips chosen log files. loadValues fills the controls from the environment's
 * configuration and remembers the logs directory. saveValues writes the controls back only when
 * the internal write lock can be taken. The zip button relies on the directory recorded by
 * loadValues, so loadValues must run before the button is used.
 */
package com.miletra.onboard.gui.config;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.AppConstants;
import com.miletra.onboard.common.RuntimeBitSize;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.gui.layout.FormBuilder;
import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.util.FileUtil;
import com.miletra.onboard.util.comms.UserAgentType;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedSettingsPanel extends JPanel {

    private static final LanguageManager lm = LanguageManager.getInstance();

    /**
     * These bounds limit both the spinner model and the clamp applied in saveValues.
     */
    private static final int MIN_DOWNLOADS = 1;
    private static final int MAX_DOWNLOADS = 8;

    private JSpinner downloadThreadsSpinner;
    private JComboBox<UserAgentType> userAgentChooser;
    private JComboBox<RuntimeBitSize> cboBitSize;

    private JButton zipLogsButton;
    private File logsDirectory;

    private Logger logger = LoggerFactory.getLogger(AdvancedSettingsPanel.class);

    public AdvancedSettingsPanel() {
        createGui();
    }

    private void createGui() {
        SpinnerModel model =
                new SpinnerNumberModel(AppConstants.DEFAULT_MAX_DOWNLOADS, MIN_DOWNLOADS, MAX_DOWNLOADS, 1);

        downloadThreadsSpinner = new JSpinner(model);
        // Only up and down arrow key codes are let through the editor's key listener.
        final Set<Integer> validCodes = new HashSet<>();
        validCodes.add(KeyEvent.VK_UP);
        validCodes.add(KeyEvent.VK_DOWN);

        JSpinner.NumberEditor editor = (JSpinner.NumberEditor)downloadThreadsSpinner.getEditor();
        editor.getTextField().setColumns(3);
        // Every typed character and every press or release other than the arrows is consumed, so
        // the number cannot be typed in. It changes only by arrow keys or the spinner buttons,
        // which keeps it within the model's 1..8 range.
        editor.getTextField().addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                e.consume();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (!validCodes.contains(e.getKeyCode())) {
                    e.consume();
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (!validCodes.contains(e.getKeyCode())) {
                    e.consume();
                }
            }
        });

        userAgentChooser = new JComboBox<>(UserAgentType.values());
        userAgentChooser.setSelectedItem(UserAgentType.DEFAULT);

        // Shows each type by its localized message key instead of the enum name; a null entry is
        // shown as "(empty)".
        userAgentChooser.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                UserAgentType type = (UserAgentType)value;
                value = type == null ? "(empty)" : lm.getMessage(type.getKey());
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });

        cboBitSize = new JComboBox<>(RuntimeBitSize.values());
        cboBitSize.setSelectedItem(RuntimeBitSize.Auto);

        zipLogsButton = new JButton(lm.getMessage("settings.advanced.zipLogs"));
        zipLogsButton.addActionListener(e -> processZipLogs());

        setBorder(new EmptyBorder(10, 10, 10, 10));
        FormBuilder builder = new FormBuilder(this);

        builder.newRow(new JLabel(lm.getMessage("settings.advanced.downloadThreads") + ':'));
        builder.nextColumn(downloadThreadsSpinner).weightX(1).left(5);
        builder.newRow(new JLabel(lm.getMessage("settings.advanced.useragent") + ':')).top(5);
        builder.nextColumn(userAgentChooser).weightX(1).left(5).top(5);
        builder.newRow(new JLabel("Runtime bit size:")).west().top(5);
        builder.nextColumn(cboBitSize).weightX(1).left(5).top(5);
        // An empty label spanning two columns with vertical weight sits between the choosers and
        // the zip button.
        builder.newRow(new JLabel()).width(2).weightY(1);
        builder.newRow(zipLogsButton).top(5);

        builder.build();
    }

    void loadValues(LauncherEnvironment env) {
        AppConfiguration config = env.getConfiguration();
        AppDirectories directories = env.getDirectories();
        // Only the spinner is disabled when the lock is not obtained; the choosers stay enabled,
        // but saveValues then discards all of their values.
        final boolean editable = directories.tryInternalWriteLock();

        int concurrentDownloads = config.getInt("onboard.max.downloads", AppConstants.DEFAULT_MAX_DOWNLOADS);

        downloadThreadsSpinner.setValue(concurrentDownloads);
        downloadThreadsSpinner.setEnabled(editable);

        String userAgentString = config.getProperty("onboard.user.agent");
        UserAgentType type = UserAgentType.fromString(userAgentString);
        userAgentChooser.setSelectedItem(type);

        final boolean isWindows = env.getOperatingSystem().isWindows();
        final boolean isARM = env.getOperatingSystem().isARM();
        final boolean isWindowsOnARM = isWindows && isARM;
        // Windows on ARM defaults to the 32-bit runtime; every other platform defaults to Auto.
        final RuntimeBitSize defaultValue = isWindowsOnARM ? RuntimeBitSize.x32Bit : RuntimeBitSize.Auto;

        logger.info("OS is Widows = {}", isWindows);
        logger.info("Processor architecture is ARM = {}", isARM);
        logger.info("System property 'os.arch' = {}", System.getProperty("os.arch"));

        // A missing property yields the platform default's name, and an unrecognized string also
        // falls back to that default through fromString.
        String runtimeBitSizeString = config.getProperty("onboard.runtime.bit.size", defaultValue.name());
        RuntimeBitSize bitSize = RuntimeBitSize.fromString(runtimeBitSizeString, defaultValue);
        cboBitSize.setSelectedItem(bitSize);

        // Kept for processZipLogs, which lists this directory when the zip button is pressed.
        logsDirectory = directories.getLogsDirectory();
    }

    void saveValues(LauncherEnvironment env) {
        // The lock is tried again here rather than reusing the result from loadValues; if it
        // fails, nothing is written.
        final boolean editable = env.getDirectories().tryInternalWriteLock();

        if (editable) {
            AppConfiguration config = env.getConfiguration();

            Object downloadThreadsValue = downloadThreadsSpinner.getValue();

            if (downloadThreadsValue instanceof Number) {
                int numberValue = ((Number)downloadThreadsValue).intValue();
                // Clamps into 1..8, e.g. 12 becomes 8 and 0 becomes 1.
                numberValue = Math.max(MIN_DOWNLOADS, Math.min(MAX_DOWNLOADS, numberValue));
                config.setProperty("onboard.max.downloads", numberValue);
            }

            UserAgentType userAgentType = (UserAgentType)userAgentChooser.getSelectedItem();

            if (userAgentType != null) {
                config.setProperty("onboard.user.agent", userAgentType.name());
            }

            RuntimeBitSize runtimeBitSize = (RuntimeBitSize)cboBitSize.getSelectedItem();

            // Auto, or no selection, is stored by removing the property, so the next loadValues
            // falls back to the platform default.
            if (runtimeBitSize != null && runtimeBitSize != RuntimeBitSize.Auto) {
                config.setProperty("onboard.runtime.bit.size", runtimeBitSize.name());
            } else {
                config.removeProperty("onboard.runtime.bit.size");
            }
        }
    }

    /**
     * Offers each subdirectory of the logs directory as a checkbox, collects the .log files inside
     * the checked ones, and writes them to a zip in the logs directory.
     */
    private void processZipLogs() {
        final Collection<File> selectedDirectories = new HashSet<>();
        // show list of directories
        File[] subDirList = logsDirectory.listFiles();
        // Stays true when the logs directory is empty or unreadable, so the dialog is skipped and
        // the code goes on with no directory selected.
        boolean shouldTry = true;

        if (subDirList != null && subDirList.length > 0) {
            FormBuilder builder = new FormBuilder(new JPanel());
            builder.add(new JLabel(lm.getMessage("settings.advanced.zipLogs.select.header")));

            for (final File file : subDirList) {
                if (file.isDirectory()) {
                    String name = file.getName();
                    // The "iws" directory is pre-checked and disabled, so it is always included
                    // and cannot be unchecked.
                    boolean iws = name.equals("iws");
                    JCheckBox box = new JCheckBox(name);
                    // The listener is registered before setSelected so that pre-checking "iws"
                    // fires a SELECTED event and adds it to the set; unchecked boxes fire nothing.
                    box.addItemListener(e -> {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            selectedDirectories.add(file);
                        } else {
                            selectedDirectories.remove(file);
                        }
                    });
                    box.setSelected(iws);
                    box.setEnabled(!iws);
                    builder.newRow(box).top(3);
                }
            }

            String title = lm.getMessage("settings.advanced.zipLogs.select.title");
            int result = JOptionPane.showConfirmDialog(this, builder.build(), title, JOptionPane.OK_CANCEL_OPTION);
            // Cancel or closing the dialog leaves shouldTry false, so nothing is zipped.
            shouldTry = result == JOptionPane.OK_OPTION;
        }

        if (shouldTry) {
            // Only files whose names end in ".log" are collected from the chosen directories.
            Collection<File> selectedFiles =
                    FileUtil.collectFilesInDirectories(selectedDirectories, f -> f.getName().endsWith(".log"));

            if (selectedFiles.isEmpty()) {
                String title = lm.getMessage("settings.advanced.zipLogs.select.title");
                String message = lm.getMessage("settings.advanced.zipLogs.select.error");
                JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
            } else {
                // The archive always has this fixed name in the logs directory, so each run writes
                // to the same path.
                File zipFile = new File(logsDirectory, "iwsLogsToSend.zip");

                if (FileUtil.zipFiles(selectedFiles, zipFile)) {
                    String title = lm.getMessage("settings.advanced.zipLogs.zip.title");
                    String message = lm.getMessage("settings.advanced.zipLogs.zip.success", zipFile.getAbsolutePath());
                    JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
                    // After success the logs directory is opened for the user when the platform
                    // supports it; an IOException from opening is ignored, and the success dialog
                    // has already been shown.
                    if (Desktop.isDesktopSupported()) {
                        try {
                            Desktop.getDesktop().open(logsDirectory);
                        } catch (IOException e) {
                        }
                    }
                } else {
                    String title = lm.getMessage("settings.advanced.zipLogs.zip.title");
                    String message = lm.getMessage("settings.advanced.zipLogs.zip.error");
                    JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
