/*
 * Write-once holder: the first non-null set stores the value and wakes all waiters. Later sets
 * return false, and get blocks until a value exists.
 */
package com.miletra.onboard.environment;

public class SiteDiscovery {

    private String value;

    public SiteDiscovery() {
        this.value = null;
    }

    public synchronized boolean set(String value) {
        boolean result = (this.value == null && value != null);
        if (result) {
            this.value = value;
            notifyAll();
        }
        return result;
    }

    /**
     * An interrupt ends the wait, and null is returned if no value was set.
     */
    public synchronized String get() {
        try {
            while (this.value == null) {
                wait();
            }
        } catch (Throwable e) {
            // ignored
        }
        return this.value;
    }

}
