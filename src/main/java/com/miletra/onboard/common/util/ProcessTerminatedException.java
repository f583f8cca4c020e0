/*
 * Launch failure for an application process that ended early; canRetry is always false for it.
 */
package com.miletra.onboard.common.util;

public class ProcessTerminatedException extends LaunchException {

   public ProcessTerminatedException(String message) {
      super(message, false, null);
   }

}
