/*
 * Presents a collection of futures as a single future whose result folds their results with
 * mergeFunction, left to right in the collection's iteration order. The collection is held by
 * reference, so later changes to it show up in every call. An empty collection reports done and
 * yields null.
 */
package com.miletra.onboard.util;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;

/**
 * This class wraps a number of futures and returns a single value for all the total.
 */
public class FutureList<B> implements Future<B> {

    private final Collection<? extends Future<? extends B>> list;
    private final BiFunction<B, B, B> mergeFunction;

    public FutureList(Collection<? extends Future<? extends B>> list, BiFunction<B, B, B> mergeFunction) {
        this.list = list;
        this.mergeFunction = mergeFunction;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Calls cancel on every future, even after one refuses, and reports true only if all of
        // them accepted.
        boolean retVal = true;
        for (Future<? extends B> future : list) {
            if (!future.cancel(mayInterruptIfRunning)) {
                retVal = false;
            }
        }
        return retVal;
    }

    @Override
    public boolean isCancelled() {
        // True as soon as any single future is cancelled.
        boolean retVal = false;
        for (Future<? extends B> future : list) {
            if (future.isCancelled()) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    @Override
    public boolean isDone() {
        boolean retVal = true;
        for (Future<? extends B> future : list) {
            if (!future.isDone()) {
                retVal = false;
                break;
            }
        }
        return retVal;
    }

    /**
     * Waits for each future in turn. Example: results 1, 2, 3 with Integer::sum give sum(sum(1,
     * 2), 3) = 6; a single result is returned unmerged. The first ExecutionException ends the call
     * and discards the earlier results.
     */
    @Override
    public B get() throws InterruptedException, ExecutionException {
        B value = null;
        boolean first = true;
        for (Future<? extends B> future : list) {
            B thisValue = future.get();
            if (first) {
                value = thisValue;
                first = false;
            } else {
                value = mergeFunction.apply(value, thisValue);
            }
        }
        return value;
    }

    /**
     * The timeout applies to each future separately, so the whole call can wait up to the timeout
     * times the number of futures.
     */
    @Override
    public B get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        B value = null;
        boolean first = true;
        for (Future<? extends B> future : list) {
            B thisValue = future.get(timeout, unit);
            if (first) {
                value = thisValue;
                first = false;
            } else {
                value = mergeFunction.apply(value, thisValue);
            }
        }
        return value;
    }
}
