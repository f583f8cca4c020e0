package com.miletra.onboard.core.app;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * exitValue throws IllegalThreadStateException while the process is still running.
 */
public interface AppProcess {

   public int waitFor() throws InterruptedException;

   public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException;

   public InputStream getInputStream();

   public InputStream getErrorStream();

   public int exitValue() throws IllegalThreadStateException;

}
