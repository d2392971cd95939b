/*
 * Runs a separate JVM in which the game and the mod are loaded by the mixin-applying loader, then
 * drives its mouse and keyboard handlers directly and checks what the mod did. Child boots the
 * game, ticks it and calls Inside.run through the game's class loader; Inside prints one "BB …"
 * line per check, and the tests only search the captured output for those lines. child() collects
 * everything the subprocess printed, and folder() turns this project's jars into class folders for
 * that loader. The output is captured once in @BeforeAll and shared by every test.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Keys;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window's mouse, keys and dropped files reach BuildPrint through its applied mixins, as in the start: the game and
 * the mod come from the mixin-applying loader (which takes classes from folders only), on 26.3, in a JVM of its own.
 */
class WindowInputTest {
    static String out;

    @BeforeAll
    static void run() throws Exception {
        // The single run chooses the game version through a system property; every test reads the
        // same output.
        out = child(Child.class, "-Dhost.minecraft=26.3");
    }

    /** Runs this main class in a JVM of its own, on the test's class path with this project's jars as folders; what it printed. */
    static String child(Class<?> main, String... properties) throws Exception {
        // Rebuilds the class path entry by entry, swapping each of this project's jars for a
        // folder.
        List<String> cp = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(folder(Path.of(e)));
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", String.join(File.pathSeparator, cp), main.getName()));
        // Output and errors are merged into one temp file, read only after the process has ended.
        Path log = Files.createTempFile("bb-child", ".txt");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // After 120 seconds the child is killed and waited for, and the log is still read so the
        // failing assertion shows what it printed.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        String printed = Files.readString(log, StandardCharsets.UTF_8);
        assertTrue(ended, printed);
        return printed;
    }

