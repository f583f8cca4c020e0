/*
 * Resolves the directories the launcher uses. Several lookups take a flag choosing the internal or
 * non-internal variant, and per-application paths are keyed by id and, where given, version.
 */
package com.miletra.onboard.core.app;

import java.io.File;

public interface AppDirectories {

   public boolean isSplitDirectories();

   public boolean hasInternalWritePermissions();

   public boolean tryInternalWriteLock();

   public File getBaseDirectory(boolean internal);

   public File getSharedDirectory(boolean internal);

   public File getAppsDirectory(boolean internal);

   public File getLogsDirectory();

   public File getAppCommonDirectory(String appId);

   public File getAppRuntimeDirectory(String appId);

   public File getAppDirectory(String appId, String appVersion);

   public File getAppLogsDirectory(String appId, String appVersion);

}
