package com.miletra.onboard.exec;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.AppProperties;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.core.app.AppEnvironment;
import com.miletra.onboard.core.app.AppExecutionBase;
import com.miletra.onboard.core.app.AppProcessBuilder;
import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.cache.AppResourceCache;
import com.miletra.onboard.core.command.LaunchCommand;
import com.miletra.onboard.core.command.LaunchParameters;
import com.miletra.onboard.environment.CommandLineUtility;
import com.miletra.onboard.proxy.ProxyManager;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * Launcher for the executable application type.
 */
public class ExecutableExecution extends AppExecutionBase {
	
	/** The descriptor for the executable application. */
	private final ExecutableDescriptor descriptor;

	/**
	 * Instantiates a new executable execution launcher.
	 *
	 * @param environment the current execution context
	 * @param cache the resource cache
	 * @param descriptor the descriptor for the executable application
	 * @param command the launch command from the command-line
	 */
	public ExecutableExecution(final AppEnvironment environment, final AppResourceCache cache, 
							 final ExecutableDescriptor descriptor, final LaunchCommand command) {
		super(environment,cache,command);
		this.descriptor = descriptor;
	}

	/**
	 * Returns the descriptor for the executable application.
	 *
	 * @return the descriptor for the executable application
	 */
	@Override
	protected ExecutableDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Constructs the process builder for running the executable.
	 *
	 * @param builder  the process builder initialized for the executable launcher
	 * @throws Exception  If error occured while building process.
	 */
	@Override
	protected void buildProcess(AppProcessBuilder builder) throws Exception {
		LaunchParameters parameters = command.getParameters();
		CommandLineUtility commandLineUtility = environment.getCommandLineUtility();
		AppDirectories directories = environment.getDirectories();
		String id = descriptor.getId();
		
		// The command element gets the sanitized path, but ENV_PROCESS gets the raw path.
		String execPath = getPathForResource(descriptor.getExecutable());
		// add the executable in the cache to the environment
		builder.commandElement(commandLineUtility.sanitizeArgument(execPath));
		builder.environment(ExecutableConstants.ENV_PROCESS, execPath);

		// descriptor arguments
		descriptor.getAppArguments().stream()
					.map(this::replaceResourceVariables)
					.map(commandLineUtility::sanitizeArgument)
					.forEach(builder::commandElement);
		
		// start command parameters
		parameters.listWithPrefix(ExecutableConstants.FWD_ARG_PREFIX, true)
					.stream()
					.map(commandLineUtility::sanitizeArgument)
					.forEach(builder::commandElement);

		//Get the list of whitelist hosts
		String hosts = getWhitelistHosts();
		// The variable is set only when getWhitelistHosts returns some hosts. It is not set when
		// allowNonSecure is true or when no hosts are configured.
		if(hosts != null && !hosts.isEmpty()) {
			builder.environment("whitelist.hosts", hosts);
		}
		
		// forward proxy parameters
		AppConfiguration config = environment.getConfiguration();
		// Each proxy property becomes an environment variable named after its key.
		Properties props = ProxyManager.getInstance().getProxyParameters(config);
		for(Map.Entry<Object, Object> entry : props.entrySet()) {
			builder.environment(entry.getKey().toString(), entry.getValue().toString());
		}

		// working directory is the app runtime directory
		File runtimeDir = directories.getAppRuntimeDirectory(id);
		// The directory is created before it becomes the working directory. An existing directory
		// is left as is.
		runtimeDir.mkdirs();
		builder.directory(runtimeDir);
		
		// add env variables for the executable from the command line
		for(String entry : parameters.listWithPrefix(ExecutableConstants.FWD_ENV_PREFIX, true)) {
			// Only the first '=' splits the entry, so "A=b=c" gives key A and value "b=c". Entries
			// without '=', or starting with '=', are skipped. An empty value is allowed. These are
			// set after the proxy and whitelist values.
			int index = entry.indexOf('=');
			if(index > 0) {
				String key = entry.substring(0, index);
				String value = entry.substring(index+1);
				builder.environment(key, value);
			}
		}
		
		// include the iws launch script in the environment if it exists as a system property
		String iwsScriptPath = System.getProperty(ExecutableConstants.ENV_IWS_SCRIPT);
		if(iwsScriptPath != null && !iwsScriptPath.isEmpty()) {
			builder.environment(ExecutableConstants.ENV_IWS_SCRIPT, iwsScriptPath);
		}
		
		// include the iws current version that was launched
		builder.environment(ExecutableConstants.ENV_IWS_VERSION, environment.getIwsVersion());
	}
	
	/**
	 * Get the list of white listed hosts
	 * 
	 * @return the list of whitelist hosts
	 */
	private String getWhitelistHosts() {
		String retVal = null;
		AppProperties properties = this.environment.getProperties();
		
		//Check if allowNonSecure is true, then no white list hosts
		if(!properties.getBoolean("allowNonSecure", false)) {
			AppConfiguration config = this.environment.getConfiguration();
			
			String propHosts = properties.getProperty("whitelist.hosts");
			String configHosts = config.getProperty("whitelist.hosts");

			//Check if either hosts are populated
			if((propHosts != null && !propHosts.isEmpty()) 
				&& (configHosts != null && !configHosts.isEmpty())) {
				// Property hosts come first, then configuration hosts, for example "a.com" and
				// "b.com" give "a.com;b.com". Empty strings count as absent.
				retVal = propHosts + ";" + configHosts;
			}
			else if(propHosts != null && !propHosts.isEmpty()) {
				retVal = propHosts;
			}
			else if(configHosts != null && !configHosts.isEmpty()) {
				retVal = configHosts;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Returns the relative path of the provided resource. This is retrieved from the {@link ExecutableConstants#ATTR_EXEC_PATH "executable"} 
	 * attribute.
	 *
	 * @param r the resource to look up
	 * @return the resource's relative path, or null if not defined
	 */
	@Override
	protected String getRelativePathForResource(AppResource r) {
		// Resolved from the "executable" attribute; null when the attribute is absent.
		return r.getAttribute(ExecutableConstants.ATTR_EXEC_PATH);
	}
}
