package com.brivezo.api;

import com.brivezo.Buildprint;
import com.brivezo.client.WorldFingerprints;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffStore;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.survival.SurvivalPreprocessor;
import com.telrario.common.config.SafeFiles;
import com.telrario.common.platform.ModInfo;
import com.telrario.common.platform.Platform;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldKeys;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Owner-namespaced blueprints.
 *
 * <p>A blueprint is a placed schematic in the owner's folder of the library that a mod
 * reshapes by changing blocks. It is rewritten to disk only after the edits stop, so a
 * mod filling in a whole build doesn't cause a write per block.
 *
 * <p>Blueprints are looked up by owner, optional name and the current dimension, and
 * placements in another world are skipped.
 */
public final class BuildprintBlueprints {

    /** How long after the last edit a queued write is saved. */
    private static final long WRITE_DELAY_MS = 200;
    /**
     * At most one pending write per file: queuing again for a path replaces the entry, so only the
     * newest schematic for that file is ever written.
     */
    private static final Map<Path, PendingWrite> WRITES = new ConcurrentHashMap<>();
    /**
     * One thread, so queued writes run one at a time in the order they were handed over. It is a
     * daemon so it never holds the game open; flush is the way to write what is still pending on
     * the calling thread.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "buildprint-blueprint-writer");
        t.setDaemon(true);
        return t;
    });
    /**
     * dueAt is an absolute time in milliseconds; onClientTick hands the write over once the clock
     * passes it.
     */
    private static record PendingWrite(Schematic schematic, long dueAt) { }

    /**
     * The cells of the schematic the last {@code set} produced, carried forward so the
     * next edit doesn't rebuild them. Keyed by the schematic instance plus origin, so any
     * other edit, load, or move invalidates it.
     */
    private static Schematic cellsFor;
    /**
     * Valid only while cellsFor is the blueprint's current schematic and its origin equals
     * cachedX, cachedY, cachedZ.
     */
    private static Map<Long, BlockStateRef> cells;
    /**
     * The origin the cached cells were built at, compared by cellsOrigin.
     */
    private static int cachedX, cachedY, cachedZ;

    private BuildprintBlueprints() { }

