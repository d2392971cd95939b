package net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel;

/**
 * ============================================================================
 * SmoothGL - Memory Kernel
 * Controls memory behavior during runtime.
 * Tracks memory budget, cache and heap pressure, and per-frame allocations.
 * ============================================================================
 */
public class MemoryKernel {
    
    // ========================================================================
    // SINGLETON
    // ========================================================================
    
    private static volatile MemoryKernel instance;
    
    // ========================================================================
    // MEMORY STATE
    // ========================================================================
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Memory budget tracking
    private static final long DEFAULT_MEMORY_BUDGET_MB = 512;
    private long memoryBudgetMB = DEFAULT_MEMORY_BUDGET_MB;
    /**
     * Changes only through setCurrentMemoryUsageMB, and returns to 0 on reset.
     */
    private long currentMemoryUsageMB = 0;
    
    // Cache pressure tracking
    private float cachePressure = 0.0f;
    private static final float HIGH_CACHE_PRESSURE_THRESHOLD = 0.8f;
    
    // Upload balance tracking
    private float uploadBalanceFactor = 1.0f;
    private static final float MIN_UPLOAD_BALANCE = 0.5f;
    private static final float MAX_UPLOAD_BALANCE = 2.0f;
    
    // GC heuristics
    private float heapPressure = 0.0f;
    private static final float HIGH_HEAP_PRESSURE_THRESHOLD = 0.7f;
    
    // Smoothing factor for allocation
    private float smoothedMemoryUsage = 0.0f;
    private static final float SMOOTHING_FACTOR = 0.1f;
    
    // ========================================================================
    // MEMORY POOL STATISTICS
    // ========================================================================
    
    /**
     * Statistics for memory pools.
     */
    public static class PoolStats {
        // Particle pool
        int particlePoolSize = 4096;
        
        // Chunk buffer pool
        int chunkPoolSize = 256;
        
        // Generic buffer pool
        int bufferPoolSize = 128;
        
        // Allocation tracking
        int totalAllocations = 0;
        int totalReuses = 0;
        
        /**
         * Only the two counters return to zero. The three pool sizes keep their values.
         */
        void reset() {
            totalAllocations = 0;
            totalReuses = 0;
        }
    }
    
    private PoolStats poolStats = new PoolStats();
    
    // Allocation limits per frame
    private int allocationsPerFrame = 0;
    private static final int MAX_ALLOCATIONS_PER_FRAME = 100;
    
    // ========================================================================
    // INITIALIZATION
    // ========================================================================
    
