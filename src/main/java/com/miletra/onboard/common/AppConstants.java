/*
 * Shared constants: descriptor element and attribute names, directory and config file names,
 * property keys with a download default, proxy mode names, icon resources and command-line
 * switches. As interface fields they are implicitly public, static and final, so the explicit
 * modifiers add nothing, and any class can read them as AppConstants.NAME.
 */
package com.miletra.onboard.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface AppConstants {
	final static String IWS_VENDOR = "ICE";
	final static String IWS_PRODUCT_NAME = "IWS";
	final static String IWS_APP_ID = "iws";

	/**
	 * String forms of booleans, for code that stores flags as text.
	 */
	final static String TRUE = "true";
	final static String FALSE = "false";

	final static String TAG_ID = "id";
	final static String TAG_NAME = "name";
	final static String TAG_VERSION = "version";
	final static String TAG_CODEBASE = "codebase";
	final static String TAG_RESOURCE = "resource";
	final static String TAG_ICON = "icon";
	final static String TAG_SPLASH_SCREEN = "splash-screen";
	final static String ATTR_OS = "os";
	final static String ATTR_BIT_SIZE = "bitSize";
	final static String ATTR_SHARED = "shared";
	final static String ATTR_UNZIP = "unzip";
	final static String ATTR_URL = "url";
	final static String ATTR_MD5 = "md5";
	final static String ATTR_SHA256 = "sha256";
	final static String ATTR_ID = "id";
	final static String ATTR_VERSION = "version";
	final static String ATTR_MIN_VERSION = "minVersion";
	final static String ATTR_MAX_VERSION = "maxVersion";
	final static String ATTR_IWS_ROOT = "iws-root";
    final static String ATTR_EXEC_PERMISSION = "eperm";
    final static String ATTR_PROGRESS_BAR_BOUNDS = "progress-bar-bounds";
    final static String ATTR_LABEL_COLOR = "label-color";
	final static String ATTR_PROGRESS_LABEL_BOUNDS = "progress-label-bounds";
	final static String ATTR_PROGRESS_LABEL_FONT_SIZE = "progress-label-font-size";
	final static String ATTR_TITLE_LABEL_BOUNDS = "title-label-bounds";
	final static String ATTR_TITLE_LABEL_ALIGNMENT = "title-label-alignment";
	final static String ATTR_TITLE_LABEL_FONT_SIZE = "title-label-font-size";

	/**
	 * Folder names; apps and shared stand apart from the common and runtime pair that is collected
	 * in SPECIAL_APP_DIRS below.
	 */
	final static String DIRECTORY_APPS = "apps";
	final static String DIRECTORY_SHARED = "shared";
    final static String DIRECTORY_COMMON = "common";
	final static String DIRECTORY_LOGS = "logs";
	final static String DIRECTORY_RUNTIME = "runtime";
	/**
	 * Wrapped as unmodifiable, so adding to or removing from it throws
	 * UnsupportedOperationException; it holds exactly the common and runtime names.
	 */
	final static Set<String> SPECIAL_APP_DIRS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList(DIRECTORY_COMMON, DIRECTORY_RUNTIME)));

	/**
	 * Relative paths that all sit in a config folder, unlike APP_INFO_RESOURCE and the icon names,
	 * which start with a slash.
	 */
	final static String KEYSTORE_FILE = "config/iws_cacerts";
	final static String CONFIG_FILE = "config/iws.properties";
	final static String IWS_DESCRIPTOR_FILE = "config/iws.xml";
	final static String PENDING_TASKS_DIR = "config/pending-tasks";
	final static String APP_INFO_RESOURCE = "/app_info.properties";
	final static String APP_INFO_OVERRIDE_FILE = "config/app_info.properties";
	final static String DS_STORE_FILE = ".DS_Store";

	final static String PROP_MAX_DOWNLOADS = "onboard.max.downloads";
	/**
	 * Value to pair with PROP_MAX_DOWNLOADS, fitting the getInt(name, default) overload of
	 * AppProperties.
	 */
	final static int DEFAULT_MAX_DOWNLOADS = 4;
	final static String PROP_USER_AGENT = "onboard.user.agent";

	final static String PROP_RUNTIME_BIT_SIZE = "onboard.runtime.bit.size";

	final static long LAUCHER_TASK_FINISH_TIMEOUT = 1000; // 1 second

	/**
	 * Multiplying a progress fraction by this factor tops it out at 0.98, e.g. 0.5 becomes 0.49.
	 */
	final static double DOWNLOAD_PROGRESS_FACTOR = .98d;

	final static String PROXY_SYSTEM = "system";
	final static String PROXY_DIRECT = "direct";
	final static String PROXY_SERVER = "server";
	final static String PROXY_SCRIPT = "script";
	/**
	 * A bracketed token rather than a fifth mode name.
	 */
	final static String PROXY_BYPASS_LOCAL = "<local>";

    final static String DEFAULT_ICON_RESOURCE = "/ice.ico";
    final static String DEFAULT_ICON_LARGE_RESOURCE = "/ice.png";
    final static String DELETE_APP_ICON_RESOURCE = "/recycle-icon-32.png";

	// Print Output Prefs
	final static String CFG_PRINT_OUTPUT = "onboard.printoutput";
	final static String CFG_PRINT_SANITIZATION = "onboard.sanitization";

	// iws parameters supplied via command line
	final static String PARAM_SUPPRESS_ARGS = "-iws.noargs";
	final static String PARAM_SUPPRESS_ERRORS = "-iws.nopopup";
	final static String PARAM_SUPPRESS_GUI = "-iws.nogui";
	final static String PARAM_DOWNLOAD_ONLY = "-iws.downloadonly";
}
