/*
 * Holds the fields of a launcher descriptor in a value object that is filled only through its
 * nested Builder. Each Builder setter records one value and returns the builder for chaining, and
 * resource appends to a list. build copies everything into a new instance. The descriptor has no
 * setters, and its one collection is returned as a read-only copy.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.app.LauncherDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Immutable descriptor; the getters return the very instances given to the builder, and the
 * resources keep their document order.
 */
public class LauncherDescriptorImpl implements LauncherDescriptor {

    private final String type;
    private final String id;
    private final String name;
    private final String version;
    private final String codebase;
    private final List<AppResource> resources;
    private final AppResource icon;
    private final AppResource splashScreen;

    private LauncherDescriptorImpl(Builder builder) {
        this.type = builder.type;
        this.id = builder.id;
        this.name = builder.name;
        this.version = builder.version;
        this.codebase = builder.codebase;
        // Copied before wrapping, so resources added to the builder after build don't show up
        // here. Wrapping makes any change to the returned collection throw
        // UnsupportedOperationException.
        this.resources = Collections.unmodifiableList(new ArrayList<>(builder.resources));
        this.icon = builder.icon;
        this.splashScreen = builder.splashScreen;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getCodebase() {
        return codebase;
    }

    @Override
    public Collection<AppResource> getResources() {
        return resources;
    }

    @Override
    public AppResource getIcon() {
        return icon;
    }

    @Override
    public AppResource getSplashScreen() {
        return splashScreen;
    }

    /**
     * Validates nothing: unset fields stay null, and the list may stay empty. build can be called
     * again, each call taking its own snapshot of the resources.
     */
    public static class Builder {
        private String type;
        private String id;
        private String name;
        private String version;
        private String codebase;
        private final List<AppResource> resources = new ArrayList<>();
        private AppResource icon;
        private AppResource splashScreen;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder codebase(String codebase) {
            this.codebase = codebase;
            return this;
        }

        public Builder resource(AppResource resource) {
            // Appends in call order, keeping duplicates and nulls.
            this.resources.add(resource);
            return this;
        }

        public Builder icon(AppResource icon) {
            // Only sets the icon; it is not added to the resource list.
            this.icon = icon;
            return this;
        }

        public Builder splashScreen(AppResource splashScreen) {
            this.splashScreen = splashScreen;
            return this;
        }

        public LauncherDescriptorImpl build() {
            return new LauncherDescriptorImpl(this);
        }
    }
}
