/*
 * A lazily created singleton that decides, per call, whether foliage at a given camera distance
 * should be culled and whether geometry should be simplified, and it keeps per-frame counters for
 * geometry work. Both decisions scale a configured distance by the LOD quality read from
 * UploadSmoothingScheduler on every call, so they follow that scheduler's latest adapt result.
 * Counters only grow while the kernel is enabled, and update() and enable() clear them, so callers
 * read getGeometryStats before the next update.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel;

import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadSmoothingScheduler;

/**
 * SmoothGL V5 - Geometry Kernel
 *
 * Unified controller for geometry operations:
 * - Smart foliage culling
 * - Geometry simplification
 * - Grass bucket clustering
 * - Alpha overdraw reduction
 */
public class GeometryKernel {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed kernel
     * to other threads.
     */
    private static volatile GeometryKernel instance;

    private boolean enabled = false;

    private final boolean debugMode = true;

    public static class GeometryStats {
        public int chunksMeshed = 0;
        public int verticesCompacted = 0;
        public int foliageCulled = 0;
        public int grassClustered = 0;
        public int alphaOverdrawReduced = 0;

        void reset() {
            this.chunksMeshed = 0;
            this.verticesCompacted = 0;
            this.foliageCulled = 0;
            this.grassClustered = 0;
            this.alphaOverdrawReduced = 0;
        }
    }

    private final GeometryStats currentStats = new GeometryStats();

    private static final float DEFAULT_LEAF_CULL_DISTANCE = 32.0f;
    private float leafCullDistance = DEFAULT_LEAF_CULL_DISTANCE;

    private static final float DEFAULT_SIMPLIFICATION_DISTANCE = 64.0f;
    private float simplificationDistance = DEFAULT_SIMPLIFICATION_DISTANCE;

    private boolean alphaOverdrawReductionEnabled = true;

    /**
     * The volatile field is read once into a local, so the common path after creation takes no
     * lock.
     */
    public static GeometryKernel getInstance() {
        GeometryKernel local = instance;
        if (local == null) {
            synchronized (GeometryKernel.class) {
                local = instance;
                if (local == null) {
                    instance = local = new GeometryKernel();
                }
            }
        }
        return local;
    }

    public void enable() {
        this.enabled = true;
        reset();
        log("V5 GeometryKernel enabled (unified geometry controller)");
    }

    public void disable() {
        this.enabled = false;
        log("V5 GeometryKernel disabled");
    }

    /**
     * Clearing here makes the counters cover only the calls since the previous update, so readers
     * must take them before this runs.
     */
    public void update() {
        if (!enabled) {
            return;
        }

        // Reset stats for next frame
        currentStats.reset();
    }

    /**
     * Example: default 32 times an LOD quality of 0.5 gives 16, so a distance of 20 is culled and
     * counted, while at quality 1.0 it is kept. The test is strictly greater, so a distance equal
     * to the threshold is kept, and a disabled kernel culls nothing and counts nothing.
     */
    public boolean shouldCullLeaf(float distance) {
        if (!enabled) {
            return false;
        }

        // Gameplay-aware: Use UploadSmoothingScheduler LOD Quality
        UploadSmoothingScheduler scheduler = UploadSmoothingScheduler.getInstance();
        float lodQuality = scheduler.getLodQuality();

        // Scale culling distance by LOD quality: lower quality culls leaves closer to the camera
        float dynamicCullDistance = leafCullDistance * lodQuality;

        if (distance > dynamicCullDistance) {
            currentStats.foliageCulled++;
            return true;
        }

        return false;
    }

    /**
     * Determines if geometry should be simplified at this distance.
     */
    public boolean shouldSimplifyGeometry(float distance) {
        if (!enabled) {
            return false;
        }

        // Gameplay-aware: Use UploadSmoothingScheduler LOD Quality
        UploadSmoothingScheduler scheduler = UploadSmoothingScheduler.getInstance();
        float lodQuality = scheduler.getLodQuality();

        // Scale simplification distance by LOD quality
        float dynamicSimDistance = simplificationDistance * lodQuality;

        // Unlike shouldCullLeaf this updates no counter. Example: default 64 times quality 0.75
        // gives 48, so 50 is simplified and 48 is not.
        return distance > dynamicSimDistance;
    }

    /**
     * Checks if alpha overdraw reduction is active.
     */
    public boolean shouldReduceAlphaOverdraw() {
        // Both the kernel and the flag must be on, and the flag starts true.
        return enabled && alphaOverdrawReductionEnabled;
    }

    public float getLeafCullDistance() {
        return leafCullDistance;
    }

    /**
     * No validation: with a distance of zero, every positive distance passes the cull test while
     * enabled.
     */
    public void setLeafCullDistance(float distance) {
        this.leafCullDistance = distance;
    }

    public float getSimplificationDistance() {
        return simplificationDistance;
    }

    public void setSimplificationDistance(float distance) {
        this.simplificationDistance = distance;
    }

    public void setAlphaOverdrawReductionEnabled(boolean enabled) {
        this.alphaOverdrawReductionEnabled = enabled;
    }

    /**
     * Returns the live object, which the add methods change in place and update and reset clear,
     * not a snapshot.
     */
    public GeometryStats getGeometryStats() {
        return currentStats;
    }

    /**
     * Counts passed while disabled are dropped rather than queued.
     */
    public void addChunksMeshed(int count) {
        if (enabled) {
            currentStats.chunksMeshed += count;
        }
    }

    public void addVerticesCompacted(int count) {
        if (enabled) {
            currentStats.verticesCompacted += count;
        }
    }

    public void addGrassClustered(int count) {
        if (enabled) {
            currentStats.grassClustered += count;
        }
    }

    public void addAlphaOverdrawReduced(int count) {
        if (enabled) {
            currentStats.alphaOverdrawReduced += count;
        }
    }

    /**
     * Clears only the counters and leaves the enabled state and the configured distances as they
     * are.
     */
    public void reset() {
        currentStats.reset();
    }

    private void log(String message) {
        System.out.println("[SmoothGL V5 GeometryKernel] " + message);
    }
}