    /** A jar of this project's modules as a folder: its target/classes, else unpacked. */
    static String folder(Path jar) throws Exception {
        // A jar counts as the project's when its path matches …/project/a/b/name.jar, such as
        // /w/project/lib/core/core.jar, or when it sits directly in a target folder.
        boolean ours = jar.toString().matches(".*/project/[^/]+/[^/]+/[^/]+\\.jar") || jar.getParent().endsWith("target");
        // Class folders and outside jars pass through unchanged.
        if (!jar.toString().endsWith(".jar") || !ours) return jar.toString();
        // A built module keeps its classes beside the jar in target/classes; that folder is used
        // when present.
        if (Files.isDirectory(jar.resolveSibling("classes"))) return jar.resolveSibling("classes").toString();
        // Otherwise the jar is unpacked into a fresh temp folder, a new one on each call.
        Path dir = Files.createTempDirectory("bb-cp");
        try (var fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of())) {
            try (var walk = Files.walk(fs.getPath("/"))) {
                for (Path f : (Iterable<Path>) walk::iterator) {
                    // Entry paths start with "/", which is dropped so they resolve under dir;
                    // Files.walk visits each folder before its entries, so the folder exists
                    // before a file is copied in.
                    Path to = dir.resolve(f.toString().substring(1));
                    if (Files.isDirectory(f)) Files.createDirectories(to);
                    else Files.copy(f, to);
                }
            }
        }
        return dir.toString();
    }

    static void saw(String line) {
        // The check line must stand on its own line, so "clicks 1" cannot match output such as
        // "clicks 10".
        assertTrue(out.contains("\nBB " + line + "\n"), out);
    }

    @Test
    void BB_F6_J108_droppedFileIsLoadedOn263() {
        saw("dropped 1");
    }

    @Test
    void BB_J19_cardKeyTogglesTheControlsCard() {
        saw("card false->true");
    }

    @Test
    void BB_J33_cKeySwitchesTheCamera() {
        saw("free true->false");
    }

    @Test
    void BB_J60_wheelStepsTheTool() {
        saw("wheel SELECT->MAGIC");
    }

    @Test
    void BB_J62_deleteKeyRemovesTheRegion() {
        saw("regions 1->0");
    }

    @Test
    void BB_J51_clicksReachTheSelectToolThroughTheMouseMixin() {
        saw("clicks 1");
    }

    public static final class Child {
        public static void main(String[] args) {
            try {
                // Each run gets its own empty game folder.
                System.setProperty("host.gameDir", Files.createTempDirectory("bb-input").toString());
                // The game is loaded with the mod's mixin config, then added to Host.GAMES so
                // type() can send it commands, then loaded, started and joined before ticking.
                Host.Game game = (Host.Game) net.fabricmc.loader.impl.launch.knot.KnotClassLoader.game(
                        "net.minecraft.client.main.MojangGame", "buildprint.mixins.json");
                Host.GAMES.add(game);
                game.load();
                game.start();
                game.join();
                Main.tick(5);
                // Inside is loaded through the game's class loader, so the game and mod classes it
                // touches are the loader's mixin-applied ones.
                Class.forName(Inside.class.getName(), true, game.getClass().getClassLoader()).getMethod("run").invoke(null);
            } catch (Throwable t) {
                // Failures go to standard output so they land in the log the tests read.
                t.printStackTrace(System.out);
            } finally {
                System.out.flush();
                Runtime.getRuntime().halt(0);   // no thread of the game keeps the JVM up
            }
        }
    }

    /** Runs in the mixin-applying loader's world. */
    public static final class Inside {
        public static void run() throws Exception {
            Minecraft mc = Minecraft.getInstance();
            Path file = Path.of(System.getProperty("host.gameDir"), "drop.litematic");
            try (OutputStream o = Files.newOutputStream(file)) {
                new LitematicaFormat().write(new Schematic(2, 2, 2), o);
            }
            // Loading the dropped file takes ticks, so the loop ticks up to 250 times with 20 ms
            // pauses, at least five seconds, until a build appears.
            mc.mouseHandler.onDrop(0L, List.of(file), 0);
            for (int i = 0; i < 250 && SchematicManager.all().isEmpty(); i++) {
                Main.tick(1);
                Thread.sleep(20);
            }
            System.out.println("\nBB dropped " + SchematicManager.all().size());
            // Cleared before the editor checks below.
            SchematicManager.clear();

            type("/buildprint editor open");
            mc.mouseHandler.mouseGrabbed = true;
            // Each check reads a state, sends one input, ticks and prints the before and after
            // values for the tests to match.
            boolean card = EditorController.showControls();
            press(mc, Keys.KEY_H, 0);
            System.out.println("BB card " + card + "->" + EditorController.showControls());
            boolean free = EditorMode.freecam() != null;
            press(mc, Keys.KEY_C, 0);
            System.out.println("BB free " + free + "->" + (EditorMode.freecam() != null));
            Object tool = EditorController.tool();
            mc.mouseHandler.onScroll(0L, 0, -1);
            System.out.println("BB wheel " + tool + "->" + EditorController.tool());
            // Makes one selection region so the Delete key has something to remove; the test
            // expects 1 then 0.
            type("/buildprint select new 0 64 0");
            int regions = EditorMode.selection().size();
            press(mc, Keys.KEY_DELETE, 0);
            System.out.println("BB regions " + regions + "->" + EditorMode.selection().size());
            EditorController.setTool(com.brivezo.client.edit.EditorTool.SELECT);
            // Two press-release pairs of the left button with the select tool; the test expects
            // one region afterwards.
            for (int action : new int[] {Keys.PRESS, Keys.RELEASE, Keys.PRESS, Keys.RELEASE})
                mc.mouseHandler.onButton(mc.getWindow().handle(), new net.minecraft.client.input.MouseButtonInfo(Keys.MOUSE_BUTTON_LEFT, 0), action);
            System.out.println("BB clicks " + EditorMode.selection().size());
        }

        static void press(Minecraft mc, int key, int mods) {
            // Sends only a press, no release, with scancode 0, then ticks once so the game handles
            // it.
            mc.keyboardHandler.keyPress(mc.getWindow().handle(), Keys.PRESS, new KeyEvent(key, 0, mods));
            Main.tick(1);
        }

        static void type(String line) {
            // The first game that accepts the line stops the loop; one tick lets the command take
            // effect.
            for (Host.Game g : Host.GAMES) if (g.command(line)) break;
            Main.tick(1);
        }
    }
}
