/*
 * Captures a multi-region selection into one schematic per region, plus the entity ids taken from
 * each and the set of chunks it could not read. Callers register a job with start and then call
 * tick once per client tick. Each tick, step may run one slice, which drains finished storage
 * reads and hands chunks to take. take copies block sections and queues their unpacking on the
 * single save thread. When no work is left, assemble is queued behind those unpack tasks, and end
 * hands the result to the done callback on the client thread.
 */
package com.brivezo.schematic.capture;

import com.brivezo.Buildprint;
import com.brivezo.mixin.client.EntitySectionsAccessor;
import com.brivezo.mixin.client.ServerLevelEntitiesAccessor;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

/**
 * One capture of a selection, spread over client ticks so a large one does not
 * stall the game.
 *
 * <p>Each tick runs a time-limited slice, on the integrated server's thread when
 * there is one and on the client thread otherwise. A slice takes loaded or
 * remembered chunks directly and, on a server level, asks the chunk storage for
 * the rest. Chunks the storage did not have are retried once after the server
 * saves its chunks.
 *
 * <p>The block sections of each taken chunk are copied where they stand, and
 * only the copies are read, on the save thread.
 */

public final class CaptureJob {

    /**
     * Time each slice may spend before it yields: 3 ms when the slice runs on the client thread
     * and 35 ms when it runs on the integrated server's thread.
     */
    private static final long CLIENT_BUDGET_NANOS = 3_000_000L;
    private static final long SERVER_BUDGET_NANOS = 35_000_000L;

    /**
     * Cap on unpack tasks queued on the save thread but not yet finished; slice stops taking
     * chunks while the cap is reached, so copied sections cannot pile up without limit.
     */
    private static final int MAX_WAITING = 1024;

    /**
     * Cap on outstanding chunk and entity storage reads, counted together.
     */
    private static final int MAX_READS = 128;

    /**
     * After the first 20 ticks, progress is reported on every tenth tick.
     */
    private static final int PROGRESS_EVERY_TICKS = 10;

    /**
     * Jobs still running. It is read and changed only through start, tick, onLeave and end, and
     * end is always reached on the client thread, either directly or through mc.execute.
     */
    private static final List<CaptureJob> ACTIVE = new ArrayList<>();

    private final Minecraft mc;
    private final ClientLevel clientLevel;
    private final com.brivezo.schematic.selection.SelectionSet selection;
    private final MinecraftServer server;
    private final Level level;
    private final HolderLookup.Provider registries;
    private final WorldCaptureService.SeenContents seen;
    private final Map<Long, LevelChunk> remembered;
    private final boolean flatten;
    private final SaveOptions options;
    private final IntConsumer progress;
    private final Consumer<SelectionCapture.Result> done;

    private final List<RegionSelection> regions;
    private final List<Schematic> boxes = new ArrayList<>();
    private final List<Set<UUID>> entities = new ArrayList<>();

    private record Copied(int sectionY, PalettedContainer<BlockState> states) {
    }

    /**
     * Chunk keys still to be visited, each key once, in the order the regions first cover them.
     */
    private final ArrayDeque<Long> todo;
    private final Map<Long, CompletableFuture<? extends Optional<?>>> reads = new HashMap<>();
    /** Stored entities of chunks whose entities aren't loaded, keyed like the chunk. */
    private final Map<Long, CompletableFuture<ChunkEntities<Entity>>> entityReads = new HashMap<>();
    /**
     * Chunks whose first storage read came back empty; they are read once more after the server
     * saves its chunks.
     */
    private final List<Long> notFound = new ArrayList<>();
    /**
     * Chunks that could not be taken at all; the result reports them as missing.
     */
    private final Set<Long> absent = new HashSet<>();
    private final int total;
    /**
     * Unpack tasks queued on the save thread and not yet done. It is incremented in take before
     * queuing and decremented in the task's finally block.
     */
    private final AtomicInteger waiting = new AtomicInteger();
    /**
     * These flags are written on the client, server and save threads, hence volatile. sliceRunning
     * keeps slices from overlapping, collected marks that assemble has been queued, cancelled is
     * set by end, and failed makes fail act only once.
     */
    private volatile boolean sliceRunning, collected, cancelled, failed;
    /**
     * Set once notFound has been queued again, so a second empty read marks the chunk absent
     * instead of retrying.
     */
    private boolean retried;
    private int ticks;
    private final long started = System.nanoTime();

