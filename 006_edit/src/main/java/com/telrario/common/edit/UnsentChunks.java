package com.telrario.common.edit;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Chunks an edit wrote to that are loaded but not yet block-ticking, resent to the players
 * watching them as full chunk packets: periodically while the edit runs, when it finishes,
 * and once more after it has settled.
 *
 * The sets hold packed chunk keys rather than the touched blocks: a large paste writes the
 * same chunk thousands of times.
 */
final class UnsentChunks {
    /** Minimum time between periodic sends, in nanoseconds. */
    private static final long EVERY = 1_000_000_000L;

    private final LongOpenHashSet dirty = new LongOpenHashSet();
    private final LongOpenHashSet all = new LongOpenHashSet();
    private long lastKey = Long.MIN_VALUE;
    private boolean lastTicking;
    /**
     * Set at construction, so the first periodic send comes at least a second after this object
     * was created.
     */
    private long lastSent = System.nanoTime();

    /** Notes the chunk of a written block; the chunk's status is looked up once per run of
     * writes into the same chunk. */
    void written(ServerLevel level, BlockPos pos) {
        long key = ChunkPos.pack(pos);
        // Same chunk as the previous write, so its cached status is reused.
        if (key == lastKey) {
            // Added again because sendDue may have cleared dirty since the status was looked up.
            if (!lastTicking) dirty.add(key);
            return;
        }
        lastKey = key;
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        FullChunkStatus status = chunk == null ? null : chunk.getFullStatus();
        // Chunks that aren't loaded, or are already block-ticking, aren't tracked.
        lastTicking = chunk == null || status != null && status.isOrAfter(FullChunkStatus.BLOCK_TICKING);
        if (!lastTicking) {
            dirty.add(key);
            all.add(key);
        }
    }

    /** Sends the chunks written since the last send, at most once every {@link #EVERY}. */
    void sendDue(ServerLevel level) {
        // EVERY is one second, and writes in between collect in dirty.
        if (dirty.isEmpty() || System.nanoTime() - lastSent < EVERY) return;
        send(level, dirty);
        dirty.clear();
    }

    /** Sends what is still pending; true if any chunk was tracked and needs the second send. */
    boolean sendAll(ServerLevel level) {
        if (!dirty.isEmpty()) send(level, dirty);
        dirty.clear();
        return !all.isEmpty();
    }

    /** Every chunk tracked so far, as packed keys. */
    long[] noted() {
        return all.toLongArray();
    }

    /** Sends every tracked chunk once more and forgets them. */
    void sendAgain(ServerLevel level) {
        send(level, all);
        all.clear();
    }

    private void send(ServerLevel level, LongOpenHashSet chunks) {
        lastSent = System.nanoTime();
        LongIterator it = chunks.iterator();
        while (it.hasNext()) {
            long key = it.nextLong();
            // Reverse of ChunkPos packing: x comes from the low 32 bits and z from the high 32.
            int x = (int) key, z = (int) (key >>> 32);
            LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
            // Chunks unloaded since they were noted are skipped.
            if (chunk == null) continue;
            List<ServerPlayer> players = level.getChunkSource().chunkMap.getPlayers(new ChunkPos(x, z), false);
            if (players.isEmpty()) continue;
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null);
            for (ServerPlayer p : players) p.connection.send(packet);
        }
    }
}
