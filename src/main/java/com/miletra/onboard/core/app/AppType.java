/*
 * Plugin for one kind of application, identified by id, that creates an execution from a
 * descriptor, a launch command and an XML element.
 */
package com.miletra.onboard.core.app;

import com.miletra.onboard.core.cache.AppResourceCache;
import com.miletra.onboard.core.command.LaunchCommand;

import org.w3c.dom.Element;

public interface AppType {

   public String getId();

   public AppExecution createExecution(AppEnvironment environment, AppResourceCache cache, AppDescriptor descriptor, LaunchCommand command, Element nodeElem);

}
