/*
 * Drives one resolved resource into the local cache. maybeDownload first asks the cache agent for
 * a valid copy, or failing that a compatible alternate version; otherwise it downloads to a
 * temporary file through the download agent, stores it via the cache agent and records the entry
 * in the file map. Progress counts, status flags and a ResourceStats builder are mutable state
 * that the getters, checkStatus and toString read during or after that work. Taking an alternate
 * copy swaps fileInfo and primaryFile to the alternate entry. commit only runs the optional commit
 * task.
 */
package com.miletra.onboard.core.cache;

import com.miletra.onboard.common.util.ExecutionTask;
import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.stats.ResourceStats;
import com.miletra.onboard.core.stats.ResourceStats.Builder;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the {@link ResourceActuator} interface.
 */
class ResourceActuatorDefault implements ResourceActuator {

	private static final Logger logger = LoggerFactory.getLogger("ResourceActuator");
	/**
	 * Minimum gap in milliseconds (one minute) between status pings logged by checkStatus;
	 * progress callbacks also reset the clock.
	 */
	private static final long STATUS_TIMEOUT = 60000;
	
	private final ResolvedResourceContext context;
	private final ResourceFileMap fileMap;
	private final ExecutionTask commitTask;
	private final ResourceCacheAgent cacheAgent;
	private final ResourceDownloadAgent downloadAgent;
	/**
	 * Starts as the context's target file but is replaced when an alternate cached version is
	 * adopted, so getPrimaryFile may then differ from context.file.
	 */
	private File primaryFile;
	/**
	 * Null when the file map has no entry for the resource path; later replaced by the downloaded
	 * or alternate entry.
	 */
	private ResourceFileInfo fileInfo;
	
	/**
	 * Lifecycle flags read by getStatusString, where error outranks every other flag.
	 */
	private boolean error;
	private boolean started;
	private boolean downloaded;
	private boolean copiedToCache;
	private long lastUpdate;
	/**
	 * Byte counts from the download agent; a cache hit sets both to the file length, or to 1 when
	 * the length is zero or the target is not a plain file.
	 */
	private int totalBytes;
	private int downloadedBytes;
	private final Builder resourceStatsBuilder;
	
	/**
	 * Constructor.
	 * 
	 * @param context Current resource context.
	 * @param fileMap Current file hash-map. 
	 * @param commitTask Task to perform on commit.
	 * @param cacheAgent The agent used to handle the resource cache.
	 * @param downloadAgent The agent used to download resource file if required.
	 */
	public ResourceActuatorDefault(
		final ResolvedResourceContext context, 
		final ResourceFileMap fileMap,
		final ExecutionTask commitTask,
		final ResourceCacheAgent cacheAgent,
		final ResourceDownloadAgent downloadAgent
	) {
		this.context = context;
		this.fileMap = fileMap;
		this.commitTask = commitTask;
		this.cacheAgent = cacheAgent;
		this.downloadAgent = downloadAgent;
		this.primaryFile = context.file;
		this.fileInfo = fileMap.getFile(context.resourcePath);
		this.started = false;
		this.lastUpdate = System.currentTimeMillis();
		this.totalBytes = 0;
		this.downloadedBytes = 0;
		// Identifying fields are set once here; download outcome fields are added later by
		// maybeDownload.
		this.resourceStatsBuilder = createResourceStatsBuilder(context);
	}

	@Override
	public ResourceFileInfo getFileInfo() {
		return fileInfo;
	}
	
	@Override
	public File getPrimaryFile() {
		return primaryFile;
	}
	
	@Override
	public void commit() throws Exception {
		if (commitTask != null) {
			commitTask.execute();
		}
	}
	
	@Override
	public int getContentLength() {
		return totalBytes;
	}
	
	@Override
	public int getDownloadedLength() {
		return downloadedBytes;
	}
	
	@Override
	public boolean isCopiedToCache() {
		return copiedToCache;
	}
	
	@Override
	public void checkStatus() {
		final long now = System.currentTimeMillis();
		final long elapsed = now - lastUpdate;
		// Logs only after more than STATUS_TIMEOUT without progress or a ping: a call 61000 ms
		// after the last update logs and resets the clock, one at 59000 ms is silent.
		if (elapsed > STATUS_TIMEOUT) {
			lastUpdate = now;
			final String statusString = getStatusString();
			logger.info("STATUS PING - {}: {} | {}ms", statusString, context.urlString, elapsed);
		}
	}
	
	@Override
	public ResourceStats getResourceStats() {
		return resourceStatsBuilder.build();
	}
	
