/*
 * Runs one launch request end to end: it parses the XML descriptor at the parameters' URL, turns
 * it into a launcher descriptor, finds the matching AppType provider, then builds an app cache and
 * an execution from them. If the execution agrees to proceed, resources are downloaded and, unless
 * this is a download-only run, the execution is prepared, run and cleaned up. Descriptor fields
 * and per-resource download stats go into one builder along the way, so getAppStats gives a full
 * picture only after execute has returned or thrown.
 */
package com.miletra.onboard.core.command;

import com.miletra.onboard.common.util.ExecutionTask;
import com.miletra.onboard.core.app.AppExecution;
import com.miletra.onboard.core.app.AppType;
import com.miletra.onboard.core.app.LauncherDescriptor;
import com.miletra.onboard.core.cache.AppResourceCache;
import com.miletra.onboard.core.stats.AppStats;
import com.miletra.onboard.core.stats.ResourceStats;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.gui.LaunchProgressCallbackEmpty;
import com.miletra.onboard.gui.LaunchProgressCallbackGui;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LaunchAppTask implements ExecutionTask
{
	private static final Logger logger = LoggerFactory.getLogger("LaunchAppTask"); //$NON-NLS-1$

	protected final LauncherEnvironment env;
	protected final LaunchCommand command;
	/**
	 * Filled in steps during execute: the descriptor fields first, then the cancel flag or the
	 * resource stats.
	 */
	private final AppStats.Builder appStatsBuilder;

	public LaunchAppTask(LauncherEnvironment env, LaunchCommand command)
	{
		this.env = env;
		this.command = command;
		this.appStatsBuilder = new AppStats.Builder();
	}

	@Override
	public void execute() throws Exception
	{
		logger.info("{}|Initializing app command", command.getId()); //$NON-NLS-1$

		LaunchParameters parameters = command.getParameters();
		// The parse result and each object built after it are null-checked in turn, and any null
		// stops the launch with an IllegalStateException.
		Document document = env.createDocumentFactory().parse(parameters.getUrl());
		if (document == null)
		{
			throw new IllegalStateException("document is null"); //$NON-NLS-1$
		}

		if (command.canLog())
		{
			logDocument(document);
		}

		LauncherDescriptor descriptor = env.createDescriptor(document);
		if (descriptor == null)
		{
			throw new IllegalStateException("descriptor is null"); //$NON-NLS-1$
		}

		// Recorded before the type is resolved, so these fields are present in the stats even when
		// a later step throws.
		collectAppStatsExceptResources(descriptor);

		String typeId = descriptor.getType();
		AppType type = getType(typeId);
		if (type == null)
		{
			throw new IllegalStateException("unable to resolve type ID: " + typeId); //$NON-NLS-1$
		}

		AppResourceCache cache = env.getCache().createAppCache(descriptor);
		if (cache == null)
		{
			throw new IllegalStateException("cache is null"); //$NON-NLS-1$
		}

		Element root = document.getDocumentElement();

		AppExecution execution = type.createExecution(env, cache, descriptor, command, root);
		if (execution == null)
		{
			throw new IllegalStateException("type execution is null"); //$NON-NLS-1$
		}

		// A cancelled launch returns before the cache is activated or any resource is downloaded,
		// so it records no resource stats.
		if (!execution.shouldProceed())
		{
			logger.info("{}|Launch of {} canceled!", command.getId(), descriptor.getId()); //$NON-NLS-1$
			this.appStatsBuilder.isExecutionCancelledByIWS(true);
			return;
		}

		List<ResourceStats> resourceStatsList = new ArrayList<>();

		// An exact "-iws.nogui" in the extra arguments picks the empty callback; otherwise a GUI
		// callback is built for this descriptor.
		LaunchProgressCallback progressCallback = parameters.contains("-iws.nogui") ? new LaunchProgressCallbackEmpty() : new LaunchProgressCallbackGui(descriptor); //$NON-NLS-1$
		// Activated just before the try, so the outer finally always deactivates it once download
		// has been attempted.
		cache.setActive(true);
		try
		{
			logger.info("{}|Downloading resources", command.getId()); //$NON-NLS-1$
			
			cache.downloadResources(progressCallback, resourceStatsList);
			
			if (parameters.contains("-iws.downloadonly")) //$NON-NLS-1$
			{
				logger.info("{}|Download-only of {} completed!", command.getId(), descriptor.getId()); //$NON-NLS-1$
			}
			else
			{
				// postExecute runs even when preExecute or execute throws, but only after a
				// successful download.
				try
				{
					logger.info("{}|Preparing execution", command.getId()); //$NON-NLS-1$
					execution.preExecute();
					
					logger.info("{}|Executing", command.getId()); //$NON-NLS-1$
					execution.execute();
				}
				finally
				{
					progressCallback.close();
					logger.info("{}|Cleaning up after execution", command.getId()); //$NON-NLS-1$
					execution.postExecute();
				}
			}
		}
		finally
		{
			// closed here too after a download-only run or a failed download
			progressCallback.close();
			cache.setActive(false);
			// Whatever downloadResources added to the list is copied over, even if it failed
			// partway.
			resourceStatsList.forEach(this.appStatsBuilder::addResourceStats);
			logger.info("{}|Completed", command.getId()); //$NON-NLS-1$
		}
	}

	// the stats collected for this command
	public AppStats getAppStats()
	{
		// Built from the builder's current state, so a call made before execute finishes returns
		// partial stats.
		return this.appStatsBuilder.build();
	}

	/**
	 * Writes the DOM as indented XML through a default Transformer; any Throwable is logged and
	 * swallowed, so a logging failure never stops the launch.
	 */
	private void logDocument(Document document)
	{
		try
		{
			DOMSource domSource = new DOMSource(document);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();

			//to make the xml pretty rather than one line
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$

			transformer.transform(domSource, result);

			logger.info("{}|Descriptor contents:\n{}", command.getId(), writer.toString()); //$NON-NLS-1$
		}
		catch (Throwable e)
		{
			logger.error(Integer.toString(command.getId()) + "|Error printing descriptor contents.", e); //$NON-NLS-1$
		}
	}

	/**
	 * Loads the AppType providers afresh on each call and returns the first whose id matches
	 * ignoring case, or null if none does; a null typeId matches nothing and so yields null.
	 */
	private AppType getType(String typeId)
	{
		ServiceLoader<AppType> loader = ServiceLoader.load(AppType.class);
		for (AppType type : loader)
		{
			if (type.getId().equalsIgnoreCase(typeId))
			{
				return type;
			}
		}
		return null;
	}

	private void collectAppStatsExceptResources(LauncherDescriptor descriptor)
	{
		this.appStatsBuilder
			.applicationType(descriptor.getType())
			.applicationName(descriptor.getName())
			.applicationID(descriptor.getId())
			.applicationVersion(descriptor.getVersion())
			.applicationCodebase(descriptor.getCodebase());
	}
}
