package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.EntityLoad;
import com.telrario.common.compat.Nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Pastes straight into the integrated server's level.
 *
 * The work runs on the integrated server's thread, with a time budget of {@link #BUDGET}
 * nanoseconds per client tick.
 */
final class SingleplayerBackend implements EditBackend {
    private static final int FLAGS = 818;
    /**
     * 25 ms of server time per client tick. The clock is checked only every 64 blocks, so a run
     * can go up to 63 blocks past it.
     */
    private static final long BUDGET = 25_000_000L;
    // Client ticks to wait after the final send before the written chunks are sent once more.
    private static final int SETTLE = 10;

    @Override
    public String id() {
        return "singleplayer";
    }

    @Override
    public Component name() {
        return Component.translatable("telrario_edit.method.singleplayer");
    }

    @Override
    public boolean available(Minecraft mc) {
        return mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null && mc.level != null;
    }

    @Override
    public EditJob start(Minecraft mc, EditPlan plan, boolean replace) {
        return new Paste(mc.getSingleplayerServer(), mc.level.dimension(), plan, replace);
    }

    private static final class Paste extends ServerJob {
        private final EditPlan plan;
        private final boolean replace;

        private int cursor;
        private boolean blocksDone;
        private int entityCursor;
        private final List<UUID> spawned = new ArrayList<>();

        /**
         * The undo log is three parallel arrays, where entry i of each describes one write. They
         * start at 1024 entries and double when full.
         */
        private long[] undoPos = new long[1024];
        private BlockState[] undoState = new BlockState[1024];
        private CompoundTag[] undoData = new CompoundTag[1024];
        private int undoCount;

        Paste(IntegratedServer server, ResourceKey<Level> dimension, EditPlan plan, boolean replace) {
            super(server, dimension);
            this.plan = plan;
            this.replace = replace;
            this.total = plan.size();
        }

        @Override
        void work(ServerLevel level, long deadline) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int n = 0;
            int changedNow = changed;
            // Counted in locals and written back once: the progress fields are read from
            // another thread.
            int skippedNow = skipped;
            while (cursor < plan.size() && !cancelled) {
                // The clock is only checked every 64 blocks.
                if ((++n & 0x3f) == 0 && System.nanoTime() > deadline) break;
                int i = cursor++;
                long packed = plan.pos(i);
                p.set(packed);

                // Nothing can be placed outside the build height.
                if (level.isOutsideBuildHeight(p)) {
                    skippedNow++;
                    continue;
                }
                BlockState now = level.getBlockState(p);
                if (!replace && !now.isAir()) {
                    skippedNow++;
                    continue;
                }

                // Captured before placing, so undo can restore the old block entity data.
                BlockEntity oldBe = level.getBlockEntity(p);
                CompoundTag oldData = oldBe == null ? null : oldBe.saveWithFullMetadata(level.registryAccess());

                // A position is counted and logged for undo only when setBlock reports a change or
                // block entity data was loaded.
                boolean did = level.setBlock(p, plan.state(i), FLAGS);
                CompoundTag data = plan.blockEntities().get(packed);
                if (data != null) {
                    load(level, p, data);
                    did = true; // block entity data counts as a change
                }
                if (did) {
                    // now is the state read before setBlock, so undo restores the pre-paste block.
                    remember(packed, now, oldData);
                    // Noted so the chunk can be resent to the clients.
                    unsent.written(level, p);
                    changedNow++;
                }
            }
            changed = changedNow;
            skipped = skippedNow;
            // done counts skipped positions too, so it reaches total once every entry has been
            // looked at.
            done = cursor;
            // Cancelling stops immediately; whatever has been placed stays placed (and is
            // undoable), and so do the entities spawned so far.
            if (cancelled) {
                finished = true;
                return;
            }
            if (cursor < plan.size()) return; // blocks first: entities hang off surfaces
            // The tick that finishes the blocks returns here, so entities start on a fresh budget
            // next tick. With no entities the job finishes on this same tick.
            if (!blocksDone) {
                blocksDone = true;
                if (!plan.entities().isEmpty()) return;
            }

