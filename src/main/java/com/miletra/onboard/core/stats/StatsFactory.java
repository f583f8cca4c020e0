/*
 * Declares a success and a failure entry point that return AppLaunchStats, the failure one taking
 * a Throwable.
 */
package com.miletra.onboard.core.stats;

public class StatsFactory {

	public AppLaunchStats buildForSuccess() {
		return null;
	}

	public AppLaunchStats buildForFailure(Throwable error) {
		return null;
	}
}
