/*
 * A resource file map that also carries a last-used time, an icon path and an app name.
 */
package com.miletra.onboard.core.cache;

public interface AppResourceFileMap extends ResourceFileMap
{
  long getLastUsed();

  void setLastUsed(long lastUsed);

  String getIconPath();

  void setIconPath(final String iconPath);

  String getAppName();

  void setAppName(String appName);
}
