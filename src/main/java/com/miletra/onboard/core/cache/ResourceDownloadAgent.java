package com.miletra.onboard.core.cache;

import java.io.File;
import java.util.function.BiConsumer;

/**
 * Interface for downloading a resource to a temporary file.
 */
interface ResourceDownloadAgent {

	/**
	 * Download the resource to the given temporary file and return resource metadata.
	 * @param tempFile The temporary file.
	 * @param progressListener The listener to receive progress updates via total bytes/downloaded bytes.
	 * @return Metadata about the resource, i.e. hashes, download attempts, etc.
	 * @throws Exception Implementation specific exceptions to describe error situations.
	 */
	ResourceFileInfo download(File tempFile, BiConsumer<Integer, Integer> progressListener) throws Exception;

	/**
	 * Disconnect any clients being held open.
	 */
	void disconnect();

}
