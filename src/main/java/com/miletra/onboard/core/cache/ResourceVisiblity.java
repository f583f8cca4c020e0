package com.miletra.onboard.core.cache;

/**
 * Enumeration for defining how a resource should be shared between versions and apps.
 *
 */
enum ResourceVisiblity {

    /**
     * Constrains resource to reference under its specific version reference
     */
    appVersion,

    /**
     * May be shared between versions of a specific appId
     */
    appCommon,

    /**
     * May be shared with all versions and apps
     */
    global
}
