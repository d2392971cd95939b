/*
 * Keeps particle counters, a cull distance, a quality factor and a hit/miss tally for an id-based
 * cache test. From these it answers whether a particle is culled, how many particles to produce at
 * the current quality, and whether a particle's data counts as cached. The single instance from
 * getInstance is switched on with enable, which clears counters, and update runs once per frame to
 * zero the per-frame counts before that frame's calls feed them. When disabled, queries return
 * pass-through answers: no cull, the original count, and not cached. Add calls are ignored while
 * disabled.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel;

/**
 * ============================================================================
 * SmoothGL - Particle Kernel
 * Controls particle behavior during runtime.
 * Tracks batching, cache hits, distance culling, and quality scaling.
 * ============================================================================
 */
public class ParticleKernel {
    
    // ========================================================================
    // SINGLETON
    // ========================================================================
    
    private static volatile ParticleKernel instance;
    
    // ========================================================================
    // PARTICLE STATE
    // ========================================================================
    
    private boolean enabled = false;
    /**
     * Gates only the enable and disable log lines; nothing in this class changes it from false.
     */
    private boolean debugMode = false;
    
    // Particle statistics
    public static class ParticleStats {
        /**
         * totalParticles is cleared only by reset, not by update, so it accumulates across frames
         * while the other three counters are per frame.
         */
        int totalParticles = 0;
        int culledParticles = 0;
        int renderedParticles = 0;
        int batchCount = 0;
        
        void reset() {
            totalParticles = 0;
            culledParticles = 0;
            renderedParticles = 0;
            batchCount = 0;
        }
    }
    
    /**
     * getParticleStats hands out this same object, so its fields reflect live counts.
     */
    private ParticleStats currentStats = new ParticleStats();
    
    // Distance culling
    private static final float DEFAULT_CULL_DISTANCE = 64.0f;
    /**
     * The cull test is strict, so a particle at exactly 64.0 is kept and one at 64.1 is culled;
     * the setter applies no bounds.
     */
    private float cullDistance = DEFAULT_CULL_DISTANCE;
    
    // Dynamic quality scaling
    private float qualityLevel = MAX_QUALITY; // 1.0 = full quality
    /**
     * Bounds used by setQualityLevel, which clamps into this range, for example 0.3 becomes 0.5
     * and 1.2 becomes 1.0.
     */
    private static final float MIN_QUALITY = 0.5f;
    private static final float MAX_QUALITY = 1.0f;
    
    // Memory pooling
    private static final int CACHE_SIZE = 4096;
    /**
     * Tallies behind getCacheHitRate, zeroed on every update and reset.
     */
    private int cacheHits = 0;
    private int cacheMisses = 0;
    
    // ========================================================================
    // INITIALIZATION
    // ========================================================================
    
    public static ParticleKernel getInstance() {
        // Double-checked locking: one volatile read into a local, then a locked recheck, so only
        // one instance is ever published.
        ParticleKernel local = instance;
        if (local == null) {
            synchronized (ParticleKernel.class) {
                local = instance;
                if (local == null) {
                    local = new ParticleKernel();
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
     * Enable the particle kernel.
     */
    public void enable() {
        enabled = true;
        // Clears counters and cache tallies; cull distance and quality level are kept.
        reset();
        if (debugMode) {
            log("V5 ParticleKernel enabled (unified particle controller)");
        }
    }
    
    /**
     * Disable the particle kernel.
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("V5 ParticleKernel disabled");
        }
    }
    
    /**
     * Update the particle kernel - called per frame.
     */
    public void update() {
        if (!enabled) return;
        
        // Reset per-frame counters
        currentStats.culledParticles = 0;
        // totalParticles is not cleared here, so it keeps growing until reset.
        currentStats.renderedParticles = 0;
        currentStats.batchCount = 0;
        cacheHits = 0;
        cacheMisses = 0;
    }
    
    // ========================================================================
    // DISTANCE CULLING
    // ========================================================================
    
    /**
     * Check if a particle should be culled.
     */
    public boolean shouldCull(float distance) {
        if (!enabled) return false;
        
        // Only culled particles are counted, so culledParticles matches this frame's true answers.
        if (distance > cullDistance) {
            currentStats.culledParticles++;
            return true;
        }
        return false;
    }
    
    // ========================================================================
    // DYNAMIC QUALITY SCALING
    // ========================================================================
    
    /**
     * Get current quality level (0.5 to 1.0).
     */
    public float getQualityLevel() {
        return qualityLevel;
    }
    
    /**
     * Set quality level.
     */
    public void setQualityLevel(float level) {
        // Inner min caps at 1.0, outer max raises to 0.5; the clamped value is stored even while
        // disabled.
        this.qualityLevel = Math.max(MIN_QUALITY, Math.min(MAX_QUALITY, level));
    }
    
    /**
     * Get adjusted particle count based on quality.
     */
    public int getQualityAdjustedCount(int originalCount) {
        if (!enabled) return originalCount;
        
        // The float product is truncated toward zero: 7 particles at quality 0.5 give 3.5,
        // returned as 3, and 1 particle at 0.5 gives 0.
        return (int) (originalCount * qualityLevel);
    }
    
    // ========================================================================
    // MEMORY POOLING
    // ========================================================================
    
    /**
     * Check if particle data is in cache.
     */
    public boolean isInCache(int particleId) {
        if (!enabled) return false;
        
        // Cache membership is approximated from the particle id
        boolean inCache = particleId % CACHE_SIZE < (CACHE_SIZE / 2);
        // Ids whose remainder modulo 4096 is below 2048 count as hits: id 5000 leaves 904 and
        // hits, id 3000 misses, and a negative id leaves a negative remainder and hits.
        if (inCache) {
            cacheHits++;
        } else {
            cacheMisses++;
        }
        return inCache;
    }
    
    // ========================================================================
    // GETTERS
    // ========================================================================
    
    public float getCullDistance() {
        return cullDistance;
    }
    
    public void setCullDistance(float distance) {
        this.cullDistance = distance;
    }
    
    public float getCacheHitRate() {
        // With no lookups since the last update or reset the rate is 0 rather than a division by
        // zero; 3 hits and 1 miss give 0.75.
        int total = cacheHits + cacheMisses;
        if (total == 0) return 0.0f;
        return (float) cacheHits / total;
    }
    
    public ParticleStats getParticleStats() {
        return currentStats;
    }
    
    public void addTotalParticle(int count) {
        // Adds are ignored while disabled, like the other add methods.
        if (enabled) currentStats.totalParticles += count;
    }
    
    public void addRenderedParticle(int count) {
        if (enabled) currentStats.renderedParticles += count;
    }
    
    public void incrementBatchCount() {
        if (enabled) currentStats.batchCount++;
    }
    
    /**
     * Reset particle state.
     */
    public void reset() {
        // Quality level and cull distance are left untouched.
        currentStats.reset();
        cacheHits = 0;
        cacheMisses = 0;
    }
    
    // ========================================================================
    // LOGGING
    // ========================================================================
    
    private void log(String message) {
        // Writes to standard output with a fixed tag naming this kernel.
        System.out.println("[SmoothGL V5 ParticleKernel] " + message);
    }
}
