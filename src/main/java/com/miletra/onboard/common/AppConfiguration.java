/*
 * Extends the read-only AppProperties getters with typed setters, key removal, prefix filtering
 * into a Properties object, loading from a stream and a save step.
 */
package com.miletra.onboard.common;

import java.io.InputStream;
import java.util.Properties;

public interface AppConfiguration extends AppProperties {
	void importFrom(final InputStream aStream) throws Exception;
    void save();
    void setProperty(final String aPropName, final String aValue);
    void setProperty(final String aPropName, final boolean aValue);
    void setProperty(final String aPropName, final int aValue);
    void setProperty(final String aPropName, final long aValue);
    void removeProperty(String aPropertyKey);
    Properties getPropertiesWithPrefix(String aPrefix);
}
