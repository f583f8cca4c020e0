/*
 * Extends AppDescriptor with a type string that each descriptor reports.
 */
package com.miletra.onboard.core.app;

public interface LauncherDescriptor extends AppDescriptor
{
  public String getType();
}
