/*
 * Describes a Java application launch by wrapping a general AppDescriptor and adding the main
 * class, the JRE resource, native library resources, VM arguments, VM properties and application
 * arguments. Builder collects the arguments and properties. build then derives the JRE and native
 * libraries from the delegate's resources and hands everything to the private constructor, which
 * exposes the collections read-only.
 */
package com.miletra.onboard.java;

import com.miletra.onboard.core.app.AppDescriptor;
import com.miletra.onboard.core.app.AppDescriptorForwarding;
import com.miletra.onboard.core.app.AppResource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Collectors;

public class JavaDescriptor extends AppDescriptorForwarding {
    private final String mainClass;
    private final AppResource jre;
    private final Collection<AppResource> nativeLibList;
    private Collection<String> vmArgumentList;
    private Map<String, String> vmPropertyMap;
    private Collection<String> appArgumentList;

    /**
     * Wraps each collection in an unmodifiable view, so callers of the getters cannot change them.
     */
    private JavaDescriptor(AppDescriptor delegate, String mainClass, AppResource jre, Collection<AppResource> nativeLibList, Collection<String> vmArgumentList,
            Map<String, String> vmPropertyMap, Collection<String> appArgumentList) {
        super(delegate);

        this.mainClass = mainClass;
        this.jre = jre;
        this.nativeLibList = Collections.unmodifiableCollection(nativeLibList);
        this.vmArgumentList = Collections.unmodifiableCollection(vmArgumentList);
        this.vmPropertyMap = Collections.unmodifiableMap(vmPropertyMap);
        this.appArgumentList = Collections.unmodifiableCollection(appArgumentList);
    }

    public String getMainClass() {
        return mainClass;
    }

    public AppResource getJre() {
        return jre;
    }

    public Collection<AppResource> getNativeLibs() {
        return nativeLibList;
    }

    public Collection<String> getVmArguments() {
        return vmArgumentList;
    }

    public Map<String, String> getVmProperties() {
        return vmPropertyMap;
    }

    public Collection<String> getAppArguments() {
        return appArgumentList;
    }

    /**
     * Calls return this so they can be chained; delegate and mainClass must be set before build,
     * while the argument lists and property map may stay empty.
     */
    public static class Builder implements JavaConstants {
        private AppDescriptor delegate = null;
        private String mainClass;
        private Collection<String> vmArgumentList = new LinkedList<>();
        private Map<String, String> vmPropertyMap = new HashMap<>();
        private Collection<String> appArgumentList = new LinkedList<>();

        public Builder delegate(AppDescriptor delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder vmArgument(String argument) {
            vmArgumentList.add(argument);
            return this;
        }

        /**
         * A repeated key replaces the earlier value.
         */
        public Builder vmProperty(String key, String value) {
            vmPropertyMap.put(key, value);
            return this;
        }

        public Builder appArgument(String argument) {
            appArgumentList.add(argument);
            return this;
        }

        public Builder mainClass(String mainClass) {
            this.mainClass = mainClass;
            return this;
        }

        /**
         * Throws IllegalStateException when the delegate or main class is missing; the JRE may end
         * up null, and JavaExecution then uses the current JVM.
         */
        public JavaDescriptor build() {
            if (delegate == null) {
                throw new IllegalStateException("delegate is not defined");
            } else if (mainClass == null) {
                throw new IllegalStateException("main class is not defined");
            }

            // An explicit jre="true" attribute wins; the first such resource in the delegate's
            // order is taken.
            Collection<AppResource> resourceList = delegate.getResources();

            // Try to find a designated bundle
            AppResource jre = resourceList.stream()
                    .filter(r -> ("true".equalsIgnoreCase(r.getAttribute(ATTR_JRE)))).findFirst().orElse(null);
            // Fallback: the first resource whose id ends with "jre", e.g. "openjre" or "app-jre";
            // if none matches, jre stays null.
            if (jre == null) {
                // There might be an implied jre due to its name
                jre = resourceList.stream()
                        .filter(r -> (r.getAttribute(ATTR_ID) != null && r.getAttribute(ATTR_ID).endsWith(ATTR_ID_JRE_SUFFIX)))
                        .findFirst().orElse(null);
            }

            // Every resource marked native=true, in the delegate's order; JavaExecution joins
            // their files into java.library.path.
            Collection<AppResource> nativeLibList = resourceList.stream()
                    .filter(r -> (r.getAttributeAsBoolean(ATTR_NATIVE, false)))
                    .collect(Collectors.toList());

            return new JavaDescriptor(delegate, mainClass, jre, nativeLibList, vmArgumentList, vmPropertyMap, appArgumentList);
        }
    }
}
