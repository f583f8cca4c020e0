package com.miletra.onboard.core.command;

import com.miletra.onboard.common.util.ExecutionTask;
import com.miletra.onboard.common.util.ExecutionTaskFuture;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.common.util.TaskFutureList;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues launch commands and launcher tasks; tasks are held until
 * executeTasks() is invoked and then run on the shared pool.
 *
 */
public class CommandProcessorImpl implements CommandProcessor {

    private static final Logger logger = LoggerFactory.getLogger("CommandProcessor");

    private final LauncherEnvironment env;
    private final Executor commandExecutor;
    private final ExecutionTaskFactory taskFactory;
    private final Collection<CommandTask> pendingCommands;
    private final ReadWriteLock lock;
    /**
     * Guarded by this object's monitor through the synchronized methods; once set true it is never
     * reset.
     */
    private boolean executing;

    public CommandProcessorImpl(LauncherEnvironment env, ExecutionTaskFactory taskFactory) {
        this.env = env;
        this.commandExecutor = env.getSharedPool();
        this.taskFactory = taskFactory;
        this.pendingCommands = new LinkedList<>();
        this.lock = new ReentrantReadWriteLock();
        this.executing = false;
    }

    /**
     * Only launch tasks carry a drain consumer, so drainTasks() hands back launch commands and
     * skips the other task kinds.
     */
    @Override
    public TaskFuture queueCommand(LaunchCommand command, Consumer<LaunchParameters> followOnConsumer) {

        // a post-update command loads the commands stored in the
        // pending-tasks directory instead of being executed itself
        LaunchParameters parameters = command.getParameters();
        if (parameters.isPostUpdate()) {
            // The post-update command itself is never queued; the caller gets the futures of the
            // stored commands instead.
            return loadPostUpdateCommands(command);
        }

        // launch tasks hold the read lock, so they may run alongside each
        // other but not during maintenance
        CommandTask task = new CommandTask(
                command.toString(),
                taskFactory.createLaunchTask(command, followOnConsumer),
                lock.readLock(),
                c -> c.accept(command));

        // queue task for execution
        return submitTask(task);
    }

    @Override
    public TaskFuture queueSiteDiscovery() {
        CommandTask task = new CommandTask(
                "SiteDiscovery",
                taskFactory.createSiteDiscoveryTask(),
                lock.readLock(),
                null);
        return submitTask(task);
    }

    @Override
    public TaskFuture queueSelfUpdate() {
        CommandTask task = new CommandTask(
                "SelfUpdate",
                taskFactory.createSelfUpdateTask(),
                lock.readLock(),
                null);
        return submitTask(task);
    }

    @Override
    public TaskFuture queueMaintenance() {
        // Maintenance takes the write lock, so it waits for every running launch, discovery and
        // update task to finish, and blocks new ones while it runs.
        CommandTask task = new CommandTask(
                "Maintenance",
                taskFactory.createMaintenanceTask(),
                lock.writeLock(),
                null);
        return submitTask(task);
    }

    /**
     * Synchronized with executeTasks(), so a task is either queued before the switch and flushed
     * by it, or executed directly; none is lost in between.
     */
    private synchronized TaskFuture submitTask(CommandTask task) {
        if (executing) {
            commandExecutor.execute(task);
        }
        else {
            pendingCommands.add(task);
        }
        return task;
    }

    /**
     * Invokes each task in the pendingCommands list by delegating
     * the task to the command executor.
     */
    @Override
    public synchronized void executeTasks() {
        if (!executing) {
            executing = true;
            pendingCommands.forEach(commandExecutor::execute);
            pendingCommands.clear();
        }
    }

    /**
     * Passes the launch commands of pending tasks to the consumer, provided
     * executeTasks() has not yet been invoked.
     * @param consumer a consumer that handles pending launch commands
     */
    @Override
    public synchronized void drainTasks(Consumer<LaunchCommand> consumer) {

        // only drain tasks if execution has not yet started!
        if (!executing) {
            // Draining does not remove tasks; they still run if executeTasks() is called later.
            for (CommandTask task : pendingCommands) {
                task.drain(consumer);
            }
        }
    }

