package com.miletra.onboard.core.cache;

import com.miletra.onboard.common.util.ExecutionTask;
import com.miletra.onboard.core.app.AppDirectories;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.util.comms.ResourceTransportFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates ResourceHandlers which serve as the interface for resource
 * operations. Each handler wraps a resource actuator chosen based on
 * the resource context.
 *
 */
class ResourceHandlerFactoryImpl implements ResourceHandlerFactory {

    /**
     * The logger is named by string, not by class, so log output shows "ResourceHandlerFactory"
     * rather than the implementation class name.
     */
    private static final Logger logger = LoggerFactory.getLogger("ResourceHandlerFactory");

    private final LauncherEnvironment env;
    private final AppDirectories directories;
    private final Executor executor;
    /**
     * One flag per factory, passed to every shared actuator it builds, so all global resources
     * created here share it.
     */
    private final AtomicBoolean sharedResourceNotified;

    public ResourceHandlerFactoryImpl(LauncherEnvironment env, Executor executor) {
        this.env = env;
        this.executor = executor;
        this.directories = env.getDirectories();
        this.sharedResourceNotified = new AtomicBoolean(false);
    }

    /**
     * Creates a resource handler based on the provided resource context.
     * The resource actuator hosted by the handler is chosen based on
     * the resource context.
     *
     * @return The resource handler to perform requested operations.
     * @param context Identifies the resource to process
     */
    @Override
    public ResourceHandler createResourceHandler(ResourceContext context) {

        // create resource actuator based on resource context
        ResourceActuator actuator = createResourceActuator(context);

        // create resource handler to host actuator
        return new ResourceHandlerImpl(actuator, executor);
    }

    private ResourceActuator createResourceActuator(ResourceContext context) {

        // iws root resources are cached under the "iws-root" directory of the app
        // version; on commit, its contents are "flattened" and copied into the
        // base directory
        if (context.isIwsRootResource()) {

            String appId = context.getAppId();
            boolean internal = "iws".equals(appId);
            File resourceDir = new File(directories.getAppDirectory(appId, context.getAppVersion()), "iws-root");
            ResourceFileMap fileMap = context.getVersionFileMap();
            File baseDirectory = directories.getBaseDirectory(true);
            // If the internal write lock is not obtained, the actuator gets no download agent and
            // can only validate content already cached.
            boolean canWriteInternal = directories.tryInternalWriteLock();
            return createResourceActuator(
                    context,
                    internal, directories.getBaseDirectory(internal),
                    resourceDir, fileMap,
                    () -> copyRootResources(baseDirectory, resourceDir, resourceDir),
                    canWriteInternal);
        }

        ResourceVisiblity visibility = context.getVisibility();
        switch (visibility) {
            case global:

                // shared resources are served from the internal shared directory; when it
                // cannot be written, an external actuator is also created and both are
                // combined into a shared resource actuator.

                boolean canWrite = directories.tryInternalWriteLock();
                ResourceActuator actuator = createResourceActuator(
                        context,
                        true,
                        directories.getBaseDirectory(true),
                        getSharedResourceDir(directories.getSharedDirectory(true), context),
                        context.getSharedFiles(true),
                        null,
                        canWrite);

                // Without the internal lock the internal actuator cannot download, so it is paired
                // with an external actuator that always can.
                if (!canWrite) {
                    ResourceActuator internalActuator = actuator;
                    ResourceActuator externalActuator = createResourceActuator(
                            context,
                            false,
                            directories.getBaseDirectory(false),
                            getSharedResourceDir(directories.getSharedDirectory(false), context),
                            context.getSharedFiles(false),
                            null, true);

                    actuator = new ResourceActuatorShared(internalActuator, externalActuator, sharedResourceNotified);
                }
                return actuator;

            case appCommon:
                String appId = context.getAppId();
                boolean internal = "iws".equals(appId);
                return createResourceActuator(
                        context,
                        internal,
                        directories.getBaseDirectory(internal),
                        getSharedResourceDir(directories.getAppCommonDirectory(appId), context),
                        context.getCommonFileMap(),
                        null,
                        true);

            default:
                appId = context.getAppId();
                internal = "iws".equals(appId);
                return createResourceActuator(
                        context,
                        internal,
                        directories.getBaseDirectory(internal),
                        directories.getAppDirectory(appId, context.getAppVersion()),
                        context.getVersionFileMap(),
                        null, true);
        }
    }

