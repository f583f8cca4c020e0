package com.miletra.onboard.exec;

import com.miletra.onboard.common.BitSize;
import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.common.OperatingSystemType;
import com.miletra.onboard.core.app.AppDescriptor;
import com.miletra.onboard.core.app.AppEnvironment;
import com.miletra.onboard.core.app.AppExecution;
import com.miletra.onboard.core.app.AppType;
import com.miletra.onboard.core.cache.AppResourceCache;
import com.miletra.onboard.core.command.LaunchCommand;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory for the executable application type. This is used by onboard as a plugin to construct all of the 
 * classes necessary for executing an executable within the launcher.
 */
public class ExecutableType implements AppType {
	
	/**
	 * Returns the unique ID of the executable app type.
	 */
	@Override
	public String getId() {
		return ExecutableConstants.TYPE_ID;
	}
	
	/**
	 * Constructs an execution for an executable application, building its descriptor from the provided XML element.
	 *
	 * @param environment the current execution context
	 * @param cache the resource cache
	 * @param descriptor the base descriptor for the executable
	 * @param command the launch command from the command-line
	 * @param root the XML element used to configure the type
	 * @return the app execution
	 */
	@Override
	public AppExecution createExecution(final AppEnvironment environment, final AppResourceCache cache, 
							 final AppDescriptor descriptor, final LaunchCommand command, final Element root) {
		
		// The descriptor is built first. When no resource is flagged "exec", the build throws and
		// no execution is created.
		ExecutableDescriptor execDescriptor = createDescriptor(environment, descriptor, root);
		
		return new ExecutableExecution(environment, cache, execDescriptor, command);
	}

	/**
	 * Constructs a executable application descriptor by expanding the delegate with the contents of the provided XML element.
	 *
	 * @param environment the current execution context
	 * @param base the base descriptor to build upon
	 * @param root the XML element for an executable entry from an onboard descriptor
	 * @return the created descriptor for an executable application
	 */
	private ExecutableDescriptor createDescriptor(final AppEnvironment environment, final AppDescriptor base, final Element root) {
		OperatingSystem operatingSystem = environment.getOperatingSystem();
		BitSize environmentBitSize = environment.getEnvironmentBitSize();
		
		ExecutableDescriptor.Builder builder = new ExecutableDescriptor.Builder();
		builder.delegate(base);
		
		// add application arguments
		NodeList appArgList = root.getElementsByTagName(ExecutableConstants.TAG_APP_ARGUMENT);
		// getElementsByTagName matches "argument" elements at any depth below root, in document
		// order, not only direct children.
		if(appArgList != null) {
			int length = appArgList.getLength();
			for(int i=0; i<length; i++) {
				Element element = (Element) appArgList.item(i);
				Node firstChild = element.getFirstChild();
				// Only the first child node is read. An element whose first child is not text has
				// a null value and is skipped.
				String value = firstChild != null ? firstChild.getNodeValue() : null;
				if(value != null) {
					//Verify the os matches when the argument is specified
					if (isValidForOperatingSystem(element, operatingSystem, environmentBitSize)) {
						// Each element gives one argument, so inner spaces are kept. Blank or
						// whitespace-only text adds nothing.
						value = value.trim();
						if(! value.isEmpty()) {
							builder.argument(value);
						}
					}
				}
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Check if the node is targeted for an operating system
	 * 
	 * @param element the target XML element
	 * @param operatingSystem the operating system from the environment
	 * @param environmentBitSize the bitSize from the environment
	 * @return true, if the element's os and/or bitSize attributes are absent or match the environment. Otherwise, false
	 */
	public boolean isValidForOperatingSystem(Element element, OperatingSystem operatingSystem, BitSize environmentBitSize) {
		OperatingSystemType os = null;
		BitSize bs = null;
		
		//Check if os is specified
		String osString = element.getAttribute("os");
		// An absent attribute comes back empty and places no restriction on the operating system.
		if(osString != null && !osString.isEmpty()) {
			os = OperatingSystemType.fromAttribute(osString);
		}
		
		//Check if bit size is specified
		int bsValue = getValueAsInteger(element.getAttribute("bitSize"), 0);
		if(bsValue > 0) {
			bs = BitSize.fromAttribute(bsValue);
		}
		
		// Both the os and the bitSize checks must pass for the argument to be kept.
		return (os == null || os == operatingSystem.getType()) 
				&& (bs == null || bs == environmentBitSize);
	}
	
	/**
	 * Returns the value of the integer or the default value if int value is not specified
	 * 
	 * @param value the integer as a string or null
	 * @param defaultValue the default value to use
	 * @return the value
	 */
	private int getValueAsInteger(String value, int defaultValue) {
		int retVal = defaultValue;
		
		//Check if the value is populated
		if(value != null && !value.isEmpty()) {
			try {
				// Any parse failure, for example "64bit", yields defaultValue.
				retVal = Integer.parseInt(value);
			}
			catch(Exception e) {
				//Silently ignore - return default value
			}
		}
		
		return retVal;
	}
}
