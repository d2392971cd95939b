package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.compat.TextureCompat;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.brivezo.schematic.thumb.FileWorkCache;
import com.brivezo.schematic.thumb.IsoThumbnail;
import com.google.gson.Gson;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Parsed metadata + isometric thumbnails for the schematic cards.
 *
 * <h3>Disk cache</h3>
 * A {@code thumbnails} directory under {@link BuildprintPaths#root()} holds one
 * {@code <sha1>.json} (the metadata gson dumps) + {@code <sha1>.png} (the thumbnail)
 * per file. The key covers path, byte size, mtime and {@link #VERSION}, so a changed
 * schematic misses to a fresh entry instead of serving the old render. Old entries
 * are removed by {@link #prune} on the next write.
 */
public final class SchematicMetaCache {

    /**
     * Thumbnail size in pixels. Pixel arrays hold THUMB_W * THUMB_H = 40,960 entries, indexed y *
     * THUMB_W + x, so (3, 2) is 515.
     */
    public static final int THUMB_W = 256;
    public static final int THUMB_H = 160;

    /** Part of the cache key - bump when the png/json format or the rendering changes. */
    private static final int VERSION = 2;

    /** Parsed metadata plus the thumbnail. Fields are written before {@code ready} on the worker thread. */
    public static final class Meta {
        /**
         * Set last on the worker. Readers check it before touching the other fields.
         */
        public volatile boolean ready;
        public volatile boolean error;
        public String name = "";
        public String author = "";
        public int width;
        public int height;
        public int length;
        public long blockCount;
        /** The thumbnail, row-major like {@link IsoThumbnail#render}. */
        transient int[] pixels;
    }

    /** What {@link #get} answers while the worker is still inside the parse. */
    private static final Meta LOADING = new Meta();
    /** After a failed parse. */
    private static final Meta ERROR = new Meta();
    static { ERROR.ready = true; ERROR.error = true; }

    private static final Gson GSON = new Gson();

    /** Two workers, LIFO: the most recently requested file first. */
    private static final FileWorkCache<Meta> CACHE = new FileWorkCache<>(SchematicMetaCache::work, lifo(2));

    /** Uploaded thumbnails: identity check against the cache's pixels, LRU-trimmed. */
    private record Tex(Identifier id, int[] pixels) {}

    /**
     * A concurrent map, because both workers fill it while parsing.
     */
    private static final Map<String, Integer> COLORS = new ConcurrentHashMap<>();
    /**
     * Access order: every get moves an entry to the end, so the iterator's first entry is the
     * least recently used.
     */
    private static final Map<Path, Tex> TEXTURES = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Each upload gets a fresh id, so a released texture's id is never handed out again.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final int MAX_TEXTURES = 160;

    private SchematicMetaCache() {}

    /** Non-blocking: {@link #LOADING} until the worker (or the disk cache) has an answer. */
    public static Meta get(Path path) {
        FileWorkCache.Entry<Meta> e = CACHE.get(path);
        if (!e.ready()) return LOADING;
        return e.failed() ? ERROR : e.value();
    }

    /** Drops the cached entry and the uploaded texture for {@code path}. */
    public static void forget(Path path) {
        CACHE.forget(path);
        Tex t = TEXTURES.remove(path);
        if (t != null) release(t.id());
    }

    private static Meta work(Path path) throws Exception {
        long size = Files.size(path);
        long modified = Files.getLastModifiedTime(path).toMillis();
        Path dir = BuildprintPaths.root().resolve("thumbnails");
        String key = key(path, size, modified);
        Path json = dir.resolve(key + ".json");
        Path png = dir.resolve(key + ".png");
        // Both halves must exist. prune() can delete one without the other, and a lone half is a
        // miss.
        if (Files.isRegularFile(json) && Files.isRegularFile(png)) {
            try {
                Meta m = GSON.fromJson(Files.readString(json, StandardCharsets.UTF_8), Meta.class);
                m.pixels = readPng(png);
                m.ready = true;
                // Touch both: prune() drops the least recently touched entries.
                FileTime now = FileTime.fromMillis(System.currentTimeMillis());
                Files.setLastModifiedTime(json, now);
                Files.setLastModifiedTime(png, now);
                return m;
            } catch (Exception ignored) {
                // A truncated or stale-format entry is a miss, not an error: re-parse over it.
            }
        }
        // Not cached yet: parse the file and render the thumbnail.
        long t0 = System.nanoTime();
        final Schematic s;
        try {
            s = SchematicFormatRegistry.read(path);
        } catch (Exception e) {
            Buildprint.LOGGER.info("BuildPrint: can't read {} for the Local tab: {}", path.getFileName(), e.toString());
            // The exception is rethrown after logging, so the entry fails and get() answers ERROR.
            throw e;
        }
        Meta m = new Meta();
        m.name = s.name == null ? "" : s.name;
        m.author = s.author == null ? "" : s.author;
        m.width = s.width();
        m.height = s.height();
        m.length = s.length();
        m.blockCount = s.blockCount();
        SchematicBlocks blocks = s.blocks();
        // Empty cells colour 0, which is transparent.
        m.pixels = IsoThumbnail.render(m.width, m.height, m.length,
                (x, y, z) -> color(blocks.get(x, y, z)), THUMB_W, THUMB_H);
        // Marked ready before the disk write, so the result is returned even if saving fails.
        m.ready = true;
        Buildprint.LOGGER.info("BuildPrint: thumbnail of {} ({} blocks) made in {} ms",
                path.getFileName(), m.blockCount, (System.nanoTime() - t0) / 1_000_000);
        try {
            Files.createDirectories(dir);
            // The png is written before the json. If the json write fails, the lone png is a miss
            // next time.
            writePng(png, m.pixels);
            Files.writeString(json, GSON.toJson(m), StandardCharsets.UTF_8);
            prune(dir);
        } catch (Exception e) {
            // A read-only or full config dir costs a re-parse next time, not the card now.
            Buildprint.LOGGER.debug("BuildPrint: couldn't keep the thumbnail of {}", path.getFileName(), e);
        }
        return m;
    }

    private static String key(Path path, long size, long modified) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // For example "/abs/file.schem|4096|<mtime>|v2". Changing any part gives a different
        // 40-hex-digit name.
        String s = path.toAbsolutePath().normalize() + "|" + size + "|" + modified + "|v" + VERSION;
        return HexFormat.of().formatHex(sha.digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /** Keep the directory bounded: anything past 800 files is trimmed to the 600 most recently touched. */
    private static void prune(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> all = files.toList();
            // This counts files at two per entry, so about 400 entries are kept before a trim.
            if (all.size() <= 800) return;
            // With 802 files, the 202 least recently touched go. A file whose mtime can't be read
            // sorts as 0 and goes first.
            List<Path> oldest = all.stream()
                    .sorted(Comparator.comparingLong(p -> {
                        try { return Files.getLastModifiedTime(p).toMillis(); } catch (Exception e) { return 0L; }
                    }))
                    .limit(all.size() - 600L)
                    .toList();
            for (Path p : oldest) {
                Files.deleteIfExists(p);
            }
        } catch (Exception ignored) {}
    }

    /** Cached per block id. {@code 0} = empty/transparent. */
    private static int color(BlockStateRef state) {
        // A null state is drawn as empty, the same as air.
        if (state == null) return 0;
        return COLORS.computeIfAbsent(state.id(), SchematicMetaCache::colorOf);
    }

    private static int colorOf(String id) {
        switch (id) {
            case "minecraft:air", "minecraft:cave_air", "minecraft:void_air",
                 "minecraft:structure_void", "minecraft:barrier", "minecraft:light" -> {
                return 0;
            }
            default -> { /* any other block below */ }
        }
        Identifier rl = Identifier.tryParse(id);
        if (rl == null) return 0xFFB0B0B0; // id we can't read - show something instead of a hole
        Block block = BuiltInRegistries.BLOCK.getValue(rl);
        // Blocks without a map colour are still drawn, in a light fallback colour; always opaque.
        int col = block.defaultMapColor().col;
        return col == 0 ? 0xFFC8D8E0 : (0xFF000000 | col);
    }

    /**
     * The card's texture, uploaded from the cached pixels with per-pixel
     * {@code setPixel} writes. Re-uploaded when {@link #get} hands back a
     * different pixel array. Bounded LRU: the cap releases the textures least
     * recently used.
     */
    public static Identifier thumbnail(Path path) {
        Meta m = get(path);
        // After a failed upload pixels is null, so this returns null without retrying.
        if (!m.ready || m.error || m.pixels == null) return null;
        Tex t = TEXTURES.get(path);
        // This is an identity check, not a content check: a re-parse after forget yields a new
        // array and so a fresh upload.
        if (t != null && t.pixels() == m.pixels) return t.id();
        if (t != null) release(t.id()); // was replaced - that texture is dead weight now
        final Identifier id;
        try {
            NativeImage img = new NativeImage(THUMB_W, THUMB_H, false);
            for (int y = 0; y < THUMB_H; y++) {
                for (int x = 0; x < THUMB_W; x++) img.setPixel(x, y, m.pixels[y * THUMB_W + x]);
            }
            id = Identifier.fromNamespaceAndPath("buildprint", "local_thumb_" + SEQ.getAndIncrement());
            TextureCompat.register(id, "buildprint local thumbnail", img);
        } catch (Throwable e) {
            // A failed upload costs the thumbnail only: drop the pixels so it isn't retried.
            Buildprint.LOGGER.warn("BuildPrint: couldn't upload the thumbnail of {}", path.getFileName(), e);
            m.pixels = null;
            return null;
        }
        TEXTURES.put(path, new Tex(id, m.pixels));
        // Evicted textures are released before their entries are dropped, so no uploaded id
        // outlives its map entry.
        while (TEXTURES.size() > MAX_TEXTURES) {
            Map.Entry<Path, Tex> eldest = TEXTURES.entrySet().iterator().next();
            release(eldest.getValue().id());
            TEXTURES.remove(eldest.getKey());
        }
        return id;
    }

    private static void release(Identifier id) {
        try {
            Minecraft.getInstance().getTextureManager().release(id);
        } catch (Throwable ignored) {}
    }

    private static void writePng(Path png, int[] argb) throws Exception {
        try (NativeImage img = new NativeImage(THUMB_W, THUMB_H, false)) {
            for (int y = 0; y < THUMB_H; y++) {
                for (int x = 0; x < THUMB_W; x++) img.setPixel(x, y, argb[y * THUMB_W + x]);
            }
            img.writeToFile(png);
        }
    }

    private static int[] readPng(Path png) throws Exception {
        try (InputStream in = Files.newInputStream(png); NativeImage img = NativeImage.read(in)) {
            if (img.getWidth() != THUMB_W || img.getHeight() != THUMB_H) {
                throw new IllegalStateException("size");
            }
            int[] out = new int[THUMB_W * THUMB_H];
            for (int y = 0; y < THUMB_H; y++) {
                for (int x = 0; x < THUMB_W; x++) out[y * THUMB_W + x] = img.getPixel(x, y);
            }
            return out;
        }
    }

    /** {@code n} daemon workers popping the newest task first; {@code take} blocks until a task arrives. */
    private static Executor lifo(int n) {
        LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
        for (int i = 0; i < n; i++) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        // offerFirst plus takeFirst makes the deque a stack: the newest request
                        // runs as soon as a worker frees.
                        queue.takeFirst().run();
                    } catch (InterruptedException e) {
                        // An interrupt ends this worker for good.
                        return;
                    } catch (Throwable err) {
                        // One broken file must not kill the worker.
                        Buildprint.LOGGER.warn("BuildPrint: Local tab worker", err);
                    }
                }
            }, "buildprint-local-" + i);
            // Daemon threads, so the workers never keep the JVM alive at exit.
            t.setDaemon(true);
            t.start();
        }
        return queue::offerFirst; // newest request first
    }
}
