package com.miletra.onboard.core.app;

import com.miletra.onboard.common.util.LaunchException;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.common.util.TaskResult;
import com.miletra.onboard.core.command.LaunchParameters;
import com.miletra.onboard.core.server.CoreServer;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a launch through a fresh CoreServer per attempt: at most MAX_ATTEMPT_COUNT attempts,
 * MILLIS_BETWEEN_ATTEMPTS apart, and only when the LaunchException says it can be retried.
 */
public class Launcher
{
  private static final Logger logger = LoggerFactory.getLogger("Launcher");

  private static final int MAX_ATTEMPT_COUNT = 10;
  private static final long MILLIS_BETWEEN_ATTEMPTS = 1000;

  private final Callable<CoreServer> serverFactory;

  public Launcher(Callable<CoreServer> serverFactory)
  {
    this.serverFactory = serverFactory;
  }

  //Instantiates a CoreServer and submits the launch parameters to it, retrying failures that can be retried
  public void launch(LaunchParameters params) throws Exception
  {
    // The count is checked before it is incremented, so ten attempts run and the eleventh pass
    // through the loop throws.
    int attemptCount = 0;
    boolean tryAgain = true;
    while (tryAgain)
    {
      // Reset on every pass so the loop ends unless the catch below asks for a retry; any other
      // exception leaves the method.
      tryAgain = false;

      //Max attempt is 10 so after 10 attempts, launching stops
      if (attemptCount >= MAX_ATTEMPT_COUNT)
        throw new RuntimeException("Maximum attempt count exceeded, giving up");
      attemptCount++;

      logger.info("Initiating server discovery");

      final CoreServer server = serverFactory.call();
      final TaskFuture future;
      try
      {
        server.init();

        logger.info("Submitting launch parameters");

        future = server.submit(params);
      }
      catch(Exception e)
      {
        // the finally below is not reached yet, so the server is shut down here
        server.shutdown();
        throw e;
      }
      try
      {
        final TaskResult result = future.waitUntilComplete();
        result.validate();
        // The break still runs the finally block, so the server is shut down after a successful
        // launch too.
        break;
      }
      catch(LaunchException e)
      {
        //Some errors can be retried
        if (e.canRetry())
        {
          logger.error("Error during launch, trying again", e);
          tryAgain = true;
          waitBeforeRetry();
        }
        else
        {
          logger.error("Error during launch, aborting", e);
          throw e;
        }
      }
      finally
      {
        //The server is shut down after every attempt, whether it succeeded or failed
        logger.info("Shutting down server");
        server.shutdown();
      }
    }
  }

  //Waits between launch attempts for the number of milliseconds specified in MILLIS_BETWEEN_ATTEMPTS
  private void waitBeforeRetry()
  {
    // A restored interrupt ends the next wait for the launch, so the caller can cancel
    try { Thread.sleep(MILLIS_BETWEEN_ATTEMPTS); } catch(InterruptedException t) { Thread.currentThread().interrupt(); }
  }
}
