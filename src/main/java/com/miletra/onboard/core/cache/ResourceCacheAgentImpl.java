/*
 * Decides whether the cached copy of a resource is still good, finds compatible cached versions
 * within the resource's declared version range, and installs downloaded content into the cache.
 * Validity combines a local hash check with remote checks delegated to the hash agent, and the
 * cache entry is a single file or an unpacked directory depending on the context. storeInCache
 * replaces any previous content at the target and, for unpacked archives, writes freshly computed
 * hashes back into the given file info.
 */
package com.miletra.onboard.core.cache;

import com.miletra.onboard.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the {@link ResourceCacheAgent} interface.
 */
class ResourceCacheAgentImpl implements ResourceCacheAgent {

	private static final Logger logger = LoggerFactory.getLogger("ResourceCacheAgent");
	
	private final ResolvedResourceContext context;
	private final ResourceHashAgent hashAgent;
	private final ResourceFileMap fileMap;
	
	/**
	 * Constructor.
	 * @param context The current resource context.
	 * @param agent The agent used to perform hash checks on the cached resources.
	 * @param fileMap The cached file map.
	 */
	public ResourceCacheAgentImpl(ResolvedResourceContext context, ResourceHashAgent agent, ResourceFileMap fileMap) {
		this.context = context;
		this.hashAgent = agent;
		this.fileMap = fileMap;
	}
	
	@Override
	public boolean hasValidCacheCopy(final ResourceFileInfo fileInfo) throws Exception {
		boolean retVal = false;
		// A null fileInfo, a missing target or the wrong kind of entry (file vs directory) means
		// no valid copy.
		if (fileInfo != null && context.file.exists() && checkFileType(context.file)) {
			HashResult result = hashAgent.checkLocalHash(context.file, fileInfo);
			// Remote checks run only when the local hash did not mismatch; any final result other
			// than MISMATCH, NONE included, counts as valid.
			if (result != HashResult.MISMATCH) {
				result = hashAgent.checkRemoteHash(fileInfo);
				// Without a remote hash, response headers are checked instead.
				if (result == HashResult.NONE) {
					result = hashAgent.checkRemoteHeaders(fileInfo);
				}
				else if (result == HashResult.MATCH && !context.isDirectory && !context.packedJar) {
					// For plain files, also compare the remote hash with the local one.
					result = hashAgent.checkRemoteVsLocalHash(fileInfo);
				}
			}
			retVal = result != HashResult.MISMATCH;
		}
		else {
			logger.info("{} does not exist locally with an expected state", context.file.getAbsolutePath());
		}
		return retVal;
	}
	
	@Override
	public ResourceFileInfo findAlternateCacheCopy() throws Exception {
		ResourceFileInfo retVal = null;
		// Candidates arrive newest first, so the first whose local hash matches wins; unlike
		// hasValidCacheCopy, a NONE result is not accepted.
		for (final ResourceFileInfo resourceFileInfo : getFileInfosInMinMaxRange()) {
			File f = new File(context.baseDir, resourceFileInfo.getPath());
			try {
        		if (f.exists() && checkFileType(f)) {
        			final HashResult result = hashAgent.checkLocalHash(f, resourceFileInfo);
        			if (result == HashResult.MATCH) {
        				logger.info(
        					"Found cached compatible version for resource: id={}, ver={}", 
        					resourceFileInfo.getId(),
        					resourceFileInfo.getVersion()
        				);
            			retVal = resourceFileInfo;
        				break;
        			}
        		}
			}
			catch (Exception e) {
				// Other resources with same ID might work, so only log the exceptions here.
				logger.error("Error checking existing cached versions: " + resourceFileInfo.getPath());
			}
		}
		return retVal;
	}
	
	/**
	 * Empty unless the resource has an id and a non-empty minVersion or maxVersion; versions
	 * compare as plain strings, so minVersion 1.2 excludes 1.10 because '1' sorts before '2'.
	 */
	private List<ResourceFileInfo> getFileInfosInMinMaxRange() {
		final String id = context.resource.getAttribute("id");
		final String minVer = context.resource.getAttribute("minVersion");
		final String maxVer = context.resource.getAttribute("maxVersion");
		final List<ResourceFileInfo> fileInfos = new LinkedList<>();
		if ((id != null && !id.isEmpty()) && ((minVer != null && !minVer.isEmpty()) || (maxVer != null && !maxVer.isEmpty()))) {
			for (final ResourceFileInfo info : fileMap.getFiles()) {
				if (id.equals(info.getId())) {
					final String ver = info.getVersion();
					if (
						(minVer == null || minVer.compareTo(ver) <= 0) && 
						(maxVer == null || maxVer.compareTo(ver) >= 0)
					) {
						fileInfos.add(info);
					}
				}
			}
		}
		
		// Sorted by version descending, also compared as strings.
		fileInfos.sort((a, b) -> b.getVersion().compareTo(a.getVersion()));
		return fileInfos;
	}
	
	/**
	 * Rejects only a kind mismatch against context.isDirectory; anything else passes.
	 */
	private boolean checkFileType(File file) {
		if (file.isFile() && context.isDirectory) {
			logger.warn("{} is file, directory is expected", file.getPath());
			return false;
		}
		else if (file.isDirectory() && !context.isDirectory) {
			logger.warn("{} is directory, file is expected", file.getPath());
			return false;
		}
		else {
			return true;
		}
	}
	
	@Override
	public void storeInCache(final File tempFile, final ResourceFileInfo fileInfo) throws Exception { 
		logger.info("Caching resource {}", context.resourcePath);
		final long startMillis = System.currentTimeMillis();
		// Old content is removed first, so an unpacked tree keeps no stale files from an earlier
		// version.
		if (context.file.exists()) {
			logger.info("Deleting old cache content: {}", context.file.getAbsolutePath());
			FileUtil.deleteRecursively(context.file);
		}
		context.file.getParentFile().mkdirs();
		// The unpacker is chosen in order: packed jar, then a .7z URL suffix, otherwise a normal
		// zip.
		if (context.unzip) {
    		if (context.packedJar) {
    			// Similar to unpacked zip, but special handling required to pack/unpack.
    			FileUtil.unpackJar(tempFile, context.file);
    		}
    		else if (context.urlString.endsWith(".7z")) {
    			FileUtil.unpackSevenZip(tempFile, context.file);
    		}
    		else {
    			FileUtil.unpackNormalZip(tempFile, context.file);
    		}
			// Hashes for every algorithm are recomputed over the unpacked result, so fileInfo
			// describes the unpacked content rather than the downloaded archive.
			for (final HashAlgorithm alg : HashAlgorithm.values()) {
				final String value = FileUtil.calcHash(context.file, alg, true);
				fileInfo.setHashValue(alg, value);
			}
		}
		else {
			// Plain resources are copied as-is, overwriting the target.
			Files.copy(tempFile.toPath(), context.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final long elapsedMillis = System.currentTimeMillis() - startMillis;
		logger.info("Resource added to cache: {} | {}ms", context.resourcePath, elapsedMillis);
	}
}
