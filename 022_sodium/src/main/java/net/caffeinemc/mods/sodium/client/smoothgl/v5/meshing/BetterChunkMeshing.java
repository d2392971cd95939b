package net.caffeinemc.mods.sodium.client.smoothgl.v5.meshing;

import net.caffeinemc.mods.sodium.client.smoothgl.v5.budget.FrameBudgetController;

/**
 * SmoothGL Feature: Better Chunk Meshing
 * 
 * Adjusts the chunk rebuild region size according to the current frame time pressure.
 * 
 * Key features:
 * - Frame-aware region sizing for chunk rebuilds
 * - Rebuild time and region size statistics
 */
public class BetterChunkMeshing {
    private static BetterChunkMeshing instance;
    
    // State management
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Performance tracking
    private long totalRebuildTime = 0;
    private long rebuildCount = 0;
    /**
     * Holds the running sum of returned sizes, not an average; logStats divides it by rebuildCount
     * when printing.
     */
    private long averageRegionSize = 0;
    
    /**
     * Get the singleton instance of BetterChunkMeshing
     */
    public static BetterChunkMeshing getInstance() {
        if (instance == null) {
            instance = new BetterChunkMeshing();
        }
        return instance;
    }
    
    /**
     * Enable Better Chunk Meshing
     */
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("Better Chunk Meshing enabled");
        }
    }
    
    /**
     * Disable Better Chunk Meshing
     */
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("Better Chunk Meshing disabled");
        }
    }
    
    /**
     * Process a chunk rebuild operation
     * This method is called when a chunk needs to be rebuilt
     */
    public int processRebuild(long chunkId, int regionSize) {
        if (!enabled) {
            return regionSize; // Return original size if disabled
        }
        
        long startTime = System.nanoTime();
        // Only rebuilds seen while enabled are counted, so the statistics ignore calls made while
        // disabled.
        rebuildCount++;
        
        int optimizedSize = regionSize;
        
        // Scale the region size according to the frame budget
        if (enabled) {
            FrameBudgetController budget = FrameBudgetController.getInstance();
            if (budget != null) {
                // Pressure above 0.8 quarters the size, above 0.5 halves it, below 0.2 doubles it
                // up to 32, and 0.2 to 0.5 leaves it unchanged. With regionSize 8 that gives 2, 4,
                // 16 and 8. With 20 at low pressure it gives 32. Math.max keeps sizes 1 to 3 from
                // dropping to 0 when divided.
                float pressure = budget.getFrameTimePressure();
                if (pressure > 0.8f) {
                    // High frame pressure - reduce region size for better performance
                    optimizedSize = Math.max(1, regionSize / 4);
                } else if (pressure > 0.5f) {
                    // Moderate frame pressure - reduce region size slightly
                    optimizedSize = Math.max(1, regionSize / 2);
                } else if (pressure < 0.2f) {
                    // Low frame pressure - allow larger regions, capped at 32
                    optimizedSize = Math.min(regionSize * 2, 32);
                }
            }
        }
        
        // The timed span covers only the sizing decision above, not the rebuild itself.
        long duration = System.nanoTime() - startTime;
        totalRebuildTime += duration;
        averageRegionSize += optimizedSize;
        
        // Prints on every 100th counted rebuild, and only in debug mode.
        if (debugMode && rebuildCount % 100 == 0) {
            logStats();
        }
        
        return optimizedSize;
    }
    
    /**
     * Get average rebuild time in nanoseconds
     */
    public float getAverageRebuildTime() {
        if (rebuildCount == 0) return 0.0f;
        return (float) totalRebuildTime / rebuildCount;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        totalRebuildTime = 0;
        rebuildCount = 0;
        averageRegionSize = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        float avgTime = getAverageRebuildTime() / 1_000_000.0f; // Convert to milliseconds
        float avgRegion = rebuildCount > 0 ? (float) averageRegionSize / rebuildCount : 0;
        log(String.format("Stats: rebuilds=%d, avg_time=%.2fms, avg_region=%.2f", 
              rebuildCount, avgTime, avgRegion));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Meshing] " + message);
    }
}
