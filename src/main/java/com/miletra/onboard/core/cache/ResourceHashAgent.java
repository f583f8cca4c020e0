package com.miletra.onboard.core.cache;

import java.io.File;

/**
 * Interface for comparing local vs remote hashes for resource files.
 *
 */
interface ResourceHashAgent {

    /**
     * The local check needs the file on disk; the remote checks work from fileInfo alone.
     */
    HashResult checkLocalHash(File f, ResourceFileInfo fileInfo) throws Exception;
    HashResult checkRemoteHash(ResourceFileInfo fileInfo) throws Exception;
    HashResult checkRemoteVsLocalHash(ResourceFileInfo fileInfo) throws Exception;
    HashResult checkRemoteHeaders(ResourceFileInfo fileInfo) throws Exception;

}
