package com.miletra.onboard.core.server;

import com.miletra.onboard.common.server.ClientConnectionFactory;
import com.miletra.onboard.common.server.LauncherLocalServerBase;
import com.miletra.onboard.common.server.LauncherRemoteServer;
import com.miletra.onboard.common.server.ServerTransport;
import com.miletra.onboard.common.util.ExecutionTask;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.core.command.CommandProcessor;
import com.miletra.onboard.core.command.LaunchCommand;
import com.miletra.onboard.core.command.LaunchParameters;

import java.util.concurrent.Executor;
import java.util.function.IntSupplier;

/**
 * Implementation class extending from LocalServerBase for use by the core processes.
 */
class CoreLocalServerImpl extends LauncherLocalServerBase implements CoreLocalServer, CoreClientCallback
{
    private final CommandProcessor commandProcessor;
    private final IntSupplier idFactory;
    private final ExecutionTask userAcknowledgement;

    public CoreLocalServerImpl(Executor executor, ServerTransport socket, ClientConnectionFactory<CoreClientCallback> connectionFactory, CommandProcessor commandProcessor, IntSupplier idFactory, ExecutionTask userAcknowledgement)
    {
        super(executor, socket, connectionFactory, System.currentTimeMillis());
        this.commandProcessor = commandProcessor;
        this.idFactory = idFactory;
        this.userAcknowledgement = userAcknowledgement;
    }

    /**
     * The first wait drains user commands so self-update and maintenance never run alongside them.
     * The second wait covers the tasks just queued.
     */
    @Override
    protected void finishPendingTasks()
    {
        // Wait around until all pending tasks have completed. Then execute self-updates and other maintenance tasks
        // that need to execute after prerequisites are completed.
        waitForEmpty();
        addPendingFuture(commandProcessor.queueSelfUpdate());
        addPendingFuture(commandProcessor.queueMaintenance());
        waitForEmpty();
    }

    @Override
    public void init() throws Exception
    {
        super.init();

        // Notify the user that we've launched.
        userAcknowledgement.execute();

        // Begin site discovery as soon as we can.
        addPendingFuture(commandProcessor.queueSiteDiscovery());
    }

    @Override
    public TaskFuture submit(LaunchParameters parameters)
    {
        // "submit" is a convenience method so the caller doesn't have to pass a command in, but we wrap it in one
        // and simply call the direct "submit" method.
        int commandId = idFactory.getAsInt();
        LaunchCommand command = new LaunchCommand(commandId, parameters);
        return submit(command);
    }

    @Override
    public TaskFuture submit(LaunchCommand command)
    {
        // Submit the command to CommandProcessor and also add the future so we can track whether all commands have completed.
        // This is important for finishPendingTasks(), for knowing when all tasks are complete.
        TaskFuture future = commandProcessor.queueCommand(command, this::submit);
        addPendingFuture(future);

        // The future that is returned here is returned from the CoreClientConnection when a remote client's command message is received.
        return future;
    }

    @Override
    public void notifyPrimary()
    {
        // we were just promoted to primary

        // Build the post-update command and queue it up.
        super.notifyPrimary();
        // Queued before executeTasks, so the post-update command runs in the same local batch.
        submit(LaunchParameters.parseCommand("-post-update"));

        // Execute all queued tasks locally.
        commandProcessor.executeTasks();
    }

    @Override
    public void redirect(LauncherRemoteServer target)
    {
        super.redirect(target);

        // Redirect pending commands to the remote server.
        CoreRemoteServer remoteServer = (CoreRemoteServer)target;
        // Only parameters are forwarded. The remote side assigns new ids, and the local futures
        // for drained commands are not linked to the remote ones.
        commandProcessor.drainTasks(c -> remoteServer.submit(c.getParameters()));
    }
}
