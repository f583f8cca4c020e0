package com.miletra.onboard.core.command;

import com.miletra.onboard.common.util.TaskFuture;

import java.util.function.Consumer;

/**
 * Queues launch commands and launcher tasks, and executes them
 * once execution has been started.
 *
 */
public interface CommandProcessor {

    /**
     * Invokes each task in the pendingCommands list by delegating
     * the task to the command executor.
     */
    void executeTasks();

    /**
     * Adds a command to the pendingCommands list. If execution
     * has already started, the task is submitted to the command
     * executor immediately.
     * @param command The command to execute
     * @param followOnConsumer a followon consumer, nullable
     */
    TaskFuture queueCommand(LaunchCommand command, Consumer<LaunchParameters> followOnConsumer);

    /**
     * These return a future at once; the task waits in the queue until executeTasks() if execution
     * has not started.
     */
    TaskFuture queueSiteDiscovery();

    TaskFuture queueSelfUpdate();

    TaskFuture queueMaintenance();

    /**
     * Hands back only launch commands, and only before execution starts.
     */
    void drainTasks(Consumer<LaunchCommand> consumer);
}
