/*
 * Builds the per-platform launcher environment. A static factory checks the running system and
 * picks a subclass, whose hooks supply the external base directory, the command-line utility and
 * extra user-agent strings. The constructor fixes directories, app info properties, version,
 * utility, the shared thread pool and the command processor, in that order. Configuration, URL
 * filter, transport factory, resource cache and trust-store setup are created lazily, on first
 * request, under the instance lock. It also turns a parsed launcher DOM document into a
 * descriptor, keeping only resources whose os and bitSize attributes fit this system.
 */
package com.miletra.onboard.environment;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.AppConstants;
import com.miletra.onboard.common.AppProperties;
import com.miletra.onboard.common.BitSize;
import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.common.OperatingSystemType;
import com.miletra.onboard.common.util.NamedThreadFactory;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.core.app.AppProcessBuilder;
import com.miletra.onboard.core.app.AppProcessBuilderImpl;
import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.app.DocumentFactory;
import com.miletra.onboard.core.app.LauncherDescriptor;
import com.miletra.onboard.core.app.LauncherDirectories;
import com.miletra.onboard.core.cache.LauncherResourceCache;
import com.miletra.onboard.core.cache.LauncherResourceCacheImpl;
import com.miletra.onboard.core.command.CommandProcessor;
import com.miletra.onboard.core.command.CommandProcessorImpl;
import com.miletra.onboard.core.command.ExecutionTaskFactory;
import com.miletra.onboard.core.command.ExecutionTaskFactoryImpl;
import com.miletra.onboard.core.stats.StatsService;
import com.miletra.onboard.proxy.ProxyManager;
import com.miletra.onboard.util.comms.ResourceTransportFactory;
import com.miletra.onboard.util.comms.ResourceTransportFactoryImpl;
import com.miletra.onboard.util.comms.UrlFilter;
import com.miletra.onboard.util.comms.UrlFilterImpl;
import com.miletra.onboard.util.comms.UserAgentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses implement computeExternalBaseDir and createCommandLineUtility and may extend
 * getUserAgentOverrideForType. Both abstract methods are called from this constructor before any
 * subclass constructor body runs, so they may use only static state or members already set here.
 */
public abstract class LauncherEnvironmentCommon implements LauncherEnvironment {

    private static final Logger logger = LoggerFactory.getLogger("LauncherEnvironment");

    private final OperatingSystem operatingSystem;
    private final AppDirectories directories;
    private final CommandLineUtility commandLineUtility;
    private final AppProperties appInfoProperties;
    private final String iwsVersion;
    private final ThreadPoolExecutor executor;
    private final CommandProcessor commandProcessor;
    private final SiteDiscovery siteDiscovery;
    /**
     * This and the next four fields start empty and are filled by synchronized getters, so read
     * them only through those getters.
     */
    private AppConfiguration configuration;
    private LauncherResourceCacheImpl resourceCache;
    private UrlFilter urlFilter;
    private ResourceTransportFactory transportFactory;
    /**
     * Set by ensureTrustStoreInitialized before it calls HttpsTrust.init, so a failed init is
     * never retried.
     */
    private boolean trustStoreInitialized;

