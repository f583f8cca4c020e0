/*
 * Lists cached app IDs and each ID's versions, and loads one version's file map, which can fail
 * with IOException.
 */
package com.miletra.onboard.core.cache;

import java.io.IOException;
import java.util.Collection;

public interface ApplicationList
{
  Collection<String> getApplicationIds();
  Collection<String> getApplicationVersions(String appId);
  AppResourceFileMap getAppVersionFiles(String appId, String version) throws IOException;
}
