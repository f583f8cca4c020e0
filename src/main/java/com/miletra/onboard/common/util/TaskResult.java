/*
 * Outcome of a finished task; validate throws when the task failed, and EMPTY always passes.
 */
package com.miletra.onboard.common.util;

public interface TaskResult {

   public static final TaskResult EMPTY = new TaskResult() {

      @Override
      public void validate() throws Exception {
         // Intentionally empty...
      }

   };

   void validate() throws Exception;

}
