/*
 * Prepares a fresh install folder and home folder and writes the properties files the launcher
 * reads. It then builds and starts the launcher's main class in a child JVM and reads back its
 * printed output and log files. The constructor creates the folders, so it comes first. Fill
 * jvmOptions before calling command or run, which copy it into the command line. Output and logs
 * live in files under home, so they accumulate over several runs in the same folder.
 */
package com.miletra.onboard;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the launcher in its own JVM as iws.sh does, with a temporary install folder (the internal
 * base, holding the script path) and a temporary home (the external base is home/ICE/IWS). The
 * OpenJDK notice counts as accepted, and the site stand-in is whitelisted and trusted.
 */
public class LauncherRun {

    public final Path base;
    public final Path home;
    public final List<String> jvmOptions = new ArrayList<>();

    /**
     * Creates install/shared, install/config and home, and marks the OpenJDK notice as accepted.
     * Site.get() starts the local HTTPS site on its first use in the JVM. Its trust store becomes
     * config/iws_cacerts, and app_info.properties gets localhost as a whitelisted host and the
     * site root as the updater base.
     */
    public LauncherRun(Path dir) throws IOException {
        this.base = dir.resolve("install");
        this.home = dir.resolve("home");
        Files.createDirectories(base.resolve("shared"));
        Files.createDirectories(base.resolve("config"));
        Files.createDirectories(home);
        config("launcher.openjdk", "true");
        if (Site.get() != null) {
            // Files.copy throws FileAlreadyExistsException if iws_cacerts already exists, so each
            // folder takes only one LauncherRun.
            Files.copy(Site.get().trustStore(), base.resolve("config/iws_cacerts"));
            appInfo("whitelist.hosts", "localhost");
            appInfo("updater.basehref", Site.get().url(""));
        }
    }

    public Path external() {
        return home.resolve("ICE/IWS");
    }

    public void config(String key, String value) throws IOException {
        append(base.resolve("config/iws.properties"), key, value);
    }

    public void appInfo(String key, String value) throws IOException {
        append(base.resolve("config/app_info.properties"), key, value);
    }

    /**
     * Appends one key=value line and creates the file if it is absent; a key written twice appears
     * twice and is not merged.
     */
    private static void append(Path file, String key, String value) throws IOException {
        Files.writeString(file, key + "=" + value + "\n", StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /**
     * Uses the java binary of the JVM running the tests. It passes the script path and home as
     * system properties, so the child resolves the same folders. The class path holds
     * target/classes plus every jar in target/lib; the trailing * is a JVM class-path wildcard.
     * Both paths are resolved against the working directory. Stdout and stderr are merged and
     * appended to home/launcher-out.txt.
     */
    public ProcessBuilder command(String... args) {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.net.dns=ALL-UNNAMED",
                "-Diws.script=" + base.resolve("iws.sh"),
                "-Duser.home=" + home));
        cmd.addAll(jvmOptions);
        cmd.addAll(List.of(
                "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator
                        + new File("target/lib").getAbsolutePath() + File.separator + "*",
                "com.miletra.onboard.main.LauncherMain"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("launcher-out.txt").toFile()));
    }

    /**
     * Runs to the end and returns the exit code.
     */
    public int run(String... args) throws Exception {
        Process process = command(args).start();
        // After 120 seconds the child is killed and the test fails, showing whatever log exists so
        // far; exitValue is only read once the process has ended.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("launcher did not end: " + log());
        }
        return process.exitValue();
    }

    /**
     * What the launcher processes printed.
     */
    public String output() throws IOException {
        Path out = home.resolve("launcher-out.txt");
        return Files.exists(out) ? Files.readString(out) : "";
    }

    /**
     * All of the launcher's log files, oldest first.
     */
    public String log() throws IOException {
        return readAll(external().resolve("logs/iws"));
    }

    /**
     * The console logs of an app version.
     */
    public String console(String appId, String version) throws IOException {
        return readAll(external().resolve("logs").resolve(appId).resolve(version));
    }

    /**
     * Returns "" for a missing folder. Otherwise it sorts the files by path name and joins their
     * contents with no separator. An unreadable file surfaces as a RuntimeException that wraps the
     * IOException.
     */
    private static String readAll(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return "";
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().map(f -> {
                try {
                    return Files.readString(f);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining());
        }
    }
}
