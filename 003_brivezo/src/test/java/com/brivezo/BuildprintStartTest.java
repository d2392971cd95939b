/*
 * Start-up tests: the old config and data folders move, and the loader builds the mod and every
 * mixin class. All tests share one temporary game folder from BuildprintTestAccess, so each test
 * prepares the files it reads and some delete what they made. started is skipped once the mod is
 * registered, and it is public so other test classes can reuse it.
 */
package com.brivezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.config.ConfigManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.MojangGame;
import org.junit.jupiter.api.Test;

public class BuildprintStartTest {

    /** BC-F1: settings of the old config/buildprint.json are the ones loaded on the first start after the move. */
    @Test
    void BC_F1_legacyConfigIsMovedBeforeItIsLoaded() throws Exception {
        Path config = BuildprintTestAccess.DIR.resolve("config");
        Files.createDirectories(config);
        // Deleting the new file first means the loaded value can only come from the old one.
        Files.deleteIfExists(config.resolve("buildprint").resolve("config.json"));
        Files.writeString(config.resolve("buildprint.json"), "{\"ghostOpacity\": 40}");

        Buildprint.init();

        // 40 is the value written to the old file, so it proves the move happened before loading.
        assertEquals(40, ConfigManager.get().ghostOpacity);
        assertTrue(Files.exists(config.resolve("buildprint").resolve("config.json")));
        assertTrue(Files.notExists(config.resolve("buildprint.json")));
    }

    /** The game started once for the whole test run, as the start does (the client tests' shared start). */
    public static void started() throws Exception {
        if (MojangGame.MODS.containsKey(Buildprint.MOD_ID)) return;
        try {
            // Reflection reaches the client tests' start when that class is on the classpath, so
            // both suites start the game the same way. Without that class, the fallback below
            // starts a game directly.
            var start = Class.forName("com.brivezo.client.BuildprintClientJobsTest").getDeclaredMethod("start");
            start.setAccessible(true);
            start.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException none) {
            BuildprintTestAccess.backend();
            MojangGame game = new MojangGame();
            Host.GAMES.add(game);
            game.load();
            game.start();
            game.join();
            net.minecraft.client.main.Main.tick(5);
        }
    }

    /** BC-J1: the loader finds the mod by its descriptor and builds its @Mod class; its mixin config names every mixin built. */
    @Test
    void BC_J1_modStartsFromItsDescriptor() throws Exception {
        started();
        List<String> lines = Host.REGISTERED.get(Buildprint.MOD_ID);
        assertTrue(lines.contains("@Mod com.brivezo.neoforge.BuildprintNeoForge"), lines.toString());
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("FAILED")), lines.toString());
        Set<String> built = new TreeSet<>();
        // Every top-level class file in the mixin package must appear in the mixin config, and
        // nothing more; the '$' filter excludes inner classes.
        try (var files = Files.list(Path.of(Buildprint.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("com/brivezo/mixin/client"))) {
            files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                .forEach(n -> built.add("com.brivezo.mixin.client." + n.replace(".class", "")));
        }
        assertEquals(built, new TreeSet<>(Host.MIXINS.get("buildprint: buildprint.mixins.json")));
    }

    /** BC-J4: old data folders move into config/buildprint, but never over data already there. */
    @Test
    void BC_J4_legacyDataMovesWithoutOverwriting() throws Exception {
        Buildprint.init();
        Path old = BuildprintTestAccess.DIR.resolve("buildprint");
        Files.createDirectories(old.resolve("placements"));
        // The new placements folder already exists, so the asserts expect the old one to stay
        // where it is and not be merged.
        Files.createDirectories(BuildprintPaths.placements());
        Files.writeString(old.resolve("placements").resolve("w.json"), "{}");
        // library.json is absent at the target, so the old one is expected to move there.
        Files.deleteIfExists(BuildprintPaths.library());
        Files.writeString(old.resolve("library.json"), "{}");

        BuildprintPaths.migrateLegacy();

        assertEquals("{}", Files.readString(BuildprintPaths.library()));
        assertTrue(Files.notExists(old.resolve("library.json")));
        assertTrue(Files.exists(old.resolve("placements").resolve("w.json")));
        assertTrue(Files.notExists(BuildprintPaths.placements().resolve("w.json")));
        // Cleanup, since the folder is shared with the other tests.
        Files.delete(old.resolve("placements").resolve("w.json"));
        Files.delete(old.resolve("placements"));
        Files.delete(old);
        Files.delete(BuildprintPaths.library());
    }
}