    private CaptureJob(Minecraft mc, com.brivezo.schematic.selection.SelectionSet selection,
                       MinecraftServer server, Level level, WorldCaptureService.SeenContents seen,
                       Map<Long, LevelChunk> remembered, boolean flatten, SaveOptions options,
                       IntConsumer progress, Consumer<SelectionCapture.Result> done) {
        this.mc = mc;
        this.clientLevel = mc.level;
        this.selection = selection;
        this.server = server;
        this.level = level;
        this.registries = level.registryAccess();
        this.seen = seen;
        this.remembered = remembered;
        this.flatten = flatten;
        this.options = options;
        this.progress = progress;
        this.done = done;
        // Regions are copied once, so index i means the same region in regions, boxes and entities
        // for the whole job.
        this.regions = List.copyOf(selection.regions());
        Set<Long> chunks = new LinkedHashSet<>();
        for (RegionSelection region : regions) {
            boxes.add(new Schematic(region.sizeX(), region.sizeY(), region.sizeZ()));
            entities.add(new HashSet<>());
            // The chunk range comes from shifting block coordinates right by 4, which floors for
            // negatives too. For x from -5 to 20 it gives chunks -1 to 1. The LinkedHashSet drops
            // chunks that overlapping regions share, so total counts each chunk once.
            for (int x = region.min().getX() >> 4; x <= region.max().getX() >> 4; x++) {
                for (int z = region.min().getZ() >> 4; z <= region.max().getZ() >> 4; z++) {
                    chunks.add(WorldCaptureService.chunkKey(x, z));
                }
            }
        }
        this.todo = new ArrayDeque<>(chunks);
        this.total = chunks.size();
    }

    public static void start(Minecraft mc, com.brivezo.schematic.selection.SelectionSet selection,
                             MinecraftServer server, Level level, WorldCaptureService.SeenContents seen,
                             Map<Long, LevelChunk> remembered, boolean flatten, SaveOptions options,
                             IntConsumer progress, Consumer<SelectionCapture.Result> done) {
        // The job does nothing until the next tick call reaches it.
        ACTIVE.add(new CaptureJob(mc, selection, server, level, seen, remembered, flatten, options, progress, done));
    }

    public static void tick() {
        // A copy is iterated because step can call end, and end removes the job from ACTIVE.
        for (CaptureJob job : List.copyOf(ACTIVE)) {
            job.step();
        }
    }

    /** The client left the world. Every running job ends without a result. */
    public static void onLeave() {
        for (CaptureJob job : List.copyOf(ACTIVE)) {
            job.end(null);
        }
    }

    private void step() {
        // A change of client level means the world the job was reading is gone, so it ends with a
        // null result.
        if (mc.level != clientLevel) {
            end(null);
            return;
        }
        // The first report waits for tick 20, so short captures never show progress.
        if (progress != null && ++ticks >= 20 && ticks % PROGRESS_EVERY_TICKS == 0) {
            // The percentage is done chunks over total, held to 0..99 so 100 appears only for an
            // empty selection. It is clamped at 0 because left() can exceed total when one chunk
            // has an unpack task queued for each of several regions. For total 200 and left 50 it
            // reports 75.
            progress.accept(total == 0 ? 100 : Math.max(0, Math.min(99, 100 * (total - left()) / total)));
        }
        // No new slice starts while one is still running on the server thread, or once assemble
        // has been queued.
        if (sliceRunning || collected) {
            return;
        }
        sliceRunning = true;
        if (server != null) {
            // sliceRunning is cleared only when the submitted slice completes, so the next slice
            // starts on a later tick. An exception thrown by slice reaches this handler as error.
            server.submit(this::slice).whenComplete((nothing, error) -> {
                sliceRunning = false;
                if (error != null) {
                    fail(error);
                }
            });
        } else {
            // Without a server, the slice runs inline on the client thread, which owns the client
            // level's chunks.
            try {
                slice();
            } catch (Throwable error) {
                fail(error);
            }
            sliceRunning = false;
        }
    }

