/*
 * Collects launch settings in memory and turns them into a java.lang.ProcessBuilder only in start,
 * so setters may be called in any order before that. start copies the arguments, environment,
 * directory and redirection, then retries process creation on IOException with growing pauses
 * before giving up.
 */
package com.miletra.onboard.core.app;

import com.miletra.onboard.core.command.LaunchCommand;
import com.miletra.onboard.core.command.LaunchParameters;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppProcessBuilderImpl implements AppProcessBuilder {

   private static final Logger logger = LoggerFactory.getLogger("AppProcessBuilder");

   /**
    * Multiplied by the attempt number, this gives pauses of 500, 1000, 1500 ms and so on between
    * attempts.
    */
   private static final int SLEEP_INTERVAL_FACTOR = 500;
   /**
    * Ten attempts mean nine pauses, 500 × (1+…+9) = 22500 ms in total, before the final failure.
    */
   private static final int MAX_ATTEMPT_COUNT = 10;

   /**
    * The first element is the executable and the rest are its arguments, in the order they were
    * added.
    */
   private final List<String> argList = new LinkedList<>();
   /**
    * Entries are laid over the environment that ProcessBuilder inherits from the current process;
    * a repeated key keeps its last value.
    */
   private final Map<String, String> envMap = new LinkedHashMap<>();

   private File runtimeDir;
   private File outputFile;

   public AppProcessBuilderImpl() {
   }

   @Override
   public AppProcessBuilder commandElement(String commandElement) {
      argList.add(commandElement);
      return this;
   }

   @Override
   public AppProcessBuilder directory(File runtimeDir) {
      this.runtimeDir = runtimeDir;
      return this;
   }

   @Override
   public AppProcessBuilder environment(String key, String value) {
      envMap.put(key, value);
      return this;
   }

   @Override
   public AppProcessBuilder redirectOutput(File outputFile) {
      this.outputFile = outputFile;
      return this;
   }

   @Override
   public AppProcessBuilder log(Logger logger, LaunchCommand command) {
      final LaunchParameters parameters = command.getParameters();
      // The -iws.noargs parameter keeps both the command line and the working directory out of the
      // log.
      if( !parameters.contains( "-iws.noargs" )) {
         StringBuilder args = new StringBuilder();
         for (String arg : argList) {
            args.append(' ').append(arg);
         }
         logger.info("{}|Launching application: {}", command.getId(), args);
         if (runtimeDir != null) {
            logger.info("{}|CWD: {}", command.getId(), runtimeDir);
         }
      }
      return this;
   }

   @Override
   public AppProcess start() throws Exception {
      ProcessBuilder builder = new ProcessBuilder();
      builder.command(argList);
      for (Map.Entry<String, String> entry : envMap.entrySet()) {
         builder.environment().put(entry.getKey(), entry.getValue());
      }
      if (runtimeDir != null) {
         builder.directory(runtimeDir);
      }
      // With a file set, stdout and stderr are merged into it. Without one, output stays piped and
      // the caller must read it.
      if (outputFile != null) {
         // Ensure that the error stream is also redirected to the file
         builder.redirectErrorStream(true);
         // And ensure that the console output is redirected to the file
         builder.redirectOutput(outputFile);
      }

      int attemptCount = 0;
      while (attemptCount < MAX_ATTEMPT_COUNT) {
         try {
            Process process = builder.start();
            return new AppProcessImpl(process);
         } catch (IOException e) {
            // Pre-increment counts this failure; the tenth failure throws with the last
            // IOException as its cause instead of sleeping.
            if (++attemptCount < MAX_ATTEMPT_COUNT) {
               int sleepMillis = attemptCount * SLEEP_INTERVAL_FACTOR;
               logger.error("Unable to start app process, sleeping for {}ms", sleepMillis);
               Thread.sleep(sleepMillis);
            } else {
               logger.error("Unable to start app process, giving up");
               throw new IOException("process could not be created", e);
            }
         }
      }

      // We should never get here, unless something went very wrong.
      throw new IOException("process could not be created");
   }

}
