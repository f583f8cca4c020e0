package com.miletra.onboard.core.command;

import com.miletra.onboard.common.util.ExecutionTask;

import java.util.function.Consumer;

/**
 * Builds executable tasks for launch commands, site discovery,
 * self update and maintenance.
 */
public interface ExecutionTaskFactory {

    /**
     * Only builds the tasks; queuing and locking are left to the caller.
     */
    ExecutionTask createLaunchTask(LaunchCommand command, Consumer<LaunchParameters> followOnConsumer);
    ExecutionTask createSiteDiscoveryTask();
    ExecutionTask createSelfUpdateTask();
    ExecutionTask createMaintenanceTask();
}
