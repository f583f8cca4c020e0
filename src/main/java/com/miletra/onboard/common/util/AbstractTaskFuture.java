package com.miletra.onboard.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.function.Consumer;

/**
 * Completes once through setResult. Callbacks added before completion run on the completing
 * thread; callbacks added afterwards run at once on the caller's thread.
 */
public abstract class AbstractTaskFuture implements TaskFuture {

   /**
    * Guarded by this. It is emptied when the result is set, so each registered callback fires once
    * per setResult.
    */
   private final Collection<Consumer<TaskResult>> callbackList = new LinkedList<>();
   /**
    * Null means not yet complete, so setResult must be given a non-null result. Guarded by this.
    */
   private TaskResult result = null;

   @Override
   public synchronized boolean isComplete() {
      return result != null;
   }

   protected void setResult(TaskResult result) {
      // Save callbackList locally so we can notify consumers outside of any locks, to prevent possible problems if
      // a notification happens to trigger a call to any of our synchronized methods from the same thread.
      Collection<Consumer<TaskResult>> callbackList = Collections.emptyList();
      synchronized (this) {
         this.result = result;
         // Wakes every thread blocked in waitUntilComplete.
         notifyAll();
         // Copy the collection of call-backs to a local collection so we can notify them outside of the lock.
         callbackList = new ArrayList<>(this.callbackList);
         this.callbackList.clear();
      }

      // Call out to consumers, outside of any locks (see comment above).
      for (Consumer<TaskResult> consumer : callbackList) {
         consumer.accept(result);
      }
   }

   @Override
   public synchronized TaskResult waitUntilComplete() throws InterruptedException {
      // The loop also covers spurious wakeups.
      while (result == null) {
         wait();
      }
      return result;
   }

   @Override
   public void addCompletionCallback(Consumer<TaskResult> callback) {
      TaskResult ref = null;
      synchronized (this) {
         if (result == null) {
            callbackList.add(callback);
         } else {
            // Captured under the lock so the callback gets the result that ended registration.
            ref = result;
         }
      }
      if (ref != null) {
         // Notify the consumer outside of the synchronized block (in case we're on the thread that setResult() was
         // also called from). At this point, the result has already been set, so there's no reason to be in the
         // synchronized block anymore.
         callback.accept(ref);
      }
   }

}
