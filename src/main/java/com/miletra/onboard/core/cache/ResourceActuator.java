package com.miletra.onboard.core.cache;

import com.miletra.onboard.core.stats.ResourceStats;

import java.io.File;

/**
 * Interface for the resource downloader and actuator.
 * 
 */
interface ResourceActuator {

	/**
	 * Perform actual download if a resource doesn't exist, or if expired.
	 * This method can block until the resource exists, and may download
	 * files only if this resource is a primary handler for this resource 
	 * in particular class loader, or if the resource itself is a primary for
	 * this class loader.
	 * @throws Exception Download errors or synchronization issues.
	 */
	void maybeDownload() throws Exception;
	
	/**
	 * Retrieve primary file associated with this resource.
	 * Could block until the result is available.
	 */
	File getPrimaryFile();
	
	/**
	 * Commits download to cache
	 */
	void commit() throws Exception;
	
	/**
	 * Provide content length
	 */
	int getContentLength();
	
	/**
	 * Provide downloaded length
	 */
	int getDownloadedLength();
	
	/**
	 * Indicates that the served resource was different from
	 * the original record, i.e. server download message.
	 */
	boolean isCopiedToCache();
	
	/**
	 * Provide resource file info
	 */
	ResourceFileInfo getFileInfo();
	
	/**
	 * Provide resource stats object
	 */
	ResourceStats getResourceStats();
	
	/**
	 * Checks the resource status
	 */
	void checkStatus();
}