    /**
     * A null system, an unsupported type or an unsupported bit size each throw
     * IllegalStateException before any environment is built. A type that passes isValid but is
     * none of the three cases throws IllegalArgumentException.
     */
    public static LauncherEnvironment createEnvironment() {
        OperatingSystem os = OperatingSystem.newInstance();
        if (os == null) {
            throw new IllegalStateException("operating system is null");
        }
        if (!os.getType().isValid()) {
            throw new IllegalStateException("operating system type is not supported");
        }
        if (!os.getBitSize().isValid()) {
            throw new IllegalStateException("operating system bit size is not supported");
        }
        switch (os.getType()) {
            case WINDOWS:
                return new LauncherEnvironmentWindows(os);
            case MAC:
                return new LauncherEnvironmentMac(os);
            case LINUX:
                return new LauncherEnvironmentLinux(os);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The order of these steps matters. loadAppInfoProperties reads this.directories,
     * detectIwsVersion reads appInfoProperties, and the Windows utility reads getProperties(). The
     * same siteDiscovery instance goes to the task factory and backs getIwsHost, linking whoever
     * sets the host to callers waiting for it.
     */
    public LauncherEnvironmentCommon(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;

        this.directories = computeDirectories();
        this.appInfoProperties = loadAppInfoProperties();
        this.iwsVersion = detectIwsVersion();
        this.commandLineUtility = createCommandLineUtility();
        this.executor = createSharedPool();

        final StatsService statsService = new StatsService(this, ProxyManager.getInstance());
        this.siteDiscovery = new SiteDiscovery();
        final ExecutionTaskFactory taskFactory = new ExecutionTaskFactoryImpl(this, statsService, siteDiscovery);
        this.commandProcessor = new CommandProcessorImpl(this, taskFactory);

        this.configuration = null;
        this.resourceCache = null;
        this.urlFilter = null;
        this.transportFactory = null;
        this.trustStoreInitialized = false;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return this.operatingSystem;
    }

    @Override
    public AppDirectories getDirectories() {
        return this.directories;
    }

    @Override
    public CommandLineUtility getCommandLineUtility() {
        return this.commandLineUtility;
    }

    /**
     * The factory is built on the first call only. The trust store is set up before it, and the
     * URL filter and user-agent override are read at that moment and not again on later calls.
     */
    @Override
    public synchronized ResourceTransportFactory getTransportFactory() {
        if (this.transportFactory == null) {
            ensureTrustStoreInitialized();
            UrlFilter urlFilter = getUrlFilter();
            String userAgentOverride = getUserAgentOverride();
            if (userAgentOverride != null && !userAgentOverride.isEmpty()) {
                logger.info("Applying user-agent override: " + userAgentOverride);
            }
            this.transportFactory = new ResourceTransportFactoryImpl(urlFilter, userAgentOverride);
        }
        return this.transportFactory;
    }

    /**
     * Maps the onboard.user.agent configuration property to a UserAgentType and asks the possibly
     * overridden hook for the string; null means no override.
     */
    protected String getUserAgentOverride() {
        final String userAgentString = getConfiguration().getProperty("onboard.user.agent");
        final UserAgentType type = UserAgentType.fromString(userAgentString);
        return getUserAgentOverrideForType(type);
    }

    /**
     * Holds the mappings shared by all platforms. Subclasses check their own types first and fall
     * back here, and any type not listed yields null.
     */
    protected String getUserAgentOverrideForType(UserAgentType type) {
        switch (type) {
            case JNLP:
                return "JNLP/1.7.0 javaws/11.0.2.128 (<internal>) Java/1.8.0";
            case SAFARI:
                return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13 Safari/605.1.15";
            case INTERNET_EXPLORER_8:
                return "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)";
            case INTERNET_EXPLORER_11:
                return "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko";
            default:
                return null;
        }
    }

    @Override
    public DocumentFactory createDocumentFactory() {
        return new DocumentFactoryImpl(getTransportFactory());
    }

    @Override
    public String getIwsVersion() {
        return this.iwsVersion;
    }

    /**
     * Blocks until siteDiscovery has a value, so a call made before the host is set waits for it.
     */
    @Override
    public String getIwsHost() {
        return this.siteDiscovery.get();
    }

    @Override
    public CommandProcessor getCommandProcessor() {
        return this.commandProcessor;
    }

    @Override
    public AppProperties getProperties() {
        return this.appInfoProperties;
    }

    /**
     * The five single-value tags come from their first occurrence: null when absent, empty when
     * the tag has no content. Every resource element is filtered by platform. Only the first icon
     * and the first splash-screen are used, and neither is filtered.
     */
    @Override
    public LauncherDescriptor createDescriptor(Document document) throws Exception {
        LauncherDescriptorImpl.Builder builder = new LauncherDescriptorImpl.Builder();

        // run through some distinct attributes
        builder.type(getSingleValue(document, "type"));
        builder.id(getSingleValue(document, "id"));
        builder.name(getSingleValue(document, "name"));
        builder.version(getSingleValue(document, "version"));
        builder.codebase(getSingleValue(document, "codebase"));

        // the resource tag is special
        NodeList resourceList = document.getElementsByTagName("resource");
        if (resourceList != null) {
            int length = resourceList.getLength();
            for (int i = 0; i < length; i++) {
                Element element = (Element) resourceList.item(i);
                AppResource resource = createResource(element, true);
                // With allowEmpty true a resource is always built, so an empty resource tag is
                // kept with a null path unless its attributes exclude it.
                if (resource != null && isValidForOperatingSystem(resource)) {
                    builder.resource(resource);
                }
            }
        }

        resourceList = document.getElementsByTagName("icon");
        if (resourceList != null && resourceList.getLength() > 0) {
            Element element = (Element) resourceList.item(0);
            AppResource icon = createResource(element, true);
            builder.icon(icon);
        }

        resourceList = document.getElementsByTagName("splash-screen");
        if (resourceList != null && resourceList.getLength() > 0) {
            Element element = (Element) resourceList.item(0);
            AppResource splashScreen = createResource(element, true);
            builder.splashScreen(splashScreen);
        }

        return builder.build();
    }

    /**
     * A resource passes when each of its os and bitSize attributes is either absent or matches
     * this system. An empty os and a bitSize of zero or below count as absent. For example, no
     * bitSize places no limit on bit size, while an os naming another system excludes the
     * resource.
     */
    private boolean isValidForOperatingSystem(AppResource resource) {
        OperatingSystemType os = null;
        BitSize bs = null;

        String osString = resource.getAttribute("os");
        if (osString != null && !osString.isEmpty()) {
            os = OperatingSystemType.fromAttribute(osString);
        }
        int bsValue = resource.getAttributeAsInteger("bitSize", 0);
        if (bsValue > 0) {
            bs = BitSize.fromAttribute(bsValue);
        }
        return (os == null || os == this.operatingSystem.getType()) && (bs == null || bs == getEnvironmentBitSize());
    }

    // note - this only supports tags with a single value
    private String getSingleValue(Document document, String elementKey) throws Exception {
        // Returns the node value of the first matching element's first child. For example,
        // <version>2.1</version> gives "2.1", <version/> gives "", and no version tag gives null.
        // If that child is an element rather than text, DOM returns null.
        NodeList list = document.getElementsByTagName(elementKey);
        if (list != null && list.getLength() > 0) {
            Node item = list.item(0);
            // found
            return (item.hasChildNodes()) ? item.getFirstChild().getNodeValue() : "";
        }
        // not found
        return null;
    }

    /**
     * The first child's text, trimmed, becomes the path, and every attribute is copied by name.
     * With allowEmpty false, a tag with no child or only whitespace yields null. With allowEmpty
     * true a resource is always returned.
     */
    private AppResource createResource(Element element, boolean allowEmpty) {
        AppResource retVal = null;
        // first check the path content
        String value = element.hasChildNodes() ? element.getFirstChild().getNodeValue() : null;
        // allow the difference between an absent tag vs an empty tag
        if (value != null || allowEmpty) {
            // normalize the value
            value = (value != null) ? value.trim() : null;
            // allow the difference between the existence of a tag and non-empty content
            if (allowEmpty || !value.isEmpty()) {
                AppResource.Builder builder = new AppResource.Builder();

                // store the path content immediately
                builder.path(value);

                // now do the attributes
                NamedNodeMap attrList = element.getAttributes();
                int length = attrList.getLength();
                for (int i = 0; i < length; i++) {
                    Attr attr = (Attr) attrList.item(i);
                    builder.attribute(attr.getName(), attr.getValue());
                }
                retVal = builder.build();
            }
        }
        return retVal;
    }

    /**
     * The thread count comes from onboard.max.downloads in the configuration. If that is missing
     * it comes from the same key in the app info properties, and then from
     * AppConstants.DEFAULT_MAX_DOWNLOADS. initialize runs while the lock is held, so concurrent
     * callers wait until the cache has loaded.
     */
    @Override
    public synchronized LauncherResourceCache getCache() {
        if (this.resourceCache == null) {
            // create the thread pool using the configuration file
            final int nThreads = getConfiguration().getInt("onboard.max.downloads", getProperties().getInt("onboard.max.downloads", AppConstants.DEFAULT_MAX_DOWNLOADS));
            // Core and maximum size are both nThreads, so extra downloads wait in the unbounded
            // queue. A count of zero or below makes ThreadPoolExecutor throw
            // IllegalArgumentException.
            ExecutorService downloadExecutor = new ThreadPoolExecutor(nThreads, nThreads, 5, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("ResourceDownload"));
            // create the resource cache
            this.resourceCache = new LauncherResourceCacheImpl(this, downloadExecutor);
            logger.info("Initializing resource cache for {} thread(s)", nThreads);
            // initialize the resource cache by loading the contents
            this.resourceCache.initialize();
        }
        return this.resourceCache;
    }

    /**
     * getUserAgentOverride and getCache both read the configuration, so their first calls create
     * it.
     */
    @Override
    public synchronized AppConfiguration getConfiguration() {
        if (this.configuration == null) {
            this.configuration = new LauncherConfigurationImpl(this.directories);
        }
        return this.configuration;
    }

    /**
     * init finishes inside the lock before any caller gets the filter back.
     */
    @Override
    public synchronized UrlFilter getUrlFilter() {
        if (this.urlFilter == null) {
            this.urlFilter = new UrlFilterImpl(this);
            this.urlFilter.init();
        }
        return this.urlFilter;
    }

    /**
     * The external directory is the platform base with ICE/IWS appended, for example
     * <home>/ICE/IWS on Linux. The internal directory comes from computeInternalBaseDir, or is the
     * external one when that returns null. Any failure, including one from the subclass hook,
     * becomes an IllegalStateException and aborts construction.
     */
    protected AppDirectories computeDirectories() {
        try {
            // external
            File externalDir = computeExternalBaseDir();
            externalDir = new File(externalDir, "ICE");
            externalDir = new File(externalDir, "IWS");
            // internal, falling back to the external directory
            File internalDir = computeInternalBaseDir();
            if (internalDir == null) {
                internalDir = externalDir;
            }
            boolean writePermissions = canWriteToInternalDir(internalDir);
            return new LauncherDirectories(internalDir, externalDir, writePermissions);
        } catch (Exception e) {
            throw new IllegalStateException("Error calculating base directory", e);
        }
    }

    /**
     * For iws.script=/opt/iws/run.sh this yields /opt/iws. A bare file name with no parent yields
     * null, which is treated like an unset property.
     */
    protected File computeInternalBaseDir() {
        final String iwsScriptPath = System.getProperty("iws.script");
        if (iwsScriptPath != null && !iwsScriptPath.isEmpty()) {
            final File scriptPath = new File(iwsScriptPath);
            return scriptPath.getParentFile();
        }
        // no internal path supplied
        return null;
    }

    /**
     * Creates and deletes a uniquely named temp file (time plus a random number below 100000),
     * then creates or touches shared/resourceInfo.properties. The result is true only if both
     * steps succeed. A missing shared folder makes createNewFile throw, and every throwable is
     * swallowed, giving false.
     */
    private boolean canWriteToInternalDir(File internalDir) {
        boolean retVal = false;
        // attempt to write to and modify files
        try {
            // check whether writing this directory is possible
            File testFile = new File(internalDir, (System.currentTimeMillis()) + "_" + new Random().nextInt(100000) + ".tmp");
            if (testFile.createNewFile()) {
                // try to delete it
                testFile.delete();

                File sharedDir = new File(internalDir, "shared");
                File resourceFile = new File(sharedDir, "resourceInfo.properties");
                if (!resourceFile.exists()) {
                    // create the resource file if it is missing
                    retVal = resourceFile.createNewFile();
                } else {
                    retVal = resourceFile.setLastModified(System.currentTimeMillis());
                }
            }
        } catch (Throwable e) {
            // ignored
        }
        return retVal;
    }

    ////////////////////////////
    // private/protected
    ////////////////////////////
    protected abstract File computeExternalBaseDir() throws Exception;

    protected abstract CommandLineUtility createCommandLineUtility();

    /**
     * Scans the class path for apps/iws/<version>/ with either slash, where the version starts
     * with digits, a dot and digits. For example, .../apps/iws/3.2.1/lib/a.jar gives 3.2.1. With
     * neither appVersion nor a match, the result is null.
     */
    private String detectIwsVersion() {
        // 1st choice is app info properties
        String retVal = appInfoProperties.getProperty("appVersion", null);
        if (retVal == null) {
            // 2nd choice is the version directory in the class path
            String classpath = System.getProperty("java.class.path");
            String sep = "[/\\\\]";
            String regexString = "apps" + sep + "iws" + sep + "(\\d+\\.\\d+[^/\\\\]*)" + sep;
            final Pattern pattern = Pattern.compile(regexString);
            Matcher matcher = pattern.matcher(classpath);
            if (matcher.find()) {
                retVal = matcher.group(1);
            }
        }
        return retVal;
    }

    /**
     * Layers three sources, with later ones overwriting earlier keys. First comes the bundled
     * /app_info.properties, then config/app_info.properties under the internal base, then the
     * external one, read only when the directories are split. Each failure is logged and skipped.
     * A missing bundled resource gives a null stream, so load throws and the layering starts
     * empty.
     */
    private AppProperties loadAppInfoProperties() {
        Properties appInfoProps = new Properties();
        // default (classloader)
        try {
            try (InputStream is = LauncherEnvironmentCommon.class.getResourceAsStream("/app_info.properties")) {
                appInfoProps.load(is);
            }
        } catch (Exception e) {
            logger.error("Error loading bundled app_info.properties", e);
        }

        // internal overrides
        File internalOverride = new File(this.directories.getBaseDirectory(true), "config/app_info.properties");
        if (internalOverride.exists()) {
            try (FileInputStream fis = new FileInputStream(internalOverride)) {
                Properties overrideProps = new Properties();
                overrideProps.load(fis);

                appInfoProps.putAll(overrideProps);
            } catch (Exception e) {
                logger.error("Error loading internal app_info.properties", e);
            }
        }

        // external overrides
        if (this.directories.isSplitDirectories()) {
            File externalOverride = new File(this.directories.getBaseDirectory(false), "config/app_info.properties");
            if (externalOverride.exists()) {
                try (FileInputStream fis = new FileInputStream(externalOverride)) {
                    Properties overrideProps = new Properties();
                    overrideProps.load(fis);

                    appInfoProps.putAll(overrideProps);
                } catch (Exception e) {
                    logger.error("Error loading external app_info.properties", e);
                }
            }
        }

        return new AppPropertiesImpl(appInfoProps);
    }

    // process building
    @Override
    public AppProcessBuilder createProcessBuilder() {
        return new AppProcessBuilderImpl();
    }

    @Override
    public Executor getSharedPool() {
        return this.executor;
    }

    /**
     * The wrapper exposes ExecutorService methods but not the pool's tuning setters.
     */
    @Override
    public ExecutorService getSharedPoolAsExecutorService() {
        return Executors.unconfigurableExecutorService(this.executor);
    }

    /**
     * With no core threads and a SynchronousQueue, each task goes to an idle thread or a new one,
     * and idle threads end after five seconds.
     */
    private ThreadPoolExecutor createSharedPool() {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5, TimeUnit.SECONDS, new SynchronousQueue(), new NamedThreadFactory("iws"));
    }

    /**
     * HttpsTrust.init runs at most once per environment. An exception from it is only logged.
     */
    private synchronized void ensureTrustStoreInitialized() {
        if (!this.trustStoreInitialized) {
            this.trustStoreInitialized = true;
            try {
                HttpsTrust.init(this.directories);
            } catch (Exception e) {
                logger.error("Error installing trust manager", e);
            }
        }
    }

}
