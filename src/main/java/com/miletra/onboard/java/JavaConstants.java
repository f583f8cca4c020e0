/*
 * Names shared by the Java descriptor and execution code: descriptor tags and resource attributes,
 * property names passed to the launched JVM, and prefixes that mark launch parameters forwarded to
 * it.
 */
package com.miletra.onboard.java;

public interface JavaConstants {
    public static final String TYPE_ID = "java";

    public static final String TAG_VM_ARGUMENT = "vm-argument";
    public static final String TAG_VM_PROPERTY = "property";
    public static final String TAG_APP_ARGUMENT = "argument";
    public static final String TAG_MAIN_CLASS = "main-class";

    public static final String ATTR_KEY = "key";
    public static final String ATTR_ID = "id";
    public static final String ATTR_ID_JRE_SUFFIX = "jre";
    public static final String ATTR_JRE = "jre";
    public static final String ATTR_JAR = "jar";
    public static final String ATTR_JARS = "jars";
    public static final String ATTR_NATIVE = "native";
    public static final String ATTR_EXECUTABLE = "executable";

    public static final String ENV_PROCESS = "ice.jre";
    public static final String ENV_IWS_VERSION = "iws.version";
    public static final String ENV_IWS_SCRIPT = "iws.script";

    /**
     * JavaExecution turns launch parameters with these prefixes into environment variables, -X
     * options, -D properties and application arguments respectively.
     */
    public static final String FWD_ENV_PREFIX = "-IE";
    public static final String FWD_JVM_PREFIX = "-IX";
    public static final String FWD_PROP_PREFIX = "-ID";
    public static final String FWD_ARG_PREFIX = "-IA";

    /**
     * Added on macOS by JavaExecution unless a descriptor VM argument already starts with them.
     */
    public static final String VMARG_DOCK_ICON = "-Xdock:icon";
    public static final String VMARG_DOCK_NAME = "-Xdock:name";
}