    /**
     * Work not yet finished: chunks queued, pending chunk and entity reads, chunks waiting for a
     * retry, and unpack tasks not yet done.
     */
    private int left() {
        return todo.size() + reads.size() + entityReads.size() + notFound.size() + waiting.get();
    }

    /** Runs on the thread that owns the chunks. */
    private void slice() {
        if (cancelled) {
            return;
        }
        // The deadline is shared by finishReads and the taking loop, so both stages together stay
        // within one budget.
        long deadline = System.nanoTime() + (server != null ? SERVER_BUDGET_NANOS : CLIENT_BUDGET_NANOS);
        // Finished reads are drained first, which frees room under MAX_READS before new reads are
        // started.
        finishReads(deadline);
        while (System.nanoTime() < deadline && waiting.get() < MAX_WAITING
                && reads.size() + entityReads.size() < MAX_READS) {
            Long key = todo.poll();
            if (key == null) {
                break;
            }
            // The key is split as x in the high 32 bits and z in the low 32 bits. The int cast
            // keeps the sign, so a low word of 0xFFFFFFFE gives z = -2.
            int chunkX = (int) (key >> 32);
            int chunkZ = (int) key.longValue();
            // A chunk is found in this order: loaded in the level, then in remembered, then by an
            // asynchronous storage read on a server level.
            if (level.getChunkSource().hasChunk(chunkX, chunkZ)) {
                take(chunkX, chunkZ, level.getChunk(chunkX, chunkZ));
            } else if (remembered.containsKey(key)) {
                take(chunkX, chunkZ, remembered.get(key));
            } else if (level instanceof ServerLevel serverLevel) {
                reads.put(key, serverLevel.getChunkSource().chunkMap.read(new ChunkPos(chunkX, chunkZ)));
            } else {
                // A client level without a server has no storage to read, so a chunk found nowhere
                // else is missing at once.
                absent.add(key);
            }
        }
        // Only when nothing is queued and no read is pending can the job retry or finish. Unpack
        // tasks may still be queued at this point.
        if (todo.isEmpty() && reads.isEmpty() && entityReads.isEmpty()) {
            if (!notFound.isEmpty()) {
                if (level instanceof ServerLevel serverLevel) {
                    // Saving flushes chunks held only in memory to storage, so reading them again
                    // can find them.
                    serverLevel.getChunkSource().save(true);
                }
                // The retried keys go back through the normal loop on the next slice. Returning
                // here keeps the job from finishing in the same slice.
                todo.addAll(notFound);
                notFound.clear();
                retried = true;
                return;
            }
            // Setting collected before queuing stops step from starting more slices.
            collected = true;
            // The save thread runs tasks one at a time in the order given, so assemble runs only
            // after every unpack task already queued. That is why it does not wait on waiting.
            SaveThread.run(this::assemble);
        }
    }

