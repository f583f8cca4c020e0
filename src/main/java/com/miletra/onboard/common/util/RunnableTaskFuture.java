package com.miletra.onboard.common.util;

public abstract class RunnableTaskFuture extends AbstractTaskFuture implements Runnable {

   @Override
   public void run() {
      try {
         // The result is set only after execute returns, so completion always reports success or
         // the captured failure.
         execute();
         setResult(TaskResult.EMPTY);

      } catch (Exception e) {
         // Logging happens before setResult, so the log entry precedes any listener notification.
         processException(e);
         setResult(new ExceptionTaskResult(e));

      } catch (Throwable e) {
         // This is a "catch all" in case we encounter an error so that, at the very least, if there are any listeners
         // then they'll still get a notification and will be able to log the result.
         Exception ex = new Exception(e.getMessage(), e);
         processException(ex);
         setResult(new ExceptionTaskResult(ex));
      }
   }

   protected abstract void execute() throws Exception;

   protected abstract void processException(Exception e);

}
