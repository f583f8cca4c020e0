/*
 * A single unit of work run by ExecutionTaskFuture; any exception it throws becomes that future's
 * failure result.
 */
package com.miletra.onboard.common.util;

@FunctionalInterface
public interface ExecutionTask {

   public void execute() throws Exception;

}
