/*
 * Creates a ResourceHandler for a given ResourceContext.
 */
package com.miletra.onboard.core.cache;

interface ResourceHandlerFactory {

    ResourceHandler createResourceHandler(ResourceContext context);
}
