/*
 * LaunchAppTask picks one implementation for a launch, passes it to the resource download and
 * closes it when finished.
 */
package com.miletra.onboard.core.command;

import java.io.File;
import java.util.function.Supplier;

public interface LaunchProgressCallback
{
	void open(File source, File target);

	void setProgressSupplier(Supplier<LaunchProgress> steps);

	void finished();

	void close();
}
