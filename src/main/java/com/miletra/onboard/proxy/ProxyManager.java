package com.miletra.onboard.proxy;

import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.github.markusbernhardt.proxy.selector.misc.ProtocolDispatchSelector;
import com.github.markusbernhardt.proxy.util.ProxyUtil;
import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.util.Assert;
import com.miletra.onboard.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic to determine and establish the Proxy configuration settings.
 */
public class ProxyManager implements ProxyConstants {
    private final static Logger logger = LoggerFactory.getLogger("ProxyManager");

    /**
     * Eager singleton. Its constructor installs the Proxy Vole logger once per class load.
     */
    private final static ProxyManager instance = new ProxyManager();

    // Cached system proxy configuration, detected on first use.
    private AppConfiguration systemConfig = null;
    /**
     * Volatile so that readers on other threads see the values written during initProxy.
     */
    private volatile boolean isProxyConfiguredInIWS;
    private volatile boolean isProxyViaPACFile;

    public static ProxyManager getInstance() {
        return instance;
    }

    private ProxyManager() {
        // Install the Proxy Vole logger
        installProxyVoleLogger();
    }

    /**
     * Initialise the proxy settings in this instance using the values from a Properties instance.
     * NOTE This is overloaded as a convenience method
     *
     * @param properties
     */
    public void initProxy(Properties properties) {
        // Wrapping the properties puts selection into client mode: no system detection and no
        // migration, and "system" is rejected.
        initProxy(new PropertiesConfiguration(properties));
    }

    /**
     * Initialise the proxy settings in this instance.
     *
     * @param config
     */
    public void initProxy(AppConfiguration config) {
         ProxySelector selector = null;
        // The modes set the flags they stand for, so the flags of an earlier call go first.
        isProxyConfiguredInIWS = false;
        isProxyViaPACFile = false;
        try {
            logger.info( "Loading proxy settings from config");
            // Any Throwable, including the "system" rejection in client mode, ends in the no-proxy
            // selector instead of failing startup.
            selector = createProxySelector(config);
        }
        catch ( final Throwable t ) {
            logger.error("Error while attempting to create proxy selector, will fall back to no proxy", t);
        }

        // A null result, such as from a blank script URL, also means no proxy.
        if ( selector == null ) {
            selector = NoProxySelector.getInstance();
        }

        // Set the created Proxy Selector as default.
        ProxySelector.setDefault(selector);
    }

    /**
     * Create a ProxySelector for normal work use
     *
     * @param config
     * @return - null if the selector cannot be created
     */
    private ProxySelector createProxySelector(AppConfiguration config) {
        // Client mode is decided by type alone, so the cached system configuration is also
        // evaluated in client mode.
        final boolean clientMode = config instanceof PropertiesConfiguration;

        String proxySettingSource = config.getProperty(KEY_PROXY_SETTING);
        Properties proxyServerProps = null;

        // Check if we can default the proxy source as no setting.
        if (proxySettingSource == null) {
            if (clientMode) {
                // Without proxy.setting, a script URL takes precedence. Otherwise, any
                // proxy.server.* key selects "server", and none selects "direct".
                if (config.getProperty(KEY_PROXY_SCRIPT_URL) != null) {
                    logger.info("Proxy setting not defined, defaulting to script");
                    proxySettingSource = "script";
                } else {
                    // Client mode cannot use system, so check if we have any
                    // proxy server settings in the configuration.
                    logger.info("Proxy setting not defined, checking if any related settings are configured");

                    // Check if we have any configuration for this prefix
                    proxyServerProps = config.getPropertiesWithPrefix(PROXY_SERVER_PREFIX);

                    proxySettingSource = proxyServerProps.isEmpty() ? "direct" : "server";
                }
            } else {
                logger.info("Proxy setting not defined, attempting to load settings from JavaWS");

                // Migration writes proxy.setting into config and saves it, so that value is read
                // back here. "system" is used if nothing was written.
                migrateProxySettings(config);
                // Logic to migrate from existing launcher/Java settings to the configuration
                // - this will get only run if migration has not already occurred.
                proxySettingSource = config.getProperty(KEY_PROXY_SETTING, "system");
            }
        }

        // Generate the proxy selector.
        ProxySelector proxySelector = null;
        switch (proxySettingSource) {
            case "system":
                if (clientMode) {
                    throw new UnsupportedOperationException("System proxy discovery is not supported in client mode");
                }

                logger.info("Initializing with system proxy settings...");
                // Detection runs once and is cached, so later calls reuse the same settings even
                // if the system proxy has changed since.
                final AppConfiguration systemConfig = getSystemConfig();

                // Note - this makes a recursive call with the detected system settings. On
                // non-Windows systems these resolve to direct.
                proxySelector = createProxySelector(systemConfig);

                isProxyConfiguredInIWS = false;
                break;

            case "script":
                logger.info("Initializing with proxy script");
                final String pacUrl = config.getProperty(KEY_PROXY_SCRIPT_URL);

                // Null when the URL is blank, in which case initProxy falls back to no proxy. The
                // PAC flag below is set either way.
                proxySelector = createPacProxySelector(pacUrl);

                isProxyViaPACFile = true;

                break;

            case "server":
                logger.info("Initializing with proxy server");

                // Already loaded when the setting was defaulted above. Otherwise it is loaded
                // here.
                if (proxyServerProps == null) {
                    proxyServerProps = config.getPropertiesWithPrefix(PROXY_SERVER_PREFIX);
                }
                // When "same" is missing or "true", the default serves http, https and ftp, as in
                // getProxyParameters; their own entries may be left from before.
                final String same = proxyServerProps.getProperty(KEY_PROXY_SERVER_SAME);
                if (same == null || same.equals("true")) {
                    proxyServerProps.remove(KEY_PROXY_SERVER_HTTP);
                    proxyServerProps.remove(KEY_PROXY_SERVER_HTTPS);
                    proxyServerProps.remove(KEY_PROXY_SERVER_FTP);
                }
                // Can be null when no bypass list is configured, and is passed on as it is.
                final String bypass = proxyServerProps.getProperty(KEY_PROXY_SERVER_BYPASS);
                final ProtocolDispatchSelector dispatchSelector =
                    ProxySelectorUtil.buildProtocolDispatchSelector(proxyServerProps);

                proxySelector = ProxySelectorUtil.setByPassListOnSelector(bypass, dispatchSelector);

                isProxyConfiguredInIWS = true;
                break;

            default:
                // Includes "direct", but also any unknown setting
                logger.info("Initializing with no proxy");
                // Any value other than system, script or server, including "direct" and
                // misspellings, means no proxy.
                proxySelector = NoProxySelector.getInstance();
        }

        return proxySelector;
    }

