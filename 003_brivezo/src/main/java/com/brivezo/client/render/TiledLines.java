package com.brivezo.client.render;

import com.telrario.common.render.WorldBoxes;
import com.telrario.common.render.WorldRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;

/**
 * One draw list per 16x16x16 tile of outline buckets, rebuilt only when a tile's bucket,
 * its camera side or the caller's look stops matching what's already on screen.
 *
 * <p>Builds are spread across frames by a wall-clock budget, not a count: at least one
 * build always runs so work still progresses, and tiles closest to the camera go first.
 */
final class TiledLines {
    /// How a tile's camera side is keyed: AXIS by the eye's below/inside/above band on each
    /// axis, EXACT by the eye position clamped to two blocks around the tile.
    enum Sides { AXIS, EXACT }

    /**
     * Called only from frame(), for tiles whose stamp no longer matches; a null or empty batch
     * drops the tile's shown batch, and a non-empty one is re-wrapped with a new version.
     */
    @FunctionalInterface interface Builder {
        /** Batch for one tile; null or empty when the tile has nothing to draw. */
        WorldBoxes.Batch build(long key, OutlineTiles.Bucket bucket, BlockPos eye);
    }

    private final String owner;
    private final BooleanSupplier muted;
    private final Sides sides;
    private final Builder builder;
    private final LongConsumer built;
    private final Map<Long, OutlineTiles.Bucket> items = new HashMap<>();
    /**
     * Stamp each tile was last built from. It is written before the build, so a tile whose build
     * yields nothing is not rebuilt until its stamp changes.
     */
    private final Map<Long, Long> builtFrom = new HashMap<>();
    // Read from the per-tile batch callbacks while frame() swaps entries.
    private final Map<Long, WorldBoxes.Batch> live = new ConcurrentHashMap<>();
    /**
     * Set by put() and lookChanged(), and by a frame cut short by the budget; frame() clears it
     * before building.
     */
    private boolean changed;
    private long eyeSeen = Long.MIN_VALUE;
    private int look;
    private long versions;
    /**
     * Reads the camera on every call; with no camera frame() gets null and does nothing.
     */
    private Runnable refresh = () -> frame(WorldRender.camera() == null ? null
            : BlockPos.containing(WorldRender.camera().position()));

    TiledLines(String owner, BooleanSupplier muted, Sides sides, Builder builder, LongConsumer built) {
        this.owner = owner;
        this.muted = muted;
        this.sides = sides;
        this.builder = builder;
        this.built = built;
    }

    /** Registers the owner batch, which runs {@code eachFrame} (may be null) and then the
     *  refresh on every frame. */
    void register(Runnable eachFrame) {
        WorldRender.mute(owner, muted);
        WorldBoxes.batch(owner, () -> {
            if (eachFrame != null) eachFrame.run();
            refresh.run();
            return null;
        });
    }

    /** Replaces the refresh that the batch callbacks run. */
    void refreshWith(Runnable r) { refresh = r; }

    /** Sets one bucket; a null or empty bucket removes the tile. */
    void put(long key, OutlineTiles.Bucket bucket) {
        if (bucket == null || bucket.count() == 0) {
            if (items.remove(key) != null) changed = true;
            return;
        }
        var was = items.put(key, bucket);
        // Same fields the stamp uses: a bucket equal in hash and count is stored but does not mark
        // a change.
        if (was == null || was.hash != bucket.hash || was.count() != bucket.count()) {
            changed = true;
        }
    }

    /** Replaces the whole item map, removing tiles missing from {@code fresh} so no stale
     *  tile keeps drawing. */
    void putAll(Map<Long, OutlineTiles.Bucket> fresh) {
        // Iterates a copy because put(key, null) removes from items, which would break a live
        // key-set iteration.
        for (long key : new ArrayList<>(items.keySet())) {
            if (!fresh.containsKey(key)) put(key, null);
        }
        for (var entry : fresh.entrySet()) put(entry.getKey(), entry.getValue());
    }

    /** The caller's look changed; every tile's stamp changes with it. */
    void lookChanged(int look) {
        if (look == this.look) return;
        this.look = look;
        changed = true;
    }

    /** Drops every tile: buckets, build cache, and the live batches. */
    void clear() {
        items.clear();
        builtFrom.clear();
        // Copy again, since drop() removes from live.
        for (long key : new ArrayList<>(live.keySet())) drop(key);
        // builtFrom is empty, so tiles put again later are rebuilt regardless of their stamps.
        changed = false;
    }

    /**
     * live is checked too: tiles removed from items keep drawing until the next frame drops them.
     */
    boolean isEmpty() { return items.isEmpty() && live.isEmpty(); }

    int tiles() { return live.size(); }

    /** Tile keys that currently have a bucket. */
    Set<Long> tileKeys() { return items.keySet(); }

