/*
 * Host whitelist: init loads its rules, then isUrlAllowed accepts or rejects a URL.
 */
package com.miletra.onboard.util.comms;

import java.net.URL;

public interface UrlFilter {
	public void init();
	public boolean isUrlAllowed(URL u);
}
