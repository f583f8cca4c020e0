/*
 * Settings panel for an application type that loads and saves values through Properties and
 * provides an AWT component.
 */
package com.miletra.onboard.core.app;

import java.awt.Component;
import java.util.Properties;

public interface AppTypeConfigurator {

   public String getLabel();

   public void load(Properties properties) throws Exception;

   public void save(Properties properties) throws Exception;

   public Component getContent();

}
