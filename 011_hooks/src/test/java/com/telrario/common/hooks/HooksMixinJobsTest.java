package com.telrario.common.hooks;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;

import org.junit.jupiter.api.Test;

/** The hooks mixin config applied as the start applies it; each job runs in KnotSide, loaded through that loader. */
class HooksMixinJobsTest {
    static void run(String job) throws Throwable {
        ClassLoader knot = KnotClassLoader.get("telrario_hooks.mixins.json");
        // The loader defines the mixin targets and the classes naming them. Classes that only share a package (and its
        // package-private calls) with those join them, as in the game, where one loader holds all.
        own(knot, DebugLines.class, com.telrario.common.ui.hud.HudZones.class);
        try {
            Class.forName(KnotSide.class.getName(), true, knot).getMethod(job).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    static void own(ClassLoader knot, Class<?>... inPackages) throws Exception {
        Field field = KnotClassLoader.class.getDeclaredField("owned");
        field.setAccessible(true);
        Map<String, Boolean> owned = (Map<String, Boolean>) field.get(knot);
        for (Class<?> c : inPackages) {
            Path from = Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (FileSystem jar = Files.isDirectory(from) ? null : FileSystems.newFileSystem(from);
                    var files = Files.list((jar == null ? from : jar.getPath("/")).resolve(c.getPackageName().replace('.', '/')))) {
                files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".class"))
                        .forEach(n -> owned.put(c.getPackageName() + "." + n.substring(0, n.length() - 6), true));
            }
        }
    }

    /** TR-J54: a client chunk's block change and a chunk unload reach the hooks; an unchanged or server block does not. */
    @Test
    void TR_J54_chunkUnloadAndBlockChangeReachTheHooks() throws Throwable {
        run("chunkUnloadAndBlockChange");
    }

    /** TR-J55 (TR-F5): a block entity leaving a client chunk is handed to the unload listeners once, before it goes. */
    @Test
    void TR_J55_blockEntityLeavingAClientChunkIsReported() throws Throwable {
        run("blockEntityUnload");
    }

    /** TR-J59: debug lines become an F3 entry, shown by default, also after the game resets the statuses. */
    @Test
    void TR_J59_debugLinesShowInTheF3Screen() throws Throwable {
        run("debugLines");
    }

    /** TR-J62: while the sign screen reads a sign, also one from a build saved and loaded, only the game's own keys translate; a mod's key shows its fallback. */
    @Test
    void TR_J62_signScreenReadsLinesWithTheGamesKeysOnly() throws Throwable {
        run("signText");
    }

    /** TR-J57 (TR-F6): the loader's own minecraft:register announcement at the end of the configuration leaves quiet channels out. */
    @Test
    void TR_J57_loadersAnnouncementLeavesQuietChannelsOut() throws Throwable {
        run("announcementLeavesQuietChannelsOut");
    }

    /** TR-J63: a toast in the top-right corner moves below a HUD zone there while it is drawn, and the pose is put back. */
    @Test
    void TR_J63_toastsMoveClearOfHudPanels() throws Throwable {
        run("toastsClearOfPanels");
    }
}
