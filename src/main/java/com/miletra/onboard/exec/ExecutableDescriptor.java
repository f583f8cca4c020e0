package com.miletra.onboard.exec;

import com.miletra.onboard.core.app.AppDescriptor;
import com.miletra.onboard.core.app.AppDescriptorForwarding;
import com.miletra.onboard.core.app.AppResource;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Descriptor for the executable application type.
 */
public class ExecutableDescriptor extends AppDescriptorForwarding {
	
	/** The bundled executable resource. */
	private final AppResource executable;
	
	/** The list of command-line arguments for launching the executable. */
	private final Collection<String> argumentList;

	/**
	 * Instantiates a new executable descriptor.
	 *
	 * @param delegate the delegate base app descriptor
	 * @param executable the bundled executable resource
	 * @param argumentList the list of command-line arguments for launching the executable
	 */
	private ExecutableDescriptor(final AppDescriptor delegate, final AppResource executable, final Collection<String> argumentList) {
		super(delegate);
		this.executable = executable;
		// The read-only wrapper stops callers of getAppArguments from changing the list. It is a
		// view over the builder's list, not a copy, so arguments added to the same builder after
		// build still appear here.
		this.argumentList = Collections.unmodifiableCollection(argumentList);
	}

	/**
	 * Returns the bundled executable resource.
	 *
	 * @return the bundled executable resource
	 */
	public AppResource getExecutable() {
		return executable;
	}
	
	/**
	 * Returns the list of command-line arguments for launching the executable.
	 *
	 * @return the list of command-line arguments for launching the executable
	 */
	public Collection<String> getAppArguments() {
		return argumentList;
	}

	/**
	 * Builder pattern class for creating the executable descriptor.
	 */
	public static class Builder implements ExecutableConstants {
		
		/** The delegate base app descriptor. */
		private AppDescriptor delegate = null;
		
		/** The list of command-line arguments for launching the executable. */
		private Collection<String> argumentList = new LinkedList<>();		

		/**
		 * Assigns the delegate base app descriptor.
		 *
		 * @param delegate the delegate base app descriptor
		 * @return Builder for method chaining
		 */
		public Builder delegate(final AppDescriptor delegate) {
			this.delegate = delegate;
			return this;
		}

		/**
		 * Adds a command-line argument for launching the executable.
		 *
		 * @param argument the command-line argument (one argument per element)
		 * @return Builder for method chaining
		 */
		public Builder argument(final String argument) {
			// Arguments keep the order they were added in, and duplicates are kept.
			argumentList.add(argument);
			return this;
		}
		
		/**
		 * Constructs the executable descriptor.
		 *
		 * @return Executable descriptor
		 */
		public ExecutableDescriptor build() {
			// build needs a delegate, because the executable is looked up among the delegate's
			// resources.
			if(delegate == null) {
				throw new IllegalStateException("delegate is null");
			}
			
			Collection<AppResource> resourceList = delegate.getResources();
			// Only the first resource whose "exec" attribute is true is used, so resource order
			// decides which one runs. Later flagged resources are ignored. With none flagged,
			// build throws.
			AppResource executable = resourceList
									.stream()
									.filter(r -> r.getAttributeAsBoolean(ATTR_EXEC, false))
									.findFirst()
									.orElse(null);
			if(executable == null) {
				throw new IllegalStateException("exec target is not defined");
			}
			
			return new ExecutableDescriptor(delegate, executable, argumentList);
		}
	}
}
