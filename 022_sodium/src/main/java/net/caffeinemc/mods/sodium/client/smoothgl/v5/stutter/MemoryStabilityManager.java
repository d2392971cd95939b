package net.caffeinemc.mods.sodium.client.smoothgl.v5.stutter;

/**
 * Memory pooling statistics to track allocation pressure.
 * 
 * Pools:
 * - Particles (transient objects)
 * - Chunk metadata
 * - Buffer slots
 */
public class MemoryStabilityManager {
    private static MemoryStabilityManager instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Pool stats
    public static class PoolStats {
        int particlePoolSize = 4096;
        int chunkPoolSize = 256;
        int bufferPoolSize = 128;
        int totalAllocations = 0;
        int totalReuses = 0;
        
        void reset() {
            totalAllocations = 0;
            totalReuses = 0;
        }
    }
    
    private PoolStats currentStats = new PoolStats();
    
    public static MemoryStabilityManager getInstance() {
        if (instance == null) {
            instance = new MemoryStabilityManager();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        currentStats.reset();
        
        if (debugMode) {
            log("V5 MemoryStabilityManager enabled (unified memory controller)");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("V5 MemoryStabilityManager disabled");
        }
    }
    
    /**
     * Record allocation from pool
     */
    public void recordAllocation() {
        // Counters only move while enabled.
        if (enabled) {
            currentStats.totalAllocations++;
        }
    }
    
    /**
     * Record reuse from pool (saved allocation)
     */
    public void recordReuse() {
        if (enabled) {
            currentStats.totalReuses++;
        }
    }
    
    /**
     * Get reuse rate (higher = better)
     */
    public float getReuseRate() {
        // With no samples yet, this returns 0 instead of dividing by zero.
        if (currentStats.totalAllocations + currentStats.totalReuses == 0) {
            return 0.0f;
        }
        
        // For example, 300 allocations and 100 reuses give 100 / 400 = 0.25. This is not gated on
        // enabled, so counts made before disable still apply.
        return (float) currentStats.totalReuses / 
                (currentStats.totalAllocations + currentStats.totalReuses);
    }
    
    /**
     * Get current pool stats
     */
    public PoolStats getCurrentStats() {
        return currentStats;
    }
    
    /**
     * Check if allocation pressure is high
     */
    public boolean isAllocationPressureHigh() {
        // The threshold applies to the running total since the last enable or reset, not to a
        // per-frame rate.
        if (!enabled) return false;
        
        // High pressure once allocations exceed 1000
        return currentStats.totalAllocations > 1000;
    }
    
    /**
     * Reset memory state
     */
    public void reset() {
        // Only the counters are cleared; pool sizes stay as they are.
        currentStats.reset();
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 MemoryStabilityManager] " + message);
    }
}
