/*
 * Holds the state of one resource file, built either from explicit values for a new download or
 * from Properties entries sharing a key prefix. setPropertiesFromValues writes the same prefixed
 * keys back, so a record can round-trip through a properties file. The algorithm-keyed accessors
 * route MD5 and SHA256 onto the md5/sha256 and serverMD5/serverSHA256 fields that the named
 * getters and setters also use.
 */
package com.miletra.onboard.core.cache;

import com.miletra.onboard.util.StringUtil;

import java.util.Properties;

public class ResourceFileInfoImpl implements ResourceFileInfo {
    private boolean internalRoot;
    private String id, name, version, path;
    private String eTag, md5, serverMD5, sha256, serverSHA256;
    private int downloadAttempts;

    //--- Constructors -------------------------------------------------------------

    public ResourceFileInfoImpl(Properties properties, String prefix) {
        // Reads every field from keys built as prefix plus field name, e.g. prefix "file0." reads
        // "file0.id" and "file0.md5".
        setValuesFromProperties(properties, prefix);
    }

    public ResourceFileInfoImpl(boolean internalRoot, String id, String version,
                                String name, String path) {
        // id and version go through StringUtil.nullToEmpty, while eTag, md5 and sha256 start as ""
        // and serverMD5 and serverSHA256 stay null, so those two keys are left out by
        // setPropertiesFromValues until they are set.
        this.internalRoot = internalRoot;
        this.id = StringUtil.nullToEmpty(id);
        this.version = StringUtil.nullToEmpty(version);
        this.name = name;
        this.path = path;
        this.eTag = "";
        this.md5 = "";
        this.sha256 = "";
    }

    @Override
    public String toString() {
        return path;
    }

    //--- Properties-related methods -----------------------------------------------

    public void setValuesFromProperties(Properties properties, String prefix) {
        // Only a value equal to "true", ignoring case, sets the flag; a missing key falls back to
        // "false".
        internalRoot = "true".equalsIgnoreCase(properties.getProperty(prefix+"internalRoot", "false"));
        // id, version and the four hash keys have no default, so a missing key leaves the field
        // null; name, path and eTag fall back to "".
        id = properties.getProperty(prefix + "id");
        version = properties.getProperty(prefix + "version");
        name = properties.getProperty(prefix + "name", "");
        path = properties.getProperty(prefix + "path", "");
        eTag = properties.getProperty(prefix + "eTag", "");
        md5 = properties.getProperty(prefix + "md5");
        serverMD5 = properties.getProperty(prefix + "serverMD5");
        sha256 = properties.getProperty(prefix + "sha256");
        serverSHA256 = properties.getProperty(prefix + "serverSHA256");
    }

    public void setPropertiesFromValues(Properties properties, String prefix) {
        // Properties rejects null values, so id, version, name and path must be non-null here
        // because they are written unconditionally.
        properties.setProperty(prefix + "internalRoot", String.valueOf(internalRoot));
        properties.setProperty(prefix + "id", id);
        properties.setProperty(prefix + "version", version);
        properties.setProperty(prefix + "name", name);
        properties.setProperty(prefix + "path", path);
        // The optional fields are written only when non-null, so a null value is stored as an
        // absent key and reads back as null, or as "" for eTag.
        if (eTag != null) properties.setProperty(prefix + "eTag", eTag);
        if (md5 != null) properties.setProperty(prefix + "md5", md5);
        if (serverMD5 != null)
            properties.setProperty(prefix + "serverMD5", serverMD5);
        if (sha256 != null) properties.setProperty(prefix + "sha256", sha256);
        if (serverSHA256 != null)
            properties.setProperty(prefix + "serverSHA256", serverSHA256);
    }

    //--- Public methods -----------------------------------------------------------

    public boolean isInternalRoot() {
        return internalRoot;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getServerMd5() {
        return serverMD5;
    }

    public void setServerMD5(String serverMD5) {
        this.serverMD5 = serverMD5;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getServerSha256() {
        return serverSHA256;
    }

    public void setServerSHA256(String serverSHA256) {
        this.serverSHA256 = serverSHA256;
    }

    @Override
    public String getHashValue(HashAlgorithm algorithm) {
        String retVal = null;
        // Any constant other than MD5 or SHA256 falls through and returns null.
        switch (algorithm) {
            case MD5:
                retVal = md5;
                break;
            case SHA256:
                retVal = sha256;
                break;
        }
        return retVal;
    }

    @Override
    public void setHashValue(HashAlgorithm algorithm, String value) {
        // A constant other than MD5 or SHA256 is ignored and no field changes.
        switch (algorithm) {
            case MD5:
                md5 = value;
                break;
            case SHA256:
                sha256 = value;
                break;
        }
    }

    @Override
    public String getServerHashValue(HashAlgorithm algorithm) {
        // Same mapping as getHashValue but onto the server-reported fields; other constants return
        // null.
        String retVal = null;
        switch (algorithm) {
            case MD5:
                retVal = serverMD5;
                break;
            case SHA256:
                retVal = serverSHA256;
                break;
        }
        return retVal;
    }

    @Override
    public void setServerHashValue(HashAlgorithm algorithm, String value) {
        switch (algorithm) {
            case MD5:
                serverMD5 = value;
                break;
            case SHA256:
                serverSHA256 = value;
                break;
        }
    }

    @Override
    public int getDownloadAttempts() {
        // Not read or written by the properties methods, so a record loaded from Properties
        // reports 0 attempts.
        return this.downloadAttempts;
    }

    @Override
    public void setDownloadAttempts(int numberOfAttempts) {
        this.downloadAttempts = numberOfAttempts;
    }
}
