/*
 * End-to-end tests that publish descriptors and files on the shared Site and run the launcher
 * through LauncherRun in a temporary directory. Each test then checks the exit code, the log, the
 * app's console capture and the files under the external and base directories. A Probe class
 * compiled once before all tests serves as the Java app. It prints exactly how it was started, so
 * assertions can read that back.
 */
package com.miletra.onboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launches through the real launcher process against the site stand-in: ./iws.sh -url=... as a
 * user runs it.
 */
class LaunchTest {

    /**
     * Jar bytes of the compiled Probe, built once in buildProbe and published by each javaApp
     * call.
     */
    static byte[] probeJar;

    @TempDir
    Path dir;

    /**
     * A small app that prints what it was started with, and exits with the code of an exit=N
     * argument.
     */
    @BeforeAll
    static void buildProbe(@TempDir Path src) throws Exception {
        // Arguments are joined with |, so an empty argument would show as two adjacent bars. JVM=
        // lists the options the launcher passed, and CWD= the canonical working directory.
        Path java = Files.writeString(src.resolve("Probe.java"), String.join("\n",
                "import java.io.File;",
                "public class Probe {",
                "  public static void main(String[] a) throws Exception {",
                "    System.out.println(\"ARGS=\" + String.join(\"|\", a));",
                "    System.out.println(\"JVM=\" + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());",
                "    System.out.println(\"CWD=\" + new File(\".\").getCanonicalPath());",
                "    System.out.println(\"ENV1=\" + System.getenv(\"ENV1\"));",
                "    for (String s : a) if (s.startsWith(\"exit=\")) System.exit(Integer.parseInt(s.substring(5)));",
                "  }",
                "}"));
        // The compiler returns 0 on success and writes Probe.class into src.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), java.toString()));
        // The jar has no manifest, so the main class must come from the descriptor's main-class
        // element.
        probeJar = jar("Probe.class", Files.readAllBytes(src.resolve("Probe.class")));
    }

