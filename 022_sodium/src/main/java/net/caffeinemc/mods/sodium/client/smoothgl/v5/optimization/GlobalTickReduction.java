package net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization;

/**
 * Global Tick Reduction - V5 Optimization
 * Single global tick system
 * Time-division updates
 * Eliminates multiple timers
 */
public class GlobalTickReduction {
    
    private static GlobalTickReduction instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Time-division frame counter
    private int currentFrame = 0;
    
    // Update intervals (in frames)
    private static final int PARTICLE_UPDATE_INTERVAL = 1;
    private static final int NEAR_FOLIAGE_UPDATE_INTERVAL = 1;
    /**
     * Far foliage updates on frames 4, 8, 12 and so on. At frame 0, before the first beginFrame or
     * after resetFrame, every check returns true.
     */
    private static final int FAR_FOLIAGE_UPDATE_INTERVAL = 4;
    private static final int DEBUG_UPDATE_INTERVAL = 20;
    private static final int STATS_UPDATE_INTERVAL = 60;
    private static final int CACHE_UPDATE_INTERVAL = 2;
    private static final int CHUNK_UPDATE_INTERVAL = 1;
    
    public static GlobalTickReduction getInstance() {
        if (instance == null) {
            instance = new GlobalTickReduction();
        }
        return instance;
    }
    
    /**
     * Enable Global Tick Reduction
     */
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Global Tick Reduction enabled");
        }
    }
    
    /**
     * Disable Global Tick Reduction
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Global Tick Reduction disabled");
        }
    }
    
    /**
     * Begin new frame
     * Increment frame counter
     */
    public void beginFrame() {
        currentFrame++;
    }
    
    /**
     * Check if particles should update
     */
    public boolean shouldUpdateParticles() {
        if (!enabled) {
            // When disabled, every check returns true, so callers update on every frame regardless
            // of interval.
            return true;  // Always update when disabled
        }
        return (currentFrame % PARTICLE_UPDATE_INTERVAL) == 0;
    }
    
    /**
     * Check if near foliage should update
     */
    public boolean shouldUpdateNearFoliage() {
        if (!enabled) {
            return true;
        }
        return (currentFrame % NEAR_FOLIAGE_UPDATE_INTERVAL) == 0;
    }
    
    /**
     * Check if far foliage should update
     */
    public boolean shouldUpdateFarFoliage() {
        if (!enabled) {
            return true;
        }
        return (currentFrame % FAR_FOLIAGE_UPDATE_INTERVAL) == 0;
    }
    
    /**
     * Check if debug should update
     */
    public boolean shouldUpdateDebug() {
        if (!enabled) {
            return true;
        }
        return (currentFrame % DEBUG_UPDATE_INTERVAL) == 0;
    }
    
    /**
     * Check if stats should update
     */
    public boolean shouldUpdateStats() {
        if (!enabled) {
            return true;
        }
        return (currentFrame % STATS_UPDATE_INTERVAL) == 0;
    }
    
    /**
     * Check if cache should update
     */
    public boolean shouldUpdateCache() {
        if (!enabled) {
            return true;
        }
        return (currentFrame % CACHE_UPDATE_INTERVAL) == 0;
    }
    
    /**
     * Check if chunk rebuild should update
     */
    public boolean shouldUpdateChunk() {
        if (!enabled) {
            return true;
        }
        return (currentFrame % CHUNK_UPDATE_INTERVAL) == 0;
    }
    
    /**
     * Get current frame number
     */
    public int getCurrentFrame() {
        return currentFrame;
    }
    
    /**
     * Reset frame counter
     */
    public void resetFrame() {
        // Right after a reset, every check returns true until the next beginFrame.
        currentFrame = 0;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Global Tick Reduction] " + message);
    }
}
