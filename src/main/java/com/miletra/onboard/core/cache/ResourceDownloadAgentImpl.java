package com.miletra.onboard.core.cache;

import com.miletra.onboard.util.FileUtil;
import com.miletra.onboard.util.StringUtil;
import com.miletra.onboard.util.comms.ResourceTransport;
import com.miletra.onboard.util.comms.ResourceTransportException;
import com.miletra.onboard.util.comms.ResourceTransportFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent for one resolved resource. Remote hashes and headers are cached in remoteValueMap, so each
 * is fetched at most once per agent, and a single transport is reused until it is disconnected.
 */
class ResourceDownloadAgentImpl implements ResourceDownloadAgent, ResourceHashAgent {
    private static final String E_TAG = "ETag";
    private static final String CONTENT_LENGTH = "Content-Length";
    /**
     * A download is tried up to this many times on non-fatal errors, including a checksum
     * mismatch.
     */
    private static final int NUM_ATTEMPTS = 6;
    /**
     * Progress is logged after more than 1048576 bytes (1 MiB) or more than LOG_MILLIS (10 s)
     * since the last log line.
     */
    private static final int LOG_SEGMENTS = 1048576;
    private static final int LOG_MILLIS = 10000;
    private static final Logger logger = LoggerFactory.getLogger("ResourceDownloadAgent");
    private final ResolvedResourceContext context;
    private final ResourceTransportFactory transportFactory;
    /**
     * Keys are either a HashAlgorithm or a header name. An empty string means the value was looked
     * up and is unavailable, so it is not fetched again.
     */
    private final Map<Object,String> remoteValueMap;
    private ResourceTransport transport;

    public ResourceDownloadAgentImpl(ResolvedResourceContext context, ResourceTransportFactory transportFactory) {
        this.context = context;
        this.transportFactory = transportFactory;
        this.remoteValueMap = new HashMap<>();
    }

    //--- ResourceHashAgent interface ----------------------------------------------

    @Override
    public HashResult checkLocalHash(File file, ResourceFileInfo fileInfo) throws Exception {
        // MISMATCH if any stored hash matches neither the new nor the legacy local hash. MATCH if
        // at least one matched. NONE if nothing was stored. On a legacy match the new-form hash is
        // written back, so later checks compare against the new form.
        HashResult retVal = HashResult.NONE;
        Map<HashAlgorithm,String> currentMap = new HashMap<>();
        for (HashAlgorithm alg : HashAlgorithm.values()) {
            // compute the hash for this file with both the new code (hash=true) and
            // the old code (hash=false) so that we can use old hashes
            String localHash_legacy = FileUtil.calcHash(file, alg, false);
            String localHash = FileUtil.calcHash(file, alg, true);

            if(localHash_legacy.equals(localHash)) {
                logger.info("Local hash for " + file.getName() + ", alg " + alg.getAlgorithm() + " calculated as " + localHash);
            } else {
                logger.info("Local hash for " + file.getName() + ", alg " + alg.getAlgorithm() + " calculated as " + localHash + " (old=" + localHash_legacy + ")");
            }

            // we are going to set this value no matter what
            currentMap.put(alg, localHash);

            // now, we need to check against the previous value
            String prevValue = StringUtil.emptyToNull(fileInfo.getHashValue(alg));
            // An empty stored value counts as absent.
            if (prevValue != null) {
                // compare using both methods of hashing (current/new vs old)
                boolean currentMatch = localHash.equals(prevValue);
                boolean legacyMatch = localHash_legacy.equals(prevValue);
                if (currentMatch) {
                    retVal = HashResult.MATCH;
                } else {
                    if(legacyMatch) {
                        retVal = HashResult.MATCH;
                        logger.info("Legacy hash match for " + file.getName());
                    } else {
                        logger.warn("Local {} does not match for {}. Previous: {}, Calculated: {}",
                                alg, file, prevValue, localHash);
                        retVal = HashResult.MISMATCH;
                        // Stops at the first mismatch and leaves fileInfo untouched.
                        break;
                    }
                }
            } else {
                logger.info("Local {} calculated for {}: {}",
                        alg, file, localHash);
            }
        }
        if (retVal != HashResult.MISMATCH) {
            // store the local hash results in the fileInfo
            currentMap.forEach(fileInfo::setHashValue);
        }
        return retVal;
    }

