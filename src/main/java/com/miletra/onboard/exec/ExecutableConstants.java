package com.miletra.onboard.exec;

/**
 * Constants used to support the executable descriptor and execution.
 */
public interface ExecutableConstants {
	
	/** Unique ID of the executable app type. */
	public static final String TYPE_ID = "executable";
	/** XML element tag for the app command-line argument. */
	public static final String TAG_APP_ARGUMENT = "argument";
	/** Resource attribute to tag it as executable. */
	public static final String ATTR_EXEC = "exec";
	/** Attribute to specify the relative path of the executable resource. */
	public static final String ATTR_EXEC_PATH = "executable";
	
	/** Environment variable for the full absolute path of the executable resource. */
	public static final String ENV_PROCESS  = "ice.exec";
	/** Environment variable for the current IWS version. */
	public static final String ENV_IWS_VERSION  = "iws.version";
	/** Environment variable (and system property) for the IWS script path. */
	public static final String ENV_IWS_SCRIPT  = "iws.script";
	
	/** Command-line parameter to specify an environment variable for the executable process. */
	public static final String FWD_ENV_PREFIX = "-IE";
	/** Command-line parameter to specify an argument to pass to the executable process. */
	public static final String FWD_ARG_PREFIX = "-IA";
}
