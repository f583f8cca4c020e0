package com.miletra.onboard.core.cache;

import com.miletra.onboard.common.util.ExecutionTaskFuture;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.stats.ResourceStats;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a resource actuator and queues its download at most once.
 */
class ResourceHandlerImpl implements ResourceHandler {

    private final ResourceActuator actuator;
    private final Executor executor;
    /**
     * Created once here, so every queueDownload() call returns the same future, whether or not
     * that call started the download.
     */
    private final ExecutionTaskFuture downloadFuture;
    private final AtomicBoolean downloadStarted;

    public ResourceHandlerImpl(ResourceActuator actuator, Executor executor) {
        this.actuator = actuator;
        this.executor = executor;
        // The task name includes the actuator's toString() so the download can be told apart in
        // logs.
        this.downloadFuture = new ExecutionTaskFuture("Download|" + actuator, actuator::maybeDownload);
        this.downloadStarted = new AtomicBoolean(false);
    }

    /**
     * Schedules a download to commence, provided no prior download has
     * been requested.
     *
     * @return a future for the queued download task
     */
    @Override
    public TaskFuture queueDownload() {

        // download is only queued the first time this method is called
        if (downloadStarted.compareAndSet(false, true)) {
            // compareAndSet lets exactly one caller submit the download, even when calls race;
            // later callers only get the future.
            executor.execute(downloadFuture);
        }

        // return the task future to monitor the async task
        return downloadFuture;
    }

    @Override
    public ResourceFileInfo getFileInfo() {
        return actuator.getFileInfo();
    }

    @Override
    public File getPrimaryFile() {
        return actuator.getPrimaryFile();
    }

    @Override
    public void commit() throws Exception {
        actuator.commit();
    }

    @Override
    public int getContentLength() {
        return actuator.getContentLength();
    }

    @Override
    public int getDownloadedLength() {
        return actuator.getDownloadedLength();
    }

    @Override
    public boolean isCopiedToCache() {
        return actuator.isCopiedToCache();
    }

    @Override
    public void checkStatus() {
        actuator.checkStatus();
    }

    @Override
    public String toString() {
        return actuator.toString();
    }

    @Override
    public ResourceStats getResourceStats() {
        return actuator.getResourceStats();
    }
}
