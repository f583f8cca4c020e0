/*
 * Signals a failed connect; isFatal tells callers whether retrying is pointless, as
 * ResourceTransportFactoryImpl sets it for security, not-found, unknown-host and certificate
 * errors, and clears it after retries run out.
 */
package com.miletra.onboard.util.comms;

public class ResourceTransportException extends Exception {
	private final boolean fatal;

	public ResourceTransportException(boolean fatal, String message, Throwable cause) {
		super(message, cause);
		this.fatal = fatal;
	}

	public ResourceTransportException(boolean fatal, String message) {
		super(message);
		this.fatal = fatal;
	}

	public ResourceTransportException(boolean fatal, Throwable cause) {
		super(cause);
		this.fatal = fatal;
	}

	public boolean isFatal() {
		return fatal;
	}
}
