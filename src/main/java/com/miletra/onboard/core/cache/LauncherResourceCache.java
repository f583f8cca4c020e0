/*
 * Entry point of the resource cache: creates per-app caches from descriptors, lists cached apps,
 * deletes an app version's logs or resources, and runs general maintenance.
 */
package com.miletra.onboard.core.cache;

import com.miletra.onboard.core.app.LauncherDescriptor;

public interface LauncherResourceCache
{
  AppResourceCache createAppCache(LauncherDescriptor descriptor) throws Exception;
  ApplicationList getApplicationList();

  void deleteLogs(String appId, String version) throws Exception;

  void deleteResources(String appId, String version) throws Exception;

  void performGeneralMaintenance() throws Exception;
}
