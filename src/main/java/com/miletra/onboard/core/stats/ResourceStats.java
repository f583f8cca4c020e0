/*
 * Immutable record of how one resource of the launched application was handled. It holds the
 * resource's identity and URLs; whether it was shared, found in the cache or skipped while in use;
 * local SHA-256 and MD5 checksums; a remote checksum with its algorithm; the number of download
 * attempts; and any download error. Builder collects the values with chained setters, and build()
 * passes itself to the private constructor, which copies each field without a check. Instances go
 * into AppStats through addResourceStats and become the entries of the resourceStatsList array in
 * the JSON report.
 */
package com.miletra.onboard.core.stats;

public class ResourceStats {

	private final boolean isShared;
	private final String resourceID;
	private final String resourceVersion;
	private final String resourceURL;
	private final String resolvedResource;
	private final boolean isAlreadyInCache;
	private final boolean isSkippedBecauseInUse;
	private final String localChecksumSHA256;
	private final String localChecksumMD5;
	private final boolean isRemoteChecksumUsed;
	private final String remoteChecksumAlgorithm;
	private final String remoteChecksum;
	private final int downloadAttempts;
	private final String downloadError;

	/**
	 * No validation happens here, so unset String fields stay null, booleans stay false and
	 * downloadAttempts stays 0, and consumers have to accept those defaults.
	 */
	private ResourceStats(Builder builder) {
		this.isShared = builder.isShared;
		this.resourceID = builder.resourceID;
		this.resourceVersion = builder.resourceVersion;
		this.resourceURL = builder.resourceURL;
		this.resolvedResource = builder.resolvedResource;
		this.isAlreadyInCache = builder.isAlreadyInCache;
		this.isSkippedBecauseInUse = builder.isSkippedBecauseInUse;
		this.localChecksumSHA256 = builder.localChecksumSHA256;
		this.localChecksumMD5 = builder.localChecksumMD5;
		this.isRemoteChecksumUsed = builder.isRemoteChecksumUsed;
		this.remoteChecksumAlgorithm = builder.remoteChecksumAlgorithm;
		this.remoteChecksum = builder.remoteChecksum;
		this.downloadAttempts = builder.downloadAttempts;
		this.downloadError = builder.downloadError;
	}

	public boolean isShared() {
		return isShared;
	}

	public String getResourceID() {
		return resourceID;
	}

	public String getResourceVersion() {
		return resourceVersion;
	}

	public String getResourceURL() {
		return resourceURL;
	}

	public String getResolvedResource() {
		return resolvedResource;
	}

	public boolean isAlreadyInCache() {
		return isAlreadyInCache;
	}

	public boolean isSkippedBecauseInUse() {
		return isSkippedBecauseInUse;
	}

	public String getLocalChecksumSHA256() {
		return localChecksumSHA256;
	}

	public String getLocalChecksumMD5() {
		return localChecksumMD5;
	}

	public boolean isRemoteChecksumUsed() {
		return isRemoteChecksumUsed;
	}

	public String getRemoteChecksumAlgorithm() {
		return remoteChecksumAlgorithm;
	}

	public String getRemoteChecksum() {
		return remoteChecksum;
	}

	/**
	 * A plain int copied from the builder; any value, a negative one included, passes through
	 * unchanged.
	 */
	public int getDownloadAttempts() {
		return downloadAttempts;
	}

	public String getDownloadError() {
		return downloadError;
	}

	@Override
	public String toString() {
		// Every String field is quoted, so an unset one prints as 'null' and an empty one as ''.
		return "ResourceStats{" +
				"isShared=" + isShared +
				", resourceID='" + resourceID + '\'' +
				", resourceVersion='" + resourceVersion + '\'' +
				", resourceURL='" + resourceURL + '\'' +
				", resolvedResource='" + resolvedResource + '\'' +
				", isAlreadyInCache=" + isAlreadyInCache +
				", isSkippedBecauseInUse=" + isSkippedBecauseInUse +
				", localChecksumSHA256='" + localChecksumSHA256 + '\'' +
				", localChecksumMD5='" + localChecksumMD5 + '\'' +
				", isRemoteChecksumUsed=" + isRemoteChecksumUsed +
				", remoteChecksumAlgorithm='" + remoteChecksumAlgorithm + '\'' +
				", remoteChecksum='" + remoteChecksum + '\'' +
				", downloadAttempts=" + downloadAttempts +
				", downloadError='" + downloadError + '\'' +
				'}';
	}

	//-----------------------------------------------------------------
	// INNER: Builder
	//-----------------------------------------------------------------
	public static class Builder {

		/**
		 * Mirrors the outer class field for field, and the constructor reads these directly; a
		 * field added here also has to be copied in the constructor and added to toString and to
		 * the JSON converter.
		 */
		private boolean isShared;
		private String resourceID;
		private String resourceVersion;
		private String resourceURL;
		private String resolvedResource;
		private boolean isAlreadyInCache;
		private boolean isSkippedBecauseInUse;
		private String localChecksumSHA256;
		private String localChecksumMD5;
		private boolean isRemoteChecksumUsed;
		private String remoteChecksumAlgorithm;
		private String remoteChecksum;
		private int downloadAttempts;
		private String downloadError;

		/**
		 * Each call creates a new instance from the current values, so one Builder can produce
		 * several records that differ only in what was changed between calls.
		 */
		public ResourceStats build() {
			return new ResourceStats(this);
		}

		public Builder isShared(boolean value) {
			this.isShared = value;
			return this;
		}

		public Builder resourceID(String value) {
			this.resourceID = value;
			return this;
		}

		public Builder resourceVersion(String value) {
			this.resourceVersion = value;
			return this;
		}

		public Builder resourceURL(String value) {
			this.resourceURL = value;
			return this;
		}

		public Builder resolvedResource(String value) {
			this.resolvedResource = value;
			return this;
		}

		public Builder isAlreadyInCache(boolean value) {
			this.isAlreadyInCache = value;
			return this;
		}

		public Builder isSkippedBecauseInUse(boolean value) {
			this.isSkippedBecauseInUse = value;
			return this;
		}

		public Builder localChecksumSHA256(String value) {
			this.localChecksumSHA256 = value;
			return this;
		}

		public Builder localChecksumMD5(String value) {
			this.localChecksumMD5 = value;
			return this;
		}

		public Builder isRemoteChecksumUsed(boolean value) {
			this.isRemoteChecksumUsed = value;
			return this;
		}

		public Builder remoteChecksumAlgorithm(String value) {
			this.remoteChecksumAlgorithm = value;
			return this;
		}

		public Builder remoteChecksum(String value) {
			this.remoteChecksum = value;
			return this;
		}

		/**
		 * Stored as given; when it is never called, the record reports 0 attempts.
		 */
		public Builder downloadAttempts(int value) {
			this.downloadAttempts = value;
			return this;
		}

		/**
		 * Free text with no link to the flags: setting an error changes neither isAlreadyInCache
		 * nor downloadAttempts.
		 */
		public Builder downloadError(String value) {
			this.downloadError = value;
			return this;
		}
	}
}
