/*
 * Counts how many foliage batches go through processFoliage while enabled and hands each vertex
 * count back as given. The distance argument is not read. When debugMode is set, the counters are
 * printed every 100 processed batches, and they keep adding up until resetStats.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage;

/**
 * Foliage Geometry Optimization (V5)
 * Tracks foliage processing statistics; vertex counts are passed through unchanged.
 * 
 * Feature: Geometry & Foliage (V5)
 */
public class FoliageGeometryOptimization {
    private static FoliageGeometryOptimization instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Stats
    private long foliageBatches = 0;
    private long overdrawReduction = 0;
    private long processedFoliage = 0;
    
    public static FoliageGeometryOptimization getInstance() {
        if (instance == null) {
            instance = new FoliageGeometryOptimization();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Foliage Geometry Optimization enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Foliage Geometry Optimization disabled");
        }
    }
    
    public int processFoliage(int vertexCount, float distance) {
        // A disabled call returns the count without touching the counters.
        if (!enabled) return vertexCount;
        
        processedFoliage++;
        int optimizedCount = vertexCount;
        
        foliageBatches++;
        
        // processedFoliage has already been incremented, so this fires on the 100th, 200th and
        // later calls, never on the first.
        if (debugMode && (processedFoliage % 100) == 0) {
            logStats();
        }
        
        return optimizedCount;
    }
    
    public void resetStats() {
        foliageBatches = 0;
        overdrawReduction = 0;
        processedFoliage = 0;
    }
    
    private void logStats() {
        log(String.format("Stats: foliage=%d, batches=%d, overdraw_reduction=%d",
            processedFoliage, foliageBatches, overdrawReduction));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Foliage] " + message);
    }
}
