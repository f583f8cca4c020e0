/*
 * Creates threads named from a fixed base plus a running counter, so base "pool" gives "pool-1",
 * then "pool-2".
 */
package com.miletra.onboard.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

   private final String base;
   private final AtomicInteger counter;

   public NamedThreadFactory(String base) {
      this.base = base;
      this.counter = new AtomicInteger();
   }

   @Override
   public Thread newThread(Runnable r) {
      // incrementAndGet keeps numbers unique even when threads are requested concurrently.
      String name = base + '-' + counter.incrementAndGet();
      return new Thread(r, name);
   }

}
