/*
 * Keeps ResourceFileInfo records keyed by path and loads or saves them to persistent storage.
 */
package com.miletra.onboard.core.cache;

import java.io.IOException;
import java.util.Collection;

interface ResourceFileMap {
    void addFile(ResourceFileInfo fileInfo);

    ResourceFileInfo removeFile(String path);

    ResourceFileInfo getFile(String path);

    Collection<ResourceFileInfo> getFiles();

    void load() throws IOException;

    void save() throws IOException;
}
