/*
 * Immutable snapshot of the IWS side of a launch: its version, host, multi-user mode and an
 * optional proxy. Builder keeps the proxy as three loose values and only turns them into a
 * ProxyImpl at build time, when a non-blank proxy URL was given; otherwise getProxy() is empty.
 * StatsService.getIWSStats fills the builder from the launcher environment and the proxy manager.
 * StatsToJsonConverter reads the snapshot back to emit the iwsStats object.
 */
package com.miletra.onboard.core.stats;

import com.miletra.onboard.util.Assert;
import com.miletra.onboard.util.StringUtil;

import java.util.Optional;

public class IWSStats {

	private final String iwsVersion;
	private final boolean isMultiUserMode;
	private final String iwsHost;
	private final Proxy proxy;

	private IWSStats(Builder builder) {
		// iwsVersion is the one required value: Assert.notEmpty rejects a null or empty version
		// and returns the accepted string, while the host is not checked at all.
		this.iwsVersion = Assert.notEmpty(builder.iwsVersion, "iwsVersion");
		this.isMultiUserMode = builder.isMultiUserMode;
		this.iwsHost = builder.iwsHost;
		this.proxy = builder.getProxy();
	}

	public String getIwsVersion() {
		return iwsVersion;
	}

	public boolean isMultiUserMode() {
		return isMultiUserMode;
	}

	public String getIwsHost() {
		return iwsHost;
	}

	/**
	 * Empty when the builder saw a null or blank proxy URL; the JSON converter then leaves out the
	 * proxy key.
	 */
	public Optional<Proxy> getProxy() {
		return Optional.ofNullable(proxy);
	}

	@Override
	public String toString() {
		return "IWSStats{" +
				"iwsVersion='" + iwsVersion + '\'' +
				", isMultiUserMode=" + isMultiUserMode +
				", iwsHost='" + iwsHost + '\'' +
				", proxy=" + proxy +
				'}';
	}

	//-----------------------------------------------------------------
	// INNER: Proxy
	//-----------------------------------------------------------------
	public interface Proxy {

		String getProxyURL();

		boolean isConfiguredInIWS();

		boolean isPACFile();
	}

	//-----------------------------------------------------------------
	// INNER: Builder
	//-----------------------------------------------------------------
	public static class Builder {

		private String iwsVersion;
		private boolean isMultiUserMode;
		private String iwsHost;
		private String proxyURL;
		private boolean isProxyConfiguredInIWS;
		private boolean isProxyViaPACFile;

		public IWSStats build() {
			return new IWSStats(this);
		}

		public Builder iwsVersion(String value) {
			this.iwsVersion = value;
			return this;
		}

		public Builder isMultiUserMode(boolean value) {
			this.isMultiUserMode = value;
			return this;
		}

		public Builder iwsHost(String value) {
			this.iwsHost = value;
			return this;
		}

		public Builder proxyURL(String value) {
			this.proxyURL = value;
			return this;
		}

		public Builder isProxyConfiguredInIWS(boolean value) {
			this.isProxyConfiguredInIWS = value;
			return this;
		}

		public Builder isProxyViaPACFile(boolean value) {
			this.isProxyViaPACFile = value;
			return this;
		}

		/**
		 * Decides whether a proxy is present: a null or blank proxyURL gives null and drops both
		 * flags, while any other text, such as the "ERROR" that StatsService sets on a bad host,
		 * gives a ProxyImpl that carries both flags.
		 */
		private Proxy getProxy() {
			return (StringUtil.isBlank(proxyURL) ? null : new ProxyImpl(proxyURL, isProxyConfiguredInIWS, isProxyViaPACFile));
		}
	}

	//-----------------------------------------------------------------
	// INNER: ProxyImpl
	//-----------------------------------------------------------------
	private static class ProxyImpl implements Proxy {

		private final String proxyURL;
		private final boolean isConfiguredInIWS;
		private final boolean isPACFile;

		/**
		 * Only getProxy creates this, after its blank check, so the notBlank assertion here is a
		 * second guard.
		 */
		public ProxyImpl(String proxyURL, boolean isProxyConfiguredInIWS, boolean isProxyViaPACFile) {
			this.proxyURL = Assert.notBlank(proxyURL, proxyURL);
			this.isConfiguredInIWS = isProxyConfiguredInIWS;
			this.isPACFile = isProxyViaPACFile;
		}

		@Override
		public String getProxyURL() {
			return proxyURL;
		}

		@Override
		public boolean isConfiguredInIWS() {
			return isConfiguredInIWS;
		}

		@Override
		public boolean isPACFile() {
			return isPACFile;
		}
	}
}
