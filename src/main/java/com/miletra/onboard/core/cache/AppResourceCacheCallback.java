/*
 * Services that an app resource cache calls back into: per-version active counts, handler lookup,
 * shared file maps and committing file maps.
 */
package com.miletra.onboard.core.cache;

interface AppResourceCacheCallback
{
  void incrementActiveCount(String appId, String appVersion);
  void decrementActiveCount(String appId, String appVersion);
  ResourceHandler getResourceHandler(ResourceContext context);
  ResourceFileMap getSharedFiles(boolean internal);
  void commitFileMaps(ResourceFileMap appCommonFiles, AppResourceFileMap appVersionFiles) throws Exception;
}
