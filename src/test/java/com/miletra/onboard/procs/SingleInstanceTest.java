/*
 * Publishes SingleApp, compiled against the launcher's classes, with a descriptor that starts it
 * through JavaAppHelper with single-instance on. A first launch keeps running while a second
 * launch and a second JVM started directly each deliver an activation to it. Progress is read from
 * the console of single1 1.0: STARTED, two ACTIVATION lines, then DISPOSED after the second one,
 * after which the first launcher process must exit 0. The finally block kills whatever the test
 * started even when an assertion fails.
 */
package com.miletra.onboard.procs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miletra.onboard.LauncherRun;
import com.miletra.onboard.Site;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Java app started through the single-instance helper (com.miletra.onboard.helper).
 */
class SingleInstanceTest {

    /**
     * Listens for activations; after two it lets go of the single-instance manager and ends.
     */
    static final String APP = String.join("\n",
            "import com.miletra.onboard.helper.IwsSingleInstanceManager;",
            "import java.util.concurrent.CountDownLatch;",
            "import java.util.concurrent.TimeUnit;",
            "public class SingleApp {",
            "  public static void main(String[] a) throws Exception {",
            "    CountDownLatch activations = new CountDownLatch(2);",
            "    IwsSingleInstanceManager.getInstance().addListener((v, args) -> {",
            "      System.out.println(\"ACTIVATION \" + v + \" \" + args);",
            "      activations.countDown();",
            "      return true;",
            "    });",
            "    System.out.println(\"STARTED \" + String.join(\"|\", a));",
            "    activations.await(90, TimeUnit.SECONDS);",
            "    IwsSingleInstanceManager.getInstance().dispose();",
            "    System.out.println(\"DISPOSED\");",
            "  }",
            "}");

    @TempDir
    Path dir;

    @Test
    void laterStartsHandTheirArgumentsToTheRunningInstance() throws Exception {
        // the app jar reaches the launcher's own classes (the helper and what it uses) by its manifest
        String classes = new File("target/classes").getAbsolutePath();
        String manifestClassPath;
        try (Stream<Path> libs = Files.list(Path.of("target/lib"))) {
            // A File URI of an existing directory ends in a slash, which Class-Path needs to treat
            // the entry as a folder rather than a jar; every jar in target/lib follows it.
            manifestClassPath = new File(classes).toURI() + " "
                    + libs.map(p -> p.toAbsolutePath().toUri().toString()).collect(Collectors.joining(" "));
        }
        Site.get().put("single1/single.jar", Procs.jar(dir, "SingleApp", APP, classes, manifestClassPath));
        // JavaAppHelper is the main class, launcher.main_class names SingleApp, and desc is the
        // descriptor's own argument.
        Site.get().put("single1/app.xml", Procs.descriptor("single1", "<resource jar=\"true\">single.jar</resource>"
                + "<java><main-class>com.miletra.onboard.helper.JavaAppHelper</main-class>"
                + "<property key=\"launcher.main_class\">SingleApp</property><property key=\"iws.single-instance\">true</property>"
                + "<argument>desc</argument></java>"));
        String url = "-url=" + Site.get().url("single1/app.xml");
        LauncherRun run = new LauncherRun(dir);

        // Started rather than run to its end, because this launch lasts until the app disposes;
        // the STARTED line expects -IAfirst to reach the app as a trailing argument first.
        Process first = run.command("-iws.nopopup", "-iws.nogui", url, "-IAfirst").start();
        try {
            Procs.await("first instance", () -> run.console("single1", "1.0").contains("STARTED desc|first\n"));

            // through the launcher: the descriptor's arguments go over, no second app starts
            assertEquals(0, run.run("-iws.nopopup", "-iws.nogui", url, "-IAsecond"));
            // The activation carries version 1.0 and only the descriptor's argument, without
            // second.
            Procs.await("activation from the launcher", () -> run.console("single1", "1.0").contains("ACTIVATION 1.0 [desc]\n"));

            // a second JVM started directly hands its arguments over and ends
            Path out = dir.resolve("direct.txt");
            // System properties take the place of the descriptor here, and version 1.1 tells this
            // activation apart from the launcher's.
            Process direct = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", run.external().resolve("apps/single1/1.0/single.jar").toString(),
                    "-Diws.single-instance=true", "-Dlauncher.main_class=SingleApp", "-Diws.app-id=single1", "-Diws.app-version=1.1",
                    "com.miletra.onboard.helper.JavaAppHelper", "direct")
                    .redirectErrorStream(true).redirectOutput(out.toFile()).start();
            assertTrue(direct.waitFor(60, TimeUnit.SECONDS), Files.readString(out));
            assertEquals(0, direct.exitValue());
            assertFalse(Files.readString(out).contains("STARTED"), Files.readString(out));
            Procs.await("activation from the second JVM", () -> run.console("single1", "1.0").contains("ACTIVATION 1.1 [direct]\n"));

            // the first instance lets go and ends, and so does its launch
            Procs.await("dispose", () -> run.console("single1", "1.0").contains("DISPOSED\n"));
            // Longer than the 90 seconds the app waits on its latch.
            assertTrue(first.waitFor(120, TimeUnit.SECONDS), run.log());
            assertEquals(0, first.exitValue());
        } finally {
            Procs.endAll(dir);
        }
        // Exactly one log file under logs/single1/1.0 after both launches.
        assertEquals(1, Procs.names(run.external().resolve("logs/single1/1.0")).size());
        assertTrue(run.log().contains("Launch of single1 canceled!"), run.log());
    }
}
