package com.miletra.onboard.core.cache;

/**
 * Map key for cached resources and file maps; any part may be null, e.g. a shared resource has no
 * app id and a common file map has no version.
 */
record ResourceKey(String appId, String appVersion, String resourceId, String resourceVersion) {
}
