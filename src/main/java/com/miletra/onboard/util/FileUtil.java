/*
 * Static helpers for files and archives: extracting zip, 7z and pack200-gzip jars, hashing a file
 * or directory tree, reading text, deleting old or nested files, and collecting files and zipping
 * them under their common folder. Zip and 7z extraction pass every entry name through
 * resolveEntryFile before writing. Zip extraction then maps each entry's Unix mode onto POSIX
 * permissions through getPosixPermissions. Hashing feeds every file's bytes into one MessageDigest
 * and hex-encodes the result, and main prints those hashes. The file and URL readers and zipFiles
 * log failures and return null or false instead of throwing.
 */
package com.miletra.onboard.util;

import com.miletra.onboard.core.cache.HashAlgorithm;
import com.miletra.onboard.util.comms.ResourceTransport;
import com.miletra.onboard.util.comms.ResourceTransportException;
import com.miletra.onboard.util.comms.ResourceTransportFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

    /**
     * A name ending in .pack.gz also ends in .gz, so a plain suffix test for GZIP also matches
     * pack200 files.
     */
    public static final String ZIP = ".zip";
    public static final String PACK_GZIP = ".pack.gz";
    public static final String GZIP = ".gz";
    public static final String JAR = ".jar";
    public static final String SEVEN_ZIP = ".7z";

    private static final Logger logger = LoggerFactory.getLogger("FileUtil");

    /**
     * Each key is exactly one bit of an octal Unix mode, from 0400 (owner read) down to 0001
     * (others execute), because getPosixPermissions looks flags up by single-bit mask.
     */
    private static Map<Integer, PosixFilePermission> POSIX_PERMISSION_MAP;
    static {
        Map<Integer, PosixFilePermission> posixPermissionMap = new HashMap<>();
        posixPermissionMap.put(0400, PosixFilePermission.OWNER_READ);
        posixPermissionMap.put(0200, PosixFilePermission.OWNER_WRITE);
        posixPermissionMap.put(0100, PosixFilePermission.OWNER_EXECUTE);
        posixPermissionMap.put(0040, PosixFilePermission.GROUP_READ);
        posixPermissionMap.put(0020, PosixFilePermission.GROUP_WRITE);
        posixPermissionMap.put(0010, PosixFilePermission.GROUP_EXECUTE);
        posixPermissionMap.put(0004, PosixFilePermission.OTHERS_READ);
        posixPermissionMap.put(0002, PosixFilePermission.OTHERS_WRITE);
        posixPermissionMap.put(0001, PosixFilePermission.OTHERS_EXECUTE);
        POSIX_PERMISSION_MAP = Collections.unmodifiableMap(posixPermissionMap);
    }

    /**
     * Changes nothing unless the file store supports the POSIX view, or when unixMode has none of
     * its low nine bits set, such as a mode of 0. The path must exist, since getFileStore fails on
     * a missing path.
     */
    public static void updatePermissions(File file, int unixMode) throws IOException {
        // symbolic links keep their own permissions
        if (!Files.isSymbolicLink(file.toPath()) && isPosixFileStore(file)) {
            Set<PosixFilePermission> permissions = getPosixPermissions(unixMode);
            if (!permissions.isEmpty()) {
                Files.setPosixFilePermissions(file.toPath(), permissions);
            }
        }
    }

    public static boolean isPosixFileStore(File file) throws IOException {
        return Files.getFileStore(file.toPath()).supportsFileAttributeView("posix");
    }

    /**
     * A single-bit mask moves from 0400 down to 0001 in nine shifts, stopping when it reaches 0,
     * so the set is built in owner, group, others order and bits above 0777, such as setuid 04000,
     * are ignored. Example: 0755 gives owner read, write and execute, group read and execute, and
     * others read and execute.
     */
    public static Set<PosixFilePermission> getPosixPermissions(int unixMode) {
        Set<PosixFilePermission> permissionSet = new LinkedHashSet<>();
        int mask = 0400;
        while (mask != 0 ) {
            if ((unixMode & mask) != 0) {
                permissionSet.add(POSIX_PERMISSION_MAP.get(mask));
            }
            mask >>= 1;
        }
        return permissionSet;
    }

    /**
     * Entries come out in the archive's stored order, and zipFile.read returns the bytes of the
     * entry that getNextEntry last returned, so each file is copied right after its entry is
     * fetched. Unlike unpackNormalZip, it makes no symbolic links and sets no permissions.
     */
    public static void unpackSevenZip(File fileToUnzip, File outputDir) throws FileNotFoundException, IOException {
        outputDir.mkdirs();
        SevenZFile zipFile = new SevenZFile(fileToUnzip);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            SevenZArchiveEntry zipEntry;
            while ((zipEntry = zipFile.getNextEntry()) != null) {
                // Entry names may have paths
                String entryFileName = zipEntry.getName();
                // Throws before anything is written when the name resolves outside outputDir, for
                // example "../x".
                File outputFile = resolveEntryFile(outputDir, entryFileName);
                if (zipEntry.isDirectory()) {
                    logger.trace("Extracting [d] " + entryFileName);
                    outputFile.mkdirs();
                } else {
                    logger.trace("Extracting [f] " + entryFileName);
                    // An archive can list a file without a separate entry for its folder, so the
                    // parent is created here.
                    outputFile.getParentFile().mkdirs();

                    try (OutputStream out = new FileOutputStream(outputFile)) {
                        int length = zipFile.read(buffer);
                        while (length >= 0) {
                            out.write(buffer, 0, length);
                            length = zipFile.read(buffer);
                        }
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Entries are read from the central directory through getEntries. The symlink test runs first,
     * so a link is never written as a plain file whose content would be the target text.
     */
    public static void unpackNormalZip(File fileToUnzip, File outputDir) throws FileNotFoundException, IOException {
        outputDir.mkdirs();
        ZipFile zipFile = new ZipFile(fileToUnzip);
        Enumeration<ZipArchiveEntry> en = zipFile.getEntries();
        try {
            while (en.hasMoreElements()) {
                ZipArchiveEntry zipEntry = en.nextElement();
                // Entry names may have paths
                String entryFileName = zipEntry.getName();
                File outputFile = resolveEntryFile(outputDir, entryFileName);
                if (zipEntry.isUnixSymlink()) {
                    if (isPosixFileStore(outputDir)) {
                        logger.trace("Extracting [l] " + entryFileName);
                        String symlinkTarget = zipFile.getUnixSymlink(zipEntry);
                        // The target is resolved against the link's own folder, as following the
                        // link would. Example: link "bin/tool" with target "../lib/t" resolves to
                        // outputDir/lib/t and is accepted, while "../../x" or an absolute "/x"
                        // falls outside and throws.
                        Path resolvedTarget = outputFile.getCanonicalFile().toPath().getParent()
                                .resolve(symlinkTarget).normalize();
                        if (!resolvedTarget.startsWith(outputDir.getCanonicalFile().toPath())) {
                            throw new IOException("Symbolic link target is outside of the target directory: " + entryFileName);
                        }
                        // The link stores the target text as given, not the resolved path, so a
                        // relative target stays relative inside the extracted tree.
                        Files.createSymbolicLink(outputFile.toPath(), new File(symlinkTarget).toPath());
                    } else {
                        logger.info("Skipping ! [l] " + entryFileName);
                        // Skipping with continue also bypasses updatePermissions, because no file
                        // was created.
                        continue;
                    }
                } else if (zipEntry.isDirectory()) {
                    logger.trace("Extracting [d] " + entryFileName);
                    outputFile.mkdirs();
                } else {
                    logger.trace("Extracting [f] " + entryFileName);
                    outputFile.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(zipEntry);
                         OutputStream out = new FileOutputStream(outputFile)) {
                        IOUtils.copy(in, out);
                    }
                }
                // Runs for every extracted entry, links included. updatePermissions itself leaves
                // links untouched.
                updatePermissions(outputFile, zipEntry.getUnixMode());
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Canonical paths resolve ".." and any existing symbolic links, so "a/../../b", or a name that
     * passes through a link extracted earlier to somewhere outside, is rejected. Path.startsWith
     * compares whole name elements, so /tmp/out2/x does not count as being under /tmp/out. The
     * unresolved File is returned for writing.
     */
    private static File resolveEntryFile(File outputDir, String entryName) throws IOException {
        File outputFile = new File(outputDir, entryName);
        Path base = outputDir.getCanonicalFile().toPath();
        if (!outputFile.getCanonicalFile().toPath().startsWith(base)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return outputFile;
    }

    /**
     * The whole gunzipped content is held in memory, and the input file is closed before unpacking
     * starts. If unpack fails, the jar stream is still closed.
     */
    public static void unpackJar(File packedJar, File outputFile) throws IOException, FileNotFoundException {
        InputStream is;
        try (InputStream gzipIn = new GZIPInputStream(new FileInputStream(packedJar))) {
            // The unpacker is handed the gunzipped bytes: on Java 17 it fails on the gzip stream itself.
            is = new ByteArrayInputStream(gzipIn.readAllBytes());
        }
        Pack200.Unpacker unpacker = Pack200.newUnpacker();
        // Call the unpacker; the streams are closed even when it fails
        try (JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(outputFile))) {
            // Create a jar file
            unpacker.unpack(is, jarOut);
            jarOut.finish();
        }
    }

    /**
     * Tested case-insensitively by prefix only, so a plain path such as /tmp/x returns false.
     */
    public static boolean startsWithUriInfo(String url) {
        return isHttp(url) || isFile(url);
    }

    public static boolean isHttp(String url) {
        String lc = url.toLowerCase();
        return lc.startsWith("http://") || lc.startsWith("https://");
    }

    public static boolean isFile(String url) {
        String lc = url.toLowerCase();
        return lc.startsWith("file:/");
    }

    /**
     * For a directory, the bytes of every file are concatenated depth-first into one digest. File
     * names and empty folders add nothing, so only the content and the walk order affect the
     * result, which is lowercase hex.
     */
    public static String calcHash(File file, HashAlgorithm alg, boolean sort) throws Exception {
        MessageDigest md = MessageDigest.getInstance(alg.getAlgorithm());
        if (file.isDirectory()) {
            updateMessageDigestRecursively(md, file, sort);
        } else {
            updateMessageDigest(md, file);
        }
        byte[] hashValue = md.digest();
        return convertToHex(hashValue);
    }

    private static void updateMessageDigestRecursively(MessageDigest md, File dir, boolean sort) throws IOException {
        File[] files = dir.listFiles();
        // File.listFiles has no guaranteed order. Sorting by full path makes the concatenation,
        // and so the hash, repeatable for the same tree.
        if (sort) {
            Arrays.sort(files, Comparator.comparing(File::getPath));
        }
        for (File file : files) {
            if (file.isDirectory()) {
                updateMessageDigestRecursively(md, file, sort);
            } else {
                updateMessageDigest(md, file);
            }
        }
    }

    /**
     * The digest is never reset between files, so successive calls extend one running hash.
     */
    private static void updateMessageDigest(MessageDigest md, File file) throws IOException {
        byte[] buff = new byte[16384];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int len;
            while((len = fis.read(buff)) != -1) {
                md.update(buff, 0, len);
            }
        }
        finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; the do-while runs exactly
     * twice. Example: byte 0xA3 (-93) gives (-93 >>> 4) & 0x0F = 0xA and -93 & 0x0F = 3, so "a3".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if (0 <= halfbyte && halfbyte <= 9)
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. A child that cannot be
     * deleted is not reported, but it leaves its folder non-empty, so the final delete returns
     * false. For a plain file listFiles returns null and the file is simply deleted.
     */
    public static boolean deleteRecursively(File file) {
        File[] innerFiles = file.listFiles();
        if (file.isDirectory() && innerFiles != null) {
            for (File innerFile : innerFiles) {
                deleteRecursively(innerFile);
            }
        }
        return file.delete();
    }

    /**
     * Returns null on any failure, including a missing file; an empty file gives "".
     */
    public static String readContentFromFile(File file) {
        String result = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            try {
                result = readContentFromSteam(inputStream);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                    // ignore close exception
                }
            }
        } catch (Exception e) {
            logger.error("Error reading from " + file, e);
        }
        return result;
    }

    /**
     * The stream is closed before the transport, and both close even on failure. A
     * ResourceTransportException is logged without a stack trace; any other Throwable, Errors
     * included, is logged with one. Either way the result is null.
     */
    public static String readContentFromUrl(String url, ResourceTransportFactory transportFactory) {
        String result = null;
        try {
            ResourceTransport transport = transportFactory.connect(url);
            try {
                InputStream inputStream = transport.getInputStream();
                try {
                    result = readContentFromSteam(inputStream);
                } finally {
                    inputStream.close();
                }
            } finally {
                logger.info("Closing connection: " + url);
                transport.close();
            }
        } catch (ResourceTransportException e) {
            logger.error("Error reading from " + url);
        } catch (Throwable e) {
            logger.error("Error reading from " + url, e);
        }
        return result;
    }

    /**
     * The reader has no charset, so bytes are decoded with the platform default. The stream is not
     * closed here.
     */
    public static String readContentFromSteam(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStreamReader reader = new InputStreamReader(inputStream);
        char[] buff = new char[4096];
        int len;
        while ((len = reader.read(buff)) != -1){
            sb.append(buff, 0, len);
        }
        return sb.toString();
    }

    /**
     * Removes only non-directory entries directly inside dir; subfolders are neither entered nor
     * deleted. Example: with ageDays 7, a file modified eight days ago is deleted and one modified
     * six days ago is kept. A failed delete is logged and the rest continue.
     */
    public static void deleteFilesOlderThan(int ageDays, File dir) {
        try {
            // Comparing whole epoch seconds means a file modified within the cutoff second itself
            // is kept.
            long cutoffTimeSeconds = ZonedDateTime.now().minusDays(ageDays).toEpochSecond();
            Path path = dir.toPath();
            try (Stream<Path> files = Files.list(path)) {
                files.filter(p -> getLastModifiedTime(p).to(TimeUnit.SECONDS) < cutoffTimeSeconds)
                        .filter(p -> !p.toFile().isDirectory())
                        .forEach(FileUtil::delete);
            }
        } catch (IOException e) {
            logger.error("deleteFilesOlderThan - unable to delete old files from " + dir + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads the link's own time, not its target's. On error it returns Instant.MAX, which is never
     * below the cutoff, so an unreadable entry is kept rather than deleted.
     */
    private static FileTime getLastModifiedTime(Path path) {
        FileTime result;
        try {
            result = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS);
        } catch (Exception ex) {
            logger.error("getLastModifiedTime - unable to get last modified time for " + (path != null ? path.toString() : "null"), ex);
            result = FileTime.from(Instant.MAX);
        }
        return result;
    }

    private static void delete(Path path) {
        try {
            Files.delete(path);
        } catch (Exception ex) {
            logger.error("delete - unable to delete file: " + (path != null ? path.toString() : null), ex);
        }
    }

    /**
     * A root may itself be a file, and paths that are neither file nor directory are skipped. A
     * null filter accepts everything. The HashSet drops a file reached twice through nested roots
     * and has no defined order.
     */
    public static Collection<File> collectFilesInDirectories(Collection<File> dirList, Predicate<File> filter) {
        Collection<File> result = new HashSet<>();
        for (File dir : dirList) {
            appendFilesInDirectories(dir, result, filter);
        }
        return result;
    }

    private static void appendFilesInDirectories(File file, Collection<File> result, Predicate<File> filter) {
        if (file.isFile()) {
            if (filter == null || filter.test(file)) {
                result.add(file);
            }
        } else if (file.isDirectory()) {
            // listFiles returns null for an unreadable folder, which then adds nothing.
            File[] fileArray = file.listFiles();
            if (fileArray != null && fileArray.length > 0) {
                for (File subFile : fileArray) {
                    appendFilesInDirectories(subFile, result, filter);
                }
            }
        }
    }

    /**
     * An existing file at zipFile is deleted first. Returns false if it cannot be deleted or if
     * any exception occurs while writing.
     */
    public static boolean zipFiles(Collection<File> filesToZip, File zipFile) {
        boolean status = false;
        try {
            boolean ready = true;
            if (zipFile.isFile()) {
                ready = zipFile.delete();
            }
            if (ready) {
                zipFilesImpl(filesToZip, zipFile);
                status = true;
            }
        } catch (Exception e) {
            logger.error("Error zipping logs", e);
        }
        return status;
    }

    /**
     * Each readable regular file becomes one deflated entry named relative to the common folder;
     * directories in the collection add no entry. Example: a single /var/app/x.log has common
     * folder /var/app/, so its entry is x.log. Without a common folder, entries use absolute
     * paths.
     */
    private static void zipFilesImpl(Collection<File> filesToZip, File zipFile) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            out.setMethod(java.util.zip.ZipOutputStream.DEFLATED);
            out.setLevel(Deflater.DEFAULT_COMPRESSION);

            String commonPath = computeCommonPath(filesToZip);
            File commonDir = commonPath == null ? null : new File(commonPath);
            URI commonUri = commonDir == null ? null : commonDir.toURI();

            byte buffer[] = new byte[BUFFER_SIZE];

            for (File localFile : filesToZip) {
                if (localFile.isFile() && localFile.canRead()) {

                    FileInputStream in = new FileInputStream(localFile);

                    try {
                        String path = localFile.getAbsolutePath();
                        if (commonUri != null) {
                            URI localUri = localFile.toURI();
                            // relativize returns localUri unchanged when it is not under
                            // commonUri. getPath yields the decoded path, so a space is stored as
                            // a space, not %20.
                            URI relative = commonUri.relativize(localUri);
                            path = relative.getPath();
                        }
                        out.putNextEntry(new ZipEntry(path));
                        copyStreamContents(in, out, buffer);
                        out.closeEntry();
                    } finally {
                        in.close();
                    }
                }
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * A file contributes its parent path with the trailing separator; a directory contributes its
     * own path. The result is the longest common prefix, cut back to a separator at a mismatch. For
     * example, "/a/logs/x.log" and "/a/lost/y.log" give "/a/". An empty collection returns null.
     */
    private static String computeCommonPath(Collection<File> filesToZip) {
        String retVal = null;
        for (File file : filesToZip) {
            String path = file.getAbsolutePath();
            if (file.isFile()) {
                // Keeps the trailing separator: "/a/logs/x.log" minus the 5-character name "x.log"
                // is "/a/logs/".
                int idx = path.length() - file.getName().length();
                path = path.substring(0, idx);
            }
            if (retVal == null) {
                retVal = path;
            } else if (!retVal.equals(path)) {
                // character-by-character search for the longest common prefix
                int len = Math.min(retVal.length(), path.length());
                int noMatchPos = -1;
                for (int i = 0; i < len; i++) {
                    char aChar = retVal.charAt(i);
                    char bChar = path.charAt(i);
                    if (aChar != bChar) {
                        noMatchPos = i;
                        break;
                    }
                }
                // No mismatch within the shorter length means one path is a prefix of the other;
                // "/a/logs/" and "/a/logs/old/" give "/a/logs/".
                if (noMatchPos == -1) {
                    retVal = retVal.substring(0, len);
                } else if (noMatchPos > 0) {
                    // back to the last separator before the mismatch, so a whole folder is kept
                    retVal = retVal.substring(0, retVal.lastIndexOf(File.separatorChar, noMatchPos - 1) + 1);
                } else {
                    // mismatch - no common
                    retVal = null;
                    // Without this break, the next path would enter the retVal == null branch and
                    // become the common path. Paths that differ at their first character, such as
                    // C: and D: drives, end up here.
                    break;
                }
            }
        }
        return retVal;
    }


    /**
     * Copies until read reports end of stream and returns the byte count. The output is flushed
     * but left open, because the zip stream still needs closeEntry and further entries.
     */
    private static int copyStreamContents(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int totalLen = 0;
        int len = in.read(buffer);
        while(len > 0) {
            totalLen += len;
            out.write(buffer, 0, len);
            len = in.read(buffer);
        }
        out.flush();
        return totalLen;
    }

    /**
     * For each path argument and each HashAlgorithm, prints the unsorted and the sorted hash to
     * standard error; for a single file the two are equal. A failing algorithm prints its stack
     * trace and the rest continue. With no arguments it exits with status 1.
     */
    public static void main(String args[]) {
        if (args.length == 0) {
            System.err.println("Usage error: files or directory paths expected as argument(s).");
            System.exit(1);
        }

        for (String arg : args) {
            File f = new File(arg);
            if (f.exists() && (f.isDirectory() || f.isFile())) {
                for (HashAlgorithm alg : HashAlgorithm.values()) {
                    try {
                        String currentValue = calcHash(f, alg, false);
                        System.err.println("Local hash (no sort) for " + f.getName() + ", alg " + alg.getAlgorithm() + " calculated as " + currentValue);
                        currentValue = calcHash(f, alg, true);
                        System.err.println("Local hash (sorted ) for " + f.getName() + ", alg " + alg.getAlgorithm() + " calculated as " + currentValue);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                System.err.println("Error: argument '" + arg + "' does not exist (as a file or directory");
            }
        }
    }

    /**
     * A compile-time constant, so its place after the methods that use it does not matter.
     */
    private static final int BUFFER_SIZE = 8192;
}
