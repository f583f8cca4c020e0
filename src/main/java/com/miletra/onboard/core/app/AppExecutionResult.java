package com.miletra.onboard.core.app;

/**
 * Marker type with no members.
 */
public interface AppExecutionResult {
   // empty right now
}
