package com.miletra.onboard.logging;

import com.miletra.onboard.core.app.AppEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * This class gives the interface to get/set property values and access to
 * the logging properties.
 */
public class LoggingManager {

	private static final String DEFAULT_CONFIGURATION = "/logging.properties";
	private static final LogManager jdkLogManager = LogManager.getLogManager();
	/**
	 * This is created eagerly at class load; getInstance never returns null.
	 */
	private static LoggingManager instance = new LoggingManager();

	private AppEnvironment env;
	private boolean initialized = false;
	private HashSet<Handler> handlersToIgnoreFormatterSetting = new HashSet<>();

	/**
	 * Return singleton instance of this class.
	 */
	public static LoggingManager getInstance() {

		return instance;
	}


	public static void init(AppEnvironment env) {
		// Later calls are ignored, and the first environment stays. Load failures are caught
		// inside, so a failed load is also marked initialized and not retried.
		if (instance.initialized) {
			return;
		}
		instance.initInstance(env);
	}

	/**
	 * Constructor.
	 */
	private LoggingManager() {
	}

	/**
	 * Initializes logging manager instance.
	 */
	private void initInstance(AppEnvironment env) {
		this.env = env;

		// Read configuration properties from the resource.
		readConfigurationFromResource(DEFAULT_CONFIGURATION);

		initialized = true;
	}

	/**
	 * Check log directory setting for the relative path, and if so
	 * convert it to full/absolute path for the iws home directory.
	 * @param properties loaded logging properties
	 */
	private void expandLogFileDirProperty(Properties properties) {
		String logDirProperty = properties.getProperty(CustomFileHandler.LOGDIR_KEY);
		if ((logDirProperty == null) || logDirProperty.isEmpty()) {
			return;
		}

		String logDir = logDirProperty.trim();
		// "%h/logs" becomes the user home followed by "/logs". Any other value is resolved under
		// the base directory.
		if (logDir.startsWith("%h")) {
			logDir = logDir.replace("%h", System.getProperty("user.home"));
		} else if (logDir.startsWith("%t")) {
			logDir = logDir.replace("%t", System.getProperty("java.io.tmpdir"));
		} else if (!new File(logDir).isAbsolute()) {
			String baseDirectory = env.getDirectories().getBaseDirectory(false).getAbsolutePath();
			logDir = baseDirectory + "/" + logDir;
		}
		properties.setProperty(CustomFileHandler.LOGDIR_KEY, logDir);
	}

	/**
	 * Read configuration properties from the specified resource file.
	 * @param resourceName full name of the resource
	 */
	private void readConfigurationFromResource(String resourceName) {
		try {
			// Read from resource
			InputStream resourceStream = LoggingManager.class.getResourceAsStream(resourceName);

			// Load into properties
			Properties properties = new Properties();
			properties.load(resourceStream);
			resourceStream.close();

			// Expand log folder property, if any
			expandLogFileDirProperty(properties);

			// Create name value pairs as properties to give to
			// jdk log manager.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The properties are re-serialized because readConfiguration takes a stream. That call
			// replaces the current JUL configuration, which is why the custom handlers are added
			// afterwards.
			properties.store(baos, null);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(baos.toByteArray());

			// Read configuration properties
			jdkLogManager.readConfiguration(inputStream);
			inputStream.close();

			// Add handlers
			addCustomHandlers(properties);
			// Handlers are added before the formatter pass, so handlers with no root also get
			// CustomFormatter.
			setFormatters();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Adds custom handlers based on loaded properties
	 * @param properties loaded logging properties
	 */
	private void addCustomHandlers(Properties properties) {
		// get the list of properties
		String handlers = properties.getProperty("customhandlers");
		if ((handlers == null) || (handlers.trim().length() == 0)) {
			return;
		}

		String[] handlerArray = handlers.split(" ");
		for (int i = 0; i < handlerArray.length; i++) {
			String handlerName = handlerArray[i].trim();
			String handlerRoot = "";
			int rootNameIndex = handlerName.indexOf("@");

			// if root name is specified, then use it
			if (rootNameIndex > 0) {
				handlerRoot = handlerName.substring(rootNameIndex + 1);
				handlerName = handlerName.substring(0, rootNameIndex);
			}

			try {
				// load the handler class
				Handler handler = (Handler) Class.forName(handlerName).newInstance();

				// create logger (whether it has a name or not)
				LoggerFactory.getLogger(handlerRoot);
				// LogManager.getLogger only finds loggers that already exist. That is why the
				// SLF4J lookup comes first.
				Logger newLogger = jdkLogManager.getLogger(handlerRoot);

				// level from the logger root property, defaulting to info
				Level loggerLevel = getLevelProperty(properties, handlerRoot + ".level", Level.INFO);

				// set the handler level
				loggerLevel = getLevelProperty(properties, handlerName + ".level", loggerLevel);
				handler.setLevel(loggerLevel);

				// set level of the logger if not default logger
				if (handlerRoot.length() > 0) {
					// keep the formatter of this handler
					handlersToIgnoreFormatterSetting.add(handler);

					// see if we have useParentHandlers set
					String sUseParent = properties.getProperty(handlerRoot + ".useParentHandlers");
					if(sUseParent != null){
						// Only the exact value "true" enables parent handlers; any other given
						// value disables them. If the property is absent, the setting is left
						// alone.
						boolean useParent = "true".equals(properties.getProperty( handlerRoot + ".useParentHandlers"));
						newLogger.setUseParentHandlers(useParent);
					}

					for (Map.Entry<Object, Object> entry : properties.entrySet()) {
						String key = entry.getKey().toString();

						// Every property under this root that ends in ".level" sets that logger's
						// level, including the root's own.
						if (key.startsWith(handlerRoot) && key.endsWith(".level")) {
							// substring length to not include the trailing .level
							String loggerPrefix = key.substring(0, key.length() - ".level".length());

							// monstrous hack to get the loggers to show up
							LoggerFactory.getLogger(loggerPrefix);
							java.util.logging.Logger prefixLogger = jdkLogManager.getLogger(loggerPrefix);

							try {
								// A bad level value is printed, and the remaining keys are still
								// applied.
								prefixLogger.setLevel(Level.parse(entry.getValue().toString()));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// add the handler to the custom logger
				newLogger.addHandler(handler);
			} catch (Exception e) {
				// A failure in one handler does not stop the handlers after it.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the custom formatter on all handlers except the ignored ones.
	 */
	private void setFormatters() {
		// One formatter instance is shared by all handlers; it synchronizes its own format state.
		Formatter formatter = new CustomFormatter();

		// Only loggers that exist at this moment get the formatter.
		Enumeration<String> loggerNames = jdkLogManager.getLoggerNames();
		while (loggerNames.hasMoreElements()) {
			String name = loggerNames.nextElement();

			Logger jdkLogger = jdkLogManager.getLogger(name);
			Handler[] handlers = jdkLogger.getHandlers();
			for (Handler handler : handlers) {
				if (!handlersToIgnoreFormatterSetting.contains(handler)) {
					handler.setFormatter(formatter);
				}
			}
		}
	}

	/**
	 * Parses property value, and returns level value.
	 */
	private Level getLevelProperty(Properties logProperties, String name, Level defaultValue) {
		String val = logProperties.getProperty(name);
		if (val == null) {
			return defaultValue;
		}
		try {
			// Level.parse accepts level names and integer values. Anything unparsable falls back
			// to the default.
			return Level.parse(val.trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

}