    @Override
    public HashResult checkRemoteHash(ResourceFileInfo fileInfo) throws Exception {
        HashResult retVal = HashResult.NONE;
        HashAlgorithm[] algArray = HashAlgorithm.values();
        Map<HashAlgorithm,String> prevMap = new HashMap<>();

        // we want algorithms with a previous value listed first so that
        // if we have any problems retrieving a newer algorithm from
        // the server, we can fall back to the compatible resources
        // from the last resources we've downloaded.
        for (HashAlgorithm alg : algArray) {
            String prevHashValue = StringUtil.emptyToNull(fileInfo.getServerHashValue(alg));
            if (prevHashValue != null) {
                prevMap.put(alg, prevHashValue);
            }
        }
        // Algorithms with a stored server value go first, then enum order. For example, if only
        // SHA256 was stored the order is SHA256, MD5.
        Arrays.sort(algArray, (a, b)-> {
            // compare based on previous value
            int compare = -Boolean.compare(prevMap.keySet().contains(a), prevMap.keySet().contains(b));
            if (compare == 0) {
                // then compare just using the natural order
                compare = a.compareTo(b);
            }
            return compare;
        });

        Map<HashAlgorithm,String> currentMap = new HashMap<>();
        for (HashAlgorithm alg : algArray) {
            // get the previous value for this hash from the fileInfo
            String prevValue = prevMap.get(alg);
            // if the previous value is not null or if there is no current Result,
            // retrieve the current value from the server
            boolean compute = prevValue!=null || retVal == HashResult.NONE;
            // Once an earlier algorithm has produced a result, algorithms with no stored value are
            // only read from the cache and never fetched.
            String currentValue = getRemoteHash(alg, compute);
            // A null value (unavailable or not fetched) leaves the result unchanged.
            if (currentValue != null) {
                if (prevValue == null) {
                    // store the current hash result in the fileInfo
                    currentMap.put(alg, currentValue);

                    // if we don't have a previous value for this algorithm,
                    // keep track that we have a match, but keep looking
                    // for a mismatch
                    retVal = HashResult.MATCH;
                } else if (!currentValue.equals(prevValue)) {
                    logger.warn("Remote {} does not match for {}. Previous: {}, Retrieved: {}",
                            alg, context.urlString, prevValue, currentValue);
                    retVal = HashResult.MISMATCH;
                    break;
                } else {
                    retVal = HashResult.MATCH;
                }
            }
        }
        // Only algorithms that had no stored value get a new server hash. Existing stored values
        // are never overwritten here.
        if (retVal != HashResult.MISMATCH) {
            // store the remote hash results in the fileInfo
            currentMap.forEach(fileInfo::setServerHashValue);
        }
        return retVal;
    }

    private String getRemoteHash(HashAlgorithm alg, boolean computeIfNull) {
        String retVal = remoteValueMap.get(alg);
        // A failed lookup is cached as an empty string so it is not retried, then returned to the
        // caller as null.
        if (retVal == null && computeIfNull) {
            retVal = StringUtil.nullToEmpty(computeRemoteHash(alg));
            remoteValueMap.put(alg, retVal);
        }
        return StringUtil.emptyToNull(retVal);
    }

    private String computeRemoteHash(HashAlgorithm alg) {
        // A hash attribute on the resource wins over fetching "<url>.<extension>".
        String resourceHash = context.resource.getAttribute(alg.getAttributeName());
        if (resourceHash == null) {
            String hashValueUrl = context.urlString + "." + alg.getExtension();
            try {
                resourceHash = FileUtil.readContentFromUrl(hashValueUrl, transportFactory);
            } catch (Exception e) {
                // A fetch failure is logged and treated as "no value".
                logger.info("Error getting {}: {}", alg, e.getMessage());
            }
        }
        if (resourceHash != null) {
            // take just the hash part, dropping anything following it
            resourceHash = resourceHash.trim();
            // Keeps only the first token. For example, "ab12  file.zip" becomes "ab12".
            int index = resourceHash.indexOf(' ');
            if (index > 0) {
                resourceHash = resourceHash.substring(0, index);
            }
        }
        // A value that does not fit the algorithm's pattern is discarded and treated as
        // unavailable.
        if (resourceHash!=null && !resourceHash.matches(alg.getPattern())) {
            logger.warn("{} value for {} doesn't match algorithm", alg, context.urlString);
            resourceHash = null;
        } else {
            logger.info("Remote {} retrieved for {}: {}",
                    alg, context.urlString, resourceHash);
        }
        return resourceHash;
    }