    private void finishReads(long deadline) {
        Iterator<Map.Entry<Long, CompletableFuture<? extends Optional<?>>>> readIterator = reads.entrySet().iterator();
        while (readIterator.hasNext() && System.nanoTime() < deadline) {
            Map.Entry<Long, CompletableFuture<? extends Optional<?>>> read = readIterator.next();
            // Unfinished reads are skipped and stay in the map for a later slice; only the
            // deadline ends the scan early.
            if (!read.getValue().isDone()) {
                continue;
            }
            readIterator.remove();
            long key = read.getKey();
            int chunkX = (int) (key >> 32);
            int chunkZ = (int) key;
            // A failed read marks the chunk missing and is not retried.
            if (read.getValue().isCompletedExceptionally()) {
                absent.add(key);
            } else if (read.getValue().join().isPresent()) {
                take(chunkX, chunkZ, level.getChunk(chunkX, chunkZ));
            } else if (retried) {
                absent.add(key);
            } else {
                notFound.add(key);
            }
        }
        Iterator<Map.Entry<Long, CompletableFuture<ChunkEntities<Entity>>>> entityIt = entityReads.entrySet().iterator();
        while (entityIt.hasNext() && System.nanoTime() < deadline) {
            Map.Entry<Long, CompletableFuture<ChunkEntities<Entity>>> read = entityIt.next();
            if (!read.getValue().isDone()) {
                continue;
            }
            entityIt.remove();
            long key = read.getKey();
            int chunkX = (int) (key >> 32);
            int chunkZ = (int) key;
            // An entity read failure is only logged. The chunk's blocks still count as captured,
            // and it is not added to absent.
            if (read.getValue().isCompletedExceptionally()) {
                Buildprint.LOGGER.warn("[buildprint] couldn't read the entities of chunk {}, {}", chunkX, chunkZ);
                continue;
            }
            // The same stored entities are offered to every region, and each region's capture
            // keeps those that fall inside it.
            List<Entity> stored = read.getValue().join().getEntities().toList();
            for (int i = 0; i < regions.size(); i++) {
                WorldCaptureService.captureStoredEntities(stored, regions.get(i), boxes.get(i),
                        chunkX, chunkZ, registries, entities.get(i), options);
            }
        }
    }

    /**
     * Asks for one chunk's stored entities when the server level has not loaded
     * them. Returns whether it asked.
     */
    private boolean readEntities(int cx, int cz) {
        // Entities already loaded in the level are read live by take, so storage is asked only for
        // chunks whose entities are not loaded.
        if (!(level instanceof ServerLevel serverLevel)
                || serverLevel.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) {
            return false;
        }
        PersistentEntitySectionManager<Entity> sections =
                ((ServerLevelEntitiesAccessor) serverLevel).buildprint$entityManager();
        EntityPersistentStorage<Entity> storage =
                ((EntitySectionsAccessor) sections).buildprint$storage();
        // The read is keyed like chunk reads, so finishReads can decode x and z from the key the
        // same way.
        entityReads.put(WorldCaptureService.chunkKey(cx, cz),
                storage.loadEntities(new ChunkPos(cx, cz)));
        // A true result tells take to skip the live entity capture, so the stored entities are not
        // taken twice.
        return true;
    }

    private void take(int cx, int cz, LevelChunk chunk) {
        // The entity read is started once per chunk, before the region loop.
        boolean stored = readEntities(cx, cz);
        for (int i = 0; i < regions.size(); i++) {
            RegionSelection region = regions.get(i);
            BlockPos min = region.min();
            BlockPos max = region.max();
            if (cx < min.getX() >> 4 || cx > max.getX() >> 4
                    || cz < min.getZ() >> 4 || cz > max.getZ() >> 4) {
                continue;
            }
            Schematic box = boxes.get(i);
            WorldCaptureService.captureBlockEntities(level, region, box, chunk, registries, seen, options);
            if (!stored) {
                WorldCaptureService.captureEntitiesIn(level, region, box, cx, cz, registries, entities.get(i), options);
            }
            // Sections are copied here, on the thread that owns the chunk, so the save thread
            // later reads fixed copies rather than the live chunk.
            List<Copied> copies = new ArrayList<>();
            LevelChunkSection[] sections = chunk.getSections();
            for (int sectionY = min.getY() >> 4; sectionY <= max.getY() >> 4; sectionY++) {
                // Parts of the selection above or below the world's height give section indexes
                // outside the array, and those are skipped.
                int index = chunk.getSectionIndex(sectionY << 4);
                if (index < 0 || index >= sections.length) {
                    continue;
                }
                LevelChunkSection section = sections[index];
                // Air-only sections are not copied, and when a region gets no copies from this
                // chunk no task is queued.
                if (section != null && !section.hasOnlyAir()) {
                    copies.add(new Copied(sectionY, section.getStates().copy()));
                }
            }
            if (copies.isEmpty()) {
                continue;
            }
            // The counter rises before the task is queued, so left() and the MAX_WAITING check
            // already see it.
            waiting.incrementAndGet();
            SaveThread.run(() -> {
                try {
                    // Once the job has ended or failed, queued tasks still run but do nothing.
                    if (cancelled || failed) {
                        return;
                    }
                    unpack(region, box, cx, cz, copies, options);
                } catch (Throwable error) {
                    fail(error);
                } finally {
                    // Decrementing in finally keeps the count right even when unpack throws.
                    waiting.decrementAndGet();
                }
            });
        }
    }

