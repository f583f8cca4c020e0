package com.miletra.onboard.environment;

import com.miletra.onboard.core.app.AppEnvironment;
import com.miletra.onboard.core.app.DocumentFactory;
import com.miletra.onboard.core.app.LauncherDescriptor;
import com.miletra.onboard.core.cache.LauncherResourceCache;
import com.miletra.onboard.core.command.CommandProcessor;
import com.miletra.onboard.util.comms.ResourceTransportFactory;
import com.miletra.onboard.util.comms.UrlFilter;

import java.io.File;

import org.w3c.dom.Document;

/**
 * The launcher's view of its platform: the app environment plus transports, descriptors, the
 * resource cache and the command processor.
 */
public interface LauncherEnvironment extends AppEnvironment {

    /**
     * The running JVM's home, as an absolute path.
     */
    public static final String JAVA_HOME = new File(System.getProperty("java.home")).getAbsolutePath();

    public ResourceTransportFactory getTransportFactory();

    public DocumentFactory createDocumentFactory();

    public String getIwsHost();

    public CommandProcessor getCommandProcessor();

    public LauncherDescriptor createDescriptor(Document document) throws Exception;

    public LauncherResourceCache getCache();

    public UrlFilter getUrlFilter();

}