    /** Builds the lines this camera position needs, nearest tiles first, until the frame
     *  budget runs out. Tiles that didn't make it are retried on the next frame. */
    void frame(BlockPos eye) {
        if (eye == null) return;
        long eyeKey = eye.asLong();
        // Nothing changed and the eye stayed on the same block: nothing to rebuild.
        if (!changed && eyeKey == eyeSeen) return;
        eyeSeen = eyeKey;
        // Cleared before building so that a budget cut below can set it again and force the next
        // frame.
        changed = false;
        long t0 = System.nanoTime();

        // Tiles no longer in items lose their batch.
        for (var it = builtFrom.keySet().iterator(); it.hasNext(); ) {
            long key = it.next();
            if (!items.containsKey(key)) { it.remove(); drop(key); }
        }

        int etx = eye.getX() >> 4, ety = eye.getY() >> 4, etz = eye.getZ() >> 4;
        var todo = new ArrayList<long[]>();
        for (var entry : items.entrySet()) {
            long key = entry.getKey();
            OutlineTiles.Bucket bucket = entry.getValue();
            // Hashes collide, so the count is part of the stamp too, and so are the camera
            // side and the look: a change to any of them rebuilds the tile.
            long from = ((bucket.hash * 31L + bucket.count()) * 31L + side(key, eye)) * 31L + look;
            Long was = builtFrom.get(key);
            if (was != null && was == from) continue;
            // long math: squaring large tile deltas on ints would overflow.
            long dx = OutlineEdges.tileX(key) - etx, dy = OutlineEdges.tileY(key) - ety,
                    dz = OutlineEdges.tileZ(key) - etz;
            // Entries are {key, stamp, squared tile distance}; a tile delta of (1, -2, 0) sorts by
            // 5.
            todo.add(new long[] { key, from, dx * dx + dy * dy + dz * dz });
        }
        todo.sort((a, b) -> Long.compare(a[2], b[2]));

        int n = 0;
        for (var t : todo) {
            // Always build one tile: a build slower than the budget must still make progress.
            // The rest wait for the next frame.
            if (n > 0 && System.nanoTime() - t0 > FRAME_WORK_NS) { changed = true; break; }
            long key = t[0];
            // Recorded even when the build returns nothing, so an empty tile is not rebuilt every
            // frame.
            builtFrom.put(key, t[1]);
            WorldBoxes.Batch batch = builder.build(key, items.get(key), eye);
            if (batch == null || batch.isEmpty()) {
                drop(key);
            } else {
                // Every built batch gets a fresh version number.
                show(key, new WorldBoxes.Batch(++versions, batch.boxes(), batch.lines(),
                    batch.occluders(), batch.quads()));
            }
            n++;
        }
        // A partial frame has more work queued, so it is not a completed rebuild.
        if (n > 0 && !changed && built != null) {
            built.accept(System.nanoTime() - t0);
        }
    }

    /**
     * Each tile's callback also runs the refresh and reads its content from live at draw time, so
     * swapping the map entry is enough.
     */
    private void show(long key, WorldBoxes.Batch batch) {
        // First show registers the tile's batch; later shows only swap its content.
        if (live.put(key, batch) == null) {
            String name = name(key);
            WorldRender.mute(name, muted);
            WorldBoxes.batch(name, () -> { refresh.run(); return live.get(key); });
        }
    }

    private void drop(long key) {
        if (live.remove(key) != null) WorldRender.release(name(key));
    }

    /**
     * For example, key 255 gives "owner/ff". Negative keys become 16 hex digits, so names stay
     * distinct per key.
     */
    private String name(long key) { return owner + "/" + Long.toHexString(key); }

    /** Camera side of {@code tile}, keyed by this instance's {@link Sides} mode. */
    long side(long tile, BlockPos eye) {
        return side(sides, tile, eye.getX(), eye.getY(), eye.getZ());
    }

    /// The camera-side stamp folded into each tile's stamp by {@link #frame}. It encodes
    /// every axis, so a move across any axis's boundary rebuilds the tile.
    static long side(Sides sides, long tile, int ex, int ey, int ez) {
        int x0 = OutlineEdges.tileX(tile) << 4, y0 = OutlineEdges.tileY(tile) << 4,
            z0 = OutlineEdges.tileZ(tile) << 4;
        if (sides == Sides.AXIS) {
            // Base-3 digits give 0..26. For example, an eye below on x, inside on y and above on z
            // gives 0*9 + 1*3 + 2 = 5.
            return axis(ex, x0) * 9L + axis(ey, y0) * 3L + axis(ez, z0);
        }
        // 5 bits per axis: each coordinate is clamped to two blocks around the tile and
        // shifted to 0..21, so the axes can't collide.
        return ((long) (Math.clamp(ex, x0 - 2, x0 + 17) - x0 + 2) << 10)
            | ((long) (Math.clamp(ey, y0 - 2, y0 + 17) - y0 + 2) << 5)
            | (Math.clamp(ez, z0 - 2, z0 + 17) - z0 + 2);
    }

    /**
     * 0 below the tile, 1 within its 16 blocks t0..t0+15, 2 from t0+16 up.
     */
    private static int axis(int e, int t0) { return e < t0 ? 0 : e >= t0 + 16 ? 2 : 1; }

    /// Bit mask of {@code tile}'s faces turned towards the eye (1/2 for -x/+x, 4/8 for -y/+y,
    /// 16/32 for -z/+z); both faces of an axis when the eye lies within that axis's band.
    static int visibleFaces(long tile, int ex, int ey, int ez) {
        int x0 = OutlineEdges.tileX(tile) << 4, y0 = OutlineEdges.tileY(tile) << 4,
            z0 = OutlineEdges.tileZ(tile) << 4;
        return sideFaces(ex, x0, 1, 2) | sideFaces(ey, y0, 4, 8) | sideFaces(ez, z0, 16, 32);
    }

    private static int sideFaces(int e, int t0, int minus, int plus) {
        int where = axis(e, t0);
        return where == 0 ? minus : where == 2 ? plus : minus | plus;
    }

    /** Key of the tile containing a world position. */
    static long tileOf(double x, double y, double z) {
        // Floors before the cast so negatives land in the lower tile: -0.5 floors to -1, and -1 >>
        // 4 is tile -1, where a plain cast would give 0.
        return OutlineEdges.tileKey((int) Math.floor(x) >> 4, (int) Math.floor(y) >> 4,
            (int) Math.floor(z) >> 4);
    }

    /** Per-frame time budget for the tile rebuilds, in nanoseconds. */
    static final long FRAME_WORK_NS = 3_000_000L;
}
