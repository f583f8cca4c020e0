package com.miletra.onboard.core.cache;

import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.command.LaunchProgressCallback;
import com.miletra.onboard.core.stats.ResourceStats;

import java.io.File;
import java.util.List;

/**
 * Resource cache for one app/version: downloadResources fills it, getResourceFile reads from it.
 */
public interface AppResourceCache
{
  /**
   * Sets the 'active' flag for the specified app/version combo.
   * @param active Indicates whether the app is now active
   * @throws Exception If the flag cannot be updated
   */
  void setActive(boolean active) throws Exception;

  /**
   * Downloads resources to the disk cache, if necessary.
   * @param launchCallback The optional launch callback
   * @param resourceStatsList Optional resource diagnostic list
   * @throws Exception If there is an unrecoverable error
   */
  void downloadResources(LaunchProgressCallback launchCallback, List<ResourceStats> resourceStatsList) throws Exception;

  /**
   * Returns the cached disk file for the resource.
   * @param launchResource The resource to return
   * @return The cached resource file, or null if no resource was given
   * @throws Exception If there is an unrecoverable error.
   */
  File getResourceFile(AppResource launchResource) throws Exception;
}
