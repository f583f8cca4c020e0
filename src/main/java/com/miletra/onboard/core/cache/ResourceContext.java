package com.miletra.onboard.core.cache;

import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.app.LauncherDescriptor;

/**
 * Supplies app and resource identity, the launcher descriptor and the file maps used when
 * resolving and caching a resource.
 */
interface ResourceContext {
	
	/**
	 * @return Id for the app being installed.
	 */
	String getAppId();
	
	/**
	 * @return The version for the app being installed.
	 */
	String getAppVersion();
	
	/**
	 * @return The resource id for the app being installed.
	 */
	String getResourceId();
	
	/**
	 * @return The resource version for the app being installed.
	 */
	String getResourceVersion();
	
	/**
	 * @return The launcher descriptor.
	 */
	LauncherDescriptor getDescriptor();
	
	ResourceFileMap getSharedFiles(boolean internal);
	
	ResourceFileMap getCommonFileMap();
	
	AppResourceFileMap getVersionFileMap();
	
	String getBaseUrl();

	AppResource getResource();
	
	boolean isIwsRootResource();
	
	ResourceVisiblity getVisibility();
	
}