    @Override
    public HashResult checkRemoteVsLocalHash(ResourceFileInfo fileInfo) throws Exception {
        HashResult retVal = HashResult.NONE;
        // Only algorithms with both a local and a server value are compared. The result is NONE if
        // no pair exists.
        for (HashAlgorithm alg : HashAlgorithm.values()) {
            // compare the local hash we just calculated vs our remote value
            String remoteValue = StringUtil.emptyToNull(fileInfo.getServerHashValue(alg));
            String localValue = StringUtil.emptyToNull(fileInfo.getHashValue(alg));
            if (localValue != null && remoteValue != null) {
                if (!remoteValue.equals(localValue)) {
                    logger.warn("Remote {} does not match for {}. Local: {}, Retrieved: {}",
                            alg, context.urlString, localValue, remoteValue);
                    retVal = HashResult.MISMATCH;
                    return retVal;
                }
                retVal = HashResult.MATCH;
            }
        }
        return retVal;
    }

    @Override
    public HashResult checkRemoteHeaders(ResourceFileInfo fileInfo) throws Exception {
        // Only the ETag header takes part in this check.
        return checkRemoteHeader(E_TAG, fileInfo::getETag, fileInfo::setETag);
    }

    private HashResult checkRemoteHeader(String headerId,
                                         Supplier<String> getter,
                                         Consumer<String> setter) throws Exception {
        HashResult retVal = HashResult.NONE;

        // Fetching the header opens the transport if needed and leaves it open.
        String remoteValue = getRemoteHeader(headerId, true);
        String localValue = StringUtil.emptyToNull(getter.get());
        if (localValue==null && remoteValue == null) {
            // neither side has a value, so the result stays NONE
            logger.warn("{} is not provided for {}, skipping delta check (the server needs to fix something)", headerId, context.urlString);
        } else {
            // Both values cannot be null here, so equals is reached only when both are non-null.
            boolean different = (localValue==null && remoteValue!=null) ||
                    (localValue!=null && remoteValue==null) ||
                    !remoteValue.equals(localValue);
            if (different) {
                logger.warn("{} does not match for {}. Local value: {}, remote value: {}",
                        headerId, context.urlString, localValue, remoteValue);
                retVal = HashResult.MISMATCH;
            } else if (retVal == HashResult.NONE) {
                // we have a match, no need to override this with a previous
                // hash match
                retVal = HashResult.MATCH;
            }
        }
        // The ETag is stored only when the server sent one and it did not mismatch.
        if (remoteValue != null && retVal != HashResult.MISMATCH) {
            // store the result in the fileInfo to match the server
            setter.accept(remoteValue);
        }
        return retVal;
    }

    private String getRemoteHeader(String headerId, boolean computeIfNull) {
        String retVal = remoteValueMap.get(headerId);
        if (retVal == null && computeIfNull) {
            retVal = StringUtil.nullToEmpty(computeRemoteHeader(headerId));
            remoteValueMap.put(headerId, retVal);
        }
        return StringUtil.emptyToNull(retVal);
    }

    /**
     * Errors yield null, which getRemoteHeader caches as "unavailable".
     */
    private String computeRemoteHeader(String headerId) {
        try {
            ResourceTransport transport = connectTransport();
            return transport.getHeaderField(headerId);
        } catch (Exception e) {
            logger.error("Error requesting {} for {}: {}", headerId, context.urlString, e.getMessage());
        }
        return null;
    }

