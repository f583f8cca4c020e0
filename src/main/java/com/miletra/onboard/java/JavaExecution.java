/*
 * Builds the operating-system command that starts a Java application described by a
 * JavaDescriptor. buildProcess assembles the java executable, JVM options, -D properties, class
 * path, main class and application arguments. It combines descriptor values with launch parameters
 * forwarded under the -IX, -ID, -IA and -IE prefixes, and sets the working directory and
 * environment. Resource files come from the resource cache, and computeIconFile turns a Windows
 * .ico into a cached PNG for the macOS dock. When the descriptor asks for a single instance,
 * shouldProceed lets an existing instance take the arguments instead.
 */
package com.miletra.onboard.java;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.core.app.AppEnvironment;
import com.miletra.onboard.core.app.AppExecutionBase;
import com.miletra.onboard.core.app.AppProcessBuilder;
import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.cache.AppResourceCache;
import com.miletra.onboard.core.cache.HashAlgorithm;
import com.miletra.onboard.core.command.LaunchCommand;
import com.miletra.onboard.core.command.LaunchParameters;
import com.miletra.onboard.environment.CommandLineUtility;
import com.miletra.onboard.helper.IwsSingleInstanceManager;
import com.miletra.onboard.helper.IwsSingleInstanceTester;
import com.miletra.onboard.proxy.ProxyManager;
import com.miletra.onboard.util.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.ico.IcoImageParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaExecution extends AppExecutionBase {
    private static final Logger logger = LoggerFactory.getLogger("JavaExecution");

    private final JavaDescriptor descriptor;
    /**
     * Called by shouldProceed; the four-argument constructor uses
     * IwsSingleInstanceManager.testForSingleInstance, and the other accepts any implementation.
     */
    private final IwsSingleInstanceTester singleInstanceTester;

    public JavaExecution(AppEnvironment environment, AppResourceCache cache, JavaDescriptor descriptor, LaunchCommand command) {
        this(environment, cache, descriptor, command, IwsSingleInstanceManager::testForSingleInstance);
    }

    public JavaExecution(AppEnvironment environment, AppResourceCache cache, JavaDescriptor descriptor, LaunchCommand command, IwsSingleInstanceTester singleInstanceTester) {
        super(environment, cache, command);

        this.descriptor = descriptor;
        this.singleInstanceTester = singleInstanceTester;
    }

    @Override
    protected JavaDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Order matters: anything placed after the main class reaches the application as an argument,
     * so every JVM option and -D property goes before -cp and the main class, and descriptor and
     * forwarded arguments follow it.
     */
    @Override
    protected void buildProcess(AppProcessBuilder builder) throws Exception {
        String separator = System.getProperty("path.separator");
        
        // Each -IX value returned by listWithPrefix gets "-X" prepended below; -ID values get
        // "-D", -IA values are added as they are, and -IE values become environment variables.
        LaunchParameters parameters = command.getParameters();
        CommandLineUtility commandLineUtility = environment.getCommandLineUtility();
        AppDirectories directories = environment.getDirectories();

        String appId = descriptor.getId();
        // The executable path is both the first command element and the ice.jre environment
        // variable of the child process.
        String execPath = computeExecutionPath();
        builder.commandElement(commandLineUtility.sanitizeArgument(execPath));
        builder.environment(JavaConstants.ENV_PROCESS, execPath);

        // Add VM arguments from descriptor and parse any resource variables
        //
        descriptor.getVmArguments().stream()
                .map(this::replaceResourceVariables)
                .map(commandLineUtility::sanitizeArgument)
                .forEach(builder::commandElement);

        // Adjust VM arguments found in command parameters
        //
        parameters.listWithPrefix(JavaConstants.FWD_JVM_PREFIX, true).stream()
                .map(s -> "-X" + s)
                .map(commandLineUtility::sanitizeArgument)
                .forEach(builder::commandElement);
        
        // Add -Xdock for MacOs
        //
        if (environment.getOperatingSystem().isMac()) {
            // Add -Xdock:name if not provided in the descriptor VM arguments
            //
            String appName = descriptor.getName();
            // Only descriptor VM arguments are checked, so a dock name given there is kept rather
            // than duplicated.
            if ((appName != null) && descriptor.getVmArguments().stream().noneMatch(arg -> arg.startsWith(JavaConstants.VMARG_DOCK_NAME))) {
                    builder.commandElement(commandLineUtility.sanitizeArgument(JavaConstants.VMARG_DOCK_NAME + "=" + appName));
                }

            // Add -Xdock:icon if not provided in the descriptor VM arguments
            //
            AppResource appIcon = descriptor.getIcon();
            if ((appIcon != null) && descriptor.getVmArguments().stream().noneMatch(arg -> arg.startsWith(JavaConstants.VMARG_DOCK_ICON))) {
                // computeIconFile returns null when the icon is missing or cannot be converted,
                // and then no -Xdock:icon is added.
                File iconFile = computeIconFile(appId, appIcon);
                if (iconFile != null) {
                    builder.commandElement(commandLineUtility.sanitizeArgument(JavaConstants.VMARG_DOCK_ICON + "=" + iconFile.getAbsolutePath()));
                }
            }
        }

        // Get custom script from system property (command line)
        //
        String iwsScriptPath = System.getProperty(JavaConstants.ENV_IWS_SCRIPT);
        // The child gets the same iws.script value this process was started with, when it is set
        // and non-empty.
        if ((iwsScriptPath != null) && !iwsScriptPath.isEmpty()) {
            builder.commandElement(commandLineUtility.sanitizeArgument("-D" + JavaConstants.ENV_IWS_SCRIPT + '=' + iwsScriptPath));
        }

        // Version, AppId, etc.
        builder.commandElement("-D" + JavaConstants.ENV_IWS_VERSION + '=' + environment.getIwsVersion());
        // IwsSingleInstanceManager reads these two properties to identify the app.
        builder.commandElement("-D" + "iws.app-id" + '=' + descriptor.getId());
        builder.commandElement("-D" + "iws.app-version" + '=' + descriptor.getVersion());

        // Properties specified in the descriptor
        descriptor.getVmProperties().entrySet().stream()
                .map(e -> "-D" + e.getKey() + '=' + e.getValue())
                .map(this::replaceResourceVariables)
                .map(commandLineUtility::sanitizeArgument)
                .forEach(builder::commandElement);

        // Properties specified in the command
        parameters.listWithPrefix(JavaConstants.FWD_PROP_PREFIX, true).stream()
                .map(s -> "-D" + s)
                .map(commandLineUtility::sanitizeArgument)
                .forEach(builder::commandElement);

        // Add native libraries variable
        Collection<AppResource> nativeLibs = descriptor.getNativeLibs();
        if (!nativeLibs.isEmpty()) {
            // Native library files are joined with the platform path separator, e.g. /c/a.so and
            // /c/b.so become /c/a.so:/c/b.so on Unix.
            builder.commandElement(commandLineUtility.sanitizeArgument("-D" + "java.library.path" + '=' + createPathString(separator, nativeLibs)));
        }

        // Add proxy properties
        AppConfiguration config = environment.getConfiguration();
        // Proxy settings from the launcher configuration are passed on as -D properties.
        Properties props = ProxyManager.getInstance().getProxyParameters(config);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            builder.commandElement("-D" + entry.getKey() + '=' + entry.getValue());
        }

        // Class path & main class
        builder.commandElement("-cp");
        builder.commandElement(commandLineUtility.sanitizeArgument(calcClassPath(separator)));
        builder.commandElement(descriptor.getMainClass());

        // Add application arguments from descriptor and parse any resource variables
        //
        descriptor.getAppArguments().stream()
                .map(this::replaceResourceVariables)
                .map(commandLineUtility::sanitizeArgument)
                .forEach(builder::commandElement);

        // Add application arguments from command
        parameters.listWithPrefix(JavaConstants.FWD_ARG_PREFIX, true).stream()
                .map(commandLineUtility::sanitizeArgument)
                .forEach(builder::commandElement);

        // The per-application runtime directory is created if needed and used as the working
        // directory.
        File runtimeDir = directories.getAppRuntimeDirectory(appId);
        runtimeDir.mkdirs();
        builder.directory(runtimeDir);

        // Process environment variables
        //
        for (String argument : parameters.listWithPrefix(JavaConstants.FWD_ENV_PREFIX, true)) {
            // Splits at the first '=', so "OPTS=a=b" sets OPTS to "a=b"; entries with no '='
            // (index -1) or starting with '=' (index 0) are skipped.
            int index = argument.indexOf('=');
            if (index > 0) {
                String key = argument.substring(0, index);
                String value = argument.substring(index + 1);

                builder.environment(key, value);
            }
        }
    }

    /**
     * A descriptor JRE resource gives the path through getPathForResource; otherwise the JVM
     * running this code is used, i.e. java.home plus bin/java, or bin\javaw.exe on Windows.
     */
    private String computeExecutionPath() throws Exception {
        AppResource jre = descriptor.getJre();
        if (jre == null) {
            File file = new File(System.getProperty("java.home"), getRelativeJavaExecutable());
            return file.getAbsolutePath();
        }

        return getPathForResource(jre);
    }

    /**
     * Only resources with jre=true get a relative path: their executable attribute, or bin/java
     * (bin\javaw.exe on Windows) by default; all others give null.
     */
    @Override
    protected String getRelativePathForResource(AppResource r) {
        String retVal = null;

        if (r.getAttributeAsBoolean(JavaConstants.ATTR_JRE, false)) {
            retVal = r.getAttribute(JavaConstants.ATTR_EXECUTABLE, getRelativeJavaExecutable());
        }

        return retVal;
    }

    private String getRelativeJavaExecutable() {
        String fileSeparator = System.getProperty("file.separator");
        // javaw.exe is the Windows launcher that opens no console window.
        String executable = (environment.getOperatingSystem().isWindows() ? "javaw.exe" : "java");
        return "bin" + fileSeparator + executable;
    }

    /**
     * A resource with jar=true adds its cached file; otherwise a jars attribute lists jar names
     * inside the resource's cached directory. The first flag spans all resources so separators
     * fall only between entries, and an empty string is returned when nothing qualifies.
     */
    private String calcClassPath(String separator) throws Exception {
        StringBuilder sb = new StringBuilder();

        Collection<AppResource> resources = descriptor.getResources();
        if (resources != null) {
            boolean first = true;

            for (AppResource resource : resources) {
                if (resource.getAttributeAsBoolean(JavaConstants.ATTR_JAR, false)) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(separator);
                    }

                    File file = cache.getResourceFile(resource);
                    sb.append(file.getAbsolutePath());
                } else {
                    String jarsAttr = resource.getAttribute(JavaConstants.ATTR_JARS);

                    if (jarsAttr != null) {
                        File dir = cache.getResourceFile(resource);

                        // Names are split on ';' on every platform, e.g. "a.jar;lib/b.jar" gives
                        // dir/a.jar and dir/lib/b.jar, joined with ':' on Unix or ';' on Windows.
                        String[] jarArray = jarsAttr.split(";");
                        for (String jar : jarArray) {
                            if (first) {
                                first = false;
                            } else {
                                sb.append(separator);
                            }

                            File jarFile = new File(dir, jar);
                            sb.append(jarFile.getAbsolutePath());
                        }
                    }
                }
            }
        }

        return sb.toString();
    }

    private String createPathString(String separator, Collection<AppResource> resourceList) throws Exception {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (AppResource resource : resourceList) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }

            File file = cache.getResourceFile(resource);
            sb.append(file.getAbsolutePath());
        }

        return sb.toString();
    }

    /**
     * Only a descriptor VM property iws.single-instance equal to "true" (any case) triggers the
     * check; a false result from the tester means an existing instance took the arguments, and
     * false is returned.
     */
    @Override
    public boolean shouldProceed() {
        boolean retVal = true;

        String singletonValue = descriptor.getVmProperties().get("iws.single-instance");
        if ("true".equalsIgnoreCase(singletonValue)) {
            logger.error("Launch supports singleton instance");

            Executor executor = environment.getSharedPool();
            String id = descriptor.getId();
            String version = descriptor.getVersion();
            // A mutable copy of the descriptor's read-only argument list is passed to the tester.
            List<String> arguments = new ArrayList<>(descriptor.getAppArguments());
            retVal = singleInstanceTester.tryExistingService(executor, id, version, arguments);
        }

        return retVal;
    }

    /**
     * Non-.ico icons are used directly. An .ico is converted once into a PNG in the runtime
     * directory, named after the MD5 hash of the icon's content, so a changed icon yields a new
     * file and an unchanged one reuses the existing PNG. Any failure is logged and gives null.
     */
    private File computeIconFile(String appId, AppResource appIcon) {
        try {
            File iconFile = cache.getResourceFile(appIcon);
            if (!iconFile.exists()) {
                return null;
            }

            String name = iconFile.getName();
            if (!name.toLowerCase().endsWith(".ico")) {
                return iconFile;
            }

            String iconHash = FileUtil.calcHash(iconFile, HashAlgorithm.MD5, true);
            String generatedIconName = "icon_" + iconHash + ".png";

            File runtimeDirectory = environment.getDirectories().getAppRuntimeDirectory(appId);
            File generatedIconFile = new File(runtimeDirectory, generatedIconName);
            if (!generatedIconFile.exists()) {
                runtimeDirectory.mkdirs();

                List<BufferedImage> images = new IcoImageParser().getAllBufferedImages(iconFile);

                // Keeps the widest image, and on equal widths the first one stays. An .ico with no
                // images leaves largestImage null, so ImageIO.write throws
                // IllegalArgumentException and the catch returns null.
                int largestWidth = 0;
                BufferedImage largestImage = null;
                for (BufferedImage image : images) {
                    int width = image.getWidth();
                    if (width > largestWidth) {
                        largestWidth = width;
                        largestImage = image;
                    }
                }
        
                ImageIO.write(largestImage, "png", generatedIconFile);
            }

            return generatedIconFile;
        } catch (Exception e) {
            logger.error("Error getting icon file", e);
            return null;
        }
    }
}
