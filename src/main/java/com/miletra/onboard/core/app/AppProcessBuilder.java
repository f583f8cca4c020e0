package com.miletra.onboard.core.app;

import com.miletra.onboard.core.command.LaunchCommand;

import java.io.File;

import org.slf4j.Logger;

/**
 * Fluent: setters return the builder, and start launches from the accumulated settings.
 */
public interface AppProcessBuilder {

   public AppProcessBuilder commandElement(String commandElement);

   public AppProcessBuilder directory(File runtimeDir);

   public AppProcessBuilder environment(String key, String value);

   public AppProcessBuilder redirectOutput(File outputFile);

   public AppProcessBuilder log(Logger logger, LaunchCommand command);

   public AppProcess start() throws Exception;

}
