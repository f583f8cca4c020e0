package com.miletra.onboard.core.command;

import com.miletra.onboard.util.FileUtil;
import com.miletra.onboard.util.comms.ResourceTransportFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the update descriptor from all sites at once. A primary site's answer is accepted at
 * once. A secondary answer is held until every counted site has answered or PRIMARY_TIMEOUT
 * passes. The callback receives host and content at most once, since every acceptance checks
 * finished under the lock.
 */
class SelfUpdateResolver
{
	private static final Logger logger = LoggerFactory.getLogger("SelfUpdateResolver"); //$NON-NLS-1$

	private class ResultPair
	{
		DescriptorUrl descriptorUrl;
		String result;

		public ResultPair(DescriptorUrl descriptorUrl, String result)
		{
			this.descriptorUrl = descriptorUrl;
			this.result = result;
		}
	};

	private class PrimarySecondaryChecker implements Runnable
	{
		private BiConsumer<String, String> callback;

		public PrimarySecondaryChecker(BiConsumer<String, String> callback)
		{
			this.callback = callback;
		}

		public void run()
		{
			try
			{
				// Each round sleeps the full timeout again before looking for a held secondary
				// answer.
				Thread.sleep(PRIMARY_TIMEOUT); //wait for primary

				boolean res = checkPrimarySecondary(callback); //check if secondary. Primary should be dead by now so take the secondary. 
				if (!res && !isFinished())
				{
					// no secondary result yet - keep waiting for one
					rescheduleMonitor(this);
				}
			}
			catch (InterruptedException ex)
			{
				logger.error("SelfUpdateResolver: secondary monitor exception", ex); //$NON-NLS-1$
			}
		}
	};

	private static final long PRIMARY_TIMEOUT = 5000;

	// for download job
	private final ResourceTransportFactory transportFactory;
	private final Collection<DescriptorUrl> descriptorUrls;
	private final Executor executor;

	private List<ResultPair> secondaryResults;

	private boolean finished;
	private long startTime;
	/**
	 * Starts at the number of sites and drops only when a site returns non-empty content. Failed
	 * or empty fetches never lower it.
	 */
	private AtomicInteger count;

	public SelfUpdateResolver(Executor executor, ResourceTransportFactory transportFactory, Collection<DescriptorUrl> descriptorUrls)
	{
		super();
		this.executor = executor;
		this.transportFactory = transportFactory;
		this.descriptorUrls = new ArrayList<>(descriptorUrls);
		this.secondaryResults = new ArrayList<>();
		this.finished = false;
		this.count = new AtomicInteger(descriptorUrls.size());
	}

	// Need to delay secondary until primary return. 
	public void resolve(String existingContent, BiConsumer<String, String> callback) throws InterruptedException
	{
		startTime = System.currentTimeMillis();

		try
		{
			if (existingContent != null)
			{
				DescriptorUrl prevUrl = findPrevUrl(existingContent);
				if (prevUrl != null && prevUrl.isPrimary())
				{
					logger.info("Trying last IWS update site: " + prevUrl.getUrlString()); //$NON-NLS-1$
					tryUrls(Arrays.asList(prevUrl), callback);
					await(PRIMARY_TIMEOUT);
				}
			}
		}
		catch (InterruptedException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			logger.error("Error trying to reuse existing IWS update site", e); //$NON-NLS-1$
		}

		if (!isFinished())
		{
			logger.info("Trying all IWS update sites"); //$NON-NLS-1$

			tryUrls(descriptorUrls, callback);
			// Waits at most 30 seconds. resolve can then return with the callback never called.
			await(30000); // last taker
		}
		// No answer is taken after resolve returns, so the checker stops rescheduling.
		synchronized (this)
		{
			finished = true;
		}
	}

