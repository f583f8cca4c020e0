/*
 * Keeps ResourceFileInfo records in memory keyed by path and persists them to
 * resourceInfo.properties inside the given directory. save flattens the map into a "count" key
 * plus one "fileN." prefix per record, and load reads the same layout back through
 * ResourceFileInfoImpl. Every public method is synchronized on the instance, so calls from
 * different threads don't interleave.
 */
package com.miletra.onboard.core.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResourceFileMapImpl implements ResourceFileMap {
    private static final Logger logger = LoggerFactory.getLogger("ResourceFileMap");
    private final File fileInfoFile;
    /**
     * Insertion order decides the N in each saved "fileN." prefix; re-adding an existing path
     * keeps its original position.
     */
    private final LinkedHashMap<String, ResourceFileInfo> map;

    public ResourceFileMapImpl(File appDirectory) {
        this.fileInfoFile = new File(appDirectory, "resourceInfo.properties");
        this.map = new LinkedHashMap<>();
    }

    @Override
    public String toString() {
        return this.fileInfoFile.toString();
    }

    @Override
    public synchronized void addFile(ResourceFileInfo value) {
        // Keyed by getPath, so a second record with the same path replaces the first.
        String path = value.getPath();
        map.put(path, value);
    }

    @Override
    public synchronized ResourceFileInfo getFile(String path) {
        return map.get(path);
    }

    @Override
    public synchronized Collection<ResourceFileInfo> getFiles() {
        // Returns a copy, so callers can iterate without holding the lock while the map changes.
        return new ArrayList<>(map.values());
    }

    @Override
    public synchronized ResourceFileInfo removeFile(String path) {
        return map.remove(path);
    }

    @Override
    public synchronized void load() throws IOException {
        // A missing file loads nothing and raises no error.
        if (fileInfoFile.isFile()) {
            Properties p = new Properties();
            try (FileInputStream fis = new FileInputStream(fileInfoFile)) {
                p.load(fis);
            }
            // Entries are added without clearing the map, so records already present stay unless a
            // loaded record has the same path.
            loadFrom(p);
            logger.info("File Info loaded: " + fileInfoFile);
        }
    }

    @Override
    public synchronized void save() throws IOException {
        Properties p = new OrderedProperties();
        saveTo(p);
        File dir = fileInfoFile.getParentFile();
        // The directory must exist before the stream opens, or FileOutputStream fails.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(fileInfoFile)) {
            p.store(fos, null);
        }
        logger.info("File Info saved: " + fileInfoFile);
    }

    // writes the properties with their keys in sorted order
    private class OrderedProperties extends Properties {
        @Override
        public synchronized Enumeration<Object> keys() {
            // Keys are sorted as strings, so "file10.id" comes before "file2.id".
            Vector v = new Vector<Object>(Collections.list(super.keys()));
            Collections.sort(v);
            return v.elements();
        }
    }

    //--- Properties-related methods -----------------------------------------------

    protected void loadFrom(Properties p) {
        // A missing count means nothing is loaded; a non-numeric count throws
        // NumberFormatException.
        String countStr = p.getProperty("count", "0");
        int count = Integer.parseInt(countStr);
        for (int i = 0; i < count; i++) {
            ResourceFileInfo fileInfo = new ResourceFileInfoImpl(p, getPrefix(i));
            if (fileInfo.getPath() != null) {
                map.put(fileInfo.getPath(), fileInfo);
            }
        }
    }

    protected void saveTo(Properties p) {
        // Prefixes run from 0 to size minus 1 in map order, matching the range loadFrom reads for
        // the stored count.
        p.setProperty("count", "" + map.size());
        int i = 0;
        for (Map.Entry<String, ResourceFileInfo> entry : map.entrySet()) {
            ResourceFileInfo fileInfo = entry.getValue();
            fileInfo.setPropertiesFromValues(p, getPrefix(i++));
        }
    }

    private String getPrefix(int i) {
        return "file" + i + ".";
    }
}
