/*
 * Opened resource whose headers and body can be read, then closed to release it.
 */
package com.miletra.onboard.util.comms;

import java.io.InputStream;

public interface ResourceTransport {
	public String getHeaderField(String name);
	public InputStream getInputStream() throws Exception;
	public void close();
}
