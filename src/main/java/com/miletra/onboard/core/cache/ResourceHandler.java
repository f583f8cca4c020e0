/*
 * Per-resource operations: queue a download, expose the primary file, its ResourceFileInfo and
 * stats, report content and downloaded lengths, commit and check status.
 */
package com.miletra.onboard.core.cache;

import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.stats.ResourceStats;

import java.io.File;

interface ResourceHandler {
    TaskFuture queueDownload();

    File getPrimaryFile();

    void commit() throws Exception;

    int getContentLength();

    int getDownloadedLength();

    boolean isCopiedToCache();

    ResourceFileInfo getFileInfo();

    ResourceStats getResourceStats();

    void checkStatus();
}
