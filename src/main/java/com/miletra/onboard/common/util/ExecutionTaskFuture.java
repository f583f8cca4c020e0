/*
 * Adapts an ExecutionTask into a runnable future: the inherited run method calls execute, which
 * delegates to the task, and failures are logged under the task's name before the inherited code
 * records them as the result.
 */
package com.miletra.onboard.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionTaskFuture extends RunnableTaskFuture {

   private static final Logger logger = LoggerFactory.getLogger("ExecutionTaskFuture");

   private final String name;
   private final ExecutionTask task;

   public ExecutionTaskFuture(String name, ExecutionTask task) {
      this.name = name;
      this.task = task;
   }

   @Override
   protected void execute() throws Exception {
      task.execute();
   }

   @Override
   protected void processException(Exception e) {
      logger.error("Error executing task: " + name, e);
   }

   @Override
   public String toString() {
      // Gives text like "Task|refresh" for a task named refresh; a null name prints as "null".
      return new StringBuilder()
         .append("Task|").append(name)
         .toString();
   }

}
