/*
 * Keeps the launcher-wide state of the resource cache and cleans it up. Per-app common and
 * per-version file maps are loaded once and held in loadedFileMaps. Resource handlers are held in
 * resourceMap and launch counts in activeCountMap, and each of the three maps is guarded by
 * synchronizing on itself. initialize loads the shared file maps that the constructor creates,
 * createAppCache hands each application cache this object as its callback, and commitFileMaps
 * saves the maps afterwards. performGeneralMaintenance runs at most once a day: it deletes app
 * versions left unused for over 30 days, then deletes shared files that no kept version
 * references.
 */
package com.miletra.onboard.core.cache;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.AppConstants;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.core.app.LauncherDescriptor;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher implementation of the application resource cache
 *
 *
 */
public class LauncherResourceCacheImpl implements LauncherResourceCache, ApplicationList, AppResourceCacheCallback {
	/**
	 * Configuration key holding the last maintenance time in epoch milliseconds. A stored value of
	 * 0 is treated as a first launch.
	 */
	private static final String LAST_CLEANUP_TIME_KEY = "ice.onboard.maintenance";
	private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);
	/**
	 * 30 days, i.e. 2,592,000,000 ms.
	 */
	private static final long ONE_MONTH = 30 * ONE_DAY;
	
	private static final Logger logger = LoggerFactory.getLogger("LauncherResourceCache");
	
	private final LauncherEnvironment env;
	private final AppResourceCacheFactory appCacheFactory;
	private final ResourceHandlerFactory resourceHandlerFactory;
	private final Function<File, ResourceFileMap> resourceFilesFactory;
	private final Function<File, AppResourceFileMap> appFilesFactory;
	/**
	 * One handler per ResourceKey, shared by every application cache this object creates.
	 */
	private final Map<ResourceKey, ResourceHandler> resourceMap;
	/**
	 * Launch counts keyed by (appId, version) with null resource fields. Entries are created
	 * lazily and never removed, so a finished app stays at 0.
	 */
	private final Map<ResourceKey, AtomicInteger> activeCountMap;
	/**
	 * Version maps use a key with appId and version set. Common maps use a key with a null
	 * version.
	 */
	private final Map<ResourceKey, ResourceFileMap> loadedFileMaps;
	private final AppDirectories directories;
	private final ResourceFileMap internalSharedFiles;
	/**
	 * Null unless directories are split. getSharedFiles and the cleanup code fall back to the
	 * internal map in that case.
	 */
	private final ResourceFileMap externalSharedFiles;
	private long lastCleanupTime;
	
	/**
	 * Constructor
	 */
	public LauncherResourceCacheImpl(LauncherEnvironment env, ExecutorService executor) {
		// Default wiring. The protected constructor lets other factories be supplied.
		this(env, AppResourceCacheImpl :: new, new ResourceHandlerFactoryImpl(env, executor),
				ResourceFileMapImpl :: new, AppResourceFileMapImpl :: new);
	}

	protected LauncherResourceCacheImpl(LauncherEnvironment env, AppResourceCacheFactory appCacheFactory,
			ResourceHandlerFactory resourceHandlerFactory, Function<File, ResourceFileMap> resourceFilesFactory,
			Function<File, AppResourceFileMap> appFilesFactory) {
		this.env = env;
		this.appCacheFactory = appCacheFactory;
		this.resourceHandlerFactory = resourceHandlerFactory;
		this.resourceFilesFactory = resourceFilesFactory;
		this.appFilesFactory = appFilesFactory;
		this.resourceMap = new HashMap<>();
		this.loadedFileMaps = new HashMap<>();
		this.activeCountMap = new HashMap<>();
		this.directories = env.getDirectories();
		// Created here but not loaded until initialize runs.
		this.internalSharedFiles = resourceFilesFactory.apply(directories.getSharedDirectory(true));
		if (directories.isSplitDirectories())
			this.externalSharedFiles = resourceFilesFactory.apply(directories.getSharedDirectory(false));
		else
			this.externalSharedFiles = null;
		
		this.lastCleanupTime = env.getConfiguration().getLong(LAST_CLEANUP_TIME_KEY);
	}
	
	/**
	 * Loads the shared file maps and refreshes the IWS timestamp
	 */
	public void initialize() {
		logger.info("Initializing resource cache");
		try {
			// Any failure here is only logged, so the launcher continues with whatever did load.
			internalSharedFiles.load();
			if (externalSharedFiles != null)
				externalSharedFiles.load();
			
			setIwsTimestamp();
		} catch (Exception e) { logger.error("Error initializing LauncherResourceCacheImpl", e); }		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ApplicationList getApplicationList() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> getApplicationIds() {
		Collection<String> retVal = new LinkedList<>();
		
		// Lists the external apps root. Only entries that are directories count as application
		// ids.
		File appsRootDir = directories.getAppsDirectory(false);
		if (appsRootDir.isDirectory()) {
			for (String appId : listChildNames(appsRootDir)) {
				File appDir = new File(appsRootDir, appId);
				if (appDir.isDirectory()) {
					retVal.add(appId);
				}
			}
		}
		// with split directories the iws app is kept under the internal base
		if (directories.isSplitDirectories() && new File(directories.getAppsDirectory(true), "iws").isDirectory()) {
			// Without split directories, an "iws" directory is already found by the loop above.
			retVal.add("iws");
		}
		
		// Sorting is lexical, so "app10" comes before "app9".
		return retVal.stream().sorted().collect(Collectors.toList());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<String> getApplicationVersions(String appId) {
		Collection<String> retVal = new LinkedList<>();
		
		// Only "iws" lives under the internal root. Every other app is looked up under the
		// external root.
		File appsRootDir = directories.getAppsDirectory("iws".equals(appId));
		File appDir = new File(appsRootDir, appId);
		if (appDir.isDirectory()) {
			for (String version : listChildNames(appDir)) {
				File versionDir = new File(appDir, version);
				if (versionDir.isDirectory()) {
					// Names in AppConstants.SPECIAL_APP_DIRS are app-level folders, not versions,
					// so they are skipped.
					if (!AppConstants.SPECIAL_APP_DIRS.contains(version)) {
						retVal.add(version);
					}
				} 
			}
		}
		
		return retVal.stream().sorted().collect(Collectors.toList());
	}
	
	private List<String> listChildNames(File dir) {
		// File.list returns null when the path is not a directory or cannot be read. An empty
		// immutable list is returned instead.
		String[] list = dir.list();
		return (list == null || list.length == 0) ? 
				Collections.EMPTY_LIST : Arrays.asList(list);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void performGeneralMaintenance() throws Exception {
		long now = System.currentTimeMillis();
		
		// check the last run time (only run once a day)
		if (now - lastCleanupTime < ONE_DAY) {
			logger.info("Skipping general cache maintenance, last time too recent");
		} else if (lastCleanupTime == 0) {
			// first run
			logger.info("Skipping general cache maintenance, first launch detected");
			// On a first launch only the time is recorded, so the first real cleanup happens at
			// least a day later.
			lastCleanupTime = now;
			AppConfiguration configuration = env.getConfiguration();
			configuration.setProperty(LAST_CLEANUP_TIME_KEY, lastCleanupTime);
			configuration.save();
		} else {
			logger.info("Initiating cache maintenance");
			// If this throws, the time below is not updated and maintenance is tried again on the
			// next call.
			executeMaintenance(now);
			
			lastCleanupTime = now;
			AppConfiguration configuration = env.getConfiguration();
			configuration.setProperty(LAST_CLEANUP_TIME_KEY, lastCleanupTime);
			configuration.save();
		}
	}
	
	private void executeMaintenance(long now) throws Exception {
		// Files referenced by kept versions. Shared entries whose file is not in this set are
		// deleted.
		Set<File> usedResources = new HashSet<>();
		File internalBaseDir = directories.getBaseDirectory(true);
		File externalBaseDir = directories.getBaseDirectory(false);
		
		// usedResources grows across apps. Each app's common files are checked against references
		// collected so far, while the cache-wide shares are checked only after every app has been
		// processed.
		for (String appId : getApplicationIds()) {
			for (String version : getApplicationVersions(appId)) {
				// Loads and caches the map for every version, including ones that are about to be
				// deleted.
				AppResourceFileMap fileMap = getAppVersionFiles(appId, version);
				long lastUsed = fileMap.getLastUsed();
				
				// skip marked and currently used IWS app versions
				boolean isCurrentIwsApp = "iws".equals(appId) && env.getIwsVersion().equals(version);
				// The running IWS version and any launched version are always kept, regardless of
				// age.
				if (isCurrentIwsApp || hasActiveCount(appId, version)) { 
					logger.info("Application '{}' version '{}' in use, skipping.", appId, version);
					collectSharedResources(usedResources, internalBaseDir, externalBaseDir, 
							fileMap, appId, version);
				} else if (now - lastUsed > ONE_MONTH) {
					// if not marked or in use and older than 30 days, remove.
					logger.info("Application '{}' version '{}' was not used for more than 30 days, "
							+ "removing: {}", appId, version, lastUsed);
					// Example: lastUsed 31 days ago exceeds ONE_MONTH. The version is deleted, and
					// its files are not added to usedResources, so shared files only it used
					// become removable below.
					deleteResources(appId, version);
				} else {
					// keep shared resources referenced by this version
					logger.info("Application '{}' version '{}' used recently, skipping: {}", appId, 
							version, lastUsed);
					collectSharedResources(usedResources, internalBaseDir, externalBaseDir, 
							fileMap, appId, version);
				}
			}
		
			// cleanup application-wide shares
			ResourceFileMap appCommonFiles = getAppCommonFiles(appId);
			cleanSharedResources(usedResources, internalBaseDir, externalBaseDir, 
					appCommonFiles, appId);
		}
		
		// cleanup cache-wide shares
		if (directories.tryInternalWriteLock()) {
			// The internal shared area is cleaned only when this process can take the internal
			// write lock.
			cleanSharedResources(usedResources, internalBaseDir, externalBaseDir, 
					internalSharedFiles, "sharedInternal");
		}
		
		if (externalSharedFiles != null)
			cleanSharedResources(usedResources, internalBaseDir, externalBaseDir, 
					externalSharedFiles, "sharedExternal");
	}
	
	private void collectSharedResources(Set<File> usedResources, File internalBaseDir, File externalBaseDir,
			AppResourceFileMap fileMap, String appId, String version) {
		for (ResourceFileInfo fileInfo: fileMap.getFiles()) {
			String path = fileInfo.getPath();
			// Each entry resolves against its own root, so the same path under the internal and
			// external roots gives two distinct files.
			File baseDir = fileInfo.isInternalRoot() ? internalBaseDir : externalBaseDir;
			File file = new File(baseDir, path);
			usedResources.add(file);
			logger.debug("{} is used by {} / {}", file, appId, version);
		}
	}
	
	private void cleanSharedResources(Set<File> usedResources, File internalBaseDir, File externalBaseDir,
			ResourceFileMap fileMap, String source) throws Exception {
		boolean changed = false;
		for (ResourceFileInfo fileInfo: fileMap.getFiles()) {
			String path = fileInfo.getPath();
			File baseDir = fileInfo.isInternalRoot() ? internalBaseDir : externalBaseDir;
			File file = new File(baseDir, path);
			// File.equals compares path names, so a match relies on files being built the same way
			// from base and path as in collectSharedResources.
			if (!usedResources.contains(file)) {
				logger.info("Shared resource '{}' from '{}' has no references, removing", path, source);
				// The map entry is dropped only when the file was really removed. A skipped
				// JAVA_HOME entry stays listed.
				if (deleteSharedResource(file, path)) {
					fileMap.removeFile(path);
					changed = true;
				}
			}
		}
		// The file map is written only if at least one entry was removed.
		if (changed) {
			fileMap.save();
		}
	}
	
	private boolean deleteSharedResource(File file, String path) {
		boolean retVal = false;
		// The resource that is the running Java runtime is never deleted.
		if (LauncherEnvironment.JAVA_HOME.equals(file.getAbsolutePath())) {
			logger.info("Not removing shared resource {}, currently in use", path);
		} else {
			logger.info("Removing shared resource {}", path);
			File parent = file.getParentFile();
			FileUtil.deleteRecursively(file);
			// Climbs upward, deleting each directory left empty, until it reaches one that still
			// has children.
			while (listChildNames(parent).isEmpty()) {
				parent.delete();
				parent = parent.getParentFile();
			}
			
			retVal = true;
		}
		
		return retVal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AppResourceCache createAppCache(LauncherDescriptor descriptor)
		throws Exception {
		
		String appId = descriptor.getId();
		String appVersion = descriptor.getVersion();
		String appName = descriptor.getName();
		String baseUrl = descriptor.getCodebase();
		
		ResourceFileMap appCommonFiles = getAppCommonFiles(appId);
		AppResourceFileMap appVersionFiles = getAppVersionFiles(appId, appVersion);
		// The last-used time and name change only the cached map. They are persisted when the map
		// is saved, for example by commitFileMaps.
		appVersionFiles.setLastUsed(System.currentTimeMillis());
		appVersionFiles.setAppName(appName);
		
		// Passes this object as the callback, so the app cache can obtain handlers, shared maps
		// and commits through it.
		return appCacheFactory.createAppResourceCache(this, descriptor, baseUrl, 
				appCommonFiles, appVersionFiles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AppResourceFileMap getAppVersionFiles(String appId, String appVersion) 
		throws IOException {
		
		// appVersion must be non-null. A null version would produce the common-map key and return
		// the wrong map type.
		return getFileMap(new ResourceKey(appId, appVersion, null, null), 
				() -> directories.getAppDirectory(appId, appVersion),
				appFilesFactory);
	}
	
	private ResourceFileMap getAppCommonFiles(String appId) throws IOException {
		return getFileMap(new ResourceKey(appId, null, null, null), 
				() -> directories.getAppCommonDirectory(appId), resourceFilesFactory);
	}

	private <M extends ResourceFileMap> M getFileMap(ResourceKey key, 
			Supplier<File> resourceDirFactory, Function<File, M> factory) throws IOException {
		M fileMap = null;
		synchronized (loadedFileMaps) {
			// The unchecked cast holds because version keys and common keys never collide, and
			// each key shape is always loaded with the same factory.
			fileMap = (M) loadedFileMaps.get(key);
			if (fileMap == null) {
				File resourceDir = resourceDirFactory.get();
				fileMap = factory.apply(resourceDir);
				// Loading happens inside the lock, so callers for other keys wait too. If load
				// throws, nothing is stored and the next call retries.
				fileMap.load();
				loadedFileMaps.put(key, fileMap);
			}
		}
		
		return fileMap;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteLogs(String appId, String version) throws Exception {
		logger.info("Removing application logs for '{}' ver. {}", appId, version);
		File logsDir = directories.getAppLogsDirectory(appId, version);
		File parent = logsDir.getParentFile();
		
		// Deletes the version's log directory, then the app's log directory once it is empty.
		if (parent.isDirectory()) {
			FileUtil.deleteRecursively(logsDir);
			String[] list = parent.list();
			if (list != null && list.length == 0)
				parent.delete();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteResources(String appId, String version) throws Exception {
		// A launched version is never deleted. Maintenance checks this first, so it does not hit
		// this exception.
		if (hasActiveCount(appId, version)) 
			throw new Exception("Application is active and cannot be deleted.");
		
		logger.info("Removing application resources for '{}' ver. {}", appId, version);
		File versionDir = directories.getAppDirectory(appId, version);
		
		if (versionDir.isDirectory()) {
			FileUtil.deleteRecursively(versionDir);
			// Wait 10 milliseconds for file deletion
			Thread.sleep(10);
			// The versions are listed again after deletion. If none remain, the whole app
			// directory, including common files, is removed.
			Collection<String> versionList = getApplicationVersions(appId);
			if (versionList.isEmpty()) {
				File appDir = versionDir.getParentFile();
				FileUtil.deleteRecursively(appDir);
			}
			// Handlers and file maps remember their files for the life of the process, so those
			// of the deleted files go too, and a later launch fetches the files again.
			Predicate<ResourceKey> deleted = key -> appId.equals(key.appId())
					&& (versionList.isEmpty() || version.equals(key.appVersion()));
			synchronized (resourceMap) {
				resourceMap.keySet().removeIf(deleted);
			}
			synchronized (loadedFileMaps) {
				loadedFileMaps.keySet().removeIf(deleted);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResourceHandler getResourceHandler(ResourceContext context) {
		ResourceKey key = getResourceKey(context);
		ResourceHandler handler = null;
		synchronized (resourceMap) {
			handler = resourceMap.get(key);
			if (handler == null) {
				// The handler is created under the lock, so concurrent callers for one key share a
				// single handler.
				handler = resourceHandlerFactory.createResourceHandler(context);
				resourceMap.put(key, handler);
			}
		}
		
		return handler;
	}

	private ResourceKey getResourceKey(ResourceContext context) {
		ResourceVisiblity visibility = context.getVisibility();
		ResourceKey retVal = null;
		// Global resources are keyed by resource id and version alone, so all apps share them.
		// App-common resources add the appId. Version-scoped resources use appId, app version and
		// resource id, and ignore the resource version.
		switch (visibility) {
		case global:
			retVal = new ResourceKey(null, null, context.getResourceId(), 
					context.getResourceVersion());
			break;
		case appCommon:
			retVal = new ResourceKey(context.getAppId(), null, context.getResourceId(), 
					context.getResourceVersion());
			break;
		default:
			retVal = new ResourceKey(context.getAppId(), context.getAppVersion(), 
					context.getResourceId(), null);
			break;
		}
		
		return retVal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResourceFileMap getSharedFiles(boolean internal) {
		// Without split directories, external requests get the internal map.
		return (internal || externalSharedFiles == null)	? internalSharedFiles : 
				externalSharedFiles;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commitFileMaps(ResourceFileMap commonFiles, AppResourceFileMap versionFiles) 
		throws Exception {
		
		// commit changes in all file maps
		if (directories.tryInternalWriteLock())
			internalSharedFiles.save();
		
		// The external shared map is saved without the lock check the internal one needs. The
		// common map is saved next, then the version map.
		if (externalSharedFiles != null)
			externalSharedFiles.save();
		
		commonFiles.save();
		versionFiles.save();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void incrementActiveCount(String appId, String appVersion) {
		ResourceKey key = new ResourceKey(appId, appVersion, null, null);
		synchronized (activeCountMap) {
			AtomicInteger counter = activeCountMap.get(key);
			if (counter == null) {
				counter = new AtomicInteger(0);
				activeCountMap.put(key, counter);
			}
			// Both the lookup and the increment happen under the map lock, so the AtomicInteger
			// adds no extra safety here.
			counter.incrementAndGet();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void decrementActiveCount(String appId, String appVersion) {
		ResourceKey key = new ResourceKey(appId, appVersion, null, null);
		synchronized (activeCountMap) {
			AtomicInteger counter = activeCountMap.get(key);
			if (counter == null)
				throw new IllegalStateException("Decrementing a counter that does not exist"
						+ ", id=" + appId + ", version=" + appVersion);
			
			int value = counter.decrementAndGet();
			// The counter has already been decremented when this is thrown, so it stays negative.
			// hasActiveCount still treats that as inactive.
			if (value < 0)
				throw new IllegalStateException("Decrementing a counter to negative"
						+ ", id=" + appId + ", version=" + appVersion);
		}
	}
	
	protected boolean hasActiveCount(String appId, String appVersion) {
		ResourceKey key = new ResourceKey(appId, appVersion, null, null);
		synchronized (activeCountMap) {
			AtomicInteger counter = activeCountMap.get(key);
			return (counter != null && counter.get() > 0);
		}
	}
	
	private void setIwsTimestamp() {
		// Without the internal write lock, the IWS map cannot be saved, so the timestamp is not
		// set.
		if (directories.tryInternalWriteLock()) {
			String iwsVersion = env.getIwsVersion();
			long timestamp = System.currentTimeMillis();

			// set timestamp for iws
			try {
				AppResourceFileMap iwsResourceMap = getAppVersionFiles("iws", iwsVersion);
				iwsResourceMap.setLastUsed(timestamp);
				// Saving immediately marks the current IWS version as recently used for later
				// maintenance. Only IOException is caught here, and other exceptions reach the
				// catch in initialize.
				iwsResourceMap.save();
				logger.info("Timestamp set for IWS " + iwsVersion);
			} catch (IOException e) {
				logger.error("Error setting IWS app timestamp", e);
			}
		} else {
			logger.info("Unable to set IWS timestamp, no permissions");
		}
	}
}
