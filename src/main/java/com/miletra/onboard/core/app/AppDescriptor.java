/*
 * Read-only view of an application's identity, version, codebase and resources, including the
 * resources used as icon and splash screen.
 */
package com.miletra.onboard.core.app;

import java.util.Collection;

public interface AppDescriptor {

   public String getId();

   public String getName();

   public String getVersion();

   public String getCodebase();

   public Collection<AppResource> getResources();

   public AppResource getIcon();

   public AppResource getSplashScreen();

}
