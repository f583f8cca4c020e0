package com.miletra.onboard.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.stream.Stream;

/**
 * Custom file handler with the ability to delete old log files for the
 * specified application.
 *
 * <p>
 *     This class provides new configuration properties under the prefix
 *     com.miletra.onboard.logging.CustomFileHandler i.e.:
 * </p>
 * <ul>
 *     <li>.logDir</li>         - required property
 *     <li>.maxHistoryDays</li> - optional property, default is 5
 * </ul>
 */
public class CustomFileHandler extends StreamHandler {
	/**
	 * This key is package-visible because LoggingManager rewrites the value before this handler
	 * reads it.
	 */
	static final String LOGDIR_KEY = "com.miletra.onboard.logging.CustomFileHandler.logDir";
	private static final String MAX_HISTORY_KEY = "com.miletra.onboard.logging.CustomFileHandler.maxHistoryDays";
	private static final int DEFAULT_HISTORY_DAYS = 5;

	private String logFolder;

	// 30 days max
	private int maxHistoryDays = DEFAULT_HISTORY_DAYS;

	/**
	 * This is volatile and set to null by close, so a second close returns early.
	 */
	private volatile FileChannel logFileChannel;

	/**
	 * Suffixes 0 through 10 are tried, where 0 means no suffix, before giving up.
	 */
	private static final int MAX_ATTEMPTS = 10;

	/**
	 * Constructor.
	 *
	 * @throws IOException
	 */
	public CustomFileHandler() throws IOException {
		// Configure from LogManager properties
		configure();

		// Open the log file
		openFiles();

		// Delete old log files
		deleteOldFiles(maxHistoryDays);
	}

	// Configure from LogManager properties.
	private void configure() throws IOException {
		LogManager manager = LogManager.getLogManager();

		// Log directory
		String logDirProperty = manager.getProperty(LOGDIR_KEY);
		if ((logDirProperty != null) && !logDirProperty.isEmpty()) {
			logFolder = logDirProperty.trim();
		} else {
			// LogDir property is not initialized!  stop.
			throw new IOException("Log dir property is not initialized");
		}

		// Max History
		String maxHistoryProperty = manager.getProperty(MAX_HISTORY_KEY);
		if ((maxHistoryProperty != null) && !maxHistoryProperty.isEmpty()) {
			try {
				int days = Integer.parseInt(maxHistoryProperty.trim());
				// The value is clamped to 1..30 days: 0 becomes 1 and 45 becomes 30. A non-number
				// keeps the default of 5.
				maxHistoryDays = Math.min(30, Math.max(days, 1));
			} catch (NumberFormatException ne) {
				// If not a number, just move on
			}
		}
	}

	// Opens the log file channel and output stream
	private void openFiles() throws IOException {
		// This temporary manager captures errors reported while the output stream is installed, so
		// that they surface as a constructor failure.
		InitializationErrorManager em = new InitializationErrorManager();
		setErrorManager(em);

		// Create the log folder
		createLogFolderIfNeeded(logFolder);

		int unique = -1;
		FileChannel log;
		do {
			if (++unique > MAX_ATTEMPTS) {
				throw new IOException("Unable to open log file after " + MAX_ATTEMPTS + " attempts!");
			}
			String fileName = buildFileName(logFolder, unique);
			Path filePath = Paths.get(fileName);
			log = null; // reset

			try {
				// CREATE_NEW fails if the file exists. Processes started in the same second then
				// get "iws_<stamp>.1.log", ".2.log", and so on. The stamp is recomputed on every
				// attempt.
				log = FileChannel.open(filePath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
			} catch (IOException ix) {
				// open attempt failed, we'll try again
			}
		} while (log == null);

		logFileChannel = log;
		OutputStream os = Channels.newOutputStream(logFileChannel);
		BufferedOutputStream bos = new BufferedOutputStream(os);
		setOutputStream(bos);

		Exception ex = em.lastException;
		if (ex != null) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			} else if (ex instanceof SecurityException) {
				throw (SecurityException) ex;
			} else {
				throw new IOException("Exception: " + ex);
			}
		}