    /**
     * Get our system configuration.
     *
     * @return  System proxy configuration.
     */
    private AppConfiguration getSystemConfig() {
        // Cached after the first call, including when detection failed and fell back to "direct".
        if (systemConfig == null) {
          // Will provide the defaults in case proxy detection fails
          final Properties systemProxySettings = new Properties();
          try {
              logger.info("Attempting to detect system proxy settings");
              final OperatingSystem os = OperatingSystem.newInstance();
              SystemProxyResolver proxyResolver = os.isWindows() ?
                  new WindowsProxyResolver() :
                  new DirectProxyResolver();

              // Merged into the defaults object, so a failure during detection still leaves a
              // usable Properties.
              systemProxySettings.putAll(proxyResolver.getSystemProxySettings());
              logger.info("Successfully detected system proxy settings: {}", systemProxySettings);
          }
          catch ( final Throwable t ) {
              logger.error("Error while attempting to detect system proxy, will fall back to no proxy", t);
              // Failed to detect so we will disable
              systemProxySettings.put(KEY_PROXY_SETTING, "direct");
          }
          // The wrapper is read-only and makes the nested selection run in client mode.
          systemConfig = new PropertiesConfiguration(systemProxySettings);
        }

        return systemConfig;
    }

    /**
     * Create a proxy selector to be used for PAC files.
     * This avoids Proxy Vole AutoDetected Proxy creation and uses the ProxyUtil instead.
     *
     * @param pacUrl Proxy script URL for downloading and processing.
     * @return - null if the selector cannot be created
     */
    private ProxySelector createPacProxySelector(String pacUrl) {
        ProxySelector proxySelector = null;
        // A null or blank URL yields null.
        if (StringUtil.notBlank(pacUrl)) {
            logger.info("Creating proxy selector for script: " + pacUrl);

            // Check for old usage of "file://"
            if (pacUrl.startsWith("file://") && !pacUrl.startsWith("file:///")) {
                pacUrl = "file:///" + pacUrl.substring(7);
            }

            proxySelector = ProxyUtil.buildPacSelectorForUrl(pacUrl);
        }

        return proxySelector;
    }

    /**
     * Install the slf4j back end for ProxyVole
     */
    private void installProxyVoleLogger() {
        // Routes Proxy Vole's internal logging through slf4j.
        com.github.markusbernhardt.proxy.util.Logger.setBackend(
                new com.github.markusbernhardt.proxy.util.Logger.Slf4jLogBackEnd());
    }

