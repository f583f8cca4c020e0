/*
 * Tracks one pending operation by id. It can be resolved, timed out or failed, and waited on
 * through a future.
 */
package com.miletra.onboard.common.server;

import com.miletra.onboard.common.util.TaskFuture;

public interface TimeoutExpectation {
	int getId();
    void submit(long timeoutMillis);
    void notifySatisfied();
    void notifyFailed();
	TaskFuture createWait();
}
