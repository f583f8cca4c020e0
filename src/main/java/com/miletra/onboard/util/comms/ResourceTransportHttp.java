/*
 * HTTP transport whose close disconnects the underlying HttpURLConnection; any failure there is
 * logged with the connection's URL and swallowed, so close never throws to the caller.
 */
package com.miletra.onboard.util.comms;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResourceTransportHttp extends ResourceTransportUrl<HttpURLConnection> {
	private static final Logger logger = LoggerFactory.getLogger("ResourceTransportHttp");

	public ResourceTransportHttp(HttpURLConnection connection) {
		super(connection);
	}

	@Override
	public void close() {
		try {
			connection.disconnect();
		}
		catch (Throwable ex) {
			String externalForm = connection.getURL().toExternalForm();
			logger.error("Error disconnecting from " + externalForm);
		}
	}
}
