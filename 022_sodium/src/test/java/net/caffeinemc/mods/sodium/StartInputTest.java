package net.caffeinemc.mods.sodium;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SmoothGL's keys and settings screen through the start's input lines: the start itself (the game and the mod from the
 * mixin-applying loader) in a JVM of its own; with a display its window is a hidden native one, which its frame polls.
 */
class StartInputTest {
    static String out;

    @BeforeAll
    static void run() throws Exception {
        List<String> cp = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(folder(Path.of(e)));
        Path log = Path.of("sg-start.log");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dhost.gameDir=" + Files.createTempDirectory("sg-start"), "-cp", String.join(File.pathSeparator, cp),
                "net.minecraft.client.main.Main").redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(String.join("\n", "tick 5", "frame", "key key.keyboard.f8", "frame", "click left \"Fast Chests\"", "frame",
                "key key.keyboard.a", "frame", "key key.keyboard.f8", "frame", "key key.keyboard.f6", "frame",
                // a screen of the Mojang-named side open (the sign editor): F8 and F6 still reach the window
                "/setblock 10 -60 10 oak_sign", "/tp @s 10.5 -60 8.5 0 30", "tick 1", "click right 200 120", "frame", "key key.keyboard.f8", "frame",
                "key key.keyboard.f6", "frame", "")
                .getBytes(StandardCharsets.UTF_8));
        }
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        out = Files.readString(log, StandardCharsets.UTF_8);
        assertTrue(ended, out);
    }

    /** A jar of this project's modules as a folder (the mixin-applying loader takes classes from folders). */
    static String folder(Path jar) throws Exception {
        boolean ours = jar.toString().matches(".*/project/[^/]+/[^/]+/[^/]+\\.jar") || jar.getParent().endsWith("target");
        if (!jar.toString().endsWith(".jar") || !ours) return jar.toString();
        if (Files.isDirectory(jar.resolveSibling("classes"))) return jar.resolveSibling("classes").toString();
        Path dir = Files.createTempDirectory("sg-cp");
        try (var fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of())) {
            try (var walk = Files.walk(fs.getPath("/"))) {
                for (Path f : (Iterable<Path>) walk::iterator) {
                    Path to = dir.resolve(f.toString().substring(1));
                    if (Files.isDirectory(f)) Files.createDirectories(to);
                    else Files.copy(f, to);
                }
            }
        }
        return dir.toString();
    }

    /** What the start printed for the n-th (from 1) input line that is this one, up to the next line. */
    static String after(String line, int n) {
        int at = -1;
        for (int i = 0; i < n; i++) at = out.indexOf("\n> " + line + "\n", at + 1);
        assertTrue(at >= 0, line + " not read:\n" + out);
        int end = out.indexOf("\n> ", at + 1);
        return out.substring(at, end < 0 ? out.length() : end);
    }

    /** SG-J10, SG-J11: F8 through the keyboard handler opens the settings screen, whose Fast Chests button a click flips. */
    @Test
    void SG_J10_J11_f8OpensSettingsAndAClickFlipsFastChests() {
        assertTrue(after("frame", 2).contains("[frame] [Fast Chests: OFF]"), out);
        assertTrue(after("frame", 3).contains("[frame] [Fast Chests: ON]"), out);
    }

    /** SG-J9: with a native window, each F6 line reaches it and the client's frame (method_1523) sees each press. */
    @Test
    void SG_J9_f6KillSwitchSeenByTheFrame() {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null);
        assertTrue(after("frame", 6).contains("[SmoothGL] reprojection = false"), out);
        assertTrue(after("frame", 9).contains("[SmoothGL] reprojection = true"), out);
    }

    /** SG-J9, SG-J10: F8 opens and closes the settings screen and leaves reprojection as it was. */
    @Test
    void SG_J9_J10_settingsKeyLeavesReprojection() {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null);
        for (int frame : new int[] {2, 5, 8}) assertFalse(after("frame", frame).contains("[SmoothGL] reprojection"), out);
    }
}