    static byte[] jar(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new ZipEntry(entry));
            jar.write(content);
        }
        return bytes.toByteArray();
    }

    /**
     * id is both the site folder and the app id. The name is id + " app", which the exit-code
     * message in failuresEndTheLaunchWithExitCodeOne quotes. Version 1.0 is what the console and
     * path lookups use.
     */
    static String descriptor(String type, String id, String body) {
        return "<app><type>" + type + "</type><id>" + id + "</id><name>" + id + " app</name><version>1.0</version>"
                + "<codebase>" + Site.get().url(id + "/") + "</codebase>" + body + "</app>";
    }

    static String javaApp(String id, String resources, String args) throws Exception {
        // Each app gets its own copy of the probe in the folder its codebase points to.
        Site.get().put(id + "/probe.jar", probeJar);
        return descriptor("java", id, "<resource jar=\"true\">probe.jar</resource>" + resources
                + "<java><main-class>Probe</main-class>" + args + "</java>");
    }

    @Test
    void javaAppStartsWithTheDescriptorAndCommandLineOptions() throws Exception {
        Site.get().put("java1/app.xml", javaApp("java1", "",
                "<vm-argument>-Xmx64m</vm-argument><vm-argument/><property key=\"p1\">v1</property><property key=\"p2\"/>"
                        + "<argument>a1</argument><argument/>"));
        LauncherRun run = new LauncherRun(dir);

        // -IA adds an app argument, -IX a JVM -X option, -ID a system property and -IE an
        // environment variable, as the assertions below show.
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("java1/app.xml"),
                "-IAx1", "-IXss2m", "-IDk=v", "-IEENV1=e"));

        String console = run.console("java1", "1.0");
        // Ending in x1 and a newline shows that the empty <argument/> was dropped and that the
        // command-line argument comes after the descriptor's.
        assertTrue(console.contains("ARGS=a1|x1\n"), console);
        // Likewise, a property without a value (p2) yields no -D option, and the empty vm-argument
        // adds nothing.
        assertTrue(console.contains("-Xmx64m") && console.contains("-Dp1=v1") && console.contains("-Xss2m")
                && console.contains("-Dk=v") && !console.contains("-Dp2"), console);
        assertTrue(console.contains("ENV1=e"), console);
        // The app runs from apps/<id>/runtime under the external directory; toRealPath makes the
        // expected path comparable with Probe's canonical one.
        assertTrue(console.contains("CWD=" + run.external().resolve("apps/java1/runtime").toRealPath()), console);
        assertTrue(Files.list(run.external().resolve("logs/java1/1.0")).allMatch(f -> f.getFileName().toString().startsWith("console-")));
    }

    @Test
    void executableStartsWithItsArgumentsAndEnvironment() throws Exception {
        Site.get().put("exec1/run.sh", "#!/bin/sh\necho \"EXEC $* ENV1=$ENV1\"\n");
        Site.get().put("exec1/app.xml", descriptor("executable", "exec1",
                "<resource exec=\"true\" eperm=\"true\">run.sh</resource><executable><argument>one two</argument><argument/></executable>"));
        LauncherRun run = new LauncherRun(dir);

        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("exec1/app.xml"), "-IAthree", "-IEENV1=e"));

        // $* joins the arguments with single spaces, so an empty argument would add a second
        // space. The exact match therefore also shows that the empty <argument/> was not passed.
        assertTrue(run.console("exec1", "1.0").contains("EXEC one two three ENV1=e"), run.console("exec1", "1.0"));
    }

    @Test
    void descriptorGivenAsPlainFilePath() throws Exception {
        Site.get().put("file1/probe.jar", probeJar);
        Path file = Files.writeString(dir.resolve("app.icews"), javaApp("file1", "", "<argument>fromfile</argument>"));
        LauncherRun run = new LauncherRun(dir);

        // No -url and no options: a bare file path serves as the descriptor location, and the
        // launch still succeeds.
        assertEquals(0, run.run(file.toString()));

        assertTrue(run.console("file1", "1.0").contains("ARGS=fromfile"), run.log());
    }

    @Test
    void downloadOnlyCachesAndSecondLaunchDownloadsNothing() throws Exception {
        Site.get().put("dl1/app.xml", javaApp("dl1", "", ""));
        LauncherRun run = new LauncherRun(dir);
        String url = "-url=" + Site.get().url("dl1/app.xml");

        // -iws.downloadonly stores the jar under apps/<id>/<version> but starts nothing, so the
        // console stays empty.
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-iws.downloadonly", url));
        assertTrue(Files.isRegularFile(run.external().resolve("apps/dl1/1.0/probe.jar")));
        assertEquals("", run.console("dl1", "1.0"));
        assertEquals(1, downloads(run, "dl1/probe.jar"));

        // The normal launch reuses the cached jar: the download count stays 1 and the app runs.
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", url));
        assertEquals(1, downloads(run, "dl1/probe.jar"));
        assertTrue(run.console("dl1", "1.0").contains("ARGS="));
    }

    /**
     * How often the launcher fetched the file's content, by its log.
     */
    static int downloads(LauncherRun run, String path) throws Exception {
        // Splitting with limit -1 keeps trailing pieces, so n occurrences give n + 1 pieces even
        // at the end of the log. Pattern.quote makes the URL's dots literal. The trailing space
        // keeps "x/probe.jar" from also counting "x/probe.jar.pack.gz".
        return run.log().split("Downloading " + java.util.regex.Pattern.quote(Site.get().url(path)) + " ", -1).length - 1;
    }

    /**
     * Without a display the progress window cannot open; -iws.nogui never tries to.
     */
    @Test
    void noGuiOpensNoProgressWindowAndNoArgsKeepsTheCommandLineOutOfTheLog() throws Exception {
        Site.get().put("gui1/app.xml", javaApp("gui1", "", ""));
        LauncherRun run = new LauncherRun(dir);
        run.jvmOptions.add("-Djava.awt.headless=true");
        String url = "-url=" + Site.get().url("gui1/app.xml");

        // Without -iws.nogui, the window attempt fails, yet the launch still exits 0 and the log
        // records the arguments.
        assertEquals(0, run.run("-iws.nopopup", url, "-IAsecret1"));
        assertTrue(run.output().contains("HeadlessException"), run.output());
        assertTrue(run.log().contains("secret1"));

        // A fresh directory, so this run's log holds only its own lines.
        LauncherRun quiet = new LauncherRun(dir.resolve("quiet"));
        quiet.jvmOptions.add("-Djava.awt.headless=true");
        assertEquals(0, quiet.run("-iws.nopopup", "-iws.nogui", "-iws.noargs", url, "-IAsecret2"));
        assertFalse(quiet.output().contains("HeadlessException"), quiet.output());
        assertTrue(quiet.console("gui1", "1.0").contains("ARGS=secret2"));
        // -iws.noargs keeps both the arguments and the descriptor dump out of the log, while the
        // app still receives secret2.
        assertFalse(quiet.log().contains("secret2"), quiet.log());
        assertFalse(quiet.log().contains("Descriptor contents"), quiet.log());
    }

    @Test
    void resourcesAreUnpackedCheckedSharedAndNamedInArguments() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("data/z.txt"));
            out.write("zipped".getBytes());
        }
        Site.get().put("res1/z.zip", zip.toByteArray());
        File sevenZ = dir.resolve("s.7z").toFile();
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            SevenZArchiveEntry entry = out.createArchiveEntry(dir.resolve("s.7z").toFile(), "s.txt");
            entry.setDirectory(false);
            out.putArchiveEntry(entry);
            out.write("sevenz".getBytes());
            out.closeArchiveEntry();
        }
        Site.get().put("res1/s.7z", Files.readAllBytes(sevenZ.toPath()));
        Path plainJar = Files.write(dir.resolve("lib.jar"), jar("lib.txt", "packed".getBytes()));
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // The site holds only lib.jar.pack.gz, a Pack200-packed and gzipped jar, while the
        // descriptor names lib.jar.
        try (JarFile jarFile = new JarFile(plainJar.toFile()); OutputStream gz = new GZIPOutputStream(packed)) {
            Pack200.newPacker().pack(jarFile, gz);
        }
        Site.get().put("res1/lib.jar.pack.gz", packed.toByteArray());
        byte[] shared = "shared".getBytes();
        Site.get().put("res1/shared.txt", shared);
        // Lower-case hex SHA-256 of the content, given in the descriptor so the download can be
        // checked against it.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(shared));
        String resources = "<resource unzip=\"true\">z.zip</resource><resource unzip=\"true\">s.7z</resource>"
                + "<resource unzip=\"true\">lib.jar</resource>"
                + "<resource shared=\"true\" id=\"common\" version=\"2\" sha256=\"" + sha + "\">shared.txt</resource>";
        // ${[common]} names the shared resource by its id; the last assertion expects it to become
        // the file's absolute path.
        Site.get().put("res1/app.xml", javaApp("res1", resources, "<argument>${[common]}</argument>"));
        // res2's codebase is rewritten to res1's folder, so both apps fetch the same files and
        // meet the same shared resource.
        Site.get().put("res2/app.xml", javaApp("res2", resources.replace("res1", "res2"), "").replace(
                Site.get().url("res2/"), Site.get().url("res1/")));
        LauncherRun run = new LauncherRun(dir);

        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("res1/app.xml")));
        assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", "-iws.downloadonly", "-url=" + Site.get().url("res2/app.xml")));

        Path apps = run.external().resolve("apps");
        // A resource marked unzip is expanded into a directory named after the archive, e.g.
        // z.zip/data/z.txt.
        assertEquals("zipped", Files.readString(apps.resolve("res1/1.0/z.zip/data/z.txt")));
        assertEquals("sevenz", Files.readString(apps.resolve("res1/1.0/s.7z/s.txt")));
        try (JarFile unpacked = new JarFile(apps.resolve("res1/1.0/lib.jar").toFile())) {
            assertEquals("packed", new String(unpacked.getInputStream(unpacked.getEntry("lib.txt")).readAllBytes()));
        }
        // Shared resources live under the base directory, not the app, as
        // shared/<id>/<version>/<id>-<version> plus the file's extension.
        Path sharedFile = run.base.resolve("shared/common/2/common-2.txt");
        assertEquals("shared", Files.readString(sharedFile));
        // Two apps and one download: the second app reuses the shared copy.
        assertEquals(1, downloads(run, "res1/shared.txt"));
        assertTrue(run.console("res1", "1.0").contains("ARGS=" + sharedFile.toFile().getAbsolutePath()), run.console("res1", "1.0"));
    }

    @Test
    void wrongChecksumIsRefused() throws Exception {
        Site.get().put("sha1/data.txt", "data");
        Site.get().put("sha1/app.xml", javaApp("sha1", "<resource sha256=\"" + "0".repeat(64) + "\">data.txt</resource>", ""));
        LauncherRun run = new LauncherRun(dir);

        // A sha256 that does not match the content ends the launch with 1 before the app starts,
        // so there is no console output.
        assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("sha1/app.xml")));
        assertEquals("", run.console("sha1", "1.0"));
    }

    @Test
    void failuresEndTheLaunchWithExitCodeOne() throws Exception {
        LauncherRun run = new LauncherRun(dir);
        // A descriptor that can't be fetched fails the launch, and the log names its URL.
        assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("missing/app.xml")));
        assertTrue(run.log().contains("File not found: " + Site.get().url("missing/app.xml")), run.log());

        // Limits the allowed hosts through app_info; the site's host is not on the list, so the
        // next launch is refused.
        run.appInfo("whitelist.hosts", "service.vendor.example");
        Site.get().put("white1/app.xml", javaApp("white1", "", ""));
        assertEquals(1, run.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("white1/app.xml")));
        assertTrue(run.log().contains("is not allowed"), run.log());

        // A new directory, apart from the whitelist just set on run.
        LauncherRun early = new LauncherRun(dir.resolve("early"));
        Site.get().put("early1/app.xml", javaApp("early1", "", "<argument>exit=3</argument>"));
        // The app's exit code 3 becomes launcher exit code 1, and the log gives the app's name and
        // code.
        assertEquals(1, early.run("-iws.nopopup", "-iws.nogui", "-url=" + Site.get().url("early1/app.xml")));
        assertTrue(early.log().contains("early1 app ended unexpectedly with exit code 3."), early.log());
    }
}