    /**
     * Return a properties instance that can be used to reinitialise the same proxy configuration
     * elsewhere. It is a bit convoluted but is designed so that the developer does not need
     * to know anything about the proxy settings beyond the property names. The "default"
     * proxy info is empty in this case.
     *
     * @param config Application configuration for proxy parameter gathering
     *
     * @return - properties instance with the current configuration
     */
    public Properties getProxyParameters(AppConfiguration config) {
        Properties properties=  new Properties();

        // Get the proxy setting
        final String proxySetting = config.getProperty(KEY_PROXY_SETTING, "direct");
        // Resolved to the detected settings. The recursion ends as long as those settings are not
        // "system" themselves.
        if ("system".equals(proxySetting)) {
            properties = getProxyParameters(getSystemConfig());
        }
        else if ("script".equals(proxySetting)) {
            // Properties.setProperty throws NullPointerException on a null value, so a "script"
            // setting needs a script URL here.
            properties.setProperty(KEY_PROXY_SCRIPT_URL, config.getProperty(KEY_PROXY_SCRIPT_URL));
        }
        else if ("server".equals(proxySetting)) {
            // Copy all properties
            properties.putAll( config.getPropertiesWithPrefix(PROXY_SERVER_PREFIX));

            // Adjust the properties to suit expectations of non-user-facing consumers of the data.
            // The bypass list should be empty not null if passed to the client.
            final String bypass = properties.getProperty(KEY_PROXY_SERVER_BYPASS);
            // A blank bypass list is dropped, not passed on as empty text.
            if (StringUtil.isBlank(bypass)) {
                // Remove so accidentally we do not get a 'null' string.
                properties.remove(KEY_PROXY_SERVER_BYPASS);
            }
            // The 'same' property should not be needed. Delete all except for 'default' unless its false
            String same = properties.getProperty(KEY_PROXY_SERVER_SAME);
            // When "same" is missing or "true", the per-protocol http, https and ftp entries are
            // removed. Default, socks, bypass and "same" itself remain.
            if (same == null || same.equals("true")) {
                properties.remove(KEY_PROXY_SERVER_HTTP);
                properties.remove(KEY_PROXY_SERVER_HTTPS);
                properties.remove(KEY_PROXY_SERVER_FTP);
            }
        }

        // For "direct" or an unknown setting, an empty Properties is returned.
        return properties;
    }

    /**
     * Get the current proxy URL for a given URI.
     *
     * @param uri proxy URI for response generation.
     *
     * @return proxy URL for supplied URI.
     */
    public String getProxyURL(URI uri) {
      Assert.notNull(uri, "uri");
        final ProxySelector proxySelector = ProxySelector.getDefault();
        final List<Proxy> proxyList = proxySelector.select(uri);
        // An empty selection is reported as "DIRECT". Otherwise only the first proxy is returned,
        // in Proxy.toString() form such as "HTTP @ host:8080".
        return proxyList.isEmpty() ? "DIRECT" : proxyList.get(0).toString();
    }

    public boolean isProxyConfiguredInIWS() {
        return isProxyConfiguredInIWS;
    }

    public boolean isProxyViaPACFile() {
        return isProxyViaPACFile;
    }

