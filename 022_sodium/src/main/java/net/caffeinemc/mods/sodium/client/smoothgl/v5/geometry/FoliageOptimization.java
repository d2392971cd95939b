package net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry;

/**
 * SmoothGL V5 - Foliage Optimization
 * Decides batching and distance simplification for leaves and grass.
 * 
 * This optimizer provides:
 * - Batching decisions for repeated vegetation
 * - Simplified foliage geometry for distance
 */
public class FoliageOptimization {
    private static FoliageOptimization instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Foliage types
    public enum FoliageType {
        LEAVES,
        GRASS,
        ALPHA
    }
    
    // Batching configuration
    private int maxBatchSize = 256;
    /**
     * The comparison is strict: a distance of exactly 64.0 is not simplified, but 64.1 is.
     */
    private float distanceSimplificationThreshold = 64.0f;
    
    // Optimization statistics
    private long totalFoliageBlocks = 0;
    private long batchedFoliage = 0;
    private long simplifiedFoliage = 0;
    
    // Feature flags
    private boolean enableDistanceSimplification = true;
    
    public static FoliageOptimization getInstance() {
        if (instance == null) {
            instance = new FoliageOptimization();
        }
        return instance;
    }
    
    /**
     * Enables the foliage optimization.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Foliage Optimization enabled");
    }
    
    /**
     * Disables the foliage optimization.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Foliage Optimization disabled");
    }
    
    /**
     * Determines the foliage type for a block.
     * 
     * @param blockId The block ID
     * @return The foliage type
     */
    public FoliageType determineFoliageType(int blockId) {
        // While disabled, every block is classified as ALPHA.
        if (!enabled) return FoliageType.ALPHA;
        totalFoliageBlocks++;
        
        // Leaves (simplified detection by block ID range)
        if (blockId >= 100 && blockId < 200) {
            // Ranges are half-open: IDs 100 to 199 are leaves, and 200 already counts as grass.
            return FoliageType.LEAVES;
        }
        
        // Grass (simplified detection)
        if (blockId >= 200 && blockId < 300) {
            // IDs 200 to 299 are grass. IDs below 100 or from 300 up fall through to ALPHA.
            return FoliageType.GRASS;
        }
        
        // Default to alpha
        return FoliageType.ALPHA;
    }
    
    /**
     * Checks if foliage should be batched.
     * 
     * @param type The foliage type
     * @param currentBatchSize The current batch size
     * @return true if should be batched
     */
    public boolean shouldBatch(FoliageType type, int currentBatchSize) {
        if (!enabled) return false;
        
        // The limit is exclusive: with the default 256, batch sizes 0 to 255 are batched and 256
        // is not.
        if (currentBatchSize < maxBatchSize) {
            // Counts each call that returns true, so asking twice for one block counts it twice.
            batchedFoliage++;
            return true;
        }
        
        return false;
    }
    
    /**
     * Checks if foliage should use simplified geometry.
     * 
     * @param distance The distance to camera
     * @return true if simplified geometry should be used
     */
    public boolean shouldSimplify(float distance) {
        // Both the master switch and the distance flag must be on.
        if (!enabled || !enableDistanceSimplification) return false;
        
        if (distance > distanceSimplificationThreshold) {
            simplifiedFoliage++;
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the batching ratio.
     * 
     * @return Fraction of foliage that was batched
     */
    public float getBatchRatio() {
        // Returns 0 instead of dividing by zero when no blocks are recorded.
        if (totalFoliageBlocks == 0) return 0.0f;
        return (float) batchedFoliage / totalFoliageBlocks;
    }
    
    /**
     * Gets the simplification ratio.
     * 
     * @return Fraction of foliage that was simplified
     */
    public float getSimplificationRatio() {
        if (totalFoliageBlocks == 0) return 0.0f;
        return (float) simplifiedFoliage / totalFoliageBlocks;
    }
    
    /**
     * Sets the maximum batch size.
     * 
     * @param size Maximum batch size
     */
    public void setMaxBatchSize(int size) {
        // With 0 or a negative size, no batch size is below the limit, so shouldBatch returns
        // false.
        this.maxBatchSize = size;
    }
    
    /**
     * Sets the distance simplification threshold.
     * 
     * @param threshold Distance threshold
     */
    public void setDistanceSimplificationThreshold(float threshold) {
        // A negative threshold makes every distance of zero or more simplify.
        this.distanceSimplificationThreshold = threshold;
    }
    
    /**
     * Enables or disables distance simplification.
     * 
     * @param enabled true to enable
     */
    public void setDistanceSimplification(boolean enabled) {
        this.enableDistanceSimplification = enabled;
    }
    
    /**
     * Resets statistics counters.
     */
    public void resetStats() {
        totalFoliageBlocks = 0;
        batchedFoliage = 0;
        simplifiedFoliage = 0;
    }
    
    private void logStats() {
        float batchRatio = getBatchRatio() * 100;
        float simplifyRatio = getSimplificationRatio() * 100;
        
        log(String.format("Stats: total=%d, batched=%.1f%%, simplified=%.1f%%",
            totalFoliageBlocks, batchRatio, simplifyRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Foliage] " + message);
    }
}
