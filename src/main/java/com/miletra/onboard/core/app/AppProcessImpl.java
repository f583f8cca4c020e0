/*
 * Adapts a running java.lang.Process to AppProcess by forwarding each call, so waiting, exit codes
 * and output streams come straight from the OS process.
 */
package com.miletra.onboard.core.app;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * AppProcess over a started java.lang.Process.
 */
public class AppProcessImpl implements AppProcess {

   private final Process process;

   public AppProcessImpl(Process process) {
      this.process = process;
   }

   @Override
   public int waitFor() throws InterruptedException {
      return process.waitFor();
   }

   @Override
   public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
      // True once the process has ended, false when the timeout passes first.
      return process.waitFor(timeout, unit);
   }

   @Override
   public InputStream getInputStream() {
      return process.getInputStream();
   }

   @Override
   public InputStream getErrorStream() {
      return process.getErrorStream();
   }

   @Override
   public int exitValue() throws IllegalThreadStateException {
      // Throws IllegalThreadStateException while the process is still running.
      return process.exitValue();
   }

}