    // builds the shared resource directory, where shared resources are identified
    // by the resource id and resource version
    private File getSharedResourceDir(File refDir, ResourceContext context) {
        // For example, refDir "shared", id "lib" and version "2.1" give "shared/lib/2.1".
        refDir = new File(refDir, context.getResourceId());
        refDir = new File(refDir, context.getResourceVersion());
        return refDir;
    }

    // creates a resource actuator for the given context; when "canDownload" is false,
    // the actuator is created without a download agent and can only validate cached content.
    private ResourceActuator createResourceActuator(
            ResourceContext context,
            boolean isInternalRoot,
            File baseDir,
            File resourceDir,
            ResourceFileMap fileMap,
            ExecutionTask commitTask,
            boolean canDownload) {

        if (fileMap == null) {
            throw new IllegalStateException("fileMap is null");
        }

        // A resourceDir that does not exist yet is accepted; only an existing path that is not a
        // directory is rejected.
        if (resourceDir == null) {
            throw new IllegalStateException("resourceDir is null");
        }

        if (resourceDir.exists() && !resourceDir.isDirectory()) {
            throw new IllegalStateException("resourceDir is not a directory: " + resourceDir);
        }

        // retrieve the resource transport factory used to connect to resources
        ResourceTransportFactory transportFactory = env.getTransportFactory();

        // resolve the resource context from the base url, resource, directories
        // and iws host
        ResolvedResourceContext resolvedContext = ResolvedResourceContext.resolve(
                context.getBaseUrl(),
                context.getResource(),
                isInternalRoot,
                baseDir,
                resourceDir,
                env::getIwsHost);

        // once resource context is resolved, these resource agents are used to download and
        // manage caching of resources.
        ResourceDownloadAgentImpl downloadAgent = new ResourceDownloadAgentImpl(resolvedContext, transportFactory);
        // The cache agent receives the download agent before it is nulled below, so it keeps that
        // reference even when canDownload is false; only the actuator loses it.
        ResourceCacheAgentImpl cacheAgent = new ResourceCacheAgentImpl(resolvedContext, downloadAgent, fileMap);

        // if download is disabled, then null out downloadAgent for the actuator
        if (!canDownload) downloadAgent = null;

        // creates the default resource actuator
        return new ResourceActuatorDefault(
                resolvedContext,
                fileMap,
                commitTask,
                cacheAgent,
                downloadAgent);
    }

    // "flattens" and copies the cached iws-root directory contents into the
    // base directory, deleting the copied sources
    private void copyRootResources(File baseDirectory, File rootTempDir, File toCopy) throws IOException {

        if (toCopy.exists()) {
            if (toCopy.isDirectory()) {
                // Children are copied and deleted first, so the directory is empty by the time it
                // is deleted at the end.
                for (File f : toCopy.listFiles()) {
                    copyRootResources(baseDirectory, rootTempDir, f);
                }
            }
            else /* file */ {
                // For example, root "/x/iws-root/" and file "/x/iws-root/lib/a.jar" give
                // "lib/a.jar", which is copied to "<base>/lib/a.jar". Files.copy does not create
                // parent directories, so "<base>/lib" is made first.
                String relativePath = rootTempDir.toURI().relativize(toCopy.toURI()).getPath();
                File destFile = new File(baseDirectory, relativePath);
                destFile.getParentFile().mkdirs();
                logger.info("Copying root resource {} to {}", toCopy, destFile);
                Files.copy(toCopy.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Runs for files and directories alike, including rootTempDir itself, which is removed
            // last.
            toCopy.delete();
        }
    }
}
