package com.miletra.onboard.core.cache;

import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.util.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes and stores resource parameters from AppResource object and application
 * configuration.
 *
 */
class ResolvedResourceContext {
	private static final String IWS_HOST = "${[IWS_HOST]}";
	private static final Logger logger = LoggerFactory.getLogger("ResolvedResourceContext");
	
	/** Original application resource record */
	public final AppResource resource;
	
	/** The actual URL to use for the resource download */
	public final String urlString;
	
	/** Resource name */
	public final String name;
	
	/** Relative resource path (relative to file map) */
	public final String resourcePath;
	
	/**
	 * Flag indicating if this is the internal or external root
	 * (i.e. computer-wide or user-only cache)
	 */
	public final boolean isInternalRoot;
	
	/** Resource file map root directory (either 'apps' or 'shared') */
	public final File baseDir;
	
	/** Resource actual directory ('apps', 'shared' or app name directory) */
	public final File resourceDir;
	
	/** A local resource target file / directory */
	public final File file;
	
	/** Special resource is pack.gz jar file */
	public final boolean packedJar;
	
	/** Special resource is requiring unzipping */
	public final boolean unzip;
	
	/** Resource represents a directory */
	public final boolean isDirectory;
	
	/**
	 * Resolve resource context from resource record, codebase url and file cache parameters
	 * @param baseUrl Application codebase
	 * @param appResource Resource record
	 * @param isInternalRoot is files on internal root
	 * @param baseDir File 'apps' or 'shared' directory
	 * @param resourceDir File actual directory 
	 * @param iwsHostFactory Method to get IWS host string
	 * @return Fully resolved resource context
	 */
	public static ResolvedResourceContext resolve(String baseUrl, AppResource appResource, 
			boolean isInternalRoot, File baseDir, File resourceDir, Supplier<String> iwsHostFactory) {
		String name = appResource.getName();
		
		if (!baseUrl.endsWith("/")) 
			baseUrl = baseUrl + "/";
			
		String urlString = appResource.getAttribute("url");
		if (urlString == null) {
			urlString = baseUrl + name;
		} else if (!FileUtil.startsWithUriInfo(urlString)) {
			urlString = baseUrl + urlString;
		}
		
		// The host supplier is called only when the placeholder appears.
		if (urlString.contains(IWS_HOST)) {
			String iwsHost = iwsHostFactory.get();
			urlString = urlString.replace(IWS_HOST, iwsHost);
		}

		boolean packedJar = false;
		boolean unzip = appResource.getAttributeAsBoolean("unzip", false);
		
		// check for jars with extensions
		if (urlString.endsWith(".pack.gz")) {
			packedJar = true;
			unzip = true;
		} else if (urlString.endsWith(".jar")) {
			if (unzip) {
				urlString = urlString + ".pack.gz";
				packedJar = true;
			}
		}
		
		boolean isDirectory = unzip && !packedJar;
		
		// special case for shared resources
		if (appResource.isShared()) {
			String id = appResource.getAttribute("id");
			String version = appResource.getAttribute("version");
			
			if (id != null && !id.isEmpty() && version != null && !version.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append(id);
				sb.append('-');
				sb.append(version);
				
				if (!isDirectory) {
					int index = urlString.lastIndexOf('.');
					if (index >= 0)
						sb.append(urlString.substring(index));
				}
				
				name = sb.toString();
			} else {
				logger.error("shared resource with invalid ID and/or version: " + urlString);
			}
		}
		
		if (name == null || name.isEmpty()) {
			// Falls back to the last URL segment. Directories drop the archive suffix, so
			// "tools.zip" becomes "tools".
			name = urlString.substring(urlString.lastIndexOf('/') + 1);
			if (isDirectory) {
				if (name.endsWith(".zip"))
					name = name.substring(0, name.length() - ".zip".length());
				else if (name.endsWith(".7z"))
					name = name.substring(0, name.length() - ".7z".length());
			}
		}

		// remove pack.gz extension, package targetFile name should be clean
		if (packedJar) {
			name = removeEnding(name, ".pack.gz");
			name = removeEnding(name, ".gz");
			if (!name.endsWith(".jar"))
				name = name + ".jar";
		}
		
		File file = null;
		// A name of "." makes the resource directory itself the target. The parent becomes
		// resourceDir, and the name becomes the target directory's own name.
		if (".".equals(name)) {
			file = resourceDir;
			resourceDir = resourceDir.getParentFile();
			name = file.getName();
		} else {
			file = new File(resourceDir, name);
		}

		// create resource-relative path. Based on it, the resource record will be
		// connected to the file map.
		Path appPath = Paths.get(file.toURI());
		Path basePath = Paths.get(baseDir.toURI());
		// Rejects names such as "../x" whose normalized path leaves baseDir. For example, baseDir
		// /c/shared and file /c/shared/lib-2.1.jar give "lib-2.1.jar".
		if (!appPath.normalize().startsWith(basePath.normalize()))
			throw new IllegalArgumentException("Resource path is outside of the cache directory: " + name);
		String resourcePath = basePath.relativize(appPath).toString();
		
		return new ResolvedResourceContext(appResource, urlString, name, resourcePath, 
				isInternalRoot, baseDir, resourceDir, file, packedJar, unzip, isDirectory);
	}
	
	private static String removeEnding(String word, String suffix) {
		if (word.endsWith(suffix))
			word = word.substring(0, word.length() - suffix.length());
		return word;
	}
	
	ResolvedResourceContext(AppResource resource,
			String urlString,
			String name, 
			String resourcePath,
			boolean isInternalRoot,
			File baseDir,
			File resourceDir,
			File file,
			boolean packedJar,
			boolean unzip, 
			boolean isDirectory) {
		this.resource = resource;
		this.urlString = urlString;
		this.name = name;
		this.resourcePath = resourcePath;
		this.isInternalRoot = isInternalRoot;
		this.baseDir = baseDir;
		this.resourceDir = resourceDir;
		this.file = file;
		this.packedJar = packedJar;
		this.unzip = unzip;
		this.isDirectory = isDirectory;
	}
}
