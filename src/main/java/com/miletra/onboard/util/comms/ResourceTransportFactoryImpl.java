package com.miletra.onboard.util.comms;

import com.miletra.onboard.core.app.LauncherConstants;
import com.miletra.onboard.util.FileUtil;

import java.io.FileNotFoundException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceTransportFactoryImpl implements ResourceTransportFactory {
	private static final Logger logger = LoggerFactory.getLogger("ResourceTransportFactory");

    /**
     * Six attempts with a 500 ms sleep after each of the first five failures: up to 2.5 s of
     * sleeping before giving up.
     */
    private static final int NUM_ATTEMPTS = 6;
    /** Number of attempts exactly after which we can switch to streaming mode. */
    private static final int STREAM_SWITCH = 3;

    private final UrlFilter urlFilter;
    private final String userAgentOverride;

    public ResourceTransportFactoryImpl(UrlFilter urlFilter, String userAgentOverride) {
        this.urlFilter = urlFilter;
        this.userAgentOverride = userAgentOverride;
    }

	@Override
	public ResourceTransport connect(String urlString) throws Exception, ResourceTransportException {
		ResourceTransport retVal = null;
		int attemptCount = 0;
		while (retVal == null) {
			try {
				// switch to streaming mode after STREAM_SWITCH attempts
				boolean useStreaming = (attemptCount >= STREAM_SWITCH);
				URLConnection connection = getConnectionForURL(urlString, useStreaming);
				connection.connect();
				if (connection instanceof HttpURLConnection) {
					retVal = new ResourceTransportHttp((HttpURLConnection)connection);
				}
				else {
					retVal = new ResourceTransportUrl<>(connection);
				}
			}
			catch (SecurityException e) {
				throw new ResourceTransportException(true, "Security error: " + urlString, e);
			}
			catch (FileNotFoundException ex) {
				throw new ResourceTransportException(true, "File not found: " + urlString, ex);
			}
			catch (UnknownHostException ex) {
				throw new ResourceTransportException(true, "Host not found: " + urlString, ex);
			}
			catch (CertificateException | SSLHandshakeException ex) {
				throw new ResourceTransportException(true, "Untrusted certificate: " + urlString, ex);
			}
			catch (Exception ex) {
				attemptCount++;
				if (attemptCount < NUM_ATTEMPTS) {
					logger.error("Failed to open connection, will try again after sleep: " + ex.getMessage());
					// An interrupt here propagates out of connect as InterruptedException.
					Thread.sleep(500);
				}
				else {
					throw new ResourceTransportException(false, "Failed to load the target URL: " + urlString);
				}
			}
		}
		return retVal;
	}

	/**
	 * HTTP URLs must pass urlFilter first, and the resulting SecurityException is fatal in
	 * connect. Proxies from the default selector are tried in order and the first success wins;
	 * FileNotFoundException aborts at once. If all fail, one NO_PROXY attempt follows unless
	 * DIRECT was already tried.
	 */
	private URLConnection getConnectionForURL(String urlString, boolean streaming) throws Exception {
		URLConnection retVal = null;
		URL url = new URL(urlString);
		if(FileUtil.isHttp(urlString)) {
            if (!urlFilter.isUrlAllowed(url)) {
                throw new SecurityException("URL " + url + " is not allowed");
            }
            boolean directProxyUsed = false;
            Exception lastException = null;
			ProxySelector proxySelector = ProxySelector.getDefault();
			if (proxySelector != null) {
				List<Proxy> proxyList = proxySelector.select(url.toURI());
				if (!proxyList.isEmpty()) {
					for (Proxy proxy : proxyList) {
						try {
							if (proxy.type() == Proxy.Type.DIRECT) {
								// Save the fact of direct proxy usage
								directProxyUsed = true;
							}
							retVal = getConnectionForURL(url, streaming, proxy);
							break;
						}
						catch (FileNotFoundException e) {
							// Not found is fatal, fail at once
							throw e;
						} catch (Exception ex) {
							lastException = ex;
							logger.error("Error opening connection: " + urlString, ex);
						}
					}
				}
			}
			if (retVal == null) {
    			if (directProxyUsed)
                    // Throw last exception immediately, we've already tried direct proxy!
                    throw lastException;
				// Last try - no proxy! Either proxyList was empty or all failed...
				retVal = getConnectionForURL(url, streaming, Proxy.NO_PROXY);
			}
		}
		else {
			// Easy life for FTP and other non-HTTPs...
			retVal = url.openConnection();
		}
		if (retVal != null) {
            logger.info("Established connection" +
            		", stream=" + streaming + 
            		", url=" + urlString);
		}
		return retVal;
	}
	
	/**
	 * The unconditional cast means this overload is only for HTTP URLs. The response code is
	 * checked before returning, so a redirect can hand back a different connection.
	 */
	private URLConnection getConnectionForURL(URL url, boolean streaming, Proxy proxy) throws Exception {
		URLConnection connection = url.openConnection(proxy);
		if(userAgentOverride != null && !userAgentOverride.isEmpty() ) {
		    connection.setRequestProperty ("User-Agent", userAgentOverride);
		}
		HttpURLConnection httpCon = (HttpURLConnection) connection;
		// Disable caching for each new connection
		httpCon.setUseCaches(false);
		logger.info("Opening connection" +
				", stream=" + streaming + 
				", url=" + url +
				", proxy=" + proxy);
        // 30000 ms = 30 s, for the connect and for each read.
        httpCon.setConnectTimeout (30000);
        httpCon.setReadTimeout (30000);   // 30 sec timeouts

        // Must be set before connect(); a connected HttpURLConnection rejects it. Output stays
        // off, so the request remains a GET.
        if (streaming) {
        	// Chunked streaming avoids buffering large outgoing bodies in memory
        	httpCon.setChunkedStreamingMode(LauncherConstants.CHUNK_SIZE);
        }

        try {
        	httpCon.connect();
        	int responseCode = httpCon.getResponseCode();
        	connection = processResponseCode(url, httpCon, responseCode, streaming);
        }
        catch (HttpRetryException e) {
        	// In streaming mode an erroneous response may surface as HttpRetryException
        	// carrying the response code, so check that code the same way.
        	int responseCode = e.responseCode();
        	connection = processResponseCode(url, httpCon, responseCode, streaming);
        }
		return connection;
	}
	
	/**
	 * Only 301 and 302 are followed. The Location target must pass urlFilter, whatever its scheme,
	 * and restarts the full path, so it is proxied again. A 404 becomes FileNotFoundException, which is fatal in connect; every
	 * other code, including 5xx, is returned as is.
	 */
	private URLConnection processResponseCode(URL url, HttpURLConnection connection, int responseCode, 
			boolean streaming) throws Exception, FileNotFoundException {
		URLConnection retVal = connection;
    	switch (responseCode) {
    	case HttpURLConnection.HTTP_MOVED_TEMP:
    	case HttpURLConnection.HTTP_MOVED_PERM:
    		// Processing the redirect...
    		String location = connection.getHeaderField("Location");
    		connection.disconnect();
    		if (!urlFilter.isUrlAllowed(new URL(location))) {
    			throw new SecurityException("URL " + location + " is not allowed");
    		}
    		logger.info("Redirecting from {} to {}", url, location);
    		retVal = getConnectionForURL(location, streaming);
    		break;
    	case HttpURLConnection.HTTP_NOT_FOUND:
    		logger.info(url + " not found");
    		connection.disconnect();
            throw new FileNotFoundException(url + " not found");
    	}
		return retVal;
	}
}
