/*
 * Wraps one Properties object with typed reads and writes for the configuration classes. String
 * getters pass straight through, while the boolean and numeric getters read through getTrimmed and
 * fall back on a default. Every setter, typed or not, and removeProperty funnel into
 * setProperty(String, String). A subclass that overrides that one method therefore changes how all
 * writes behave.
 */
package com.miletra.onboard.common;

import java.util.Properties;

/**
 * Typed access over a Properties instance. Getters without a default give null, false, 0 or 0L
 * for a missing key, and a value that doesn't parse gives the default. Typed setters go through
 * setProperty(String, String), and a null value removes the key.
 */
public abstract class AppConfigurationBase implements AppConfiguration {

    /**
     * Held by reference, not copied, so a subclass that loads or stores through getProperties acts
     * on the same values these getters read.
     */
    private final Properties properties;

    protected AppConfigurationBase(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String getProperty(String aPropName) {
        return properties.getProperty(aPropName);
    }

    @Override
    public String getProperty(final String aPropName, final String aDefaultValue) {
        return properties.getProperty(aPropName, aDefaultValue);
    }

    @Override
    public boolean getBoolean(String aPropName) {
        return getBoolean(aPropName, false);
    }

    @Override
    public boolean getBoolean(final String aPropName, final boolean aDefaultValue) {
        // Trimming lets a value with spaces around either constant still match. A missing key
        // gives null, which neither equalsIgnoreCase call matches, so it falls to the default, as
        // does any other text.
        String value = getTrimmed(aPropName);
        if (AppConstants.TRUE.equalsIgnoreCase(value)) {
            return true;
        }
        if (AppConstants.FALSE.equalsIgnoreCase(value)) {
            return false;
        }
        return aDefaultValue;
    }

    @Override
    public int getInt(final String aPropName) {
        return getInt(aPropName, 0);
    }

    @Override
    public int getInt(final String aPropName, final int aDefaultValue) {
        try {
            // A missing key passes null, which parseInt rejects with NumberFormatException, just
            // as it rejects "12a" or "99999999999" (beyond int), so all three give the default; "
            // 42 " gives 42.
            return Integer.parseInt(getTrimmed(aPropName));
        } catch (NumberFormatException e) {
            return aDefaultValue;
        }
    }

    @Override
    public long getLong(String aPropName) {
        return getLong(aPropName, 0L);
    }

    @Override
    public long getLong(final String aPropName, final long aDefaultValue) {
        try {
            return Long.parseLong(getTrimmed(aPropName));
        } catch (NumberFormatException e) {
            return aDefaultValue;
        }
    }

    @Override
    public void setProperty(final String aPropName, final String aValue) {
        // Null means delete; removeProperty relies on this, so an override of this method also
        // governs removal.
        if (aValue == null) {
            properties.remove(aPropName);
        } else {
            properties.setProperty(aPropName, aValue);
        }
    }

    @Override
    public void setProperty(final String aPropName, final boolean aValue) {
        setProperty(aPropName, aValue ? AppConstants.TRUE : AppConstants.FALSE);
    }

    @Override
    public void setProperty(final String aPropName, final int aValue) {
        setProperty(aPropName, String.valueOf(aValue));
    }

    @Override
    public void setProperty(final String aPropName, final long aValue) {
        setProperty(aPropName, String.valueOf(aValue));
    }

    @Override
    public void removeProperty(String aPropertyKey) {
        setProperty(aPropertyKey, null);
    }

    @Override
    public Properties getPropertiesWithPrefix(String aPrefix) {
        Properties retVal = new Properties();
        // stringPropertyNames also lists keys held only in the Properties' defaults. Matched keys
        // keep their prefix: prefix "db." over db.url and dbx gives just db.url. The result is a
        // new object, so changing it leaves the live values alone.
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(aPrefix)) {
                retVal.setProperty(key, properties.getProperty(key));
            }
        }
        return retVal;
    }

    /**
     * The live values, for subclasses that load, merge and store them.
     */
    protected Properties getProperties() {
        return properties;
    }

    private String getTrimmed(String aPropName) {
        String value = properties.getProperty(aPropName);
        return (value == null) ? null : value.trim();
    }
}
