/*
 * Checks for and applies a self-update of the launcher in two phases, each exposed as an
 * ExecutionTask. The discovery task builds candidate descriptor URLs from the OS-specific and
 * base-href properties and passes them to a SelfUpdateResolver. Its callback records the chosen
 * host in SiteDiscovery and keeps the downloaded descriptor text in remoteContent. The update task
 * compares that text with config/iws.xml under the base directory, parses it and checks its id,
 * version and JRE resource. It then either downloads through an app cache and saves the
 * descriptor, or warns the user when the write lock is refused and the deadline has passed.
 * remoteContent is assigned only in the discovery callback, so the update task skips the update
 * unless discovery ran earlier on the same instance.
 */
package com.miletra.onboard.core.command;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.util.ExecutionTask;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.core.app.AppResource;
import com.miletra.onboard.core.app.LauncherDescriptor;
import com.miletra.onboard.core.cache.AppResourceCache;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.environment.SiteDiscovery;
import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.util.FileUtil;
import com.miletra.onboard.util.comms.ResourceTransportFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelfUpdateTask
{
    private static final Logger logger = LoggerFactory.getLogger("SelfUpdateTask");

    /**
     * Lowest configured value of RESOLVER_KEY at which getLocalContent(true) will read the local
     * descriptor; saveLocalContent writes exactly this value after storing a descriptor.
     */
    private static final int RESOLVER_MINIMUM_VALUE = 102001;
    private static final String RESOLVER_KEY = "ice.resolver.version";

    private final LauncherEnvironment env;
    private final SiteDiscovery siteDiscovery;
    /**
     * Descriptor text handed over by the discovery callback; it stays null when no site answered,
     * which executeUpdate treats as nothing to update.
     */
    private String remoteContent;

    public SelfUpdateTask(LauncherEnvironment env, SiteDiscovery siteDiscovery)
    {
        this.env = env;
        this.siteDiscovery = siteDiscovery;
    }

    /**
     * Both task methods return method references, so every execute() of the result works on this
     * instance's host and remoteContent.
     */
    public ExecutionTask asDiscoveryTask()
    {
        return this::executeDiscovery;
    }

    public ExecutionTask asUpdateTask()
    {
        return this::executeUpdate;
    }

    private void executeDiscovery() throws Exception
    {
        try
        {
            // Passing false skips the resolver-version check, so any existing local descriptor is
            // given to the resolver even if it was saved before the version key reached the
            // minimum.
            String localContent = getLocalContent(false);

            // Use Discovery to query our remote location and identify the host the self-update will be performed against.
            // This also sets the site host and downloads the remote descriptor ("remoteContent"), if it can, to use in the
            // self-update performed later.
            ResourceTransportFactory transportFactory = env.getTransportFactory();
            Executor executor = env.getSharedPool();
            SelfUpdateResolver resolver = new SelfUpdateResolver(executor, transportFactory, getDescriptorUrls());
            // Set only inside the callback and read right after resolve returns; a false value
            // throws, which routes control to the host fallback in the catch block.
            AtomicBoolean answered = new AtomicBoolean();
            resolver.resolve(localContent, (host, content) ->
            {
                answered.set(true);
                setHost(host);
                remoteContent = content;
            });
            if (!answered.get())
            {
                // resolve gave up without calling back, so take the fallback below
                throw new IllegalStateException("No IWS update site answered");
            }
        }
        catch (Exception ex1)
        {
            try
            {
                logger.error("executeDiscovery exception", ex1);

                // If our Discovery attempt fails, use the first host listed in "updater.basehref", if available
                String urls[] = getBaseUrlStrings(PROP_BASE_HREF);
                // An unset or empty property yields a single empty entry, so new URL throws a
                // MalformedURLException and control moves to the inner catch.
                URL url = new URL(urls[0]);
                setHost(url.getHost());
            }
            catch (Throwable ex2)
            {
                // Either the first "updater.basehref" entry couldn't be parsed or the property isn't set at all,
                // so fall back to the default host.
                logger.error("executeDiscovery exception 2, using fallback URL.", ex2);
                setHost("service.vendor.example");
            }

            // The original failure is rethrown after a host has been chosen, so the task still
            // reports discovery as failed to its caller.
            throw ex1;
        }
    }

    private void setHost(String host)
    {
        // Logs only when set reports true.
        if (siteDiscovery.set(host))
        {
            logger.info("IWS_HOST set to {}", host);
        }
    }

    private void executeUpdate() throws Exception
    {
        // getLocalContent(true) returns null unless the resolver version is current and the local descriptor exists.
        String localContent = getLocalContent(true);

        // Example: with RESOLVER_KEY at its default of 0, getLocalContent(true) returns null even
        // when config/iws.xml exists, so any downloaded descriptor leads to the parse and checks
        // below.
        boolean update = false;
        // Check if remote descriptor content exists
        if (remoteContent == null)
        {
            logger.info("Couldn't download IWS descriptor, skipping update");
        }
        // Check if local descriptor content exists and if the content has changed
        else if (localContent == null)
        {
            logger.info("IWS local descriptor does not exist");
            update = true;
        }
        else if (!remoteContent.equals(localContent))
        {
            logger.info("IWS descriptor content has changed");
            update = true;
        }
        else
        {
            logger.info("IWS descriptor content has not changed, skipping update");
        }

        if (update)
        {
            AppDirectories directories = env.getDirectories();

            // Deserialize downloaded remote descriptor
            ByteArrayInputStream inputStream = new ByteArrayInputStream(remoteContent.getBytes());
            Document document = env.createDocumentFactory().parse(inputStream);
            LauncherDescriptor descriptor = env.createDescriptor(document);

            // Check that the ID is "iws"
            if (!descriptor.getId().equals("iws"))
            {
                logger.error("IWS descriptor doesn't have valid ID: {}", descriptor.getId());
                update = false;
            }
            // Check if local version matches remote version
            else if (descriptor.getVersion().equals(env.getIwsVersion()))
            {
                update = false;
                if (directories.tryInternalWriteLock())
                {
                    logger.info("IWS version has not changed, skipping update, saving descriptor content");
                    saveLocalContent();
                }
                else
                {
                    logger.info("IWS version has not changed, skipping update, unable to save descriptor content");
                }
            }
            // Check that descriptor has JRE resource
            else if (!hasJreDefined(descriptor))
            {
                logger.error("IWS descriptor doesn't have JRE resource");
                update = false;
            }

            if (update)
            {
                // Check if self-update has permission to execute
                if (directories.tryInternalWriteLock())
                {
                    logger.info("IWS self-update starting");

                    // Download and install the self-update described by the downloaded descriptor
                    executeUpdate(descriptor);

                    // Save the downloaded descriptor content to config/iws.xml under the base directory
                    saveLocalContent();
                }
                else
                {
                    long gracePeriod = computeGracePeriod(document);
                    // 86400000 is the number of milliseconds in a day, so 259200000 remaining
                    // gives 3. Integer division truncates toward zero, so 129600000 past gives -1
                    // and logs as 1 day.
                    long days = gracePeriod / 86400000;
                    // A negative value means the deadline has passed. The modal dialog has no
                    // parent window and blocks this thread until the user dismisses it.
                    if (gracePeriod < 0)
                    {
                        logger.info("IWS self-update needs to execute but we don't have permission, notifying user ({} days past)", -days);

                        LanguageManager lm = LanguageManager.getInstance();
                        JOptionPane.showMessageDialog(null, lm.getMessage("launcher.message.update.available"), lm.getMessage("launcher.message.title"), JOptionPane.WARNING_MESSAGE);
                    }
                    else
                    {
                        logger.info("IWS self-update needs to execute but we don't have permission, grace period in effect ({} days remaining)", days);
                    }
                }
            }
        }
    }

    /**
     * Returns the text of config/iws.xml under the base directory, or null when that file is
     * missing. With checkVersion true it also returns null while RESOLVER_KEY is below the
     * minimum, and an absent key counts as 0.
     */
    private String getLocalContent(boolean checkVersion)
    {
        String localContent = null;

        // Check that resolver version token is at minimum desired, unless checkVersion is false
        AppConfiguration configuration = env.getConfiguration();
        int resolverValue = configuration.getInt(RESOLVER_KEY, 0);
        if (resolverValue >= RESOLVER_MINIMUM_VALUE || !checkVersion)
        {
            // Check if local file exists: config/iws.xml under the base directory
            AppDirectories directories = env.getDirectories();
            File baseDir = directories.getBaseDirectory(true);
            File localFile = new File(baseDir, "config/iws.xml");
            if (localFile.exists())
            {
                localContent = FileUtil.readContentFromFile(localFile);
            }
        }

        return localContent;
    }

    /**
     * Comma-separated lists of base URLs; entries are trimmed and then filtered by
     * createDescriptorUrls.
     */
    private final String PROP_BASE_HREF = "updater.basehref";
    private final String PROP_SECONDARY_HREF = "updater.basehref_secondary";

    /**
     * Builds the ordered candidate list for the resolver: primary base entries first, then
     * secondary ones, each joined with the OS-specific relative href. Throws when the OS href
     * property is absent or when no base entry yields a URL.
     */
    private List<DescriptorUrl> getDescriptorUrls() throws Exception
    {
        List<DescriptorUrl> resultList = new ArrayList<DescriptorUrl>();

        // Form property key from the OS
        String hrefProperty = "updater." + env.getOperatingSystem().getType().toString().toLowerCase() + ".href";
        String urlString = env.getProperties().getProperty(hrefProperty);
        if (urlString == null)
        {
            throw new Exception("Property " + hrefProperty + " is not defined");
        }

        // Full URLs are used as given, otherwise they are relative to the base hrefs
        if (FileUtil.startsWithUriInfo(urlString))
        {
            // Split on commas without trimming, and every entry is marked primary; the base-href
            // properties are not consulted on this path.
            Arrays.asList(urlString.split(",")).forEach(url -> resultList.add(new DescriptorUrl(url, true)));
        }
        else
        {
            List<DescriptorUrl> primaryList = createDescriptorUrls(getBaseUrlStrings(PROP_BASE_HREF), urlString, true);
            List<DescriptorUrl> secondaryList = createDescriptorUrls(getBaseUrlStrings(PROP_SECONDARY_HREF), urlString, false);
            resultList.addAll(primaryList);
            resultList.addAll(secondaryList);
            // Only the combined list is checked, so an empty primary list is accepted when the
            // secondary property supplies URLs, even though the message names only the primary
            // property.
            if (resultList.isEmpty())
            {
                throw new Exception("Property " + PROP_BASE_HREF + " is empty");
            }
        }

        return resultList;
    }

    /**
     * Appends urlString to each base that passes startsWithUriInfo, adding a slash first when
     * missing, so a base ending in /app becomes /app/ followed by urlString. Bases that fail the
     * check are dropped.
     */
    private List<DescriptorUrl> createDescriptorUrls(String[] baseUrls, String urlString, boolean isPrimary)
    {
        List<DescriptorUrl> resultList = new ArrayList<DescriptorUrl>();

        for (String href : baseUrls)
        {
            if (FileUtil.startsWithUriInfo(href))
            {
                if (!href.endsWith("/"))
                {
                    href += "/";
                }
                resultList.add(new DescriptorUrl(href + urlString, isPrimary));
            }
        }

        return resultList;
    }
    /**
     * Reads a comma-separated property, defaulting to an empty string, and trims each entry; an
     * unset property gives one empty entry, because splitting an empty string yields one element.
     */
    private String[] getBaseUrlStrings(String propertyName)
    {
        String basehref = env.getProperties().getProperty(propertyName, "");
        String[] hrefs = basehref.split(",");
        for (int i = 0; i < hrefs.length; i++)
        {
            hrefs[i] = hrefs[i].trim();
        }

        return hrefs;
    }

    /**
     * Stops at the first resource whose jre attribute is true; a descriptor with no such resource
     * blocks the update.
     */
    private boolean hasJreDefined(LauncherDescriptor descriptor)
    {
        boolean jreFound = false;
        for (AppResource resource : descriptor.getResources())
        {
            if (resource.getAttributeAsBoolean("jre", false))
            {
                jreFound = true;
                break;
            }
        }
        return jreFound;
    }

    /**
     * A null cache becomes an exception, so the caller stops before saveLocalContent. Otherwise
     * the cache is activated before downloadResources is called with null for both arguments.
     */
    private void executeUpdate(LauncherDescriptor descriptor) throws Exception, IOException
    {
        // Create self-update cache
        AppResourceCache cache = env.getCache().createAppCache(descriptor);
        if (cache == null) {
            throw new IllegalStateException("cache is null");
        }

        // Execute self-update via cache
        cache.setActive(true);
        cache.downloadResources(null, null);
    }

    /**
     * Writes remoteContent with the platform default charset, creating the config directory if
     * needed. It then records the resolver minimum so later getLocalContent(true) calls accept
     * this file. A failed file write throws before the configuration is touched.
     */
    private void saveLocalContent() throws IOException
    {
        AppDirectories directories = env.getDirectories();
        File baseDir = directories.getBaseDirectory(true);
        File localFile = new File(baseDir, "config/iws.xml");

        // Create local file
        localFile.getParentFile().mkdirs();
        FileWriter fw = new FileWriter(localFile);
        fw.write(remoteContent);
        fw.close();

        // Set resolver version to minimum qualifying value
        AppConfiguration configuration = env.getConfiguration();
        configuration.setProperty(RESOLVER_KEY, RESOLVER_MINIMUM_VALUE);
        configuration.save();
    }

    /**
     * Returns the milliseconds from now until the deadline element, read as epoch milliseconds
     * from its first child or its own value. Zero or several deadline elements leave deadline at
     * 0, which gives a large negative result that counts as past. A non-numeric value throws
     * inside the try and returns Long.MAX_VALUE, which keeps the grace period in effect.
     */
    private long computeGracePeriod(Document document)
    {
        long retVal = Long.MAX_VALUE;

        try
        {
            long deadline = 0;

            NodeList nodeList = document.getElementsByTagName("deadline");
            if (nodeList != null && nodeList.getLength() == 1)
            {
                Node item = nodeList.item(0);
                String nodeValue = item.hasChildNodes() ? item.getFirstChild().getNodeValue() : item.getNodeValue();
                if (nodeValue != null)
                {
                    deadline = Long.parseLong(nodeValue);
                    logger.info("Grace period detected: {}", deadline);
                }
            }

            retVal = deadline - System.currentTimeMillis();
        }
        catch (Exception e)
        {
            // default 'retVal' is to be used if anything goes wrong
        }

        return retVal;
    }
}