    /** Whether blueprints can be changed now. */
    public static boolean isAvailable() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null && minecraft.player != null
                && CurrentWorld.key() != null && !PlacementPersistence.isRestoring();
    }

    /** Why the default blueprint cannot be changed yet, or {@code null} when it can. */
    public static String problem(String owner) {
        return problem(owner, null);
    }

    /** Why this blueprint cannot be changed yet, or {@code null} when it can. */
    public static String problem(String owner, String blueprint) {
        // Ids are checked before availability, so a bad id always reports bad_owner, even with no
        // world loaded.
        if (!validOwner(owner) || !validName(blueprint)) {
            return Component.translatable("buildprint.api.bad_owner").getString();
        }
        if (!isAvailable()) return Component.translatable("buildprint.api.not_ready").getString();

        LoadedSchematic mine = find(owner, blueprint);
        // No blueprint yet is not a problem: set creates one.
        if (mine == null) return null;

        Placement placement = mine.placement();
        if (placement.isLocked()) {
            return Component.translatable("buildprint.api.locked", mine.displayName()).getString();
        }
        // set merges world positions against the plain origin with no turning, so a rotated or
        // flipped placement is refused rather than edited.
        if (placement.rotation != Placement.Rotation.NONE || placement.flipped) {
            return Component.translatable("buildprint.api.turned", mine.displayName()).getString();
        }
        return null;
    }

    /**
     * Sets blocks in the default blueprint, creating it on first use. {@code blocks} is
     * {@code x, y, z} per entry; {@code states} has one entry per block. Returns the states
     * that were there before, or {@code null} if the blueprint can't be changed now.
     */
    public static String[] set(String owner, String name, int[] blocks, String[] states) {
        return set(owner, name, blocks, states, null);
    }

    /** {@link #set(String, String, int[], String[])}, also recording {@code data}. */
    public static String[] set(String owner, String name, int[] blocks, String[] states,
                               String data) {
        return set(owner, null, name, blocks, states, data);
    }

    /** {@link #set(String, String, int[], String[])}, in the named blueprint. */
    public static String[] set(String owner, String blueprint, String name, int[] blocks,
                               String[] states, String data) {
        // Three ints per state, so two states need six ints. A null array or a mismatched length
        // rejects the whole call before anything changes.
        if (blocks == null || states == null || blocks.length != states.length * 3) return null;
        // This also repeats the owner and name checks and the lock check that set relies on.
        if (problem(owner, blueprint) != null) return null;

        LoadedSchematic mine = find(owner, blueprint);
        if (mine == null) {
            // No existing blueprint: merging into null takes its origin from the blocks
            // themselves.
            BlueprintMerge.Result result = BlueprintMerge.apply(null, 0, 0, 0, blocks, states);
            Schematic schematic = result.schematic();
            // A missing or blank name falls back to the owner id.
            schematic.name = Objects.equals(name, null) || name.isBlank() ? owner : name;
            Minecraft minecraft = Minecraft.getInstance();
            schematic.author = minecraft.player != null ? minecraft.player.getName().getString() : "";
            schematic.created = System.currentTimeMillis();
            if (data != null) schematic.ownerData = data;

            // The file is chosen before the placement is added so the placement and the queued
            // write share one path.
            Path file = newFile(owner, blueprint);
            mine = SchematicManager.add(schematic.name, schematic,
                    new Placement(result.originX(), result.originY(), result.originZ()), file);
            mine.setDimension(CurrentWorld.dimension());
            mine.setOwner(owner);
            mine.setBlueprint(blueprint);
            mine.setIgnoreAir(true);
            WorldFingerprints.onPlaced(mine);
            queueWrite(file, schematic);
            remember(result);
            // The new placement is persisted at once; only the schematic file waits for the write
            // delay.
            PlacementPersistence.saveCurrent();
            Buildprint.LOGGER.info("[buildprint] started blueprint {} for {}", file.getFileName(), owner);
            return result.previous();
        }

        Placement placement = mine.placement();
        Schematic current = mine.originalSchematic();
        // A call with no blocks only updates the data. The file is queued only if the data really
        // changed, and an empty array (not null) reports success.
        if (blocks.length == 0) {
            if (data != null && !data.equals(current.ownerData)) {
                current.ownerData = data;
                // The original and the displayed schematic both carry the data, so both are
                // updated together.
                mine.schematic().ownerData = data;
                queueWrite(mine.sourcePath(), current);
            }
            return new String[0];
        }
        // Reuse the cells of the last set when it produced this same schematic at this
        // origin; otherwise rebuild them from the schematic.
        Map<Long, BlockStateRef> reuse = current == cellsFor && cellsOrigin(placement)
                ? cells : BlueprintMerge.cellsOf(current,
                        placement.originX, placement.originY, placement.originZ);
        // The result carries the new schematic, its cells, its origin and the states that were
        // replaced.
        BlueprintMerge.Result result = BlueprintMerge.apply(current, reuse,
                placement.originX, placement.originY, placement.originZ, blocks, states);
        if (data != null) result.schematic().ownerData = data;

        // Growing toward lower coordinates moves the origin; treat it like moving by hand.
        boolean moved = result.originX() != placement.originX
                || result.originY() != placement.originY
                || result.originZ() != placement.originZ;

        // Diffs computed against the old schematic are dropped before it is replaced.
        DiffCache.discard(mine);
        DiffStore.forget(mine);
        // The in-memory model changes immediately; the whole-file Litematic export
        // remains coalesced below so large blueprints do not stall the client per edit.
        mine.replaceSchematic(result.schematic());
        placement.setOrigin(result.originX(), result.originY(), result.originZ());
        SurvivalPreprocessor.submit(mine);
        // Fingerprints and persisted placements depend on the origin, so they are redone only when
        // it moved; block-only edits rely on the queued file write.
        if (moved) {
            WorldFingerprints.onPlaced(mine);
            PlacementPersistence.saveCurrent();
        }
        queueWrite(mine.sourcePath(), result.schematic());
        // Remembered after every successful set so the next set on this schematic skips rebuilding
        // its cells.
        remember(result);
        return result.previous();
    }

    /** Whether the cached cells are the ones starting at this placement. */
    private static boolean cellsOrigin(Placement placement) {
        return placement.originX == cachedX && placement.originY == cachedY
                && placement.originZ == cachedZ;
    }

    /**
     * Only the most recent schematic is cached; a set on a different blueprint replaces the cache.
     */
    private static void remember(BlueprintMerge.Result result) {
        cellsFor = result.schematic();
        cells = result.cells();
        cachedX = result.originX();
        cachedY = result.originY();
        cachedZ = result.originZ();
    }

    /** Blocks in the default blueprint. 0 if there isn't one. */
    public static int blockCount(String owner) {
        return blockCount(owner, null);
    }

    /** Blocks in the named blueprint. */
    public static int blockCount(String owner, String blueprint) {
        if (!validOwner(owner) || !validName(blueprint)) return 0;
        LoadedSchematic mine = find(owner, blueprint);
        // The count can exceed an int and is clamped to Integer.MAX_VALUE.
        return mine == null ? 0 : (int) Math.min(Integer.MAX_VALUE,
                mine.originalSchematic().blockCount());
    }

    /** What the default blueprint carries, as kept by {@link #set}; null if none does. */
    public static String data(String owner) {
        return data(owner, null);
    }

    /** What the named blueprint carries, as kept by {@code set}; null if it doesn't. */
    public static String data(String owner, String blueprint) {
        if (!validOwner(owner) || !validName(blueprint)) return null;
        LoadedSchematic mine = find(owner, blueprint);
        return mine == null ? null : mine.originalSchematic().ownerData;
    }

    /** The distinct named blueprints this owner has in the current dimension, sorted. */
    public static String[] names(String owner) {
        if (!validOwner(owner)) return new String[0];
        // Default blueprints have a null name and are left out.
        return here(owner)
                .map(LoadedSchematic::blueprint)
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .toArray(String[]::new);
    }

    /**
     * The named blueprint's footprint as {@code originX, originY, originZ, endX, endY, endZ},
     * or null if it isn't there.
     */
    public static int[] box(String owner, String blueprint) {
        if (!validOwner(owner) || !validName(blueprint)) return null;
        LoadedSchematic mine = find(owner, blueprint);
        if (mine == null) return null;
        Placement p = mine.placement();
        Schematic s = mine.originalSchematic();
        // The ends are inclusive: a schematic 3 wide at originX 10 ends at 12.
        return new int[] { p.originX, p.originY, p.originZ,
                p.originX + s.width() - 1, p.originY + s.height() - 1, p.originZ + s.length() - 1 };
    }

    /**
     * The mod's name, as a player would read it, falling back to the id for an owner no
     * loaded mod has.
     */
    public static String ownerName(String owner) {
        if (owner == null) return "";
        return Platform.mod(owner).map(ModInfo::name).orElse(owner);
    }

    /** The display name of the default blueprint; null if it isn't there. */
    public static String displayName(String owner) {
        return displayName(owner, null);
    }

    /** The display name of the named blueprint; null if it isn't there. */
    public static String displayName(String owner, String blueprint) {
        if (!validOwner(owner) || !validName(blueprint)) return null;
        LoadedSchematic mine = find(owner, blueprint);
        return mine == null ? null : mine.displayName();
    }

    /** Drops the cached cells and writes every pending blueprint now, on this thread. */
    public static void flush() {
        // With the cache cleared, the next set rebuilds its cells from the schematic.
        cellsFor = null;
        cells = null;
        try {
            // Writes already handed to the writer thread finish first, so none of them lands
            // after the newer ones written here.
            WRITER.submit(() -> { }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            // An empty task has nothing to fail.
        }
        WRITES.forEach((file, write) -> {
            // remove(file, write) fails if a newer write replaced this one, so that newer write
            // stays queued and nothing is written twice.
            if (WRITES.remove(file, write)) write(file, write.schematic());
        });
    }

    /** Saves blueprints once edits stop, so a big build isn't rewritten block by block. */
    public static void onClientTick() {
        // Most ticks have nothing queued and return here.
        if (WRITES.isEmpty()) return;

        long now = System.currentTimeMillis();
        WRITES.forEach((file, write) -> {
            // Not yet due; each new edit to the file pushes the due time another 200 ms out.
            if (write.dueAt() > now) return;
            // The same conditional remove as in flush; the write then runs on the writer thread,
            // off the client thread.
            if (WRITES.remove(file, write)) WRITER.execute(() -> write(file, write.schematic()));
        });
    }

    /** An owner id; it becomes a folder name, so only lowercase letters, digits, _ and -. */
    static boolean validOwner(String owner) {
        // One to 32 lowercase letters, digits, underscores or hyphens. With no dots or separators,
        // the id always resolves to a single folder under the library root.
        return owner != null && owner.matches("[a-z0-9_-]{1,32}");
    }

    /** A blueprint name, or null for the default blueprint; it becomes part of a file name. */
    static boolean validName(String blueprint) {
        // null is the default blueprint; otherwise the same rule as owner ids.
        return blueprint == null || blueprint.matches("[a-z0-9_-]{1,32}");
    }

    /** This owner's blueprint of that name in the current dimension, if it has one. */
    private static LoadedSchematic find(String owner, String blueprint) {
        // Objects.equals lets a null name match only default blueprints.
        return here(owner)
                .filter(s -> Objects.equals(blueprint, s.blueprint()))
                // Several matches are possible; keep the lowest id so the choice is stable.
                .min(Comparator.comparingInt(LoadedSchematic::id))
                .orElse(null);
    }

    /** Every piece this owner has in the dimension being played. */
    private static Stream<LoadedSchematic> here(String owner) {
        String dimension = CurrentWorld.dimension();
        return SchematicManager.snapshot().stream()
                .filter(s -> owner.equals(s.owner())
                        && Objects.equals(dimension, s.dimension())
                        && !s.isInOtherWorld());
    }

    private static Path newFile(String owner, String blueprint) {
        Path folder = SchematicLibrary.rootDir().resolve(owner);
        // The file is named after the world it was started in; named blueprints add
        // their own name to the end.
        String stem = WorldKeys.fileStem(CurrentWorld.key());
        // Only the overworld's blueprint goes by the world name alone; other dimensions
        // add their path so they don't share the overworld's file name.
        String dim = CurrentWorld.dimension();
        if (dim != null && !"minecraft:overworld".equals(dim)) {
            // Only the part after the first colon is kept; with no colon, indexOf is -1 and the
            // whole id is used. For example, "minecraft:the_nether" adds "-the_nether".
            stem += "-" + dim.substring(dim.indexOf(':') + 1)
                    .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        }
        // A named blueprint appends "_" and its name, as in "stem_tower".
        if (blueprint != null) stem += "_" + blueprint;
        Path file = folder.resolve(stem + ".litematic");
        // Numbering starts at 2: "stem.litematic", then "stem 2.litematic", "stem 3.litematic".
        int n = 2;
        // Collision counts files queued for writing too, or two edits before the next
        // save would both pick the same name.
        while (Files.exists(file) || WRITES.containsKey(file)) {
            file = folder.resolve(stem + " " + n + ".litematic");
            n++;
        }
        return file;
    }

    /** Collapses rapid edits into one whole-file export, written once the delay has passed. */
    private static void queueWrite(Path file, Schematic schematic) {
        // A schematic without a source path has nowhere to go, so nothing is queued.
        if (file == null) return;
        // Replacing the entry also restarts the delay for this file.
        WRITES.put(file, new PendingWrite(schematic, System.currentTimeMillis() + WRITE_DELAY_MS));
    }

    /** Writes a schematic as a Litematica file; false if that failed. */
    static synchronized boolean write(Path file, Schematic schematic) {
        try {
            Files.createDirectories(file.getParent());
            // The real file never fails partway through: write beside it, then replace it.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                new LitematicaFormat().write(schematic, out);
            }
            // The file is replaced only after the stream has closed, so the full export is on disk
            // first.
            SafeFiles.replace(tmp, file);
            return true;
        } catch (Exception e) {
            Buildprint.LOGGER.warn("[buildprint] couldn't write blueprint {}", file, e);
            return false;
        }
    }
}
