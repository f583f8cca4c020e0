/*
 * Starts stubs/SiteStub.java in a child JVM once per test JVM, serving the www folder of a
 * temporary directory over HTTPS on localhost port 443. A reader thread stores every line the
 * child prints after its startup line as a request record. Files written with put are what the
 * site serves, and reports reads the files under www/reports.
 */
package com.miletra.onboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The stubs/ site stand-in, started once per test JVM on port 443 of localhost (where the stats go)
 * and serving a temporary folder; it ends with the JVM.
 */
public class Site {

    private static Site instance;

    private final Path root;
    private final Path dir;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Lazy singleton under the class lock: the first caller starts the server. On failure the
     * error is wrapped in IllegalStateException and instance stays null, so a later call tries
     * again.
     */
    public static synchronized Site get() {
        if (instance == null) {
            try {
                instance = new Site();
            } catch (Exception e) {
                throw new IllegalStateException("site stand-in did not start", e);
            }
        }
        return instance;
    }

    private Site() throws Exception {
        dir = Files.createTempDirectory("site");
        root = Files.createDirectories(dir.resolve("www"));
        // The source file is run directly by the java launcher, resolved against the working
        // directory. Its arguments are the port, the folder to serve and a .p12 path in the
        // temporary folder.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/SiteStub.java", "443", root.toString(), dir.resolve("site.p12").toString())
                .redirectErrorStream(true).start();
        // The hook ends the child when the test JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the child prints its first line. End of output, or any first line other
        // than the listening line, aborts startup.
        String line = reader.readLine();
        if (line == null || !line.startsWith("SiteStub listening")) {
            throw new IOException("site stand-in: " + line);
        }
        // Keeps reading the child's output until it ends; the daemon flag stops this thread from
        // holding the JVM open.
        Thread thread = new Thread(() -> {
            try {
                for (String l = reader.readLine(); l != null; l = reader.readLine()) {
                    requests.add(l);
                }
            } catch (IOException e) {
                // the stand-in ended
            }
        });
        thread.setDaemon(true);
        thread.start();
        // discovery answers at once
        put("linux/iws.xml", "<app><type>java</type><id>iws</id><version>0</version></app>");
    }

    /**
     * Lies in the same temporary folder as site.p12; LauncherRun copies it, so it must exist by
     * then.
     */
    public Path trustStore() {
        return dir.resolve("iws_cacerts");
    }

    public String url(String path) {
        return "https://localhost/" + path;
    }

    /**
     * Creates the parent folders first; Files.write with no options replaces an existing file.
     */
    public Path put(String path, byte[] content) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    public Path put(String path, String content) throws IOException {
        return put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The request lines ("GET /path 200") seen so far.
     */
    public List<String> requests() {
        // Returns a copy, so later requests do not change a list already handed out.
        return new ArrayList<>(requests);
    }

    /**
     * The stats reports received so far, oldest first.
     */
    public List<String> reports() throws IOException {
        // Reports are sorted by file name and read whole; an absent folder gives an empty list.
        Path reports = root.resolve("reports");
        if (!Files.isDirectory(reports)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(reports)) {
            List<String> result = new ArrayList<>();
            for (Path f : files.sorted().toList()) {
                result.add(Files.readString(f));
            }
            return result;
        }
    }
}
