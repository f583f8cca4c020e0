/*
 * Wraps any URLConnection and passes header and body reads straight through; the type parameter
 * lets the HTTP subclass reach its typed connection for close.
 */
package com.miletra.onboard.util.comms;

import java.io.InputStream;
import java.net.URLConnection;

class ResourceTransportUrl<C extends URLConnection> implements ResourceTransport {
	protected final C connection;

	public ResourceTransportUrl(C connection) {
		this.connection = connection;
	}

	@Override
	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	@Override
	public InputStream getInputStream() throws Exception {
		return connection.getInputStream();
	}

	@Override
	public void close() {
		// nothing to release for non-HTTP connections
	}
}
