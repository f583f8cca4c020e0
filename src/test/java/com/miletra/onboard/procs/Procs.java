/*
 * Builds what the process tests publish and waits on what the started processes leave behind. jar
 * compiles one source with the system Java compiler and packs its classes in memory. echoApp
 * stores such a jar and a descriptor from descriptor on Site and returns the descriptor URL. await
 * retries a condition until it holds or 90 seconds pass, endAll kills processes by command line,
 * and count and names inspect text and folders.
 */
package com.miletra.onboard.procs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miletra.onboard.Site;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Small apps for the launcher to start, descriptors for the site stand-in, and waiting on what
 * other processes do.
 */
final class Procs {

    /**
     * Prints ARGS= and its arguments joined by |, so a run with a and two words prints ARGS=a|two
     * words and shows how the arguments were split.
     */
    static final String ECHO = "public class Echo { public static void main(String[] a) {"
            + " System.out.println(\"ARGS=\" + String.join(\"|\", a)); } }";

    private Procs() {
    }

    /**
     * Compiles one class against the given class path and jars it, with an optional manifest
     * Class-Path.
     */
    static byte[] jar(Path work, String className, String source, String classPath, String manifestClassPath) throws Exception {
        Path src = Files.createTempDirectory(work, "src");
        Path java = Files.writeString(src.resolve(className + ".java"), source);
        // Null streams send compiler messages to the standard streams, and a result other than 0
        // fails the test here, before any jar is built.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), "-cp", classPath, java.toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (manifestClassPath != null) {
            // Class-Path holds space-separated URLs, resolved against the jar's own location
            // unless they are absolute.
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, manifestClassPath);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest); Stream<Path> files = Files.list(src)) {
            // Files.list doesn't descend, so only default-package classes reach the jar, nested
            // ones like Name$1 included, each under its bare file name.
            for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                jar.putNextEntry(new ZipEntry(f.getFileName().toString()));
                jar.write(Files.readAllBytes(f));
            }
        }
        return bytes.toByteArray();
    }

    static byte[] zip(String entry, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * Resources named in body resolve under the id's folder on Site through the codebase, and the
     * version is always 1.0.
     */
    static String descriptor(String id, String body) {
        return "<app><type>java</type><id>" + id + "</id><name>" + id + " app</name><version>1.0</version>"
                + "<codebase>" + Site.get().url(id + "/") + "</codebase>" + body + "</app>";
    }

    /**
     * Puts the Echo app with the given extra resources and descriptor arguments on the site and
     * returns its descriptor URL.
     */
    static String echoApp(Path work, String id, String resources, String args) throws Exception {
        Site.get().put(id + "/echo.jar", jar(work, "Echo", ECHO, "", null));
        Site.get().put(id + "/app.xml", descriptor(id, "<resource jar=\"true\">echo.jar</resource>" + resources
                + "<java><main-class>Echo</main-class>" + args + "</java>"));
        return Site.get().url(id + "/app.xml");
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        // An exception from the condition ends the wait at once and reaches the caller.
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting: " + what);
            }
            Thread.sleep(200);
        }
    }

    static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the end counts: count("a,b,", ",")
        // splits into a, b and an empty string, and 3 minus 1 gives 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Ends whatever this test started that still runs: every process whose command line names
     * the test's folder (launchers, the apps they started, other JVMs).
     */
    static void endAll(Path dir) {
        // A process whose command line can't be read matches as an empty string and is left alone.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(dir.toString()))
                .forEach(ProcessHandle::destroyForcibly);
    }

    static List<String> names(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(f -> f.getFileName().toString()).sorted().toList();
        }
    }
}