	@Override
	public void maybeDownload() throws Exception {
		// Only a resource that is not in use takes the full path; an in-use resource is never
		// downloaded, only reported as cached or skipped.
		if (!isResourceInUse()) {
    		final long startTime = System.currentTimeMillis();
    		logger.info("Starting resource {}", context.urlString);
    		try {
    			try {
	        		started = true;
		        	// Passing true lets a compatible alternate version satisfy the request, which
		        	// may switch fileInfo and primaryFile.
		        	if (hasValidCacheCopy(true)) {
		        		logger.info("Using cached copy of {}", context.file);
		        		// Length comes from context.file, not primaryFile, and is clamped to at
		        		// least 1 so a directory or empty file still shows downloaded equal to
		        		// total.
		        		totalBytes = context.file.isFile() ? Math.max(1, (int) context.file.length()) : 1;
		        		downloadedBytes = totalBytes;
		        		copiedToCache = true;
	        			resourceStatsBuilder.isAlreadyInCache(true);
	        			setChecksumInfo(resourceStatsBuilder, fileInfo);
		        	}
		        	else {
		        		logger.info("Queuing download request for {}", context.file);
		        		executeDownload();
		        		// Re-checks without alternates, so only the freshly stored copy at
		        		// context.file counts.
		        		if (!hasValidCacheCopy(false)) {
		        			throw new IllegalStateException("Failed to properly cache resource: " + context.urlString);
		        		}
		        		// Reached only after validation, so the file map gains only entries that
		        		// passed the cache check.
		        		fileMap.addFile(fileInfo);
	        			resourceStatsBuilder.downloadAttempts(fileInfo.getDownloadAttempts());
	        			setChecksumInfo(resourceStatsBuilder, fileInfo);
		        	}
    			}
    			finally {
    				// Runs on success and failure alike, so the download agent is disconnected
    				// before permissions are touched or the error is handled.
    				disconnectAgent();
    			}
    			checkPermissions();
    		}
    		catch (CannotDownloadResource e) {
    			resourceStatsBuilder.downloadError(e.getMessage());
    			error = true;
    			throw e;
    		}
    		catch (Exception e) {
    			resourceStatsBuilder.downloadError(e.getMessage());
    			error = true;
    			throw new IllegalStateException("Error while handling resource: " + context.urlString, e);
    		}
    		final long elapsedTime = System.currentTimeMillis() - startTime;
    		logger.info("Completed resource {} | {} | {}ms", context.urlString, context.file, elapsedTime);
    	}
    	else if (!hasValidCacheCopy(false)) {
    		logger.info("Resource is currently used by IWS, skipping: {}", context.file);
			resourceStatsBuilder.isSkippedBecauseInUse(true);
    	}
    	else {
    		// The resource is in use, so only the current cache copy is checked, not alternate versions.
    		logger.info("Using cached copy of {} (in-use)", context.file);
			resourceStatsBuilder.isAlreadyInCache(true);
			setChecksumInfo(resourceStatsBuilder, fileInfo);
    	}
	}

    /**
     * Exact string comparison of the target's absolute path with LauncherEnvironment.JAVA_HOME.
     */
    private boolean isResourceInUse() {
    	return LauncherEnvironment.JAVA_HOME.equals(context.file.getAbsolutePath());
    }

    private void checkPermissions() {
	    final File file = getPrimaryFile();
	    if (file.isFile() && shouldBeExecutable(file)) {
	    	logger.info("Setting executable flag for " + file.getAbsolutePath());
		    // The result is only logged; a failed setExecutable does not fail the resource.
		    final boolean result = file.setExecutable(true);
		    if (result) {
		    	logger.info("Executable flag succeeded for " + file.getAbsolutePath());
		    }
		    else {
		    	logger.info("Executable flag failed for " + file.getAbsolutePath());
		    }
	    }
    }
    
    /**
     * Executable when the name ends in .sh or the resource has a true eperm attribute; directories
     * never qualify.
     */
    private boolean shouldBeExecutable(File file) {
    	boolean retVal = false;
    	if (file.isFile()) {
    		retVal =
    			file.getName().endsWith(".sh") ||
    			context.resource.getAttributeAsBoolean("eperm", false);
    	}
    	return retVal;
    }
    
	/**
	 * Validates the current fileInfo through the cache agent; with checkAlternatives, a compatible
	 * copy returned by the agent is adopted as fileInfo and primaryFile, resolved under baseDir.
	 */
	private boolean hasValidCacheCopy(boolean checkAlternatives) throws Exception {
		// A null fileInfo counts as no valid copy without consulting the agent.
		boolean retVal =
			fileInfo != null && 
			cacheAgent.hasValidCacheCopy(fileInfo);
		if (checkAlternatives && !retVal) {
			final ResourceFileInfo alternateFileInfo = cacheAgent.findAlternateCacheCopy();
			if (alternateFileInfo != null) {
				fileInfo = alternateFileInfo;
				primaryFile = new File(context.baseDir, alternateFileInfo.getPath());
				retVal = true;
			}
		}
		return retVal;
	}
	
