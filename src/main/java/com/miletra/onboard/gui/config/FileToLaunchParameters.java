/*
 * Turns the absolute path of each given file into launch parameters with
 * LaunchParameters.parseCommand. It hands each result to the consumer given at construction, one
 * call per file, in the collection's iteration order.
 */
package com.miletra.onboard.gui.config;

import com.miletra.onboard.core.command.LaunchParameters;

import java.io.File;
import java.util.Collection;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses files into launch parameters and passes them on to a consumer.
 */
class FileToLaunchParameters  {

    private static final Logger logger = LoggerFactory.getLogger("ConfigTransferHandler");

    private final Consumer<LaunchParameters> followOnConsumer;

    public FileToLaunchParameters(Consumer<LaunchParameters> followOnConsumer) {
        this.followOnConsumer = followOnConsumer;
    }

    public void launchFiles(Collection<File> files) {
        if(!files.isEmpty()) {
            for (File file : files) {
                String path = file.getAbsolutePath();
                logger.info("Launching file from config window: {}", path);
                // The whole absolute path is passed as the command string. An empty collection
                // makes no calls.
                LaunchParameters params = LaunchParameters.parseCommand(path);
                followOnConsumer.accept(params);
            }
        }
    }

}
