/*
 * Opens a ResourceTransport for a URL string, or fails with ResourceTransportException.
 */
package com.miletra.onboard.util.comms;

public interface ResourceTransportFactory {
	public ResourceTransport connect(String urlString) throws Exception, ResourceTransportException;
}
