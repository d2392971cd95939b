package net.caffeinemc.mods.sodium.client.render.chunk.occlusion.smoothgl;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.concurrent.atomic.LongAdder;

import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;

/**
 * <p>Incremental section visibility culler. Instead of re-running
 * BFS from scratch every frame, this culler caches the result of previous
 * visibility queries, keyed by a <em>view bucket key</em> that quantizes the
 * camera's yaw / pitch / section position.
 *
 * <p>Queries that land in an already cached bucket reuse the cached array
 * verbatim. When the bucket changed by at most one step on each angle axis
 * within the same section, the previous result is re-filtered and extended
 * by a delta BFS. A full BFS rebuild happens when:
 *
 * <ul>
 *   <li>the bucket is not adjacent to the last one,</li>
 *   <li>the {@link SectionGraph} topology version changed,</li>
 *   <li>the camera world position moved more than 0.5 blocks since the last query.</li>
 * </ul>
 */
public final class IncrementalOcclusionCuller {

    /** Bucket width in degrees for yaw. 15° → 24 buckets across full turn. */
    private static final int YAW_BUCKET_DEG = 15;
    /** Bucket width in degrees for pitch. 15° → 13 buckets across -90°..90°. */
    private static final int PITCH_BUCKET_DEG = 15;
    /**
     * Maximum entries retained in the bucket cache. Each entry stores a full
     * visible-section array.
     */
    private static final int MAX_CACHE_ENTRIES = 64;
    /** Squared camera-position drift that forces a hard rebuild. */
    private static final double HARD_REBUILD_DIST_SQ = 0.25;

    private final SectionGraph graph;

    /** Visibility cache keyed by bucket key; value is the visible section array. */
    private final Long2ObjectOpenHashMap<long[]> visibilityCache = new Long2ObjectOpenHashMap<>(MAX_CACHE_ENTRIES);
    /** Last bucket queried, so we can detect drift. */
    private long lastBucketKey = Long.MIN_VALUE;
    /** Last camera world position used for hard-rebuild checks. */
    private double lastCameraX, lastCameraY, lastCameraZ;
    /** Last graph version snapshot — invalidates on topology change. */
    private int lastGraphVersion = -1;
    /** Render distance used for the cached results — invalidates on change. */
    private int lastRenderDistance = -1;

    private final LongAdder hardRebuilds = new LongAdder();
    private final LongAdder deltaUpdates = new LongAdder();
    private final LongAdder cacheHits = new LongAdder();

    /**
     * Queue, visited set and scratch are reused across calls without locking, so calls on one
     * instance must not overlap.
     */
    private final LongArrayFIFOQueue bfsQueue = new LongArrayFIFOQueue(2048);
    private final LongOpenHashSet bfsVisited = new LongOpenHashSet(8192);
    private long[] scratch = new long[2048];

    public IncrementalOcclusionCuller(SectionGraph graph) {
        if (graph == null) throw new IllegalArgumentException("graph must not be null");
        this.graph = graph;
    }

    /**
     * Return the packed section keys visible from {@code viewport}, rebuilding
     * the cached set only when necessary.
     *
     * @param viewport               the frame viewport
     * @param renderDistanceSections render-distance in sections
     * @return packed visible section keys (caller treats it as read-only)
     */
    public long[] computeVisible(Viewport viewport, int renderDistanceSections) {
        return computeVisible(viewport, renderDistanceSections, viewport.getYaw(), viewport.getPitch());
    }

    /**
     * Like {@link #computeVisible(Viewport, int)} but the camera orientation is
     * passed explicitly and used for the bucket key.
     *
     * @param viewport               source of camera world position / chunk coord
     * @param renderDistanceSections render-distance in sections
     * @param yaw                    effective camera yaw, degrees
     * @param pitch                  effective camera pitch, degrees
     * @return packed visible section keys (caller treats it as read-only)
     */
    public long[] computeVisible(Viewport viewport, int renderDistanceSections, float yaw, float pitch) {
        // Keys keep only 20 bits of section X and Z and 8 of Y. Sections 2^20 apart on X or Z, or
        // 256 apart on Y, share a key.
        final long bucketKey = bucketKey(viewport, yaw, pitch);
        final int graphVersion = graph.getVersion();
        final boolean topologyChanged = graphVersion != lastGraphVersion;
        // Threshold is 0.5 blocks squared. The stored position starts at the origin, so the first
        // query rebuilds unless the camera is within 0.5 blocks of it.
        final boolean cameraJumped = cameraDistanceSqFromLast(viewport) > HARD_REBUILD_DIST_SQ;
        final boolean distanceChanged = renderDistanceSections != lastRenderDistance;

        long[] result;
        if (topologyChanged || cameraJumped || distanceChanged) {
            // Hard rebuild — flush cache entirely, then BFS
            visibilityCache.clear();
            lastRenderDistance = renderDistanceSections;
            result = doFullBfs(viewport, renderDistanceSections);
            commit(bucketKey, viewport, graphVersion, result);
            hardRebuilds.increment();
        } else if (bucketKey == lastBucketKey && visibilityCache.containsKey(bucketKey)) {
            // Intra-bucket hit — return cached array immediately
            result = visibilityCache.get(bucketKey);
            cacheHits.increment();
        } else {
            // Fetch cached result for this bucket if one exists
            result = visibilityCache.get(bucketKey);
            // A stored bucket is reused even after leaving it. Only lastBucketKey and the camera
            // position move on; the entry is not rewritten.
            if (result != null) {
                commitMeta(bucketKey, viewport, graphVersion);
                cacheHits.increment();
            } else {
                // Check adjacent bucket for delta update
                long[] prev = visibilityCache.get(lastBucketKey);
                // The delta path needs the previous bucket's array still cached. If eviction
                // removed it, a full BFS runs instead.
                if (prev != null && isAdjacentBucket(lastBucketKey, bucketKey)) {
                    result = doDeltaUpdate(prev, viewport, renderDistanceSections);
                    deltaUpdates.increment();
                } else {
                    result = doFullBfs(viewport, renderDistanceSections);
                    hardRebuilds.increment();
                }
                commit(bucketKey, viewport, graphVersion, result);
            }
        }
        // Cached arrays are returned directly and returned again on later hits, so callers must
        // not write into them.
        return result;
    }