    private static void unpack(RegionSelection region, Schematic box, int cx, int cz,
                               List<Copied> copies, SaveOptions options) {
        BlockPos min = region.min();
        BlockPos max = region.max();
        // The region is clamped to the chunk's 16 columns. For a region with x from 10 to 40,
        // chunk 1 covers 16 to 31 and chunk 0 covers 10 to 15.
        int fromX = Math.max(min.getX(), cx << 4);
        int toX = Math.min(max.getX(), (cx << 4) + 15);
        int fromZ = Math.max(min.getZ(), cz << 4);
        int toZ = Math.min(max.getZ(), (cz << 4) + 15);
        for (Copied copy : copies) {
            int base = copy.sectionY() << 4;
            int fromY = Math.max(min.getY(), base);
            int toY = Math.min(max.getY(), base + 15);
            for (int wy = fromY; wy <= toY; wy++) {
                for (int wz = fromZ; wz <= toZ; wz++) {
                    for (int wx = fromX; wx <= toX; wx++) {
                        // The & 15 mask gives the position inside the section even for negative
                        // coordinates: -1 & 15 is 15.
                        BlockState blockState = copy.states().get(wx & 15, wy & 15, wz & 15);
                        // Air and left-out blocks are never written, so their cells keep the box's
                        // initial contents.
                        if (blockState.isAir() || options.leftOut().contains(blockState.getBlock())) {
                            continue;
                        }
                        // Box coordinates are relative to the region's minimum corner.
                        box.blocks().set(wx - min.getX(), wy - min.getY(), wz - min.getZ(),
                                WorldBlockStateReader.toRef(blockState));
                    }
                }
            }
        }
    }

    private void assemble() {
        // A job that ended before its turn on the save thread builds nothing.
        if (cancelled || failed) {
            return;
        }
        try {
            List<CaptureRegion> captured = new ArrayList<>();
            // Region offsets are measured from the selection's global minimum, which places each
            // box inside the enclosing schematic.
            BlockPos globalMin = selection.globalMin();
            for (int i = 0; i < regions.size(); i++) {
                BlockPos regionMin = regions.get(i).min();
                captured.add(new CaptureRegion("Region_" + i,
                        regionMin.getX() - globalMin.getX(), regionMin.getY() - globalMin.getY(),
                        regionMin.getZ() - globalMin.getZ(), boxes.get(i)));
            }
            // The same absent set and entity sets the job filled are passed in, not copies.
            SelectionCapture.Result result = SelectionCapture.assemble(captured, globalMin, absent, entities, flatten);
            Buildprint.LOGGER.info("[buildprint] captured {} chunk(s) in {} ms",
                    total, (System.nanoTime() - started) / 1_000_000L);
            // end runs on the client thread, where ACTIVE is handled and done is called.
            mc.execute(() -> end(result));
        } catch (Throwable error) {
            fail(error);
        }
    }

    private void fail(Throwable error) {
        // Only the first failure is logged and ends the job; later failures from other threads are
        // ignored.
        if (failed) {
            return;
        }
        failed = true;
        Buildprint.LOGGER.warn("[buildprint] capture failed", error);
        // end(null) reports a failure to done as a null result.
        mc.execute(() -> end(null));
    }

    private void end(SelectionCapture.Result result) {
        // The removal succeeds only once, so done is called at most once even if end is reached
        // from several paths.
        if (!ACTIVE.remove(this)) {
            return;
        }
        // cancelled stops any slice, unpack task or assemble still queued from doing work.
        cancelled = true;
        done.accept(result);
    }
}