    @Override
    public ResourceFileInfo download(File tempFile, BiConsumer<Integer,Integer> callback) throws Exception {
        String id = context.resource.getAttribute("id");
        String version = context.resource.getAttribute("version");
        long startMillis = System.currentTimeMillis();

        // totalBytes stays 0 when the length is missing or malformed. The callback then receives 0
        // as the total.
        int totalBytes = 0;
        int downloadedBytes = 0;
        Exception lastException = null;

        for (int i = 0; i < NUM_ATTEMPTS; i++) {
            try {
                // connect and get the content length and initialize the total/downloaded values
                ResourceTransport transport = connectTransport();
                ResourceFileInfo tempFileInfo = new ResourceFileInfoImpl(
                        context.isInternalRoot, id, version, context.name, context.resourcePath);
                // Headers come from the cache after the first lookup, so every attempt reuses the
                // same ETag and Content-Length.
                tempFileInfo.setETag(getRemoteHeader(E_TAG, true));
                tempFileInfo.setDownloadAttempts(i + 1);
                // Progress restarts at 0 on each attempt, since FileOutputStream overwrites
                // tempFile.
                downloadedBytes = 0;
                String contentLength = getRemoteHeader(CONTENT_LENGTH, true);
                if (contentLength!=null && !contentLength.isEmpty()) {
                    try {
                        totalBytes = Integer.parseInt(contentLength);
                    } catch (Exception e) {
                        // should only happen if the server returns a malformed content length;
                        // we just won't be able to provide accurate stats, so log an error
                        // but keep going
                        logger.error("Unexpected exception parsing content length: " + contentLength);
                    }
                }
                callback.accept(totalBytes, downloadedBytes);
                logger.info("Downloading {} ({} reported bytes)", context.urlString, totalBytes);
                byte[] buf = new byte[4096];
                int len;

                // download the file, reporting bytes downloaded to the callback
                try (InputStream is = transport.getInputStream();
                     FileOutputStream fos = new FileOutputStream(tempFile)) {

                    long now = System.currentTimeMillis();
                    long lastLogBytes = 0;
                    long lastLogTime = now;

                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        downloadedBytes += len;
                        now = System.currentTimeMillis();
                        // Example: 2097152 bytes over 4000 ms logs 2097152*1000/4000 = 524288 bps.
                        if (downloadedBytes > lastLogBytes + LOG_SEGMENTS ||
                                now > lastLogTime + LOG_MILLIS) {
                            double bytes = downloadedBytes - lastLogBytes;
                            double millis = now - lastLogTime;
                            long bytesPerSecond = Math.round(bytes * 1000 / millis);
                            logger.info("Downloaded {} of {} for {} | {} bps", downloadedBytes,
                                    totalBytes, context.urlString, bytesPerSecond);
                            lastLogBytes = downloadedBytes;
                            lastLogTime = now;
                        }
                        callback.accept(totalBytes, downloadedBytes);
                    }
                    // Measured from before the first attempt, so failed attempts are included.
                    long elapsedMillis = System.currentTimeMillis() - startMillis;
                    logger.info("Download complete for {} | {}ms",
                            context.urlString, elapsedMillis);
                }
                disconnectTransport(); // closes the connection
                logger.info("Computing local checksums for {}", context.file);
                for (HashAlgorithm alg : HashAlgorithm.values()) {
                    tempFileInfo.setHashValue(alg, FileUtil.calcHash(tempFile, alg, true));
                    // With computeIfNull false there is no network access here. Hashes never
                    // fetched earlier are stored as null.
                    tempFileInfo.setServerHashValue(alg, getRemoteHash(alg, false));
                }
                HashResult result = checkRemoteVsLocalHash(tempFileInfo);
                if (result == HashResult.MISMATCH) {
                    logger.error("Checksums failed for {}", context.urlString);
                    // The IllegalStateException is caught by the generic handler below, so a
                    // checksum mismatch leads to another attempt.
                    tempFile.delete(); // remove the offending download so we don't reuse it
                    throw new IllegalStateException("Error downloading " + context.urlString +
                            ", checksum mismatch after download");
                } else {
                    // we are done, return the downloaded file info
                    return tempFileInfo;
                }
            } catch (ResourceTransportException e) {
                if(!e.isFatal()) {
                    logger.error("Error downloading {}: {}", context.urlString, e.getMessage());
                    lastException = e;
                } else {
                    throw e; // rethrow and exit the loop
                }
            } catch (Exception e) {
                logger.error("Error downloading {}: {}", context.urlString, e.getMessage());
                lastException = e;
            } finally {
                // Each attempt closes its transport, so the next attempt opens a fresh connection.
                disconnectTransport();
            }
        }
        // we have fallen out of the loop
        throw lastException;
    }

    //--- Public interface (outside the ResourceDownload[Hash]Agent) ---------------

    @Override
    public void disconnect() {
        disconnectTransport();
    }

    //--- Private methods ----------------------------------------------------------

    private ResourceTransport connectTransport() throws Exception {
        // Connects lazily and reuses the connection until disconnectTransport clears it.
        if (transport == null) {
            transport = transportFactory.connect(context.urlString);
        }
        return transport;
    }

    private void disconnectTransport() {
        if (transport != null) {
            transport.close();
            transport = null;
        }
    }
}
