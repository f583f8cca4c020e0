package com.miletra.onboard.logging;

import java.io.PrintStream;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Custom handler for the console output.
 */
public class CustomConsoleHandler extends StreamHandler {

	/**
	 * This is read once at class load. Only a case-insensitive "true" enables output, so by
	 * default publish prints nothing.
	 */
	private static final boolean enabled = "true".equalsIgnoreCase(System.getProperty("iws.console.enabled", "false"));

	/**
	 * Constructor.
	 */
	public CustomConsoleHandler() {
		// Set System.out
		setOutputStream(System.out);
	}

	/*
	 * (non-Javadoc)
	 * @see StreamHandler#publish(LogRecord)
	 */
	@Override
	public void publish(LogRecord record) {
		// set out or err
		if (enabled && isLoggable(record)) {
			// publish writes straight to System.out or System.err and flushes each record; the
			// stream set in the constructor is not used here.
			PrintStream out = System.out;
			if (record.getLevel().intValue() > Level.INFO.intValue())
				out = System.err; // levels above info (warning, severe) use err

			try {
				String msg = getFormatter().format(record);
				out.print(msg);
				out.flush();
			} catch (Exception ex) {
				reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			}
		}
	}

	/**
	 * Flushes only: System.out stays open for the rest of the process.
	 */
	@Override
	public void close() {
		flush();
	}
}
