/*
 * Checked exception for launch failures that carries a flag telling callers whether the failed
 * launch may be attempted again.
 */
package com.miletra.onboard.common.util;

public class LaunchException extends Exception {

	private static final long serialVersionUID = -1909676140778925720L;
	private final boolean retry;

   public LaunchException(String message, boolean retry, Throwable cause) {
      super(message, cause);
      this.retry = retry;
   }

   public boolean canRetry() {
      return retry;
   }

}
