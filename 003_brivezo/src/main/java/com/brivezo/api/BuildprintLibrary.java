package com.brivezo.api;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.feedback.Tone;
import com.telrario.common.platform.ModInfo;
import com.telrario.common.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Lets another mod save a loaded schematic to BuildPrint's library, or place a
 * schematic file from the library in the world, and learn when that has happened.
 */
public final class BuildprintLibrary {

    /** Writes off the client thread. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "buildprint-library-writer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Paths claimed by a save that is not written yet, so newFile numbers new saves around them.
     */
    private static final Set<Path> PENDING = ConcurrentHashMap.newKeySet();

    private BuildprintLibrary() { }

    /** Whether a world is loaded; placing needs one. */
    public static boolean isAvailable() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null;
    }

    /**
     * Saves a loaded schematic to the library as a new Litematica file and reports where
     * it ended up. The write happens off the client thread; the callback runs on the
     * client thread with the library-relative path, or null if writing failed:
     *
     * <pre>{@code
     * BuildprintLibrary.save(MODID, built.id(), "fortress", path -> {
     *     currentFile = path;   // null if the file could not be written
     * });
     * }</pre>
     *
     * @return false when nothing was queued
     */
    public static boolean save(String owner, int schematicId, String name,
                               Consumer<String> onSaved) {
        if (!BuildprintBlueprints.validOwner(owner) || !isAvailable() || onSaved == null) {
            return false;
        }
        LoadedSchematic loaded = SchematicManager.get(schematicId);
        if (loaded == null) return false;

        // Read once, here: the handle can be gone before the write runs.
        Schematic schematic = loaded.originalSchematic();
        Path file = newFile(name == null || name.isBlank() ? loaded.displayName() : name);
        // Claimed before the write is queued, so a second save in the same tick already sees the
        // path.
        PENDING.add(file);
        Minecraft mc = Minecraft.getInstance();
        WRITER.execute(() -> {
            // This shares the synchronized blueprint write, so it never runs at the same time as a
            // blueprint export.
            boolean written = BuildprintBlueprints.write(file, schematic);
            // Released whether or not the write succeeded; on success the file now exists and
            // blocks the name instead.
            PENDING.remove(file);
            // Separators are normalised to "/", so "sub\a.litematic" is reported as
            // "sub/a.litematic".
            String result = written
                    ? SchematicLibrary.rootDir().relativize(file).toString().replace('\\', '/')
                    : null;
            // The callback runs on the client thread, and its exceptions are logged instead of
            // escaping into the client's task queue.
            mc.execute(() -> {
                try {
                    onSaved.accept(result);
                } catch (RuntimeException bad) {
                    Buildprint.LOGGER.warn(
                            "BuildPrint: save callback of {} failed", owner, bad);
                }
            });
        });
        return true;
    }

    /**
     * Loads a schematic from the library into the world and reports what happened.
     *
     * @param owner mod id of the caller, used in logs and in the chat line
     * @param relativePath a path relative to BuildPrint's schematic root
     * @param origin {@code [x, y, z]}, or null to let the loader choose
     * @param onLoaded called with the new schematic's id, or -1 if loading failed
     * @return false when the request was refused
     */
    public static boolean load(String owner, String relativePath, int[] origin,
                               IntConsumer onLoaded) {
        if (!BuildprintBlueprints.validOwner(owner) || !isAvailable()) return false;
        if (relativePath == null || onLoaded == null) return false;
        if (origin != null && origin.length != 3) return false;

        // Only regular files inside the library root are accepted.
        Path root = SchematicLibrary.rootDir().toAbsolutePath().normalize();
        // Both paths are normalized, so ".." segments collapse before the check. "../x.litematic"
        // ends up outside the root and is refused.
        Path resolved = root.resolve(relativePath.trim()).normalize();
        if (!resolved.startsWith(root) || !Files.isRegularFile(resolved)) return false;

        BlockPos at = origin == null ? null : new BlockPos(origin[0], origin[1], origin[2]);
        // Failures in the caller's callback are logged here, on the success path and the error
        // path alike.
        IntConsumer once = id -> {
            try {
                onLoaded.accept(id);
            } catch (RuntimeException bad) {
                Buildprint.LOGGER.warn(
                        "BuildPrint: load callback of {} failed", owner, bad);
            }
        };
        SchematicLoader.loadIntoWorld(resolved, at, loaded -> {
            BuildprintClient.VOICE.line(Tone.INFO, Component.translatable(
                    "buildprint.api.loaded_by", ownerName(owner), loaded.displayName())).send();
            once.accept(loaded.id());
        }, error -> once.accept(-1), true);
        return true;
    }

    private static String ownerName(String owner) {
        return Platform.mod(owner).map(ModInfo::name).orElse(owner);
    }

    /**
     * A free, library-rooted file, numbered out of anything on disk or still queued:
     * two saves whose names slug alike must never claim the same path.
     */
    private static Path newFile(String name) {
        String base = SchematicLibrary.safeFileStem(name);
        // A name that leaves nothing after slugging falls back to "blueprint".
        if (base.isEmpty()) base = "blueprint";
        Path folder = SchematicLibrary.rootDir();
        Path file = folder.resolve(base + ".litematic");
        int n = 2;
        // Numbering works as for blueprints: "name.litematic", then "name 2.litematic", and so on.
        while (Files.exists(file) || PENDING.contains(file)) {
            file = folder.resolve(base + " " + n + ".litematic");
            n++;
        }
        return file;
    }
}
