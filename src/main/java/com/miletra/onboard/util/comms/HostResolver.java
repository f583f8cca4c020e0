package com.miletra.onboard.util.comms;

import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.dns.ResolverConfiguration;

/** Remaps a host name to its original/resolved name ("cname" from DNS). */
public class HostResolver {
	private static final Logger logger = LoggerFactory.getLogger("HostResolver");

	/** Suffixes (search list) used by us for getting host names resolved via DNS. */
	private static final Collection<String> suffixList = defineSuffixList();

	/**
	 * If the resolver configuration cannot be read, the list stays empty, so getAllPossibilities
	 * yields no candidates and every host maps to itself.
	 */
	private static Collection<String> defineSuffixList() {
		List<String> searchlist = Collections.emptyList();
		try {
			ResolverConfiguration cfg = ResolverConfiguration.open();
			searchlist = cfg.searchlist();
		}
		catch (Throwable e) {
			logger.error("Error loading DNS info");
		}
		return searchlist;
	}

	/** Cache to avoid sending repeated DNS queries for the same set of hosts. */
	private final ConcurrentMap<String, String> hostMap = new ConcurrentHashMap<>();

	public URL validateHost(URL url) throws Exception {
		String host = url.getHost();
		String validatedHost = validateHost(host);
		if (!host.equals(validatedHost)) {
			String externalForm = url.toExternalForm();
			// only the host after the scheme, never a match in the path or query
			externalForm = externalForm.replaceFirst("://" + Pattern.quote(host), "://" + Matcher.quoteReplacement(validatedHost));
			url = new URL(externalForm);
		}
		return url;
	}

	/**
	 * Every result is cached for the life of this instance with no expiry, including names that
	 * resolved to themselves. Two threads missing together may both look up; putIfAbsent keeps the
	 * first stored value, but each caller returns its own result.
	 */
	public String validateHost(String host) {
		String retVal = hostMap.get(host);
		if (retVal == null) {
			retVal = lookupRealHost(host);
			hostMap.putIfAbsent(host, retVal);
			if (!retVal.equals(host)) {
				logger.info("DNS resolution detected" + 
					", from=" + host + 
					", to=" + retVal);
			}
		}
		return retVal;
	}

	/**
	 * The host is returned unchanged on any failure, or when no candidate resolves to the same
	 * address. Candidates are tried in sorted order, and the first one with the same address wins.
	 */
	private String lookupRealHost(String host) {
		String retVal = host;
		try {
			Collection<String> possibleHosts = getAllPossibilities(host);
			String ip = InetAddress.getByName(host).getHostAddress();
			for (String tryHost : possibleHosts) {
				try {
					String tryIp = InetAddress.getByName(tryHost).getHostAddress();
					if (tryIp.equals(ip)) {
						// tryHost can be real host!
						Hashtable<String, String> env = new Hashtable<String, String>();
						env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
						DirContext ctx = new InitialDirContext(env);
						Attributes attributes = ctx.getAttributes (tryHost);
						ctx.close();
						Attribute attribute = attributes.get ("CNAME");
						if (attribute != null) {
							Object value = attribute.get();
							if (value != null) {
								tryHost = value.toString();
								// Strip the trailing dot of a fully qualified name
								if (tryHost.endsWith(".")) {
									retVal = tryHost.substring(0, tryHost.length() - 1);
									break;
								}
							}
						}
						// Reached when there is no CNAME or it lacks a trailing dot. The result is
						// then the candidate itself or the CNAME value as given.
						retVal = tryHost;
						break;
					}
				}
				catch (Throwable ex) {
					// ignore error for single item
				}
			}
		}
		catch (Throwable ex) {
			// ignore error and reuse provided host
		}
		return retVal;
	}

	/**
	 * Example: input "a" with suffixes "x.com" and "y.org" gives {"a.x.com", "a.y.org"}. An input
	 * already ending in a suffix is added as is. The TreeSet drops duplicates and keeps
	 * alphabetical order.
	 */
	private Collection<String> getAllPossibilities(String input) {
		Collection<String> retVal = new TreeSet<>();
		for (String suffix : suffixList) {
			if (input.endsWith(suffix)) {
				retVal.add(input);
			} else {
				retVal.add(input + '.' + suffix);
			}
		}
		return retVal;
	}
}
