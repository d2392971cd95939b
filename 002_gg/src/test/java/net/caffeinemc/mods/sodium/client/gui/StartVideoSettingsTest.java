/*
 * Runs net.minecraft.client.main.Main in a child JVM on this test's own classpath, writes command
 * lines to its standard input and checks the text it logs for each frame. folder() first rewrites
 * every classpath entry, putting folders in place of this project's jars. The test then sends the
 * lines, waits for the process to end and splits the log at each echoed "frame" line, so the VSync
 * and Apply labels can be compared from one frame to the next.
 */
package net.caffeinemc.mods.sodium.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The legacy game's video settings through the start's input lines: the start itself in a JVM of its own. */
class StartVideoSettingsTest {

    /** A jar of this project's modules as a folder (the start's mixin-applying loader takes classes from folders). */
    static String folder(Path jar) throws Exception {
        // A jar counts as this project's when exactly three folders follow a "/project/" folder,
        // as in ".../project/a/b/c.jar", or when it sits directly in a folder named target; the
        // pattern matches forward slashes only.
        boolean ours = jar.toString().matches(".*/project/[^/]+/[^/]+/[^/]+\\.jar") || jar.getParent().endsWith("target");
        if (!jar.toString().endsWith(".jar") || !ours) return jar.toString();
        // When a build's classes folder sits beside the jar, that folder is used and nothing is
        // unpacked.
        if (Files.isDirectory(jar.resolveSibling("classes"))) return jar.resolveSibling("classes").toString();
        Path dir = Files.createTempDirectory("gg-cp");
        try (var fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of())) {
            try (var walk = Files.walk(fs.getPath("/"))) {
                for (Path f : (Iterable<Path>) walk::iterator) {
                    // Entries in the jar start with "/", which is cut off so that resolve lands
                    // inside dir; the walk reaches a folder before its files, so createDirectories
                    // runs before each copy.
                    Path to = dir.resolve(f.toString().substring(1));
                    if (Files.isDirectory(f)) Files.createDirectories(to);
                    else Files.copy(f, to);
                }
            }
        }
        return dir.toString();
    }

    /** GR-J10: opened as the legacy Sodium port opens it; an option clicked, Escape held back, Apply and Done clicked. */
    @Test
    void GR_J10_optionChangedAndAppliedFromTheStartsLines() throws Exception {
        List<String> cp = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(folder(Path.of(e)));
        Path log = Path.of("target/gg-start.log");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dhost.gameDir=" + Files.createTempDirectory("gg-start"), "-cp", String.join(File.pathSeparator, cp),
                "net.minecraft.client.main.Main").redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(String.join("\n", "gg video", "frame", "click left \"VSync\"", "frame", "key key.keyboard.escape", "frame",
                "click left \"Apply\"", "frame", "click left \"Done\"", "frame", "").getBytes(StandardCharsets.UTF_8));
        }
        // On timeout the process is killed and waited for, so the log is complete before it is
        // read.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        String out = Files.readString(log, StandardCharsets.UTF_8);
        assertTrue(ended, out);
        // frames[1] holds the output after the first "> frame" echo: the screen as opened.
        // frames[2] follows the VSync click, frames[3] Escape, frames[4] Apply and frames[5] Done.
        String[] frames = out.substring(out.indexOf("\n> gg video\n")).split("\n> frame\n");
        assertTrue(frames[1].contains("[frame] [VSync: ON]") && frames[1].contains("[frame] (Apply)"), out);
        assertTrue(frames[2].contains("[frame] [VSync: OFF]") && frames[2].contains("[frame] [Apply]"), out);
        // Escape is held back while the change is pending
        assertTrue(frames[3].contains("[frame] [VSync: OFF]") && frames[3].contains("[frame] [Apply]"), out);
        assertTrue(frames[4].contains("[frame] [VSync: OFF]") && frames[4].contains("[frame] (Apply)"), out);
        assertTrue(!frames[5].contains("VSync"), out);
    }
}