    /**
     * Migrate proxy values from JRE/JavaWS settings to our configuration
     */
    private void migrateProxySettings(AppConfiguration config) {
        try {
            final OperatingSystem os = OperatingSystem.newInstance();
            final String homeDir = System.getProperty("user.home");
            // Per-OS location of the Java deployment settings file under the user's home.
            final String javaPropsPath = os.isWindows() ?
                    homeDir + "\\AppData\\LocalLow\\Sun\\Java\\Deployment\\deployment.properties" :
                        os.isMac() ? homeDir + "/Library/Application Support/Oracle/Java/Deployment/deployment.properties" :
                            homeDir + "/.java/deployment/deployment.properties";
            final File javaPropsFile = new File(javaPropsPath);
            // Migration only runs while proxy.setting is absent. Every branch below sets it, and
            // the save makes this a one-time step.
            if (!javaPropsFile.exists()) {
                logger.info("Java Deployment props not found");
                config.setProperty(KEY_PROXY_SETTING, "system");
            }
            else {
                final Properties javaProps = new Properties();
                try (FileInputStream fis = new FileInputStream(javaPropsFile)) {
                    javaProps.load(fis);
                }
                final String proxyType = javaProps.getProperty("deployment.proxy.type");
                // In this mapping, type "0" means direct, "1" server and "2" script. Anything
                // else, including a missing type, means system.
                if ("0".equals(proxyType)) {
                    config.setProperty(KEY_PROXY_SETTING, "direct");
                }
                else if ("1".equals(proxyType))  {
                    // Proxy server selected
                    config.setProperty(KEY_PROXY_SETTING, "server");

                    // Flag indicating whether the server setting is applied to all protocols
                    boolean useDefault = javaProps.getProperty("deployment.proxy.same", "").equals("true");

                    // We want to know what all the hosts/ports are, we detect whether or not the
                    // default values are set for all of these.
                    final String httpHost = javaProps.getProperty("deployment.proxy.http.host", "");
                    final String httpPort = javaProps.getProperty("deployment.proxy.http.port", "");
                    final String httpsHost = javaProps.getProperty("deployment.proxy.https.host", "");
                    final String httpsPort = javaProps.getProperty("deployment.proxy.https.port", "");
                    final String ftpHost = javaProps.getProperty("deployment.proxy.ftp.host", "");
                    final String ftpPort = javaProps.getProperty("deployment.proxy.ftp.port", "");
                    final String socksHost = javaProps.getProperty("deployment.proxy.socks.host", "");
                    final String socksPort = javaProps.getProperty("deployment.proxy.socks.port", "");

                    // Special check to see if all of the host/ports are the same. If so we just
                    // set them all to be the default and then populate the other values if not blank
                    if (!useDefault) {
                        // For example, http proxy:8080, https the same host and port, and ftp
                        // empty all count as the same, so one default is written.
                        useDefault = (httpsHost.isEmpty() || (httpsHost.equals(httpHost) && httpsPort.equals(httpPort))) &&
                                (ftpHost.isEmpty() || (ftpHost.equals(httpHost) && ftpPort.equals(httpPort)));
                    }

                    // Set up whether or not to use the same values
                    config.setProperty(KEY_PROXY_SERVER_SAME, useDefault);

                    // For a shared proxy, only the default key is written. An empty http host
                    // with no SOCKS host switches to "direct", although "same" was already written.
                    if (useDefault) {
                        // If we are to use the same proxy for all protocols then we simply
                        // set the default and leave all the protocols blank.
                        if (!httpHost.isEmpty()) {
                            config.setProperty(KEY_PROXY_SERVER_DEFAULT, httpHost + ":" + httpPort);
                        }
                        else if (socksHost.isEmpty()) {
                            // Something is wrong with the settings and it is not essential, so just
                            // use direct
                            config.setProperty(KEY_PROXY_SETTING, "direct");
                        }
                    }
                    else {
                        if (!httpHost.isEmpty()) {
                            // The http proxy also becomes the default for protocols that have no
                            // entry of their own.
                            config.setProperty(KEY_PROXY_SERVER_DEFAULT, httpHost + ":" + httpPort);
                            config.setProperty(KEY_PROXY_SERVER_HTTP, httpHost + ":" + httpPort);
                        }
                        if (!httpsHost.isEmpty()) {
                            config.setProperty(KEY_PROXY_SERVER_HTTPS, httpsHost + ":" + httpsPort);
                        }
                        if (!ftpHost.isEmpty()) {
                            config.setProperty(KEY_PROXY_SERVER_FTP, ftpHost + ":" + ftpPort);
                        }
                    }

                    // SOCKS is not a protocol so we have no way to do any kind of detection. If
                    // it is set we will simply copy it on.
                    if (!socksHost.isEmpty()) {
                        // SOCKS is copied whether or not "same" is set.
                        config.setProperty(KEY_PROXY_SERVER_SOCKS, socksHost + ":" + socksPort);
                    }

                    // In Java the bypass list is a ";" separated hosts list with a special flag for
                    // 'local' addresses.
                    String bypass = javaProps.getProperty("deployment.proxy.bypass.list", "");
                    boolean bypassLocal = javaProps.getProperty("deployment.proxy.bypass.local", "").equals("true");
                    if (bypassLocal) {
                        // For example, "a.com;b.com" with local bypass becomes
                        // "a.com;b.com;<local>", and an empty list becomes "<local>".
                        bypass += (bypass.isEmpty() ? "" : ";") + "<local>";
                    }

                    // All the above will set in config - the bypass property.
                    config.setProperty(KEY_PROXY_SERVER_BYPASS, bypass);
                }
                else if ("2".equals(proxyType)) {
                    config.setProperty(KEY_PROXY_SETTING, "script");
                    config.setProperty(KEY_PROXY_SCRIPT_URL, javaProps.getProperty("deployment.proxy.auto.config.url"));
                }
                else {
                    // Unknown proxy type, fall back to the system settings
                    config.setProperty(KEY_PROXY_SETTING, "system");
                }
            }
            logger.info("proxy.setting = " + config.getProperty(KEY_PROXY_SETTING));
            // After saving, later starts read proxy.setting directly and skip migration.
            config.save();
        }
        catch (Exception e) {
            // Failures are only logged. The caller then reads proxy.setting with "system" as the
            // default.
            logger.error("Error migrating proxy settings");
        }
    }
}