    /** Snapshot of the counters. */
    public Stats snapshotStats() {
        return new Stats(hardRebuilds.sum(), deltaUpdates.sum(), cacheHits.sum(), visibilityCache.size());
    }

    public record Stats(long hardRebuilds, long deltaUpdates, long cacheHits, int cacheSize) {
        public double cacheHitRatio() {
            long total = hardRebuilds + deltaUpdates + cacheHits;
            return total == 0 ? 0.0 : (double) cacheHits / total;
        }
    }

    // -------- internal helpers --------

    private long[] doFullBfs(Viewport viewport, int rdSections) {
        bfsQueue.clear();
        bfsVisited.clear();

        long camSection = graph.sectionAt(viewport.getChunkCoord().method_18694());
        // When the camera section is absent from the graph, the result is an empty array, and it
        // is cached like any other.
        if (camSection == Long.MIN_VALUE) return new long[0];

        bfsQueue.enqueue(camSection);
        bfsVisited.add(camSection);

        // Initial scratch size only; the loop still grows it. Example: 12 sections gives max(256,
        // 576) = 576.
        int minCapacity = Math.max(256, rdSections * rdSections * 4);
        if (scratch.length < minCapacity) scratch = new long[Math.max(scratch.length * 2, minCapacity)];
        int count = 0;

        while (!bfsQueue.isEmpty()) {
            long s = bfsQueue.dequeueLong();

            // Rejected sections stay in the visited set, so they are tested once and their
            // neighbors are not expanded through them.
            if (!graph.isWithinDistance(s, viewport, rdSections)) continue;
            if (!graph.isInsideFrustum(s, viewport)) continue;

            if (count >= scratch.length) {
                long[] grown = new long[scratch.length * 2];
                System.arraycopy(scratch, 0, grown, 0, count);
                scratch = grown;
            }
            scratch[count++] = s;

            int neighborMask = graph.getTraversibleNeighbors(s, viewport);
            for (int dir = 0; dir < 6; dir++) {
                if ((neighborMask & (1 << dir)) == 0) continue;
                long n = graph.neighborOf(s, dir);
                if (n == Long.MIN_VALUE) continue;
                if (bfsVisited.add(n)) bfsQueue.enqueue(n);
            }
        }

        // Copied out of scratch because scratch is reused next call, and the returned array may be
        // stored in the cache.
        long[] result = new long[count];
        System.arraycopy(scratch, 0, result, 0, count);
        return result;
    }

    private long[] doDeltaUpdate(long[] previous, Viewport viewport, int rdSections) {
        bfsVisited.clear();
        bfsQueue.clear();

        int writeIdx = 0;
        int minCapacity = previous.length + 256;
        if (scratch.length < minCapacity) scratch = new long[Math.max(scratch.length * 2, minCapacity)];
        // Previous sections still in frustum and range seed both the output and the queue. Dropped
        // ones are not expanded from.
        for (long s : previous) {
            if (graph.isInsideFrustum(s, viewport) && graph.isWithinDistance(s, viewport, rdSections)) {
                if (writeIdx >= scratch.length) {
                    long[] grown = new long[scratch.length * 2];
                    System.arraycopy(scratch, 0, grown, 0, writeIdx);
                    scratch = grown;
                }
                scratch[writeIdx++] = s;
                bfsVisited.add(s);
                bfsQueue.enqueue(s);
            }
        }

        while (!bfsQueue.isEmpty()) {
            long s = bfsQueue.dequeueLong();
            int neighborMask = graph.getTraversibleNeighbors(s, viewport);
            for (int dir = 0; dir < 6; dir++) {
                if ((neighborMask & (1 << dir)) == 0) continue;
                long n = graph.neighborOf(s, dir);
                if (n == Long.MIN_VALUE) continue;
                // Marking on first sight keeps each section in the output at most once. Seeds were
                // marked above.
                if (!bfsVisited.add(n)) continue;

                // Unlike the full BFS, out-of-range neighbors are never queued, so traversal stops
                // at the new frustum and distance edge.
                if (graph.isInsideFrustum(n, viewport) && graph.isWithinDistance(n, viewport, rdSections)) {
                    if (writeIdx >= scratch.length) {
                        long[] grown = new long[scratch.length * 2];
                        System.arraycopy(scratch, 0, grown, 0, writeIdx);
                        scratch = grown;
                    }
                    scratch[writeIdx++] = n;
                    bfsQueue.enqueue(n);
                }
            }
        }

        long[] result = new long[writeIdx];
        System.arraycopy(scratch, 0, result, 0, writeIdx);
        return result;
    }

