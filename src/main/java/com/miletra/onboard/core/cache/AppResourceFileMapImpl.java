/*
 * Adds three app-level values to the per-version resource file map, carried through the same load
 * and save hooks as the base entries. loadFrom reads the superclass's keys first and then these
 * three, and saveTo writes them after the superclass's.
 */
package com.miletra.onboard.core.cache;

import java.io.File;
import java.util.Properties;

/**
 * Keeps the last-used time, icon path and app name as extra keys of the same
 * resourceInfo.properties. A missing last-used time reads as -1, a missing name or icon as null.
 */
class AppResourceFileMapImpl extends ResourceFileMapImpl implements AppResourceFileMap {
    private static final String LAST_USED = "lastUsed";
    private static final String ICON_PATH = "iconPath";
    private static final String APP_NAME = "appName";

    /**
     * Volatile, so a value set on one thread is seen by a later read or save on another; -1 until
     * set or loaded.
     */
    private volatile long lastUsed = -1;
    private volatile String iconPath;
    private volatile String appName;

    public AppResourceFileMapImpl(File appVersionDirectory) {
        super(appVersionDirectory);
    }

    @Override
    public long getLastUsed() {
        return lastUsed;
    }

    @Override
    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    @Override
    public void setIconPath(final String iconPath) {
        this.iconPath = iconPath;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    protected void loadFrom(Properties p) {
        super.loadFrom(p);
        try {
            // A missing key (through the "-1" default) and text that isn't a long both end at -1.
            lastUsed = Long.parseLong(p.getProperty(LAST_USED, "-1"));
        } catch (NumberFormatException e) {
            lastUsed = -1;
        }
        iconPath = p.getProperty(ICON_PATH);
        appName = p.getProperty(APP_NAME);
    }

    @Override
    protected void saveTo(Properties p) {
        super.saveTo(p);
        // Always written, even as -1, whereas a null icon path or name writes no key at all.
        p.setProperty(LAST_USED, String.valueOf(lastUsed));
        if (iconPath != null) {
            p.setProperty(ICON_PATH, iconPath);
        }
        if (appName != null) {
            p.setProperty(APP_NAME, appName);
        }
    }
}
