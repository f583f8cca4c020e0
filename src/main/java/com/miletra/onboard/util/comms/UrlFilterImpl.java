package com.miletra.onboard.util.comms;

import com.miletra.onboard.environment.LauncherEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlFilterImpl implements UrlFilter {
	private static final Logger logger = LoggerFactory.getLogger("UrlFilter");

	private final LauncherEnvironment env;

	private final List<String> hostRegexList;
	private final HostResolver resolver;

	/** Cached hosts that were checked against whitelist. Key is always lower case. */
	private final Map<String, Boolean> checkedHosts;

	public UrlFilterImpl(LauncherEnvironment env) {
		this.env = env;
		resolver = new HostResolver();
		hostRegexList = new ArrayList<>();
		checkedHosts = new ConcurrentHashMap<>();
	}

	@Override
	public void init() {
		// Load whitelist from the environment properties
		hostRegexList.clear();
		// Properties come first, then configuration, and both lists are combined. Decisions
		// already cached in checkedHosts are kept across calls to init.
		addToWhitelist(env.getProperties().getProperty("whitelist.hosts"));
		// Add whitelist from the environment configuration
		addToWhitelist(env.getConfiguration().getProperty("whitelist.hosts"));
	}

	/** Adds item(s) to whitelist. Can be comma(s)-separated list. */
	private void addToWhitelist(String hosts) {
		if (hosts == null) return;
		String[] wlItems = hosts.split(",");
		for (String wlItem : wlItems) {
			wlItem = wlItem.trim().toLowerCase();
			if (wlItem.length() > 0) {
				// Example: "*.example.com" becomes "^.*\.example\.com$". It matches
				// "a.example.com" but not "example.com". Other regex characters pass through
				// unescaped.
				String regex = "^" + wlItem
						.replaceAll("\\.", "\\\\.")
						.replaceAll("\\*", ".*") + "$";
				hostRegexList.add(regex);
			}
		}
	}

	/** 
	 * Checks URL against whitelist regexes for validity. 
	 */
	@Override
	public boolean isUrlAllowed(URL url) {
		// only HTTPS URLs are allowed unless non-secure URLs are enabled
		if (!url.getProtocol().toLowerCase().equals("https") && !allowInsecureUrls()) {
			logger.error("Non-secure URLs are not allowed ({})!", url);
			return false;
		}
		String host = url.getHost().toLowerCase();
		// The scheme check runs on every call. The host decision, negatives included, is cached
		// per lower-cased host.
		return checkedHosts.computeIfAbsent(host, this::checkHost).booleanValue();
	}

	/**
	 * A direct match returns before any DNS lookup. The resolved name is lower-cased because the
	 * whitelist entries are.
	 */
	private boolean checkHost(String host) { // - requires lowercase
		// 1 - check the plain regex, quick
		for (String regex : hostRegexList) {
			if (host.matches(regex)) {
				logger.debug("{} matches {}", host, regex);
				return true; // fast-pass
			}
		}
		// 2 - resolve the host via DNS and check again
		String resolvedHost = resolver.validateHost(host).toLowerCase();
		if (!resolvedHost.equals(host)) {
			for (String regex : hostRegexList) {
				if (resolvedHost.matches(regex)) {
					logger.debug("{} ({}) matches {}", resolvedHost, host, regex);
					return true; // host matches after name resolving
				}
			}
		}
		logger.error("host does not pass whitelist: {}", host);
		return false;
	}

	/** Looks up for allowNonSecure in properties and configuration. */
	private boolean allowInsecureUrls() {
		// Either source set to true allows non-HTTPS URLs.
		return env.getProperties().getBoolean("allowNonSecure", false) 
				   || env.getConfiguration().getBoolean("allowNonSecure", false);
	}
}
