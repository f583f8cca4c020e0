/*
 * Read-only lookup of string, boolean, int and long properties by name; every type has a plain
 * getter and an overload that also takes a default value.
 */
package com.miletra.onboard.common;

public interface AppProperties {
    String getProperty(String aPropName);
    String getProperty(final String aPropName, final String aDefaultValue);
	boolean getBoolean(String aPropName);
	boolean getBoolean(final String aPropName, final boolean aDefaultValue);
	int getInt(final String aPropName);
	int getInt(final String aPropName, final int aDefaultValue);
	long getLong(String aPropName);
	long getLong(final String aPropName, final long aDefaultValue);
}
