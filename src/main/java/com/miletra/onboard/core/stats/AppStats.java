/*
 * Immutable description of the launched application: its type, name, ID, version and codebase, a
 * cancellation flag and the per-resource ResourceStats entries. Builder collects values with
 * chained setters and addResourceStats, then build() passes itself to the private constructor,
 * which copies the list into an unmodifiable snapshot. No String field is checked, so any of them
 * may be null. StatsToJsonConverter turns the record into the applicationStats object of the
 * report.
 */
package com.miletra.onboard.core.stats;

import com.miletra.onboard.util.Assert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppStats {

	private final String applicationType;
	private final String applicationName;
	private final String applicationID;
	private final String applicationVersion;
	private final String applicationCodebase;
	private final List<ResourceStats> resourceStatsList;
	private final boolean isExecutionCancelledByIWS;

	private AppStats(Builder builder) {
		this.applicationType = builder.applicationType;
		this.applicationName = builder.applicationName;
		this.applicationID = builder.applicationID;
		this.applicationVersion = builder.applicationVersion;
		this.applicationCodebase = builder.applicationCodebase;
		this.isExecutionCancelledByIWS = builder.isExecutionCancelledByIWS;
		// Copying before wrapping detaches the snapshot from the builder's list, so resources
		// added to the same Builder after build() do not appear here, and callers of
		// getResourceStatsList cannot modify it.
		this.resourceStatsList = Collections.unmodifiableList(new ArrayList<>(builder.resourceStatsList));
	}

	public String getApplicationType() {
		return applicationType;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public String getApplicationCodebase() {
		return applicationCodebase;
	}

	/**
	 * Returns the unmodifiable list made in the constructor; it is empty, not null, when no
	 * resource was added.
	 */
	public List<ResourceStats> getResourceStatsList() {
		return resourceStatsList;
	}

	public boolean isExecutionCancelledByIWS() {
		return isExecutionCancelledByIWS;
	}

	@Override
	public String toString() {
		return "AppStats{" +
				"applicationType='" + applicationType + '\'' +
				", applicationName='" + applicationName + '\'' +
				", applicationID='" + applicationID + '\'' +
				", applicationVersion='" + applicationVersion + '\'' +
				", applicationCodebase='" + applicationCodebase + '\'' +
				", resourceStatsList=" + resourceStatsList +
				", isExecutionCancelledByIWS=" + isExecutionCancelledByIWS +
				'}';
	}

	//-----------------------------------------------------------------
	// INNER: Builder
	//-----------------------------------------------------------------
	public static class Builder {

		private String applicationType;
		private String applicationName;
		private String applicationID;
		private String applicationVersion;
		private String applicationCodebase;
		/**
		 * Starts empty rather than null so the constructor's copy works even when addResourceStats
		 * was never called.
		 */
		private List<ResourceStats> resourceStatsList = new ArrayList<>();
		private boolean isExecutionCancelledByIWS;

		public AppStats build() {
			return new AppStats(this);
		}

		public Builder applicationType(String value) {
			this.applicationType = value;
			return this;
		}

		public Builder applicationName(String value) {
			this.applicationName = value;
			return this;
		}

		public Builder applicationID(String value) {
			this.applicationID = value;
			return this;
		}

		public Builder applicationVersion(String value) {
			this.applicationVersion = value;
			return this;
		}

		public Builder applicationCodebase(String value) {
			this.applicationCodebase = value;
			return this;
		}

		/**
		 * Null entries are rejected, so the list never holds null; entries keep insertion order,
		 * and duplicates are kept.
		 */
		public Builder addResourceStats(ResourceStats value) {
			Assert.notNull(value, "value");
			this.resourceStatsList.add(value);
			return this;
		}

		public Builder isExecutionCancelledByIWS(boolean value) {
			this.isExecutionCancelledByIWS = value;
			return this;
		}
	}
}