	private void executeDownload() throws Exception {
		// Without a download agent the resource cannot be fetched here; the dedicated exception
		// lets callers tell this apart from other failures.
		if (downloadAgent == null) {
			throw new CannotDownloadResource(context);
		}
		// Fixed name per resource, e.g. name lib.jar gives lib.jar.iws-download in resourceDir.
		final File tempFile = new File(context.resourceDir, context.name + ".iws-download");
		tempFile.deleteOnExit(); // Failsafe in case the finally block doesn't execute.
		try {
			final File dir = tempFile.getParentFile();
			if (!ensureDirectoriesExist(dir)) {
				throw new IllegalStateException("Unable to create directories for temp file: " + dir);
			}
			// The agent fills tempFile and reports progress through updateProgress; this local
			// info shadows the field until it is assigned below.
			final ResourceFileInfo fileInfo = downloadAgent.download(tempFile, this::updateProgress);
			if (fileInfo == null) {
				throw new IllegalStateException("Unknown error downloading to temp file: " + tempFile);
			}
			// Set before storing, so getStatusString reports downloaded while storeInCache runs.
			downloaded = true;
			cacheAgent.storeInCache(tempFile, fileInfo);
			// Assigned only after storeInCache succeeds; for unpacked resources
			// ResourceCacheAgentImpl has also written recomputed hashes into this info.
			this.fileInfo = fileInfo;
			this.copiedToCache = true;
		}
		finally {
			// Removes the temp file whether caching succeeded or not.
			if (tempFile.isFile()) {
				logger.info("Deleting temporary file: {}", tempFile.getAbsolutePath());
				tempFile.delete();
			}
		}
	}
	
	/**
	 * Calls mkdirs up to four times, sleeping 50 ms after each failed call; the final exists check
	 * decides, so a directory that appears meanwhile still counts.
	 */
	private boolean ensureDirectoriesExist(File dir) throws InterruptedException {
		int attempts = 0;
		while (attempts < 4 && !dir.exists()) {
			if (!dir.mkdirs()) {
				Thread.sleep(50);
			}
			attempts++;
		}
		return dir.exists();
	}
	
	/**
	 * Download progress callback; refreshing lastUpdate keeps checkStatus quiet while bytes
	 * arrive.
	 */
	private void updateProgress(int totalBytes, int downloadedBytes) {
		lastUpdate = System.currentTimeMillis();
		this.totalBytes = totalBytes;
		this.downloadedBytes = downloadedBytes;
	}
	
	private void disconnectAgent() {
		if (downloadAgent != null) {
			downloadAgent.disconnect();
		}
	}
	
	@Override
	public String toString() {
		final String status = getStatusString();
		return status + '|' + context.urlString;
	}

	/**
	 * Priority is error, completed, downloaded, started, pending; e.g. a cache hit sets
	 * copiedToCache and reports completed though downloaded stays false.
	 */
	private String getStatusString() {
		return
			error ? "error" :
				copiedToCache ? "completed" :
					downloaded ? "downloaded" :
						started ? "started" :
							"pending";
	}
	
	/**
	 * Local hashes are always recorded; the remote checksum is the first non-blank of server
	 * SHA-256, server MD5, then ETag, and none is recorded when all are blank.
	 */
	private static void setChecksumInfo(Builder resourceStatsBuilder, ResourceFileInfo fileInfo) {
		resourceStatsBuilder
			.localChecksumSHA256(fileInfo.getSha256())
			.localChecksumMD5(fileInfo.getMd5());
		String remoteChecksumValue = fileInfo.getServerSha256();
		if (StringUtil.notBlank(remoteChecksumValue)) {
			resourceStatsBuilder
				.isRemoteChecksumUsed(true)
				.remoteChecksumAlgorithm("SHA256")
				.remoteChecksum(remoteChecksumValue);
		}
		else {
			remoteChecksumValue = fileInfo.getServerMd5();
			if (StringUtil.notBlank(remoteChecksumValue)) {
				resourceStatsBuilder
					.isRemoteChecksumUsed(true)
					.remoteChecksumAlgorithm("MD5")
					.remoteChecksum(remoteChecksumValue);
			}
			else {
				remoteChecksumValue = fileInfo.getETag();
				if (StringUtil.notBlank(remoteChecksumValue)) {
					resourceStatsBuilder
						.isRemoteChecksumUsed(true)
						.remoteChecksumAlgorithm("ETag")
						.remoteChecksum(remoteChecksumValue);
				}
			}
		}
	}

	/**
	 * Id and version go into the stats only when the resource declares them.
	 */
	private static Builder createResourceStatsBuilder(ResolvedResourceContext context) {
		final AppResource resource = context.resource;
		final Builder builder = new ResourceStats.Builder().
				isShared(resource.isShared()).
				resourceURL(context.urlString). 
				resolvedResource(context.resourcePath);
		if (resource.hasId()) {
			builder.resourceID(resource.getAttribute("id"));
		}
		if (resource.hasVersion()) {
			builder.resourceVersion(resource.getAttribute("version"));
		}
		return builder;
	}
	
}
