/*
 * Joins several futures into one that completes once every delegate has reported. It is also its
 * own result, so validating it validates each collected delegate result in turn and throws the
 * first failure.
 */
package com.miletra.onboard.common.util;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskFutureList extends AbstractTaskFuture implements TaskResult {

   /**
    * Uses a concurrent list because delegate callbacks may add results from other threads while
    * validate iterates.
    */
   private final Collection<TaskResult> resultList = new CopyOnWriteArrayList<>();
   private final AtomicInteger remaining;

   public TaskFutureList(Collection<TaskFuture> delegateList) {
      // The counter starts at the delegate count, and each callback decrements it. Whichever
      // report reaches zero sets the result, so with three delegates the third report completes
      // the list.
      this.remaining = new AtomicInteger(delegateList.size());
      for (TaskFuture taskFuture : delegateList) {
         taskFuture.addCompletionCallback(this::processDelegateResult);
      }
      // No delegate will report, so the list is complete at once.
      if (delegateList.isEmpty()) {
         setResult(this);
      }
   }

   private void processDelegateResult(TaskResult result) {
      resultList.add(result);
      if (remaining.decrementAndGet() == 0) {
         setResult(this);
      }
   }

   @Override
   public void validate() throws Exception {
      // Stops at the first result that throws; the order is the order in which delegates reported,
      // not the input order.
      for (TaskResult taskResult : resultList) {
         taskResult.validate();
      }
   }

}
