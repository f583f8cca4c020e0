/*
 * Parses strings into java.net.URI values and rejects any without a host, optionally adding a
 * default scheme and a default port. The list parsers split a string on a separator and run each
 * piece through the matching parseRequireHost overload, so one bad entry fails the whole list with
 * URISyntaxException. deriveWithPort rebuilds a URI from its parts with another port, and
 * parseRequireHostPort additionally demands an explicit port.
 */
package com.miletra.onboard.util.comms;

import com.miletra.onboard.util.Assert;
import com.miletra.onboard.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

/** 
* <p>Simple utility functions for dealing with URIs.  
* <p>URIs are essentially the union between URLs and URNs.  Where machine accessible URLs exist, both can be used.  They are
* sometimes used to name documents or XML elements that do not have accessible URLs.
*/
public class URIs {
	public static final URI[] EMPTY_ARRAY = new URI[0];

	private URIs () {
		// utility class
	}
	
	public static URI[] parseList (String s, String separator) throws URISyntaxException {
		// separator is a regular expression for String.split, so "." or "|" must be escaped;
		// trailing empty pieces are dropped, while an empty piece between separators reaches the
		// notEmpty check.
		String [] addresses = s.split (separator);
		URI [] result = new URI [addresses.length];
		for (int i=0; i < addresses.length; i++) {
		    result[i] = parseRequireHost (addresses [i]);
		}
		return result;
	}


	public static URI[] parseList(String s, String separator, String defaultScheme, int defaultPort) throws URISyntaxException {
		String[] addresses = s.split(separator);
		URI[] result = new URI [addresses.length];
		for (int i=0; i < addresses.length; i++) {
		    result[i] = parseRequireHost(addresses[i], defaultScheme, defaultPort);
		}
		return result;
	}
    
    public static URI parseRequireHost (String s) throws URISyntaxException {
    	Assert.notEmpty(s, "Null or empty string in parameter");
    	URI uri = new URI(s);
    	String host = uri.getHost();
    	// Forms such as "mailto:a@b" or "file:/tmp" parse without error but have no host, hence
    	// this check.
    	if (StringUtil.isBlank(host)) {
    	    throw new URISyntaxException(uri.toString(), "URI must have a host");
    	}
    	return uri;
    }

	/** Create URI with default scheme if scheme not found. */
    public static URI parseRequireHost (String s, String defaultScheme) throws URISyntaxException {
    	Assert.notEmpty(s, "Null or empty string in parameter");
    	if (schemeMissing(s)) { // no scheme!
    		s = defaultScheme + s;
    	}
    	URI uri = new URI(s);
    	String host = uri.getHost();
    	if (StringUtil.isBlank(host)) {
    		throw new URISyntaxException(uri.toString(), "URI must have a host");
    	}
    	return uri;
    }

    public static URI parseRequireHost (String s, String defaultScheme, int defaultPort) throws URISyntaxException {
    	Assert.notEmpty(s, "Null or empty string in parameter");
    	if (schemeMissing(s)) { // no scheme!
    		s = defaultScheme + s;
    	}
    	URI uri = new URI(s);
    	String host = uri.getHost();
    	if (StringUtil.isBlank(host)) {
    		throw new URISyntaxException(uri.toString(), "URI must have a host");
    	}
    	if (uri.getPort() < 0) {
    		uri = deriveWithPort(uri, defaultPort); // default port if no port specified
    	}
    	return uri;
    }

    public static URI parseRequireHostPort (String s) throws URISyntaxException {
    	Assert.notEmpty(s, "Null or empty string in parameter");
    	URI uri = new URI(s);
    	String host = uri.getHost();
    	int port = uri.getPort();
    	if (StringUtil.isBlank(host) || port == -1) {
    		throw new URISyntaxException(uri.toString(), "URI must have host and port parts");
    	}
    	return uri;
    }
    
    public static URI deriveWithPort(URI uri, int port)  {
    	Assert.notNull(uri, "Null URI in parameter");
    	try {
    		return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), 
                        port, uri.getPath(), uri.getQuery(), uri.getFragment());
    	}
    	catch (URISyntaxException e) {
    		// Rethrown unchecked so callers need no throws clause.
    		throw new IllegalArgumentException("Deriving URI with new port failed: " + e.getMessage());
    	}
    }
    
    /**
     * Any "://" anywhere in the string counts as a scheme being present.
     */
    private static boolean schemeMissing (String s) {
    	return !s.contains("://");
    }
}