	private DescriptorUrl findPrevUrl(String existingContent)
	{
		DescriptorUrl retVal = null;

		for (DescriptorUrl url : descriptorUrls)
		{
			String search = url.getUrlString();

			String prot = "://"; //$NON-NLS-1$
			int protIndex = url.getUrlString().indexOf(prot);
			if (protIndex > 0)
			{
				int nextIndex = url.getUrlString().indexOf('/', protIndex + prot.length());
				if (nextIndex > 0)
				{
					search = url.getUrlString().substring(0, nextIndex);
				}
			}

			if (existingContent.contains(search))
			{
				retVal = url;
				break;
			}
		}

		return retVal;
	}

	private void tryUrls(Collection<DescriptorUrl> urlList, BiConsumer<String, String> callback)
	{
		for (DescriptorUrl url : urlList)
		{
			executor.execute(() ->
			{
				try
				{
					String content = FileUtil.readContentFromUrl(url.getUrlString(), transportFactory);

					if (content != null && !content.isEmpty())
					{
						collect(url, content, callback);
					}
				}
				catch (Exception e)
				{
					logger.error("Error trying update site", e); //$NON-NLS-1$
				}
			});
		}
		executor.execute(new PrimarySecondaryChecker(callback));

	}

	/**
	 * Synchronized so the finished check and acceptance are atomic across fetch threads.
	 */
	private synchronized void collect(DescriptorUrl source, String result, BiConsumer<String, String> callback) throws MalformedURLException
	{
		int newCount = count.decrementAndGet();

		if (!finished && source != null && result != null)
		{
			if (source.isPrimary())
			{
				acceptResults(source, result, callback);
			}
			else
			{
				//We need to secondary check only if this is the last one
				logger.info("Got result from secondary source - waiting to check primary results"); //$NON-NLS-1$
				secondaryResults.add(new ResultPair(source, result));
			}
		}

		//Check if last - we could set res form secondary if any
		if (newCount == 0 && !finished && !secondaryResults.isEmpty())
		{
			// though there may be more than 1 secondary results we just take first
			ResultPair firstSecondaryResponder = secondaryResults.get(0);
			acceptResults(firstSecondaryResponder.descriptorUrl, firstSecondaryResponder.result, callback);
		}

		if (isFinished())
		{
			// Wakes the thread waiting in await.
			notifyAll();
		}
	}

	private synchronized boolean checkPrimarySecondary(BiConsumer<String, String> callback)
	{
		boolean res = false;
		if (!secondaryResults.isEmpty() && !finished)
		{
			// though there may be more than 1 secondary results we just take first
			ResultPair firstSecondaryResponder = secondaryResults.get(0);
			try
			{
				acceptResults(firstSecondaryResponder.descriptorUrl, firstSecondaryResponder.result, callback);
				notifyAll();
				res = true;
			}
			catch (MalformedURLException ex)
			{
				logger.error("checkPrimarySecondary exception: ", ex); //$NON-NLS-1$
			}
		}
		return res;
	}

	private void rescheduleMonitor(PrimarySecondaryChecker checker)
	{
		executor.execute(checker);
	}

	// note that one consequence of the synchronization is that if the primary
	// is slow it would hold the lock. It is much more important to deliver the result (from secondary)
	// than to starve other secondaries.
	private void acceptResults(DescriptorUrl source, String results, BiConsumer<String, String> callback) throws MalformedURLException
	{
		// A malformed URL throws before the callback, so nothing is accepted and finished stays
		// false.
		URL url = new URL(source.getUrlString());
		String host = url.getHost();
		callback.accept(host, results);

		// Set only after the callback returns. If the callback throws, the next answer can still
		// be accepted.
		finished = true;

		logger.info("Loaded IWS descriptor from: {} in {} msecs", source.getUrlString(), System.currentTimeMillis() - startTime); //$NON-NLS-1$		
	}

	private synchronized void await(long timeout) throws InterruptedException
	{
		if (!isFinished())
		{
			// Returns on notify or timeout. The caller re-checks isFinished afterwards.
			wait(timeout);
		}
	}

	private synchronized boolean isFinished()
	{
		// Also true once every counted site has answered, even if no answer was accepted.
		return finished || count.get() == 0;
	}
}
