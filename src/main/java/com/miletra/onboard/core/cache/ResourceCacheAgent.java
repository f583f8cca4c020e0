package com.miletra.onboard.core.cache;

import java.io.File;

/**
 * Interface for managing the resource cache and compatible resources.
 */
interface ResourceCacheAgent {

	/**
	 * Check to see if there is a valid copy of the resource in the local cache.
	 * @param fileInfo The information about the most current version of the resource.
	 * @return True if the resource is in the local cache and valid, False otherwise.
	 * @throws Exception Implementation specific exceptions for handling resource cache errors.
	 */
	boolean hasValidCacheCopy(ResourceFileInfo fileInfo) throws Exception;
	
	/**
	 * Checks the local cache for compatible copy of a resource.
	 * @return The file info for a compatible resource if found, null otherwise.
	 * @throws Exception Implementation specific exceptions for handling resource cache errors.
	 */
	ResourceFileInfo findAlternateCacheCopy() throws Exception;
	
	/**
	 * Stores the resource in the local cache using the downloaded temporary file.
	 * @param tempFile The local copy of the resource.
	 * @param fileInfo The information about the most current version of the resource.
	 * @throws Exception Implementation specific exceptions for handling resource cache errors.
	 */
	void storeInCache(final File tempFile, final ResourceFileInfo fileInfo) throws Exception;
	
}
