/*
 * Builds an AppResourceCache for one descriptor from the callback, the base URL and the two file
 * maps.
 */
package com.miletra.onboard.core.cache;

import com.miletra.onboard.core.app.LauncherDescriptor;

interface AppResourceCacheFactory
{
  AppResourceCache createAppResourceCache(AppResourceCacheCallback callback, LauncherDescriptor descriptor, String baseUrl, ResourceFileMap appCommonFiles, AppResourceFileMap appVersionFiles);
}
