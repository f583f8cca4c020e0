/*
 * Creates labelled expectations and resolves them by id from outside.
 */
package com.miletra.onboard.common.server;

public interface TimeoutExpectationFactory {
	TimeoutExpectation createExpectation(String label, boolean canRetry);

	void notifyExpectationSatisfied(int id);

	void notifyExpectationFailed(int id);
}
