/*
 * Shared launch logic for application types. execute has the subclass fill a process builder, logs
 * it and starts the process, which either echoes its output to the console or writes it to a
 * timestamped log file. postExecute then waits for the process, either fully or for at most 15
 * seconds, and turns a nonzero exit code into ProcessTerminatedException. The process field links
 * execute to postExecute, so they must be called in that order on the same instance.
 */
package com.miletra.onboard.core.app;

import com.miletra.onboard.common.util.ProcessTerminatedException;
import com.miletra.onboard.core.cache.AppResourceCache;
import com.miletra.onboard.core.command.LaunchCommand;
import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppExecutionBase implements AppExecution {

   protected static final Logger logger = LoggerFactory.getLogger("AppExecution");
   protected static final LanguageManager lm = LanguageManager.getInstance();
   /**
    * Passed to FileUtil.deleteFilesOlderThan as the age limit for the application's logs directory
    * before each launch that writes a console log file.
    */
   protected static final int MAX_LOG_AGE_DAYS = 10;
   /**
    * Placeholders take the form ${[name]} or ${[id:version]}; replaceResourceVariables resolves
    * them.
    */
   protected static final String REPLACE_PREFIX = "${[";
   protected static final String REPLACE_SUFFIX = "]}";

   protected final AppEnvironment environment;
   protected final AppResourceCache cache;
   protected final LaunchCommand command;
   /**
    * Read once at construction from onboard.printoutput, defaulting to false; it chooses between
    * console echo and log-file output in both execute and postExecute.
    */
   protected final boolean printOutput;
   /**
    * Set by execute and read by postExecute; if it stays null, postExecute does nothing.
    */
   protected AppProcess process;

   public AppExecutionBase(AppEnvironment environment, AppResourceCache cache, LaunchCommand command) {
      this.environment = environment;
      this.cache = cache;
      this.command = command;
      this.printOutput = environment.getProperties().getBoolean("onboard.printoutput", false);
   }

   public void preExecute() throws Exception {
      // Subclasses may implement as needed.
   }

   @Override
   public void execute() throws Exception {

      AppDirectories directories = environment.getDirectories();

      AppProcessBuilder builder = environment.createProcessBuilder();

      buildProcess(builder);
      // Logging comes after buildProcess so that the complete command line is recorded.
      builder.log(logger,command);
      if (printOutput) {
         process = builder.start();
         logger.info("******** Application output: ********");
         // Each stream is drained on the shared pool, so the child is not stalled by a full pipe;
         // execute returns without waiting for the readers.
         printOutputFromStream(process.getInputStream(), System.out);
         printOutputFromStream(process.getErrorStream(), System.err);
      } else {
         // Determine the file name to write the console output to
         SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
         // For command id abc this builds console-abc-yyyyMMdd.HHmmss.SSS.log; the millisecond
         // stamp keeps repeated launches apart.
         String consoleOutName = new StringBuilder()
                                 .append("console")
                                 .append('-').append(command.getId())
                                 .append('-').append(format.format(new Date(System.currentTimeMillis())))
                                 .append(".log")
                                 .toString();
         logger.info("{}|consoleOutName: {}", command.getId(), consoleOutName);
         AppDescriptor descriptor = getDescriptor();
         String appId = descriptor.getId();
         String appVersion = descriptor.getVersion();
         File logsDir = directories.getAppLogsDirectory(appId, appVersion);
         // The directory must exist before old files are cleaned out and the output file is
         // created inside it.
         logsDir.mkdirs();
         FileUtil.deleteFilesOlderThan(MAX_LOG_AGE_DAYS, logsDir);
         // Both stdout and stderr end up in this file, because AppProcessBuilderImpl merges the
         // error stream whenever an output file is set.
         builder.redirectOutput(new File(logsDir, consoleOutName));
         process = builder.start();
      }
   }

   protected abstract void buildProcess(AppProcessBuilder builder) throws Exception;

   private void printOutputFromStream(final InputStream stream, final PrintStream printStream) {
      environment.getSharedPool().execute(() -> {
         // Reads with the platform default charset until the stream ends, and try-with-resources
         // then closes the reader.
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
               printStream.println(line);
            }
         } catch (Exception e) {
            logger.error("Error reading application output", e);
         }
      });
   }

   @Override
   public void postExecute() throws Exception {
      if (process != null) {
         // Starts at 0, so an interrupted wait or a process still running counts as success.
         int processExitCode = 0;
         if (printOutput) {
            try {
               // Blocks until the application exits; on interrupt the flag is restored and the
               // code stays 0.
               processExitCode = process.waitFor();
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
            }
         } else {
            processExitCode = monitorProcessWithTimeout();
         }

         // Only a nonzero exit raises an error, with the launcher.error.earlytermination message
         // built from the app name and code.
         if (processExitCode != 0) {
            String name = getDescriptor().getName();
            String message = lm.getMessage("launcher.error.earlytermination", name, processExitCode);
            throw new ProcessTerminatedException(message);
         }
      }
   }

   protected abstract AppDescriptor getDescriptor();

   /**
    * Returns the exit code only if the process ends within 15 seconds, otherwise 0. For example,
    * an exit with 1 after 3 s gives 1, and a process still running at 15 s gives 0.
    */
   protected int monitorProcessWithTimeout() {
      // now wait a bit and monitor the process to make sure it started successfully and is running
      int processExitCode = 0;
      boolean exited = false;
      try {
         // wait for the process to exit or the 15 sec time out to elapse
         exited = process.waitFor(15, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         // Restores the interrupt flag; exited stays false, so the method returns 0.
         Thread.currentThread().interrupt();
      }

      // don't expect the process to exit within 15 secs but if it does
      if (exited) {
         logger.info("monitorProcessWithTimeout: application process exit detected");
         try {
            // get the exit code (shouldn't throw IllegalThreadStateException since the process exited)
            processExitCode = process.exitValue();
            logger.info("monitorProcessWithTimeout: application process exit code {}", processExitCode);
         } catch (IllegalThreadStateException e) {
            logger.error("monitorProcessWithTimeout: process finished but the exit code cannot be retrieved");

         }
      }

      return processExitCode;
   }

   @Override
   public boolean shouldProceed() {
      return true;
   }

   protected String replaceResourceVariables(String string) {
      // Resolves the first placeholder and recurses on the text after its suffix, so "a ${[x]} b
      // ${[y]}" has both replaced. The inserted replacement itself is not rescanned. Without a
      // closing "]}" the string is returned unchanged.
      int startIndex = string.indexOf(REPLACE_PREFIX);
      if (startIndex >= 0) {
         int endIndex = string.indexOf(REPLACE_SUFFIX, startIndex);
         if (endIndex > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(string.substring(0, startIndex));
            sb.append(computeReplacement(string.substring(startIndex + REPLACE_PREFIX.length(), endIndex)));
            sb.append(replaceResourceVariables(string.substring(endIndex + REPLACE_SUFFIX.length())));
            string = sb.toString();
         }
      }
      return string;
   }

   protected String computeReplacement(String search) {
      String searchId = null;
      String searchVersion = null;
      // Splits at the first colon only when it is neither first nor last, so "core:2.1" becomes id
      // core and version 2.1, while "lib:" is searched whole.
      int splitIndex = search.indexOf(':');
      if (0 < splitIndex && splitIndex < search.length() - 1) {
         searchId = search.substring(0, splitIndex);
         searchVersion = search.substring(splitIndex + 1);
      }

      for (AppResource r : getDescriptor().getResources()) {
         String version = r.getAttribute("version");
         String id = r.getAttribute("id");
         String name = r.getName();
         boolean match = false;
         // With a version in the search, both the id and the version attribute must match, so
         // resources without a version never match. Without one, the whole text may equal either
         // the id attribute or the resource name.
         if (searchVersion != null && version != null) {
            match = objectEquals(searchId, id) && objectEquals(searchVersion, version);
         } else if (searchVersion == null) {
            match = objectEquals(id, search) || objectEquals(name, search);
         }
         // The first match wins. If there is no match or its path fails, the inner text is
         // returned, so "${[missing]}" becomes "missing".
         if (match) {
            try {
               search = getPathForResource(r);
            } catch (Exception e) {
               logger.error("Error computing variable replacement", e);
            }
            break;
         }
      }
      return search;
   }

   protected String getPathForResource(AppResource r) throws Exception {
      File file = cache.getResourceFile(r);
      // Subclasses override getRelativePathForResource to point inside the cached resource; null
      // or empty keeps the resource file itself.
      String relativePath = getRelativePathForResource(r);
      if (relativePath != null && !relativePath.isEmpty()) {
         file = new File(file, relativePath);
      }
      return file.getAbsolutePath();
   }

   protected String getRelativePathForResource(AppResource r) {
      return null;
   }

   protected boolean objectEquals(Object a, Object b) {
      // Unlike Objects.equals, two nulls are not equal, so a missing id never matches a missing
      // search id.
      return a != null && b != null && a.equals(b);
   }

}
