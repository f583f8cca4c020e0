/*
 * Describes one cached resource file: its identity (id, version, name, path, internal-root flag),
 * local and server-reported hashes, ETag and download-attempt count, and can write itself into
 * Properties under a key prefix.
 */
package com.miletra.onboard.core.cache;

import java.util.Properties;

public interface ResourceFileInfo {
    void setPropertiesFromValues(Properties properties, String prefix);

    boolean isInternalRoot();

    String getMd5();

    void setMd5(String md5);

    String getId();

    String getVersion();

    String getName();

    String getPath();

    String getServerMd5();

    void setServerMD5(String serverMD5);

    String getETag();

    void setETag(String eTag);

    String getSha256();

    void setSha256(String sha256);

    String getServerSha256();

    void setServerSHA256(String serverSHA256);

    /**
     * The hash accessors take the algorithm as a key, so callers can loop over HashAlgorithm
     * values without naming each field.
     */
    String getHashValue(HashAlgorithm algorithm);

    void setHashValue(HashAlgorithm algorithm, String value);

    String getServerHashValue(HashAlgorithm algorithm);

    void setServerHashValue(HashAlgorithm algorithm, String value);

    int getDownloadAttempts();

    void setDownloadAttempts(int numberOfAttempts);
}