		// Replace the error manager with something a little more
		// friendly later on when we start accessing this object.
		setErrorManager(new ErrorManager());
	}

	// Create log folder only if it does not exist.
	private static void createLogFolderIfNeeded(String logFolder) throws IOException {
		Path logFolderPath = Paths.get(logFolder);

		// There are two attempts in total, with one random pause between them.
		int retries = 2;
		while (retries-- > 0) {
			try {
				Files.createDirectories(logFolderPath); // will ignore existing directory with no error
				return; // and exit the method silently
			} catch (IOException ioex) {
				if (retries > 0) {
					// don't give up
					waitABit();
				} else {
					throw ioex; // but still rethrow it
				}
			}
		}
	}

	// Wait for a random amount of time from 20 milliseconds to 300 milliseconds.
	private static void waitABit() {
		// The upper bound is exclusive, so the wait is 20 to 300 ms inclusive.
		final int waitTimeMillis = ThreadLocalRandom.current().nextInt(20, 301);
		try {
			Thread.sleep(waitTimeMillis);
		} catch (InterruptedException e) {
			// restore the interrupt flag
			Thread.currentThread().interrupt();
		}
	}

	// Build file name for the specified folder and unique number.
	private static String buildFileName(String logFolder, int unique) {
		String name = logFolder;
		// This avoids a doubled separator when the configured folder already ends with one.
		if (!logFolder.endsWith("/") && !logFolder.endsWith("\\")) {
			name += File.separator;
		}
		name += "iws_" + (new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
		if (unique > 0)
			name += "." + String.valueOf(unique);
		name += ".log";

		return name;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * Handler#publish(LogRecord)
	 */
	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		super.publish(record);
		// Flushing every record keeps the file current if the process exits abruptly, at the cost
		// of one write per record.
		flush();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * Handler#close()
	 */
	@Override
	public synchronized void close() throws SecurityException {
		// super.close flushes and closes the buffered stream before the channel itself is closed.
		super.close();
		if (logFileChannel == null) {
			return;
		}
		try {
			logFileChannel.close();
		} catch (Exception e) {
			// We don't really care that much when we fail to close the file channel
		}
		logFileChannel = null;
	}

	/**
	 * Deletes files which are older than the specified number of days.
	 * @param maxAgeDays number of days to determine the old files, must be zero or a positive value
	 */
	private void deleteOldFiles(int maxAgeDays) {
		try {
			// With 5 days, every entry in the folder last modified more than five days before now
			// is removed, not only iws_ files. This runs after the new file is opened, so that
			// file is never old enough.
			long cutoffTimeSeconds = (ZonedDateTime.now().minusDays(maxAgeDays)).toEpochSecond();

			Path path = Paths.get(logFolder);
			try (Stream<Path> files = Files.list(path)) {
				files.filter(p -> getLastModifiedTime(p).to(TimeUnit.SECONDS) < cutoffTimeSeconds)
						.forEach(CustomFileHandler::delete);
			}
		} catch (IOException e) {
			// We don't want the initialization to fail on some weird errors
			// such as access rights, full disc, a planet alignment, etc. ...
			// Still we need to print it, not just swallow silently, so we print
			// without using the logger.
			System.err.println("Unable to delete old log files: " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	// Returns last modified time for the specified path
	private static FileTime getLastModifiedTime(Path path) {
		FileTime result;
		try {
			result = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS);
		} catch (Exception ex) {
			System.err.println("Unable to get last modified time for " + ((path != null) ? path.toString() : "null"));
			// Instant.MAX makes an unreadable entry never older than the cutoff, so it is kept.
			result = FileTime.from(Instant.MAX); // if we've failed to get timestamp, use biggest possible one.
		}

		return result;
	}

	// Deletes the specified path.
	private static void delete(Path path) {
		try {
			Files.delete(path);
		} catch (Exception ex) {
			System.err.println("Unable to delete old log file: " + ((path != null) ? path.toString() : "null"));
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Only the last reported exception is kept; earlier ones are overwritten.
	 */
	private static class InitializationErrorManager extends ErrorManager {
		Exception lastException;

		/*
		 * (non-Javadoc)
		 * @see
		 * ErrorManager#error(String, Exception, int)
		 */
		@Override
		public void error(String msg, Exception ex, int code) {
			lastException = ex;
		}
	}
}
