package com.brivezo.schematic.compare;

import com.brivezo.client.assist.NextBlockPlanner;
import com.brivezo.compat.BobbyChunks;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Keeps every schematic's {@link SchematicDiff} current by scanning chunks
 * through a time-budgeted queue.
 *
 * <ul>
 *   <li>{@link #onChunkLoaded} enqueues a scan of the chunk for every schematic
 *       whose footprint covers it.</li>
 *   <li>{@link #tick} enqueues the loaded chunks of schematics that have not been
 *       initialised yet and drains the queue within a small per-tick budget.</li>
 *   <li>{@link #onBlockChanged} re-checks a single cell in place.</li>
 * </ul>
 * {@link #refreshLoaded} re-queues all loaded chunks of one schematic and drains
 * with a larger budget.
 */
public final class DiffService {

    /**
     * Record equality covers id and both chunk coordinates, so the QUEUED set deduplicates per
     * schematic and per chunk, and liveChunk can look a task up with a freshly built key.
     */
    private record ScanTask(int id, int chunkX, int chunkZ) {}

    /** Walks queued but not yet processed; a set mirror keeps the queue duplicate-free. */
    private static final ArrayDeque<ScanTask> QUEUE = new ArrayDeque<>();
    private static final Set<ScanTask> QUEUED = new HashSet<>();

    /** Per-tick time cap for draining the queue. */
    private static final long TICK_BUDGET_NANOS = 3_000_000L;
    /** Budget for the immediate pass taken on a refresh. */
    private static final long REFRESH_BUDGET_NANOS = 25_000_000L;

    private DiffService() {}

    /** Drops caches of removed schematics, queues first passes and drains part of the queue. */
    public static void tick(Minecraft client) {
        // Skipped until both a level and a player exist; enqueueLoadedChunks reads the player's
        // position.
        if (client.level == null || client.player == null) return;

        Set<Integer> live = new HashSet<>();
        for (LoadedSchematic l : SchematicManager.all()) live.add(l.id());
        DiffCache.retainOnly(live);
        // With no schematics left, pending tasks are dropped at once, since none of them could
        // find its schematic.
        if (live.isEmpty()) {
            QUEUE.clear();
            QUEUED.clear();
            return;
        }

        String currentDim = currentDimension(client);
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!appliesTo(loaded, currentDim)) continue;
            SchematicDiff diff = DiffCache.get(loaded);
            if (diff.isInitialised()) continue;
            // Hand the first pass to the queue so it is bounded like everything else.
            enqueueLoadedChunks(loaded, client);
            // This is marked as soon as the tasks are queued, not when they have run. drainSome
            // clears the mark again if the dimension changes before a task runs.
            diff.markInitialised();
        }

        drainSome(client, TICK_BUDGET_NANOS);
    }

    /** Queues a scan of the loaded chunk for every schematic whose footprint covers it. */
    public static void onChunkLoaded(Level level, int chunkX, int chunkZ) {
        // Events for any level other than the client's current one are ignored.
        if (level != Minecraft.getInstance().level) return;
        // Every chunk of the current level, schematic-relevant or not.
        NextBlockPlanner.chunkLoaded(chunkX, chunkZ);
        String dim = level.dimension().identifier().toString();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!appliesTo(loaded, dim)) continue;
            DiffScanner.WorldBounds bounds = DiffScanner.worldBounds(loaded);
            // The arithmetic shift floors toward negative infinity, so negative block coordinates
            // map to the right chunk. For example, block -1 is in chunk -1, and block 31 is in
            // chunk 1.
            if (chunkX < (bounds.minX() >> 4) || chunkX > (bounds.maxX() >> 4)
                    || chunkZ < (bounds.minZ() >> 4) || chunkZ > (bounds.maxZ() >> 4)) continue;
            enqueue(new ScanTask(loaded.id(), chunkX, chunkZ));
        }
    }

    /**
     * Re-checks the single cell {@code pos} in every loaded schematic whose
     * bounds contain it; schematics whose bounds do not contain {@code pos} are
     * skipped.
     */
    public static void onBlockChanged(Level level, BlockPos pos) {
        if (level != Minecraft.getInstance().level) return;
        String dim = level.dimension().identifier().toString();
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        NextBlockPlanner.blockChanged(x, y, z);
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!appliesTo(loaded, dim)) continue;
            if (!DiffScanner.worldBounds(loaded).contains(x, y, z)) continue;
            DiffScanner.scanCell(loaded, level, x, y, z);
        }
    }

    /** Re-queues every loaded chunk of one schematic and drains with the refresh budget. */
    public static void refreshLoaded(LoadedSchematic loaded) {
        Minecraft client = Minecraft.getInstance();
        // Same guard as in tick, because the nearest-first ordering needs the player.
        if (client.level == null || client.player == null) return;
        if (!appliesTo(loaded, currentDimension(client))) return;
        enqueueLoadedChunks(loaded, client);
        drainSome(client, REFRESH_BUDGET_NANOS);
    }

    public static void saveAll() {
        for (LoadedSchematic loaded : SchematicManager.all()) DiffCache.save(loaded);
    }

    /**
     * Whether the chunk is loaded and is not a fake chunk supplied by Bobby
     * (see {@link BobbyChunks}).
     */
    public static boolean realChunk(Level level, int chunkX, int chunkZ) {
        return level != null
                && level.getChunkSource().hasChunk(chunkX, chunkZ)
                && !BobbyChunks.isFake(level.getChunk(chunkX, chunkZ));
    }

    /**
     * Whether every chunk covering the schematic's bounds is real and has no
     * scan still queued for this schematic.
     */
    public static boolean seesNow(LoadedSchematic loaded) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null
                || !appliesTo(loaded, currentDimension(client))) return false;
        DiffScanner.WorldBounds bounds = DiffScanner.worldBounds(loaded);
        return ChunkCover.all(bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ(),
                (cx, cz) -> liveChunk(client.level, loaded, cx, cz));
    }

    /** Same as {@link #seesNow(LoadedSchematic)}, limited to the chunks covering one section. */
    public static boolean seesNow(LoadedSchematic loaded, int sectionX, int sectionZ) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null
                || !appliesTo(loaded, currentDimension(client))) return false;
        Placement placement = loaded.placement();
        return ChunkCover.section(placement.rotation, placement.flipped,
                loaded.schematic().width(), loaded.schematic().length(),
                placement.originX, placement.originZ, sectionX, sectionZ,
                (cx, cz) -> liveChunk(client.level, loaded, cx, cz));
    }

    private static void enqueueLoadedChunks(LoadedSchematic loaded, Minecraft client) {
        DiffScanner.WorldBounds bounds = DiffScanner.worldBounds(loaded);
        List<ScanTask> candidates = new ArrayList<>();
        for (int cx = (bounds.minX() >> 4); cx <= (bounds.maxX() >> 4); cx++) {
            for (int cz = (bounds.minZ() >> 4); cz <= (bounds.maxZ() >> 4); cz++) {
                // Only chunks that are already loaded are queued. Chunks that load later are
                // queued through onChunkLoaded.
                if (client.level.getChunkSource().hasChunk(cx, cz)) {
                    candidates.add(new ScanTask(loaded.id(), cx, cz));
                }
            }
        }
        // Nearest chunks to the player first.
        double px = client.player.getX(), pz = client.player.getZ();
        // The key is the squared distance from the chunk centre to the player, and squaring keeps
        // the order. For example, chunk 2 has its centre at x=40, so a player at x=10 gives dx=30.
        candidates.sort(Comparator.comparingDouble((ScanTask t) -> {
            double dx = t.chunkX() * 16 + 8 - px;
            double dz = t.chunkZ() * 16 + 8 - pz;
            return dx * dx + dz * dz;
        }));
        // A task that is already queued keeps its earlier place, so a refresh adds only the chunks
        // that are not yet pending.
        for (ScanTask t : candidates) enqueue(t);
    }

    private static void enqueue(ScanTask task) {
        if (QUEUED.add(task)) QUEUE.add(task);
    }

    private static void drainSome(Minecraft client, long budgetNanos) {
        if (QUEUE.isEmpty()) return;
        String currentDim = currentDimension(client);
        long deadline = System.nanoTime() + budgetNanos;
        ScanTask task;
        while ((task = QUEUE.poll()) != null) {
            // The task is removed from the set before scanning, so liveChunk treats this chunk as
            // seen once its task has been taken.
            QUEUED.remove(task);
            LoadedSchematic loaded = SchematicManager.get(task.id());
            // Tasks whose schematic has since been removed are dropped.
            if (loaded != null) {
                if (!appliesTo(loaded, currentDim)) {
                    // Switched away after enqueueing: re-arm so coming back rescans.
                    DiffCache.get(loaded).clearInitialised();
                } else if (client.level.getChunkSource().hasChunk(task.chunkX(), task.chunkZ())) {
                    // The last argument flags chunks that are not real (e.g. Bobby's fake chunks).
                    DiffScanner.scanChunk(loaded, client.level, task.chunkX(), task.chunkZ(),
                            !realChunk(client.level, task.chunkX(), task.chunkZ()));
                }
            }
            // The deadline is checked after each task. At least one chunk is scanned per call, and
            // one long scan can run past the budget.
            if (System.nanoTime() >= deadline) return;
        }
    }

    /** Whether one chunk is real and has no scan of this schematic still queued. */
    private static boolean liveChunk(Level level, LoadedSchematic loaded, int cx, int cz) {
        // A chunk still waiting in the queue counts as not yet seen, even if it is loaded and
        // real.
        return realChunk(level, cx, cz)
                && !QUEUED.contains(new ScanTask(loaded.id(), cx, cz));
    }

    /** A build applies when it is in this world and has no dimension or the current one. */
    private static boolean appliesTo(LoadedSchematic loaded, String currentDim) {
        if (loaded.isInOtherWorld()) return false;
        String buildDim = loaded.dimension();
        return buildDim == null || buildDim.equals(currentDim);
    }

    /**
     * client.level must be non-null here; every caller checks this first.
     */
    private static String currentDimension(Minecraft client) {
        return client.level.dimension().identifier().toString();
    }
}
