package com.miletra.onboard.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * This is a custom log formatter that provides options to print filename and line number.
 *
 * Beware that this formatter might work much slower than regular non-custom JUL formatters.
 */
public class CustomFormatter extends Formatter {
	/**
	 * Properties are read in the constructor, so a formatter keeps the format it was built with.
	 */
	private static final LogManager logManager = LogManager.getLogManager();

	private static final int NUMBER_OF_PARAMETERS = 9;
	private static final String FORMAT_PROPERTY = "formatter.format";
	private static final String DATE_FORMAT_PROPERTY = "formatter.dateFormat";
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String DEFAULT_FORMAT = "%t %L: %m";

	private static final String[] LOGGING_PACKAGES = { "java.util.logging", "org.slf4j", "sun.util.logging" };
	private static final String[] LOGGING_FILES = { "Debug.java", "Logger.java" };

	private final MessageFormat messageFormat;
	private final DateFormat dateFormat;
	private boolean[] parameterExists;

	/**
	 * Class constructor that takes and parses the format.
	 * <pre>{@code
	 *   %L - Log Level
	 *   %m - Message
	 *   %M - Method Name
	 *   %t - Timestamp
	 *   %c - Full Classname (even if %C is present)
	 *   %T - Thread ID
	 *   %n - Logger Name (name of the log itself)
	 *   %C - Just the Class Simple Name (not full package name)
	 *   %F - Source Filename (java filename and line number where logging method was invoked from)
	 * }</pre>
	 */
	public CustomFormatter() {
		String format = logManager.getProperty(FORMAT_PROPERTY);
		if (format == null || format.trim().length() == 0) {
			format = DEFAULT_FORMAT;
		}

		// The format becomes a MessageFormat pattern, where a literal brace would be read as an
		// argument reference.
		if (format.contains("{") || format.contains("}")) {
			throw new IllegalArgumentException("curly braces not allowed");
		}

		// "%t %L: %m" becomes "{3} {0}: {1}" followed by a newline. Each record always ends with
		// one newline.
		// An apostrophe is doubled, so MessageFormat prints it rather than quoting with it.
		format = format.replace("'", "''")
				.replace("%L", "{0}")
				.replace("%m", "{1}")
				.replace("%M", "{2}")
				.replace("%t", "{3}")
				.replace("%c", "{4}")
				.replace("%T", "{5}")
				.replace("%n", "{6}")
				.replace("%C", "{7}")
				.replace("%F", "{8}") + "\n";

		// This flags which fields are used, so format skips unused work, notably the stack walk
		// for %F.
		parameterExists = new boolean[NUMBER_OF_PARAMETERS];
		for (int i = 0; i < NUMBER_OF_PARAMETERS; i++) {
			parameterExists[i] = format.contains("{" + i + "}");
		}

		messageFormat = new MessageFormat(format);

		String dateFormatString = logManager.getProperty(DATE_FORMAT_PROPERTY);
		if (dateFormatString == null || dateFormatString.trim().length() == 0) {
			dateFormatString = DEFAULT_DATE_FORMAT;
		}

		dateFormat = new SimpleDateFormat(dateFormatString.trim());
	}

	/**
	 * Format log record.
	 */
	@Override
	public String format(LogRecord record) {
		// Unused slots stay null; MessageFormat only reads the indices that the pattern
		// references.
		String[] arguments = new String[NUMBER_OF_PARAMETERS];

		if (parameterExists[0]) {
			arguments[0] = record.getLevel().toString();
		}

		if (parameterExists[1]) {
			String message = record.getMessage();
			// get parameters, if present
			Object[] parameters = record.getParameters();
			if (message != null && parameters != null) {
				for (int i = 0; i < parameters.length; i++) {
					Object param = parameters[i];
					// Parameters are substituted by plain text replacement, with no number or date
					// formatting: "{0} of {1}" with [3, 7] gives "3 of 7". The result is passed as
					// an argument, so braces left in it are not reinterpreted.
					message = message.replace("{" + i + "}", param != null ? param.toString() : "null");
				}
			}
			arguments[1] = message;

			// if we have an exception, print it as well
			Throwable thrown = record.getThrown();
			if (thrown != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);

				thrown.printStackTrace(pw);
				pw.flush();

				// The stack trace goes on its own line after a non-blank message. Otherwise the
				// trace replaces the message.
				if (message != null && message.trim().length() != 0) {
					arguments[1] += "\n" + sw.getBuffer();
				} else {
					arguments[1] = sw.getBuffer().toString();
				}
			}
		}

		if (parameterExists[2]) {
			if (record.getSourceMethodName() != null) {
				arguments[2] = record.getSourceMethodName();
			} else {
				arguments[2] = "?";
			}
		}
		if (parameterExists[3]) {  // DateFormat::format is not thread safe
			Date date = new Date(record.getMillis());
			// One DateFormat is shared by all threads that log through this formatter.
			synchronized (dateFormat) {
				arguments[3] = dateFormat.format(date);
			}
		}

		// %C is derived from the full class name, so the name is fetched when either field is
		// used.
		if (parameterExists[4] || parameterExists[7]) {
			if (record.getSourceClassName() != null) {
				arguments[4] = record.getSourceClassName();
			} else {
				arguments[4] = "?";
			}
		}
		if (parameterExists[5]) {
			arguments[5] = Integer.valueOf(record.getThreadID()).toString();
		}
		if (parameterExists[6]) {
			arguments[6] = record.getLoggerName();
		}
		if (parameterExists[7]) {
			// "com.x.Foo" gives "Foo". A name with no dot, a trailing dot, or "?" is used whole.
			int start = arguments[4].lastIndexOf(".") + 1;
			if (start > 0 && start < arguments[4].length()) {
				arguments[7] = arguments[4].substring(start);
			} else {
				arguments[7] = arguments[4];
			}
		}
		if (parameterExists[8]) {
			arguments[8] = getFilenameLineFormat();
		}

		// MessageFormat::format is not thread safe either
		synchronized (messageFormat) {
			return messageFormat.format(arguments);
		}
	}

	/**
	 * @return filename and line number from the place where the logging method was called.
	 */
	public static String getFilenameLineFormat() {
		final StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
		final StringBuilder sb = new StringBuilder();

		// The innermost frames belong to this call chain itself. After them, frames in logging
		// packages or named Debug.java or Logger.java are also skipped.
		int level = 6; // we start searching from index 6
		// this will skip the logging classes from the stacktrace
		for (; level < stacktrace.length; level++) {
			boolean loggingClassFound = false;
			String className = stacktrace[level].getClassName();

			// check if the package of the class is in the logging packages
			for (String packageName : LOGGING_PACKAGES) {
				if (className.startsWith(packageName)) {
					loggingClassFound = true;
					break;
				}
			}

			if (loggingClassFound) {
				continue; // just move on to next element
			}

			// check that the filename does not contain a logging file name
			String filename = stacktrace[level].getFileName();
			if (filename != null) {
				for (String loggingFile : LOGGING_FILES) {
					if (filename.equals(loggingFile)) {
						loggingClassFound = true;
						break;
					}
				}
			}

			// if no logging file or packages found, then we found it
			if (!loggingClassFound) {
				break;
			}
		}

		// add the filename and line number to the string builder
		if (level < stacktrace.length) {
			sb.append('(');
			sb.append(stacktrace[level].getFileName());
			sb.append(':');
			sb.append(stacktrace[level].getLineNumber());
			sb.append(')');
		}

		return sb.toString();
	}
}
