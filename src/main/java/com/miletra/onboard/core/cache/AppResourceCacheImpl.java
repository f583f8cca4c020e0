package com.miletra.onboard.core.cache;

import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.common.util.TaskResult;
import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.app.LauncherDescriptor;
import com.miletra.onboard.core.command.LaunchProgress;
import com.miletra.onboard.core.command.LaunchProgressCallback;
import com.miletra.onboard.core.stats.ResourceStats;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per descriptor. Handlers are created on first use, one per AppResource, and reused.
 * File maps are committed only after every download has validated.
 */
class AppResourceCacheImpl implements AppResourceCache
{
  private static final Logger logger = LoggerFactory.getLogger("AppResourceCache");

  private final AppResourceCacheCallback callback;

  private final LauncherDescriptor descriptor;
  private final String baseUrl;
  private final ResourceFileMap appCommonFiles;
  private final AppResourceFileMap appVersionFiles;
  private final String appId;
  private final String appVersion;
  private final boolean iws;

  /**
   * Keyed by AppResource equality. Icon and splash handlers stay here too, so
   * notifyResourcesCached also records their files.
   */
  private final Map<AppResource, ResourceHandler> resourceHandlerMap;

  public AppResourceCacheImpl(final AppResourceCacheCallback callback, final LauncherDescriptor descriptor, final String baseUrl, final ResourceFileMap appCommonFiles, final AppResourceFileMap appVersionFiles)
  {
    this.callback = callback;
    this.baseUrl = baseUrl;
    this.descriptor = descriptor;
    this.appCommonFiles = appCommonFiles;
    this.appVersionFiles = appVersionFiles;
    this.appId = descriptor.getId();
    this.appVersion = descriptor.getVersion();
    // This flag only affects isIwsRootResource.
    this.iws = this.appId.equals("iws");
    this.resourceHandlerMap = new ConcurrentHashMap<>();
  }

  @Override
  public void setActive(final boolean active) throws Exception
  {
    if (active)
      this.callback.incrementActiveCount(this.appId, this.appVersion);
    else
      this.callback.decrementActiveCount(this.appId, this.appVersion);
  }

  @Override
  public void downloadResources(final LaunchProgressCallback launchCallback, final List<ResourceStats> resourceStatsList) throws Exception
  {
    if (launchCallback != null)
    {
      final AppResource icon = this.descriptor.getIcon();
      final AppResource splashScreen = this.descriptor.getSplashScreen();
      //Errors fetching the icon and splash screen are logged but don't stop the download of the app resources
      try
      {
        // Arrays.asList accepts null elements; getHandlerList drops them, so a missing icon or
        // splash screen is skipped.
        final Collection<AppResource> resourceList = Arrays.asList(icon, splashScreen);
        final Collection<ResourceHandler> handlerList = getHandlerList(resourceList);
        logHandlers("splash", handlerList);
        downloadResources(handlerList, null);
      }
      catch(Throwable e)
      {
        logger.error("Error downloading special resources", e);
      }

      //Opens the launch window with the icon and splash screen
      launchCallback.open(getResourceFile(icon), getResourceFile(splashScreen));
    }

    // Unlike the icon and splash screen, a failure here propagates, but finished() still runs.
    final Collection<AppResource> resourceList = this.descriptor.getResources();
    final Collection<ResourceHandler> handlerList = getHandlerList(resourceList);
    try
    {
      if (launchCallback != null)
      {
        //Progress is computed on demand from the state of the handlers
        final long now = System.currentTimeMillis();
        // now is taken once, so elapsed in every report counts from the start of the app
        // downloads, not from each poll.
        launchCallback.setProgressSupplier(() -> computeProgress(now, handlerList));
      }
      logHandlers("app", handlerList);
      downloadResources(handlerList, resourceStatsList);

      // Reached only after every handler validated and committed.
      notifyResourcesCached();
    }
    finally
    {
      if (launchCallback != null)
        launchCallback.finished();
    }
  }

  //Logs the resource handlers about to be used
  private void logHandlers(final String type, final Collection<ResourceHandler> handlerList)
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("Initializing ").append(type).append(" resource handlers for ");
    sb.append(this.appId).append(" / ").append(this.appVersion);

    for(final ResourceHandler resourceHandler: handlerList)
      sb.append('\n').append(resourceHandler.toString());

