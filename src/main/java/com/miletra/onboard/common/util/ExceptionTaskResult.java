/*
 * Wraps a captured exception as a task result: validate rethrows it, or does nothing when the
 * exception is null.
 */
package com.miletra.onboard.common.util;

public class ExceptionTaskResult implements TaskResult {

   private final Exception exception;

   public ExceptionTaskResult(Exception exception) {
      this.exception = exception;
   }

   @Override
   public void validate() throws Exception {
      if (exception != null) {
         throw exception;
      }
   }

}
