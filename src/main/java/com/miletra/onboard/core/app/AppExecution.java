/*
 * Steps for launching one application, plus a check on whether launching should go ahead.
 */
package com.miletra.onboard.core.app;

public interface AppExecution {

   public boolean shouldProceed();

   public void preExecute() throws Exception;

   public void execute() throws Exception;

   public void postExecute() throws Exception;

}
