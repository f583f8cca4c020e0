/*
 * Turns an AppLaunchStats into a minimal-json tree for StatsService to send. The public
 * toJsonObject walks the record from the top down through private overloads for IWSStats, AppStats
 * and ResourceStats. The overload is chosen by the argument's static type, and each result is
 * nested under a fixed key. Optional parts are left out instead of written empty: the error
 * description, the untrusted-certificate pair, the proxy object and an empty resource list produce
 * no key at all.
 */
package com.miletra.onboard.core.stats;

import com.miletra.onboard.util.Assert;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

class StatsToJsonConverter {

	public JsonObject toJsonObject(AppLaunchStats stats) {

		Assert.notNull(stats, "stats");

		JsonObject iwsStatsJson = toJsonObject(stats.getIwsStats());
		JsonObject appStatsJson = toJsonObject(stats.getApplicationStats());

		JsonObject appLaunchStatsJson = Json.object()
				.add("iwsStats", iwsStatsJson)
				.add("applicationStats", appStatsJson)
				.add("isAppTerminatedWithError", stats.isAppTerminatedWithError());

		// When no description is present, the errorDescription key is absent rather than set to a
		// null value.
		if (stats.getErrorDescription().isPresent())
			appLaunchStatsJson.add("errorDescription", stats.getErrorDescription().get());

		// Both certificate keys appear together or not at all: discovered=false with accepted=true
		// still writes neither, so acceptance is reported only alongside a discovery.
		if (stats.isUntrustedCertDiscovered()) {
			appLaunchStatsJson.add("isUntrustedCertDiscovered", true);
			appLaunchStatsJson.add("isUserAcceptedUntrustedCert", stats.isUserAcceptedUntrustedCert());
		}

		return appLaunchStatsJson;
	}

	//-----------------------------------------------------------------
	// Helper Methods
	//-----------------------------------------------------------------

	private JsonObject toJsonObject(IWSStats iwsStats) {

		// iwsHost is not checked by IWSStats, so the value written here may be null.
		JsonObject jsonObject = Json.object()
				.add("iwsVersion", iwsStats.getIwsVersion())
				.add("iwsHost", iwsStats.getIwsHost())
				.add("isMultiUserMode", iwsStats.isMultiUserMode());

		if (iwsStats.getProxy().isPresent()) {
			IWSStats.Proxy proxy = iwsStats.getProxy().get();
			JsonObject iwsStatsProxyJson = Json.object()
					.add("proxyURL", proxy.getProxyURL())
					.add("isConfiguredInIWS", proxy.isConfiguredInIWS())
					.add("isPACFile", proxy.isPACFile());
			jsonObject.add("proxy", iwsStatsProxyJson);
		}

		return jsonObject;
	}

	private JsonObject toJsonObject(AppStats appStats) {

		JsonObject jsonObject = Json.object()
				.add("applicationType", appStats.getApplicationType())
				.add("applicationName", appStats.getApplicationName())
				.add("applicationID", appStats.getApplicationID())
				.add("applicationVersion", appStats.getApplicationVersion())
				.add("applicationCodebase", appStats.getApplicationCodebase())
				.add("isExecutionCancelledByIWS", appStats.isExecutionCancelledByIWS());

		// An empty list produces no resourceStatsList key rather than [], so here a missing key
		// and no resources mean the same thing.
		if (! appStats.getResourceStatsList().isEmpty()) {
			JsonArray resourceStatsArray = Json.array();
			for(ResourceStats resourceStats : appStats.getResourceStatsList()) {
				resourceStatsArray.add(toJsonObject(resourceStats));
			}
			jsonObject.add("resourceStatsList", resourceStatsArray);
		}

		return jsonObject;
	}

	private JsonObject toJsonObject(ResourceStats resourceStats) {

		// Unlike the other levels, every field is written unconditionally, in the order of
		// ResourceStats' getters, including strings that were never set.
		return Json.object()
				.add("isShared", resourceStats.isShared())
				.add("resourceID", resourceStats.getResourceID())
				.add("resourceVersion", resourceStats.getResourceVersion())
				.add("resourceURL", resourceStats.getResourceURL())
				.add("resolvedResource", resourceStats.getResolvedResource())
				.add("isAlreadyInCache", resourceStats.isAlreadyInCache())
				.add("isSkippedBecauseInUse", resourceStats.isSkippedBecauseInUse())
				.add("localChecksumSHA256", resourceStats.getLocalChecksumSHA256())
				.add("localChecksumMD5", resourceStats.getLocalChecksumMD5())
				.add("isRemoteChecksumUsed", resourceStats.isRemoteChecksumUsed())
				.add("remoteChecksumAlgorithm", resourceStats.getRemoteChecksumAlgorithm())
				.add("remoteChecksum", resourceStats.getRemoteChecksum())
				.add("downloadAttempts", resourceStats.getDownloadAttempts())
				.add("downloadError", resourceStats.getDownloadError());
	}
}
