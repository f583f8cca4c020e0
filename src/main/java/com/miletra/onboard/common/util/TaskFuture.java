/*
 * Describes how callers learn that an asynchronous task has finished: they can poll, block for the
 * result, or register a callback. EMPTY is an already-finished future that gives TaskResult.EMPTY
 * to every caller.
 */
package com.miletra.onboard.common.util;

import java.util.function.Consumer;

public interface TaskFuture {

   public static final TaskFuture EMPTY = new TaskFuture() {

      @Override
      public boolean isComplete() {
         return true;
      }

      @Override
      public TaskResult waitUntilComplete() throws Exception {
         return TaskResult.EMPTY;
      }

      @Override
      public void addCompletionCallback(Consumer<TaskResult> callback) {
         // The callback runs at once on the caller's thread because there is nothing to wait for.
         callback.accept(TaskResult.EMPTY);
      }

   };

   boolean isComplete();

   TaskResult waitUntilComplete() throws Exception;

   void addCompletionCallback(Consumer<TaskResult> callback);

}
