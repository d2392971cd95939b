package com.brivezo.compat;

import com.brivezo.Buildprint;
import com.telrario.common.platform.Platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Reads Bobby's chunk store on the client.
 *
 * <p>Bobby is reached by reflection: there is no compile dependency, and an
 * absent Bobby is a normal install.
 */
public final class BobbyChunks {

    /**
     * Every Bobby class is looked up by name under this prefix. When a lookup fails, the code acts
     * as if Bobby had no such class.
     */
    private static final String PACKAGE = "de.johni0702.minecraft.bobby.";

    /** {@code FakeChunk}, when Bobby is here — Bobby's own marker for its pseudo-chunks. */
    private static volatile Class<?> fakeChunk;
    private static volatile boolean fakeChunkLooked;

    private BobbyChunks() {
    }

    /** Whether Bobby is installed at all. */
    public static boolean available() {
        return Platform.isModLoaded("bobby");
    }

    /**
     * Is this one of Bobby's pseudo-chunks? Always {@code false} when Bobby or
     * its {@code FakeChunk} class is missing.
     */
    public static boolean isFake(Object chunk) {
        if (chunk == null) return false;
        // The lookup runs once, and the outcome is kept even when it is null. fakeChunk is written
        // before fakeChunkLooked, and both are volatile, so a thread that sees the flag set also
        // sees the class. Two threads racing on the first call both store the same result.
        if (!fakeChunkLooked) {
            Class<?> found = null;
            if (available()) {
                try {
                    found = Class.forName(PACKAGE + "FakeChunk");
                } catch (Throwable ignored) {
                    Buildprint.LOGGER.debug(
                            "BuildPrint: Bobby without its FakeChunk; treating its chunks as real", ignored);
                }
            }
            fakeChunk = found;
            fakeChunkLooked = true;
        }
        Class<?> type = fakeChunk;
        return type != null && type.isInstance(chunk);
    }

    /**
     * The chunks among {@code wanted} that Bobby has stored — none of them
     * when Bobby isn't installed. Completes once every stored chunk was read.
     */
    public static CompletableFuture<Map<Long, LevelChunk>> load(ClientLevel level, Set<Long> wanted) {
        Map<Long, LevelChunk> found = new ConcurrentHashMap<>();
        try {
            Object storage = storage(level);
            if (storage == null) return CompletableFuture.completedFuture(found);

            var loadTag = storage.getClass().getMethod("loadTag", ChunkPos.class);
            var deserialize = Class.forName(PACKAGE + "ChunkSerializer")
                    .getMethod("deserialize", ChunkPos.class, CompoundTag.class, Level.class);

            List<CompletableFuture<?>> pending = new ArrayList<>();
            for (long key : wanted) {
                // The key's high 32 bits are taken as x and its low 32 bits as z. For example,
                // 0x00000001_FFFFFFFF gives x=1, z=-1.
                ChunkPos pos = new ChunkPos((int) (key >> 32), (int) key);
                @SuppressWarnings("unchecked")
                CompletableFuture<Optional<CompoundTag>> tag =
                        (CompletableFuture<Optional<CompoundTag>>) loadTag.invoke(storage, pos);
                // thenAcceptAsync without an executor runs each read on the common pool, so found
                // has to be a concurrent map. exceptionally turns a failed tag read into null, so
                // one bad chunk doesn't fail allOf.
                pending.add(tag.thenAcceptAsync(maybe -> maybe.ifPresent(nbt -> {
                    LevelChunk chunk = read(deserialize, pos, nbt, level);
                    // A chunk that fails to deserialize is left out rather than stored as null.
                    if (chunk != null) found.put(key, chunk);
                })).exceptionally(e -> null));
            }
            // With an empty wanted set this completes at once with an empty map.
            return CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]))
                    .thenApply(v -> found);
        } catch (Throwable t) {
            // A failure here leaves only the loaded chunks to save.
            Buildprint.LOGGER.warn("Can't read Bobby's chunks; saving what's loaded", t);
            // This still completes normally, so callers never see the exception.
            return CompletableFuture.completedFuture(found);
        }
    }

    private static LevelChunk read(Method deserialize, ChunkPos pos, CompoundTag nbt, ClientLevel level) {
        try {
            Object pair = deserialize.invoke(null, pos, nbt, level);
            // deserialize returns a pair whose left side is the chunk.
            return (LevelChunk) pair.getClass().getMethod("getLeft").invoke(pair);
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("Can't read Bobby's chunk {}", pos, t);
            return null;
        }
    }

    /**
     * Bobby's chunk storage, reached through the fake chunk manager of its
     * chunk cache extension ({@code ext.ClientChunkCacheExt} or
     * {@code ext.ClientChunkManagerExt}, whichever exists).
     */
    private static Object storage(ClientLevel level) throws Exception {
        Object cache = level.getChunkSource();
        // The first class that exists and that the cache is an instance of wins. When neither
        // matches, null means nothing is stored.
        for (String name : List.of("ext.ClientChunkCacheExt", "ext.ClientChunkManagerExt")) {
            Class<?> ext;
            try {
                ext = Class.forName(PACKAGE + name);
            } catch (ClassNotFoundException notThisOne) {
                continue;
            }
            if (!ext.isInstance(cache)) continue;
            Object manager = ext.getMethod("bobby_getFakeChunkManager").invoke(cache);
            // A null manager gives null storage, which load treats as nothing stored.
            return manager == null ? null : manager.getClass().getMethod("getStorage").invoke(manager);
        }
        return null;
    }
}
