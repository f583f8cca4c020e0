/*
 * Loads the launcher's writable settings from one file when created, lets the base class change
 * them in memory, and writes them all back on save. importFrom merges another properties stream in
 * without saving.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.common.AppConfigurationBase;
import com.miletra.onboard.common.AppConstants;
import com.miletra.onboard.core.app.AppDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persistent configuration in <internal base>/config/iws.properties, loaded when built (a
 * missing file gives no values). Properties is synchronized, so threads may share it.
 */
class LauncherConfigurationImpl extends AppConfigurationBase {

    private static final Logger logger = LoggerFactory.getLogger("LauncherConfiguration");

    private final File configFile;

    LauncherConfigurationImpl(AppDirectories directories) {
        super(new Properties());
        this.configFile = new File(directories.getBaseDirectory(true), AppConstants.CONFIG_FILE);
        // A missing file, or one that fails to load, leaves the instance usable with whatever was
        // read; load errors are logged, not thrown.
        if (configFile.isFile()) {
            try (InputStream is = new FileInputStream(configFile)) {
                getProperties().load(is);
                logger.info("Configuration loaded: " + configFile);
            } catch (Exception e) {
                logger.error("Error loading configuration " + configFile, e);
            }
        }
    }

    @Override
    public synchronized void save() {
        try {
            // Creates the config directory on the first save. Its result is not checked, so a
            // failure shows up as the exception from opening the stream.
            configFile.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(configFile)) {
                getProperties().store(os, null);
            }
            logger.info("Configuration saved: " + configFile);
        } catch (Exception e) {
            // Save failures are only logged, so callers get no sign that a save failed.
            logger.error("Error saving configuration " + configFile, e);
        }
    }

    /**
     * Imported values replace those of the same key; other keys are kept.
     */
    @Override
    public void importFrom(InputStream inputStream) throws Exception {
        Properties imported = new Properties();
        imported.load(inputStream);
        // Nothing is written to the file until save is called, and the stream is left for the
        // caller to close.
        getProperties().putAll(imported);
    }
}
