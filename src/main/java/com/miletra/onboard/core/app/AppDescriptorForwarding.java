/*
 * Passes each AppDescriptor getter through to a wrapped descriptor, so a subclass overrides only
 * what differs and inherits every other answer unchanged.
 */
package com.miletra.onboard.core.app;

import java.util.Collection;

/**
 * Base for type-specific descriptors: every getter answers the delegate's own value.
 */
public abstract class AppDescriptorForwarding implements AppDescriptor {

   /**
    * Kept as given; the collections and resources returned are the delegate's own objects, not
    * copies made here.
    */
   private final AppDescriptor delegate;

   protected AppDescriptorForwarding(AppDescriptor delegate) {
      this.delegate = delegate;
   }

   @Override
   public String getId() {
      return delegate.getId();
   }

   @Override
   public String getName() {
      return delegate.getName();
   }

   @Override
   public String getVersion() {
      return delegate.getVersion();
   }

   @Override
   public String getCodebase() {
      return delegate.getCodebase();
   }

   @Override
   public Collection<AppResource> getResources() {
      return delegate.getResources();
   }

   @Override
   public AppResource getIcon() {
      return delegate.getIcon();
   }

   @Override
   public AppResource getSplashScreen() {
      return delegate.getSplashScreen();
   }

}