    private TaskFuture loadPostUpdateCommands(LaunchCommand command) {

        List<TaskFuture> futureList = new LinkedList<>();
        File baseDirectory = env.getDirectories().getBaseDirectory(false);
        File pendingTasksDir = new File(baseDirectory, "config/pending-tasks");
        if (pendingTasksDir.exists()) {
            int index = 0;
            File[] taskFiles = pendingTasksDir.listFiles();

            // order the files in the pending-tasks folder by their
            // modification timestamps, then by name
            Arrays.sort(taskFiles, (a, b) -> {
                int compare = Long.compare(a.lastModified(), b.lastModified());
                if (compare == 0) {
                    compare = a.compareTo(b);
                }
                return compare;
            });

            // iterate pending tasks and queue each loaded command
            for (File file : taskFiles) {

                // only load files ending in .command suffix
                if (file.getName().endsWith(".command")) {

                    // load command parameters and submit to queue
                    try {
                        String content = FileUtil.readContentFromFile(file);
                        if (content != null) {
                            LaunchParameters parameters = LaunchParameters.parseCommandMessage(content);
                            // Stored post-update commands are rejected, so a loaded command cannot
                            // trigger another load of this directory while it is being read.
                            if (shouldLoadCommand(parameters)) {
                                logger.info(
                                        "{}|Loaded post-update command: {}", command.getId(), parameters);
                                TaskFuture future =
                                        this.queueCommand(new LaunchCommand(++index, parameters), null);
                                futureList.add(future);
                            }
                        }
                    } catch (Throwable e) {
                        logger.error("Error launching pending task during post-update", e);
                    }
                }
            }

            // delete the entire pending-tasks directory, regardless of any
            // loading or submission errors that may occur above
            FileUtil.deleteRecursively(pendingTasksDir);
        }

        // EMPTY covers both a missing directory and one with nothing loadable; a single future is
        // returned unwrapped.
        if (futureList.isEmpty()) {
            return TaskFuture.EMPTY;
        }
        else if (futureList.size() == 1) {
            return futureList.get(0);
        }
        else {
            return new TaskFutureList(futureList);
        }
    }

    private boolean shouldLoadCommand(LaunchParameters parameters) {
        return parameters != null &&
                parameters.isValid() &&
                !parameters.isPostUpdate();
    }

    /**
     * The command task allows for multiple read locks to be obtained
     * during simultaneous launches, but requires an exclusive write
     * lock to be held when maintenance tasks are executed.
     */
    private class CommandTask extends ExecutionTaskFuture {

        private final Lock lock;
        private final Consumer<Consumer<LaunchCommand>> drainConsumer;

        public CommandTask(
                String name,
                ExecutionTask task,
                Lock lock,
                Consumer<Consumer<LaunchCommand>> drainConsumer) {
            super(name, task);
            this.lock = lock;
            this.drainConsumer = drainConsumer;
        }

        @Override
        protected void execute() throws Exception {
            logger.info("Obtaining execution lock: {}", this);
            // The lock is taken on the pool thread, so a task waiting for it occupies a pool
            // thread. Lock and unlock happen on the same thread, as ReentrantReadWriteLock
            // requires.
            lock.lock();
            logger.info("Obtained execution lock: {}", this);
            try {
                super.execute();
            } finally {
                logger.info("Releasing execution lock: {}", this);
                lock.unlock();
                logger.info("Released execution lock: {}", this);
            }
        }

        public boolean drain(Consumer<LaunchCommand> consumer) {
            // Returns false for tasks without a drain consumer, which are the non-launch tasks.
            if (drainConsumer != null) {
                drainConsumer.accept(consumer);
                return true;
            }
            return false;
        }
    }

}
