/*
 * Holds one shared set of distance thresholds and per-frame counters for terrain geometry, and
 * answers yes/no queries that decide whether to cull leaves, simplify geometry or reduce alpha
 * overdraw. Callers get the single instance from getInstance and switch it on with enable, which
 * also clears the counters. They then call update once per frame to zero the counters, after which
 * that frame's queries and add calls accumulate into them. While disabled, every query returns
 * false and every add call is ignored, so callers fall back to their normal behavior.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel;

/**
 * ============================================================================
 * SmoothGL - Geometry Kernel
 * Tracks geometry statistics and decides distance-based culling and simplification.
 * ============================================================================
 */
public class GeometryKernel {
    
    // ========================================================================
    // SINGLETON
    // ========================================================================
    
    private static volatile GeometryKernel instance;
    
    // ========================================================================
    // GEOMETRY STATE
    // ========================================================================
    
    private boolean enabled = false;
    private final boolean debugMode = true;
    
    // Geometry statistics
    public static class GeometryStats {
        /**
         * Public counters read directly by whoever holds the object from getGeometryStats; they
         * grow through the add methods and shouldCullLeaf and are zeroed by update and reset.
         */
        public int chunksMeshed = 0;
        public int verticesCompacted = 0;
        public int foliageCulled = 0;
        public int grassClustered = 0;
        public int alphaOverdrawReduced = 0;
        
        void reset() {
            chunksMeshed = 0;
            verticesCompacted = 0;
            foliageCulled = 0;
            grassClustered = 0;
            alphaOverdrawReduced = 0;
        }
    }
    
    /**
     * Final and shared: getGeometryStats returns this same object, so a holder sees counts rise
     * during the frame and drop to zero on the next update.
     */
    private final GeometryStats currentStats = new GeometryStats();
    
    // Smart culling distances
    private static final float DEFAULT_LEAF_CULL_DISTANCE = 32.0f;
    /**
     * Leaf culling uses a strict greater-than test, so a leaf exactly at 32.0 is kept and one at
     * 32.1 is culled; the setter stores any value without bounds.
     */
    private float leafCullDistance = DEFAULT_LEAF_CULL_DISTANCE;
    
    private static final float DEFAULT_SIMPLIFICATION_DISTANCE = 64.0f;
    /**
     * Distance beyond which shouldSimplifyGeometry answers true; for example 64.5 is simplified
     * while 64.0 is not.
     */
    private float simplificationDistance = DEFAULT_SIMPLIFICATION_DISTANCE;
    
    // Alpha overdraw reduction
    private boolean alphaOverdrawReductionEnabled = true;
    
    // ========================================================================
    // INITIALIZATION
    // ========================================================================
    
    public static GeometryKernel getInstance() {
        // Double-checked locking: the volatile field is read once into a local, and only when it
        // is null does the thread take the class lock and check again, so concurrent first calls
        // create one instance.
        GeometryKernel local = instance;
        if (local == null) {
            synchronized (GeometryKernel.class) {
                local = instance;
                if (local == null) {
                    local = new GeometryKernel();
                    instance = local;
                }
            }
        }
        return local;
    }
    
    // ========================================================================
    // LIFECYCLE MANAGEMENT
    // ========================================================================
    
    /**
     * Enable the geometry kernel.
     */
    public void enable() {
        enabled = true;
        // Clears the statistics so counts from before a disable/enable cycle do not carry over;
        // distances and the alpha flag keep their values.
        reset();
        log("V5 GeometryKernel enabled (unified geometry controller)");
    }
    
    /**
     * Disable the geometry kernel.
     */
    public void disable() {
        enabled = false;
        log("V5 GeometryKernel disabled");
    }
    
    /**
     * Update the geometry kernel - called per frame.
     */
    public void update() {
        // While disabled the reset below is skipped, so the last counters remain readable.
        if (!enabled) return;
        
        // Reset per-frame counters
        currentStats.reset();
    }
    
    // ========================================================================
    // SMART CULLING
    // ========================================================================
    
    /**
     * Check if leaves should be culled based on distance.
     */
    public boolean shouldCullLeaf(float distance) {
        if (!enabled) return false;
        
        // Counting happens only on the culling branch, so foliageCulled equals the number of true
        // answers since the last update or reset.
        if (distance > leafCullDistance) {
            currentStats.foliageCulled++;
            return true;
        }
        return false;
    }
    
    /**
     * Check if geometry should be simplified based on distance.
     */
    public boolean shouldSimplifyGeometry(float distance) {
        if (!enabled) return false;
        
        // Unlike leaf culling, this check records no statistic.
        return distance > simplificationDistance;
    }
    
    /**
     * Check if alpha overdraw should be reduced.
     */
    public boolean shouldReduceAlphaOverdraw() {
        // The alpha flag alone is not enough; the kernel must also be enabled.
        return enabled && alphaOverdrawReductionEnabled;
    }
    
    // ========================================================================
    // GETTERS
    // ========================================================================
    
    public float getLeafCullDistance() {
        return leafCullDistance;
    }
    
    /**
     * Thresholds are stored as given, take effect on the next query, and survive reset, enable and
     * disable.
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
    
    public GeometryStats getGeometryStats() {
        return currentStats;
    }
    
    public void addChunksMeshed(int count) {
        // Counts are added as given with no range check; int addition wraps on overflow.
        if (enabled) currentStats.chunksMeshed += count;
    }
    
    public void addVerticesCompacted(int count) {
        if (enabled) currentStats.verticesCompacted += count;
    }
    
    public void addGrassClustered(int count) {
        if (enabled) currentStats.grassClustered += count;
    }
    
    public void addAlphaOverdrawReduced(int count) {
        if (enabled) currentStats.alphaOverdrawReduced += count;
    }
    
    /**
     * Reset geometry state.
     */
    public void reset() {
        // Only the counters are cleared; distances and the alpha flag are left as they are.
        currentStats.reset();
    }
    
    // ========================================================================
    // LOGGING
    // ========================================================================
    
    private void log(String message) {
        // Writes to standard output with a fixed tag naming this kernel.
        System.out.println("[SmoothGL V5 GeometryKernel] " + message);
    }
}