    public static MemoryKernel getInstance() {
        MemoryKernel local = instance;
        if (local == null) {
            synchronized (MemoryKernel.class) {
                local = instance;
                if (local == null) {
                    local = new MemoryKernel();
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
     * Enable the memory kernel.
     */
    public void enable() {
        enabled = true;
        // Restarts the pressures, smoothing and counters from their initial values on every
        // enable.
        reset();
        if (debugMode) {
            log("V5 MemoryKernel enabled (unified memory controller)");
        }
    }
    
    /**
     * Disable the memory kernel.
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("V5 MemoryKernel disabled");
        }
    }
    
    /**
     * Update the memory kernel - called per frame.
     */
    public void update() {
        if (!enabled) return;
        
        // Smooth memory usage
        smoothedMemoryUsage = smoothedMemoryUsage * (1.0f - SMOOTHING_FACTOR) + 
                              currentMemoryUsageMB * SMOOTHING_FACTOR;
        
        // Update cache pressure
        cachePressure = (float) currentMemoryUsageMB / memoryBudgetMB;
        
        // Update heap pressure from JVM runtime stats
        Runtime runtime = Runtime.getRuntime();
        // Both figures are truncated to whole MB before dividing. For example, 1400 used of 2048
        // max gives about 0.68, just under the 0.7 threshold.
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        heapPressure = (float) usedMemory / maxMemory;
        
        // Update upload balance
        if (cachePressure > HIGH_CACHE_PRESSURE_THRESHOLD) {
            uploadBalanceFactor = Math.max(MIN_UPLOAD_BALANCE, uploadBalanceFactor - 0.1f);
        } else {
            uploadBalanceFactor = Math.min(MAX_UPLOAD_BALANCE, uploadBalanceFactor + 0.05f);
        }
        
        // Reset allocation counter
        allocationsPerFrame = 0;
    }
    
    // ========================================================================
    // MEMORY BUDGETING
    // ========================================================================
    
    /**
     * Get memory budget in MB.
     */
    public long getMemoryBudgetMB() {
        return memoryBudgetMB;
    }
    
    /**
     * Set memory budget in MB.
     */
    public void setMemoryBudgetMB(long budgetMB) {
        this.memoryBudgetMB = budgetMB;
    }
    
    /**
     * Get current memory usage in MB.
     */
    public long getCurrentMemoryUsageMB() {
        return currentMemoryUsageMB;
    }
    
    /**
     * Set current memory usage in MB.
     */
    public void setCurrentMemoryUsageMB(long usageMB) {
        this.currentMemoryUsageMB = usageMB;
    }
    
    // ========================================================================
    // CACHE PRESSURE
    // ========================================================================
    
    /**
     * Get cache pressure (usage relative to budget).
     */
    public float getCachePressure() {
        return cachePressure;
    }
    
    /**
     * Check if cache pressure is high.
     */
    public boolean isCachePressureHigh() {
        return cachePressure > HIGH_CACHE_PRESSURE_THRESHOLD;
    }
    
    /**
     * Get upload balance factor.
     */
    public float getUploadBalanceFactor() {
        return uploadBalanceFactor;
    }
    
    // ========================================================================
    // HEAP PRESSURE
    // ========================================================================
    
    /**
     * Get heap pressure (0.0 to 1.0).
     */
    public float getHeapPressure() {
        return heapPressure;
    }
    
    /**
     * Check if heap pressure is high.
     */
    public boolean isHeapPressureHigh() {
        return heapPressure > HIGH_HEAP_PRESSURE_THRESHOLD;
    }
    
    /**
     * Get smoothed memory usage.
     */
    public float getSmoothedMemoryUsage() {
        return smoothedMemoryUsage;
    }
    
    // ========================================================================
    // ALLOCATION CONTROL
    // ========================================================================
    
    /**
     * Record an allocation (call when allocating).
     */
    public void recordAllocation() {
        if (!enabled) return;
        
        // totalAllocations is cumulative and cleared only by reset. allocationsPerFrame is cleared
        // on each enabled update.
        poolStats.totalAllocations++;
        allocationsPerFrame++;
    }
    
    /**
     * Record a reuse (call when reusing from pool).
     */
    public void recordReuse() {
        if (!enabled) return;
        
        poolStats.totalReuses++;
    }
    
    /**
     * Get allocation reuse rate.
     */
    public float getReuseRate() {
        // With nothing recorded, returns 0 rather than dividing by zero. For example, 30
        // allocations and 70 reuses give 70 / 100 = 0.7.
        if (poolStats.totalAllocations + poolStats.totalReuses == 0) {
            return 0.0f;
        }
        return (float) poolStats.totalReuses / (poolStats.totalAllocations + poolStats.totalReuses);
    }
    
    /**
     * Check if allocation should be limited this frame.
     */
    public boolean shouldLimitAllocation() {
        if (!enabled) return false;
        
        // Becomes true from the 100th allocation recorded in a frame until the next update.
        return allocationsPerFrame >= MAX_ALLOCATIONS_PER_FRAME;
    }
    
    /**
     * Get pool statistics.
     */
    public PoolStats getPoolStats() {
        return poolStats;
    }
    
    // ========================================================================
    // RESET
    // ========================================================================
    
    /**
     * Reset memory state.
     */
    public void reset() {
        // memoryBudgetMB and the pool sizes are left as set.
        currentMemoryUsageMB = 0;
        cachePressure = 0.0f;
        uploadBalanceFactor = 1.0f;
        heapPressure = 0.0f;
        smoothedMemoryUsage = 0.0f;
        poolStats.reset();
        allocationsPerFrame = 0;
    }
    
    // ========================================================================
    // LOGGING
    // ========================================================================
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 MemoryKernel] " + message);
    }
}