    logger.info(sb.toString());
  }

  //Goes through the content of resources that have content and gets data to display in the download progress
  private LaunchProgress computeProgress(final long startTime, final Collection<ResourceHandler> handlerList)
  {
    // Lengths are summed as int, so the total must stay below Integer.MAX_VALUE (about 2 GiB).
    int knownLength = 0;
    int downloadedLength = 0;
    int knownCount = 0;
    int totalCount = 0;
    int cachedCount = 0;
    for(final ResourceHandler handler: handlerList)
    {
      ++totalCount;
      final int contentLength = handler.getContentLength();
      // A length of zero or less counts as unknown; such handlers add only to totalCount.
      if (contentLength > 0)
      {
        ++knownCount;
        knownLength += contentLength;
        downloadedLength += handler.getDownloadedLength();
      }
      // Handlers not yet copied to cache get checkStatus on every progress poll.
      if (handler.isCopiedToCache())
        ++cachedCount;
      else
        handler.checkStatus();
    }

    int totalLength = knownLength;
    // Example: 3 handlers, 2 known at 100 and 300 bytes; the average is 200, so the total is 600.
    if (knownLength > 0 && knownCount > 0 && knownCount < totalCount)
    {
      //For each resource we have no content-length on we estimate its length will be the average of the known lengths
      final float perResourceAvg = (float)knownLength / knownCount;
      totalLength = Math.round(totalCount * perResourceAvg);
    }

    //Give it 10% overhead for the disk cache copy operation
    final float cacheFudge = totalLength / 10f;
    // Example: total 600 gives a fudge of 60, or 20 per handler; with 1 cached, downloaded gains
    // 20 and the total becomes 660. With no handlers, 0f/0 is NaN and Math.round(NaN) is 0, so the
    // report is 0 of 0.
    final float perResourceCacheFudge = cacheFudge / totalCount;
    downloadedLength += Math.round(cachedCount * perResourceCacheFudge);
    totalLength += Math.round(cacheFudge);

    final long elapsed = System.currentTimeMillis() - startTime;
    return new LaunchProgress(downloadedLength, totalLength, elapsed);
  }

  //The collection that is used to see what has been downloaded and what still needs to be downloaded
  private Collection<ResourceHandler> getHandlerList(final Collection<AppResource> resourceList) throws Exception
  {
    // Keeps the resource order of the input and skips nulls.
    final Collection<ResourceHandler> retVal = new LinkedList<>();
    for(final AppResource resource: resourceList)
    {
      //Can be null for iconResource or splashScreen resources from descriptor object
      if (resource != null)
      {
        final ResourceHandler handler = getResourceHandler(resource);
        retVal.add(handler);
      }
    }
    return retVal;
  }

  private void downloadResources(final Collection<ResourceHandler> handlerList, final List<ResourceStats> resourceStatsList) throws Exception
  {
    // An empty list queues nothing, throws nothing and commits nothing.
    if (!handlerList.isEmpty())
    {
      //Starts the download process and returns the future tasks
      final Collection<TaskFuture> futureList = new LinkedList<>();
      for(final ResourceHandler handler : handlerList)
      {
        // Every download is queued before any waiting starts, so queuing never waits on an earlier
        // download.
        final TaskFuture future = handler.queueDownload();
        futureList.add(future);
      }

      //Create a latch so main thread can wait on the handlers
      final DownloadStatus status = new DownloadStatus();
      // One count per future; countDown is in finally, so await returns even when validate throws.
      final CountDownLatch latch = new CountDownLatch(futureList.size());
      for(final TaskFuture future : futureList)
      {
        future.addCompletionCallback(result -> {
                                                  try { result.validate(); }
                                                  catch(Throwable e) { status.collectError(e); }
                                                  finally { latch.countDown(); } });
      }

      //Wait for all downloads to be completed
      latch.await();

      //Collect the per-resource stats if requested
      if (resourceStatsList != null)
      {
        // Stats are gathered before errors are thrown, so they are recorded for failed downloads
        // too. No handler is committed unless all of them succeeded.
        handlerList.forEach(handler -> resourceStatsList.add(handler.getResourceStats()));
      }

      //Throw any error(s) collected
      status.validate();

      //Okay to commit to disk
      for(final ResourceHandler handler : handlerList)
        handler.commit();
    }
  }

  //Returns the file related to a resource in the descriptor
  @Override
  public File getResourceFile(final AppResource resource) throws Exception
  {
    File retVal = null;
    //Resource can be null, e.g. when the descriptor has no icon or splash screen
    if (resource != null)
    {
      final ResourceHandler handler = getResourceHandler(resource);
      // A null handler from the callback is reported, not returned as a null file.
      if (handler != null)
        retVal = handler.getPrimaryFile();
      else
        throw new IllegalStateException("Unexpected resource request: " + resource);
    }
    return retVal;
  }

  //Returns the resourceHandler for the AppResource (resourceHandler is used to download a file)
  private ResourceHandler getResourceHandler(final AppResource resource) throws Exception
  {
    ResourceHandler handler = this.resourceHandlerMap.get(resource);
    if (handler == null)
    {
      //Compute the visibility, then use it in the context the resourceHandler is created from
      final ResourceVisiblity visibility = computeVisibility(resource);
      final ResourceContextImpl context = new ResourceContextImpl(this, resource, visibility);

      handler = this.callback.getResourceHandler(context);
      this.resourceHandlerMap.put(resource, handler);
    }
    return handler;
  }

  /**
   * Shared resources need both id and version and become global; unshared ones with both become
   * appCommon; anything else is appVersion.
   */
  private ResourceVisiblity computeVisibility(final AppResource resource)
  {
    ResourceVisiblity access = ResourceVisiblity.appVersion;
    if (resource.isShared())
    {
      //Must have ID and version to determine access scope
      if (!resource.hasId())
      {
        throw new IllegalStateException("ID not specified for shared resource: " + resource);
      }
      else if (!resource.hasVersion())
      {
        throw new IllegalStateException("Version not specified for shared resource: " + resource);
      }
      else
      {
        access = ResourceVisiblity.global;
      }
    }
    else if (resource.hasId() && resource.hasVersion())
    {
      access = ResourceVisiblity.appCommon;
    }
    return access;
  }

  //Records the cached files and icon path, then commits the file maps
  private void notifyResourcesCached() throws Exception
  {
    logger.info("app resources successfully cached ({} / {})", this.appId, this.appVersion);

    final AppResource iconResource = this.descriptor.getIcon();
    for(final Map.Entry<AppResource, ResourceHandler> entry : this.resourceHandlerMap.entrySet())
    {
      final ResourceHandler resourceHandler = entry.getValue();
      final ResourceFileInfo fileInfo = resourceHandler.getFileInfo();
      // Handlers with no file info add nothing to the map.
      if (fileInfo != null)
        this.appVersionFiles.addFile(fileInfo);

      // Identity comparison: this matches only if getIcon returns the same instance each time it
      // is called.
      if (iconResource == entry.getKey())
      {
        final File primaryFile = resourceHandler.getPrimaryFile();
        if (primaryFile != null)
          this.appVersionFiles.setIconPath(primaryFile.getAbsolutePath());
      }
    }

    // Committed only after every file info and the icon path are recorded.
    this.callback.commitFileMaps(this.appCommonFiles, this.appVersionFiles);
  }

  //Contains all the information that is needed to determine what AppResource should be downloaded
  private static class ResourceContextImpl implements ResourceContext
  {
    /**
     * Reads the app data live from the owning cache rather than copying it.
     */
    private final AppResourceCacheImpl source;
    private final AppResource resource;
    private final ResourceVisiblity visibility;

    public ResourceContextImpl(final AppResourceCacheImpl source, final AppResource resource, final ResourceVisiblity visibility)
    {
      this.source = source;
      this.resource = resource;
      this.visibility = visibility;
    }

    @Override
    public String getAppId()
    {
      return getDescriptor().getId();
    }

    @Override
    public String getAppVersion()
    {
      return getDescriptor().getVersion();
    }

    @Override
    public String getResourceId()
    {
      // A missing or empty id attribute falls back to the resource name.
      String id = this.resource.getAttribute("id");
      if (id == null || id.isEmpty())
        id = this.resource.getName();
      return id;
    }

    @Override
    public String getResourceVersion()
    {
      return this.resource.getAttribute("version");
    }

    @Override
    public LauncherDescriptor getDescriptor()
    {
      return this.source.descriptor;
    }

    @Override
    public ResourceFileMap getSharedFiles(final boolean internal)
    {
      return this.source.callback.getSharedFiles(internal);
    }

    @Override
    public ResourceFileMap getCommonFileMap()
    {
      return this.source.appCommonFiles;
    }

    @Override
    public AppResourceFileMap getVersionFileMap()
    {
      return this.source.appVersionFiles;
    }

    @Override
    public String getBaseUrl()
    {
      return this.source.baseUrl;
    }

    @Override
    public AppResource getResource()
    {
      return this.resource;
    }

    @Override
    public boolean isIwsRootResource()
    {
      // Only resources of app "iws" can be root resources; the attribute defaults to false.
      return this.source.iws && this.resource.getAttributeAsBoolean("iws-root", false);
    }

    @Override
    public ResourceVisiblity getVisibility()
    {
      return this.visibility;
    }

    @Override
    public String toString()
    {
      // String concatenation gives e.g. "lib|null" when there is no version attribute.
      return getResourceId() + '|' + getResourceVersion();
    }
  }

  //Tracks whether any download failed and whether a failure was security related
  private static class DownloadStatus
  {
    private boolean failed = false;
    private boolean securityRelated = false;

    public DownloadStatus()
    {
    }

    /**
     * Synchronized because completion callbacks may run on other threads.
     */
    public synchronized void collectError(final Throwable e)
    {
      this.failed = true;
      final SecurityException se = getSecurityException(e);
      if (se != null)
        this.securityRelated = true;
    }

    /**
     * Walks the cause chain and returns the first SecurityException found, or null.
     */
    public SecurityException getSecurityException(final Throwable e)
    {
      SecurityException retVal = null;
      if (e instanceof SecurityException)
        retVal = (SecurityException)e;
      else
      {
        final Throwable cause = e.getCause();
        if (cause != null)
          retVal = getSecurityException(cause);
      }
      return retVal;
    }

    /**
     * Needs no lock when called after latch.await, since countDown happens-before await returns.
     */
    public void validate() throws Exception
    {
      if (this.failed)
      {
        // A security failure takes precedence: the message is the same even when other resources
        // also failed.
        if (this.securityRelated)
          throw new IllegalStateException("Non-secure URL detected");
        else
          throw new IllegalStateException("Failed to validate one or more resources");
      }
    }
  }
}