            spawnEntities(level, deadline);
            if (entityCursor >= plan.entities().size() || cancelled) finished = true;
        }

        /** Entities whose type isn't registered are skipped and reported like any other
         * unplaceable thing. */
        private void spawnEntities(ServerLevel level, long deadline) {
            List<CompoundTag> entities = plan.entities();
            int unknown = 0, failed = 0;
            while (entityCursor < entities.size() && !cancelled && System.nanoTime() <= deadline) {
                // Loading works on a copy, so the plan's own tag stays as it was whatever loading
                // does with it.
                CompoundTag tag = entities.get(entityCursor++).copy();
                Identifier id = Identifier.tryParse(Nbt.string(tag, "id", ""));
                if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                    unknown++;
                    continue;
                }
                Entity entity;
                try {
                    // Data that throws while loading counts as failed, like an entity the level
                    // refuses.
                    entity = loadEntity(tag, level);
                } catch (RuntimeException e) {
                    TelraRioCommon.LOGGER.debug("TelraRio edit: bad entity data {}: {}", id, e.toString());
                    entity = null;
                }
                if (entity != null && level.tryAddFreshEntityWithPassengers(entity)) {
                    // Remembered so undo can remove it.
                    spawned.add(entity.getUUID());
                    entitiesPlaced++;
                } else {
                    failed++;
                }
            }
            // The note tells unknown types apart from entities that failed to spawn.
            if (unknown > 0 || failed > 0) {
                entitiesSkipped += unknown + failed;
                // This is rewritten on every call that skips something. It names unknown types
                // only if this call met any, and it always carries the running total, so a later
                // batch with only failures switches it to the failed message.
                entityNote = Component.translatable(unknown > 0
                        ? "telrario_edit.note.entities_unknown"
                        : "telrario_edit.note.entities_failed", entitiesSkipped).getString();
            }
        }

        private void remember(long pos, BlockState state, CompoundTag data) {
            if (undoCount == undoPos.length) {
                // All three arrays grow together (1024, 2048, 4096, …) so their indexes stay
                // aligned.
                undoPos = Arrays.copyOf(undoPos, undoCount * 2);
                undoState = Arrays.copyOf(undoState, undoCount * 2);
                undoData = Arrays.copyOf(undoData, undoCount * 2);
            }
            undoPos[undoCount] = pos;
            undoState[undoCount] = state;
            undoData[undoCount] = data;
            undoCount++;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public EditJob undoJob() {
            // Null when the paste changed no block and spawned no entity. The arrays are handed
            // over as they are, and Undo reads only the first undoCount entries.
            return undoCount == 0 && spawned.isEmpty() ? null
                    : new Undo(server, dimension, undoPos, undoState, undoData, undoCount, List.copyOf(spawned));
        }
    }

    /**
     * The same budgeted work in reverse: remove the spawned entities and restore what the
     * paste replaced, newest first.
     */
    private static final class Undo extends ServerJob {
        private final long[] pos;
        private final BlockState[] state;
        private final CompoundTag[] data;
        private int cursor;
        private final List<UUID> entities;
        private boolean entitiesRemoved;

        Undo(
                IntegratedServer server, ResourceKey<Level> dimension,
                long[] pos, BlockState[] state, CompoundTag[] data, int count, List<UUID> entities
        ) {
            super(server, dimension);
            this.pos = pos;
            this.state = state;
            this.data = data;
            this.cursor = count;
            this.total = count;
            this.entities = entities;
        }

        @Override
        void work(ServerLevel level, long deadline) {
            // Entities are removed in one step before any block and outside the time budget. This
            // reverses the paste, which placed them last.
            if (!entitiesRemoved) {
                entitiesRemoved = true;
                removeEntities(level);
            }
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int n = 0;
            while (cursor > 0 && !cancelled) {
                if ((++n & 0x3f) == 0 && System.nanoTime() > deadline) break;
                // Newest first matters when a position was written twice: its first entry holds
                // the pre-paste block, so it is restored last.
                int i = --cursor;
                p.set(pos[i]);
                // Restores exactly what was there, even if it was a block entity.
                level.setBlock(p, state[i], FLAGS);
                // Null data means there was no block entity before, so the state alone restores
                // it.
                if (data[i] != null) load(level, p, data[i]);
                // Noted so the chunk can be resent to the clients.
                unsent.written(level, p);
            }
            // With 5000 entries and 3000 still to go, done and changed are both 2000.
            done = total - cursor;
            changed = done;
            if (cursor == 0 || cancelled) finished = true;
        }

        @Override
        public EditJob undoJob() {
            return null;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private void removeEntities(ServerLevel level) {
            for (UUID uuid : entities) {
                // An entity not found in the level is skipped.
                Entity e = level.getEntity(uuid);
                if (e == null) continue;
                // Emptied before it is discarded.
                if (e instanceof Container c) c.clearContent();
                e.discard();
            }
        }
    }

    /** Runs the work on the integrated server's thread, one budget per client tick, and
     * resends the written chunks to the clients. */
    private abstract static class ServerJob extends EditJob {
        final IntegratedServer server;
        final ResourceKey<Level> dimension;
        private volatile boolean inFlight;
        final UnsentChunks unsent = new UnsentChunks();
        // Client ticks left before the written chunks are sent once more.
        private volatile int settling;
        private volatile boolean settled;

        ServerJob(IntegratedServer server, ResourceKey<Level> dimension) {
            this.server = server;
            this.dimension = dimension;
        }

        @Override
        public void tick(Minecraft mc) {
            // inFlight keeps a second task from being queued while one is still waiting on the
            // server thread.
            if (finished || inFlight) return;
            // Cheap check on the client side — avoids queuing a task that will immediately fail.
            if (mc.getSingleplayerServer() != server) {
                fail("You left the world.");
                return;
            }
            // With SETTLE at 10, nine ticks return here and the tenth goes on to the second send.
            if (settling > 0 && --settling > 0) return;
            inFlight = true;
            // Everything in here runs on the server thread, and the fields it writes are read from
            // the client thread.
            server.execute(() -> {
                try {
                    ServerLevel level = server.getLevel(dimension);
                    if (level == null) {
                        fail("That dimension isn't loaded.");
                    } else if (settled) {
                        // Second send of every written chunk, after the settle delay.
                        unsent.sendAgain(level);
                        finished = true;
                    } else {
                        work(level, System.nanoTime() + BUDGET);
                        // Tell the client which chunks are being written.
                        long[] far = unsent.noted();
                        if (far.length > 0) mc.execute(() -> {
                            for (long k : far) FarChunks.writing(k);
                        });
                        // While running, chunks are sent at most once a second. On finishing,
                        // everything pending goes out at once.
                        if (!finished) {
                            unsent.sendDue(level);
                        } else if (unsent.sendAll(level)) {
                            // Chunks were written: wait SETTLE ticks and send them all again
                            // before finishing.
                            finished = false;
                            settled = true;
                            settling = SETTLE;
                        }
                    }
                } catch (RuntimeException e) {
                    TelraRioCommon.LOGGER.warn("TelraRio edit: writing blocks failed", e);
                    fail("Something went wrong while pasting: " + e.getClass().getSimpleName());
                } finally {
                    // This is cleared in every case, or tick() would never queue again.
                    inFlight = false;
                }
            });
        }

        abstract void work(ServerLevel level, long deadline);
    }

    /** Block entities (chests, signs, banners) need their data loaded after placement. */
    private static void load(ServerLevel level, BlockPos pos, CompoundTag data) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return; // the block placed here has no block entity to hold the data
        try {
            be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
            be.setChanged();
            // Tell watching clients about the new data.
            level.getChunkSource().blockChanged(pos);
        } catch (RuntimeException e) {
            TelraRioCommon.LOGGER.debug("TelraRio edit: bad block entity data at {}: {}", pos, e.toString());
        }
    }

    /** Entities are spawned from their saved data through {@link EntityLoad}. */
    private static Entity loadEntity(CompoundTag tag, ServerLevel level) {
        return EntityLoad.load(tag, level, EntitySpawnReason.COMMAND, false);
    }
}
