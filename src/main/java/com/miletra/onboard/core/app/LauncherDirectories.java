/*
 * Works out the launcher's directory layout from an internal and an external base directory and
 * decides whether this process may write to the internal one. Both bases are canonicalized so they
 * can be compared, and they feed the apps, shared, per-app and logs paths; only app ID "iws" is
 * placed under the internal base. Write access is settled on the first call to
 * tryInternalWriteLock and cached for the object's lifetime. When the two bases differ, that call
 * takes an OS file lock that is held until JVM shutdown.
 */
package com.miletra.onboard.core.app;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherDirectories implements AppDirectories
{
  private static final Logger logger = LoggerFactory.getLogger("Directories");

  private final File internalBaseDir;

  private final File externalBaseDir;

  private final boolean splitDirectories;
  private final boolean writePermissions;

  /**
   * Null until the first tryInternalWriteLock call and the cached answer afterwards; it is read
   * and written only while holding the lock on this.
   */
  private Boolean hasWriteLock;
  /**
   * Set only by tryFileLock and kept so the shutdown hook can release the lock later.
   */
  private FileLock fileLock;

  public LauncherDirectories(final File internalBaseDir, final File externalBaseDir, final boolean writePermissions) throws Exception
  {
    // Canonical forms make the equality test below hold for paths that are spelled differently but
    // name the same directory, e.g. a/../b and b; they can fail with an I/O error, which the
    // constructor passes on.
    this.internalBaseDir = internalBaseDir.getCanonicalFile();
    this.externalBaseDir = externalBaseDir.getCanonicalFile();
    this.writePermissions = writePermissions;
    this.splitDirectories = !this.internalBaseDir.equals(this.externalBaseDir);
  }

  @Override
  public boolean isSplitDirectories()
  {
    return this.splitDirectories;
  }

  @Override
  public boolean hasInternalWritePermissions()
  {
    return this.writePermissions;
  }

  @Override
  public boolean tryInternalWriteLock()
  {
    boolean retVal = false;
    boolean tried = false;

    synchronized(this)
    {
      // Only the first caller decides, and later calls reuse the cached result, so a failed file
      // lock is never retried on the same object.
      if (this.hasWriteLock == null)
      {
        tried = true;
        if (!this.splitDirectories)
        {
          // A single shared directory needs no file lock, so the write-permission flag alone
          // decides.
          this.hasWriteLock = this.writePermissions;
        }
        else if (this.writePermissions)
        {
          this.hasWriteLock = tryFileLock();
        }
        else
        {
          this.hasWriteLock = Boolean.FALSE;
        }
      }

      retVal = this.hasWriteLock;
    }

    // Logging happens outside the synchronized block and only for the call that made the decision.
    if (tried)
    {
      if (retVal)
        logger.info("Internal write lock was acquired");
      else
        logger.info("Internal write lock was NOT acquired");
    }

    return retVal;
  }

  private boolean tryFileLock()
  {
    boolean retVal = false;
    try
    {
      final File file = new File(this.internalBaseDir, ".iws_lock");
      // An existing lock file is locked as it is: deleting it would let this process lock a new
      // file while another still holds the old one.
      final RandomAccessFile raf = new RandomAccessFile(file, "rw");
      // tryLock returns null instead of blocking when another process holds the lock; the lock
      // lasts only as long as the channel, so raf stays open on success.
      this.fileLock = raf.getChannel().tryLock();
      if (this.fileLock != null)
      {
        retVal = true;
        // At JVM exit the hook releases the lock, closes the file and deletes it; each step's
        // exception is swallowed so the remaining steps still run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                              logger.info("Releasing write lock");
                              try { this.fileLock.release(); } catch(Exception e1) {}
                              try { raf.close(); } catch(Exception e1) {}
                              try { file.delete(); } catch(Exception e1) {}
                          }));
      }
      else
      {
        raf.close();
      }
    }
    catch(Exception e)
    {
      // Any failure while opening or locking the file counts as not acquiring the lock, so the
      // cached answer becomes false.
      logger.error("Exception attempting to acquire write lock", e);
    }
    return retVal;
  }

  @Override
  public File getBaseDirectory(final boolean internal)
  {
    return internal ? this.internalBaseDir : this.externalBaseDir;
  }

  @Override
  public File getAppsDirectory(final boolean internal)
  {
    return new File(getBaseDirectory(internal), "apps");
  }

  @Override
  public File getSharedDirectory(final boolean internal)
  {
    return new File(getBaseDirectory(internal), "shared");
  }

  @Override
  public File getAppDirectory(final String appId, final String version)
  {
    final boolean internal = isInternalApp(appId);
    final File appDir = new File(getAppsDirectory(internal), appId);
    // Resolves to base/apps/appId/version, and the common and runtime directories below sit beside
    // it as siblings under the same app directory.
    return new File(appDir, version);
  }

  @Override
  public File getAppCommonDirectory(final String appId)
  {
    final boolean internal = isInternalApp(appId);
    final File appDir = new File(getAppsDirectory(internal), appId);
    return new File(appDir, "common");
  }

  @Override
  public File getAppRuntimeDirectory(final String appId)
  {
    final boolean internal = isInternalApp(appId);
    final File appDir = new File(getAppsDirectory(internal), appId);
    return new File(appDir, "runtime");
  }

  @Override
  public File getLogsDirectory()
  {
    // Logs always go under the external base, even for the internal app.
    return new File(getBaseDirectory(false), "logs");
  }

  @Override
  public File getAppLogsDirectory(final String appId, final String version)
  {
    final File appLogsDir = new File(getLogsDirectory(), appId);
    return new File(appLogsDir, version);
  }

  private boolean isInternalApp(final String appId)
  {
    // Only the ID "iws" maps to the internal base; every other ID, including null, maps to the
    // external base.
    return "iws".equals(appId);
  }
}