    /** Encode (section X, section Z, section Y, yaw bucket, pitch bucket) into a single key. */
    private static long bucketKey(Viewport viewport, float yaw, float pitch) {
        // Floored: yaw 7 gives bucket 0, yaw -7 gives -1, wrapped to 23.
        int yawBucket = Math.floorMod((int) Math.floor(yaw / YAW_BUCKET_DEG), 360 / YAW_BUCKET_DEG);
        // Pitch -90..90 is shifted to 0..180 and does not wrap: 13 buckets, -90 gives 0 and 90 gives 12.
        int pitchBucket = (int) Math.floor((Math.max(-90.0f, Math.min(90.0f, pitch)) + 90.0f) / PITCH_BUCKET_DEG);
        int sx = viewport.getChunkCoord().method_10263();
        int sy = viewport.getChunkCoord().method_10264();
        int sz = viewport.getChunkCoord().method_10260();
        // Layout from the top bit: X in bits 44-63, Z in 24-43, Y in 16-23, yaw in 8-15, pitch in
        // 0-7.
        long k = ((long) (sx & 0xFFFFF)) << 44;
        k |= ((long) (sz & 0xFFFFF)) << 24;
        k |= ((long) (sy & 0xFF)) << 16;
        k |= ((long) (yawBucket & 0xFF)) << 8;
        k |= (long) (pitchBucket & 0xFF);
        return k;
    }

    /** Two bucket keys are adjacent when they share the section and differ by at most one bucket on each angle axis. */
    private static boolean isAdjacentBucket(long a, long b) {
        int yawA   = (int) ((a >>> 8) & 0xFF);
        int yawB   = (int) ((b >>> 8) & 0xFF);
        int pitchA = (int) (a & 0xFF);
        int pitchB = (int) (b & 0xFF);
        // Yaw distance wraps around the circle: buckets 23 and 0 give min(23, 1) = 1, so they
        // count as adjacent. Pitch does not wrap.
        int yawDelta = Math.min(Math.abs(yawA - yawB), (360 / YAW_BUCKET_DEG) - Math.abs(yawA - yawB));
        int pitchDelta = Math.abs(pitchA - pitchB);
        // Section coordinates (bits 16 and up) must be identical
        long sectionMaskA = a >>> 16;
        long sectionMaskB = b >>> 16;
        // Everything above the two angle bytes (X, Z and Y) must match exactly.
        return sectionMaskA == sectionMaskB
            && yawDelta <= 1
            && pitchDelta <= 1;
    }

    private double cameraDistanceSqFromLast(Viewport viewport) {
        double dx = viewport.getTransform().x - lastCameraX;
        double dy = viewport.getTransform().y - lastCameraY;
        double dz = viewport.getTransform().z - lastCameraZ;
        return dx * dx + dy * dy + dz * dz;
    }

    private void commit(long bucketKey, Viewport viewport, int graphVersion, long[] result) {
        if (visibilityCache.size() >= MAX_CACHE_ENTRIES) {
            // Eviction: drop the first entry to keep it bounded
            var it = visibilityCache.keySet().iterator();
            // Removes whichever key the hash map iterates first. That is not necessarily the
            // oldest entry.
            long firstKey = it.nextLong();
            visibilityCache.remove(firstKey);
        }
        visibilityCache.put(bucketKey, result);
        commitMeta(bucketKey, viewport, graphVersion);
    }

    private void commitMeta(long bucketKey, Viewport viewport, int graphVersion) {
        lastBucketKey = bucketKey;
        lastCameraX = viewport.getTransform().x;
        lastCameraY = viewport.getTransform().y;
        lastCameraZ = viewport.getTransform().z;
        lastGraphVersion = graphVersion;
    }

    /** Force the next query to perform a hard rebuild. */
    public void invalidate() {
        // Long.MIN_VALUE as the last bucket means no previous result for the delta path.
        visibilityCache.clear();
        lastBucketKey = Long.MIN_VALUE;
        // -1 differs from any other graph version, which sends the next query to a hard rebuild.
        lastGraphVersion = -1;
    }
}
