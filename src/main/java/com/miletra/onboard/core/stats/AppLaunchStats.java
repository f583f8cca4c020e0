/*
 * Immutable record of one application launch: the IWSStats and AppStats snapshots, an optional
 * error description and two flags about an untrusted certificate. Instances come only from
 * Builder.build(), which hands the builder to the private constructor. The constructor rejects a
 * missing iwsStats or applicationStats; every other field may stay at its default.
 * StatsToJsonConverter reads the record through its getters, and StatsService.submitStats sends
 * the result.
 */
package com.miletra.onboard.core.stats;

import com.miletra.onboard.util.Assert;

import java.util.Optional;

public class AppLaunchStats {

	private final IWSStats iwsStats;
	private final AppStats applicationStats;
	private final String errorDescription;
	private final boolean isAppTerminatedWithError;
	private final boolean isUntrustedCertDiscovered;
	private final boolean isUserAcceptedUntrustedCert;
	
	/**
	 * Values are copied at build time, so later changes to the same Builder do not reach this
	 * instance; Assert.notNull returns its argument, which lets the check and the assignment share
	 * one line.
	 */
	private AppLaunchStats(Builder builder) {
		Assert.notNull(builder, "builder");
		this.iwsStats = Assert.notNull(builder.iwsStats, "iwsStats");
		this.applicationStats = Assert.notNull(builder.applicationStats, "applicationStats");
		this.errorDescription = builder.errorDescription;
		this.isAppTerminatedWithError = builder.isAppTerminatedWithError;
		this.isUntrustedCertDiscovered = builder.isUntrustedCertDiscovered;
		this.isUserAcceptedUntrustedCert = builder.isUserAcceptedUntrustedCert;
	}

	public IWSStats getIwsStats() {
		return iwsStats;
	}

	public AppStats getApplicationStats() {
		return applicationStats;
	}

	/**
	 * The field itself may be null; wrapping it here lets the JSON converter leave out the key
	 * when no description was set.
	 */
	public Optional<String> getErrorDescription() {
		return Optional.ofNullable(errorDescription);
	}

	public boolean isAppTerminatedWithError() {
		return isAppTerminatedWithError;
	}

	public boolean isUntrustedCertDiscovered() {
		return isUntrustedCertDiscovered;
	}

	public boolean isUserAcceptedUntrustedCert() {
		return isUserAcceptedUntrustedCert;
	}

	@Override
	public String toString() {
		// Null values print as the text null, and errorDescription is quoted, e.g.
		// errorDescription='null' when none was set.
		return "AppLaunchStats{" +
				"iwsStats=" + iwsStats +
				", applicationStats=" + applicationStats +
				", errorDescription='" + errorDescription + '\'' +
				", isAppTerminatedWithError=" + isAppTerminatedWithError +
				", isUntrustedCertDiscovered=" + isUntrustedCertDiscovered +
				", isUserAcceptedUntrustedCert=" + isUserAcceptedUntrustedCert +
				'}';
	}

	//-----------------------------------------------------------------
	// INNER: Builder
	//-----------------------------------------------------------------
	public static class Builder {

		private IWSStats iwsStats;
		private AppStats applicationStats;
		private String errorDescription;
		private boolean isAppTerminatedWithError;
		private boolean isUntrustedCertDiscovered;
		private boolean isUserAcceptedUntrustedCert;

		/**
		 * Fails the constructor's null checks when iwsStats or applicationStats was never set;
		 * each call builds a new instance from the builder's current values.
		 */
		public AppLaunchStats build() {
			return new AppLaunchStats(this);
		}

		public Builder iwsStats(IWSStats value) {
			this.iwsStats = value;
			return this;
		}

		public Builder applicationStats(AppStats value) {
			this.applicationStats = value;
			return this;
		}

		public Builder isAppTerminatedWithError(boolean value) {
			this.isAppTerminatedWithError = value;
			return this;
		}

		public Builder errorDescription(String value) {
			this.errorDescription = value;
			return this;
		}

		/**
		 * Alternative to errorDescription(String) that stores exception.getMessage(); whichever of
		 * the two is called last wins, and an exception without a message leaves the description
		 * null.
		 */
		public Builder exception(Exception exception) {
			Assert.notNull(exception, "exception");
			this.errorDescription = exception.getMessage();
			return this;
		}

		public Builder isUntrustedCertDiscovered(boolean value) {
			this.isUntrustedCertDiscovered = value;
			return this;
		}

		public Builder isUserAcceptedUntrustedCert(boolean value) {
			this.isUserAcceptedUntrustedCert = value;
			return this;
		}
	}
}
