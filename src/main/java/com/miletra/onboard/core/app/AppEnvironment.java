/*
 * Gives application executions access to host facts, directories, configuration, properties, a
 * shared thread pool and a factory for process builders. The default method works out the bit size
 * of the runtime to launch from the onboard.runtime.bit.size setting, or from the operating
 * system's own bit size when the setting is Auto.
 */
package com.miletra.onboard.core.app;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.AppProperties;
import com.miletra.onboard.common.BitSize;
import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.common.RuntimeBitSize;
import com.miletra.onboard.environment.CommandLineUtility;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public interface AppEnvironment {

   public OperatingSystem getOperatingSystem();

   public AppDirectories getDirectories();

   public String getIwsVersion();

   public CommandLineUtility getCommandLineUtility();

   public AppConfiguration getConfiguration();

   public AppProperties getProperties();

   public AppProcessBuilder createProcessBuilder();

   public Executor getSharedPool();

   public ExecutorService getSharedPoolAsExecutorService();

   public default BitSize getEnvironmentBitSize() {
      RuntimeBitSize defaultValue = RuntimeBitSize.Auto;
      // The name of Auto serves both as the default passed for onboard.runtime.bit.size and as the
      // fallback handed to fromString.
      String runtimeBitSizeString = getConfiguration().getProperty("onboard.runtime.bit.size", defaultValue.name());
      RuntimeBitSize bitSize = RuntimeBitSize.fromString(runtimeBitSizeString, defaultValue);
      // x32Bit and x64Bit force 32 or 64 bits whatever the operating system reports; only Auto
      // consults getOperatingSystem.
      switch (bitSize) {
         case Auto:
            return getOperatingSystem().getBitSize();
         case x32Bit:
            return BitSize.SIZE_32;
         case x64Bit:
            return BitSize.SIZE_64;
         default:
            // Shouldn't be possible to get here, but defend against this just in case.
            throw new IllegalArgumentException("Unknown runtime bit size: " + bitSize);
      }
   }
}
