/*
 * Tracks pending expectations by int id. Each instance starts PENDING and moves exactly once to
 * SUCCESS or ERROR, through an explicit notify, a scheduled timeout, or terminateExpectations. The
 * id map holds only pending instances, so whichever path removes an id first decides its status,
 * and later notifications for that id find nothing. Each instance is also the future and result
 * its waiters use: waitUntilComplete blocks on the instance's monitor, and completion callbacks
 * run once, outside that lock. Errors that go through notifyStatus report the id to the timeout
 * callback.
 */
package com.miletra.onboard.common.server;

import com.miletra.onboard.common.util.LaunchException;
import com.miletra.onboard.common.util.TaskFuture;
import com.miletra.onboard.common.util.TaskResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

public class TimeoutExpectationFactoryImpl implements TimeoutExpectationFactory {
	private final ScheduledExecutorService executorService;
	private final IntSupplier idFactory;
	private final IntConsumer timeoutCallback;
	private final Map<Integer, TimeoutInstance> idMap;
	/**
	 * Becomes false after terminateExpectations, and is guarded by the idMap lock. Once it is
	 * false, new expectations are created already in ERROR and are never mapped.
	 */
	private boolean active;

	public TimeoutExpectationFactoryImpl(ScheduledExecutorService executorService, IntSupplier idFactory, IntConsumer timeoutCallback) {
		this.executorService = executorService;
		this.idFactory = idFactory;
		this.timeoutCallback = timeoutCallback;
		this.idMap = new HashMap<>();
		this.active = true;
	}

	@Override
	public TimeoutExpectation createExpectation(String label, boolean canRetry) {
		// A duplicate id from the supplier would replace the earlier pending entry in the map.
		int id = idFactory.getAsInt();
		TimeoutInstance timeout = new TimeoutInstance(this, label, canRetry, id);
		synchronized (idMap) {
			if (active) {
				idMap.put(id, timeout);
			} else {
				// An expectation born in ERROR schedules no timer in submit, releases waiters at
				// once, and makes validate report it as unsuccessful.
				timeout.setStatus(TimeoutStatus.ERROR);
			}
		}
		return timeout;
	}

	@Override
	public void notifyExpectationSatisfied(int id) {
		notifyStatus(id, TimeoutStatus.SUCCESS);
	}
	
	@Override
	public void notifyExpectationFailed(int id) {
		notifyStatus(id, TimeoutStatus.ERROR);
	}
	
	private void notifyStatus(int id, TimeoutStatus status) {
		TimeoutInstance timeout = null;
		synchronized (idMap) {
			// Removing the entry under the lock gives a single winner for each id. The status is
			// then set outside the map lock.
			timeout = idMap.remove(id);
		}
		if (timeout != null) {
			timeout.setStatus(status);
			// Only an ERROR reached through this method triggers the callback, whether from
			// notifyFailed or a timeout. terminateExpectations sets the status directly and does
			// not trigger it.
			if (timeout.isComplete() && !timeout.isSuccessful()) timeoutCallback.accept(id);
		}
	}

	public void terminateExpectations() {
		// Instances are copied under the lock and failed outside it, so their callbacks never run
		// while the map lock is held.
		Collection<TimeoutInstance> values = new LinkedList<>();
		synchronized (idMap) {
			active = false;
			values.addAll(idMap.values());
			idMap.clear();
		}		
		for (TimeoutInstance timeout : values) {
			timeout.setStatus(TimeoutStatus.ERROR);
		}
	}

	private enum TimeoutStatus { PENDING, ERROR, SUCCESS }
	
	/**
	 * One object serves as the expectation, its own timeout task, and the future and result handed
	 * to waiters.
	 */
	private static class TimeoutInstance implements TimeoutExpectation, Runnable, TaskFuture, TaskResult {
		private final TimeoutExpectationFactoryImpl source;
		private final String label;
		private final boolean canRetry;
		private final int id;
		private final Collection<Consumer<TaskResult>> callbackList;
		private TimeoutStatus status;
		/**
		 * Assigned by submit and cancelled when the instance completes.
		 */
		private ScheduledFuture<?> future;
		
		public TimeoutInstance(TimeoutExpectationFactoryImpl source, String label, boolean canRetry, int id) {
			this.source = source;
			this.label = label;
			this.canRetry = canRetry;
			this.id = id;
			this.callbackList = new LinkedList<>();
			this.status = TimeoutStatus.PENDING;
		}
		
		@Override
		public int getId() { return id; }
		
		@Override
		public void submit(long timeoutMillis) {
			// If the id was resolved just before the timer runs, run() finds no map entry and
			// changes nothing.
			if (!isComplete())
				future = source.executorService.schedule(this, timeoutMillis, TimeUnit.MILLISECONDS);
		}
		
		@Override
		public TaskFuture createWait() {
			return this;
		}

		@Override
		public void notifySatisfied() {
			source.notifyExpectationSatisfied(id);
		}
		
		@Override
		public void notifyFailed() {
			source.notifyExpectationFailed(id);
		}

		@Override
		public void run() {
			// A timeout goes through the map, so it competes with acks, and only the first of them
			// takes effect.
			source.notifyStatus(id, TimeoutStatus.ERROR);
		}

		@Override
		public void validate() throws Exception {
			// Not yet complete can be retried according to canRetry, while complete but failed is
			// never retryable. A timeout sets ERROR, so it is reported as unsuccessful.
			if (!isComplete())
				throw new LaunchException("Task failed to complete: " + label, canRetry, null);

			if (!isSuccessful())
				throw new LaunchException("Task was unsuccessful: " + label, false, null);
		}

		@Override
		synchronized public boolean isComplete() {
			return (status == TimeoutStatus.SUCCESS || status == TimeoutStatus.ERROR);
		}
		
		synchronized private boolean isSuccessful() {
			return status == TimeoutStatus.SUCCESS;
		}

		@Override
		synchronized public TaskResult waitUntilComplete() throws Exception {
			// An interrupted wait is wrapped in a retryable LaunchException.
			try {
				while (!isComplete()) wait();
			} catch (Exception e) {
				throw new LaunchException("Timeout interrupted", true, e);
			}
			return this;
		}

		@Override
		public void addCompletionCallback(Consumer<TaskResult> callback) {
			boolean complete = false;
			synchronized (this) {
				// Checking and adding under the same lock means a callback cannot miss the
				// completion. If the instance is already done, the callback runs straight away,
				// outside the lock.
				if (isComplete()) {
					complete = true;
				} else {
					callbackList.add(callback);
				}
			}
			if (complete) callback.accept(this);
		}
		
		public void setStatus(TimeoutStatus status) {
			Collection<Consumer<TaskResult>> notifyList = null;
			synchronized (this) {
				// The first terminal status wins, and any later call is ignored, so waiters are
				// woken and callbacks drained exactly once.
				if (!isComplete()) {
					this.status = status;
					if (isComplete()) {
						notifyAll();
						notifyList = new ArrayList<>(callbackList);
						callbackList.clear();
					}
				}
			}
			if (notifyList != null) {
				// cancel(false) stops a timer that is still pending without interrupting one that
				// is already running. Callbacks run on the thread that completed the instance.
				ScheduledFuture<?> futureRef = this.future;
				if (futureRef != null) futureRef.cancel(false);
				for (Consumer<TaskResult> consumer : notifyList) consumer.accept(this);
			}
		}
	}
}
