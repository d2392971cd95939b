/*
 * Counts bytes allocated per frame and switches into a limit mode once the total stays above a
 * per-frame cap for several frames in a row; four query methods then all report that mode. Callers
 * must call beginFrame, then recordAllocation for each allocation, then endFrame, since beginFrame
 * clears the total and endFrame is the only place the total is compared with the cap. While
 * disabled every call is ignored and the queries return false, but the last mode is kept and
 * reappears on enable.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.memory;

public class AllocationRateLimiter {
    private static AllocationRateLimiter instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    private long currentFrameAllocation = 0;
    private long maxAllocationPerFrame = 16 * 1024 * 1024; // 16MB default
    /**
     * Counts frames in a row that ended above the cap; it resets to zero on the first frame at or
     * under it.
     */
    private int consecutiveOverLimitFrames = 0;
    private static final int MAX_OVER_LIMIT_FRAMES = 3;
    
    private boolean inLimitMode = false;
    
    public static AllocationRateLimiter getInstance() {
        if (instance == null) {
            instance = new AllocationRateLimiter();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("Allocation Rate Limiter enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("Allocation Rate Limiter disabled");
        }
    }
    
    public void beginFrame() {
        if (!enabled) {
            return;
        }
        
        currentFrameAllocation = 0;
    }
    
    public void endFrame() {
        if (!enabled) {
            return;
        }
        
        // Check if we over-allocated this frame
        if (currentFrameAllocation > maxAllocationPerFrame) {
            consecutiveOverLimitFrames++;
            
            // With the limit of 3, frames totalling 20, 18 and 17 MB against the 16 MB default
            // enter limit mode at the third endFrame; the counter keeps rising past 3 while the
            // overage lasts.
            if (consecutiveOverLimitFrames >= MAX_OVER_LIMIT_FRAMES) {
                inLimitMode = true;
                
                if (debugMode) {
                    log(String.format("Allocation limit mode activated: %d MB/frame",
                        currentFrameAllocation / 1024 / 1024));
                }
            }
        } else {
            // A single frame at or below the cap, including one exactly equal to it, leaves limit
            // mode at once, so leaving needs no run of good frames.
            consecutiveOverLimitFrames = 0;
            inLimitMode = false;
        }
    }
    
    public void recordAllocation(long bytes) {
        if (!enabled) {
            return;
        }
        
        currentFrameAllocation += bytes;
    }
    
    public boolean shouldDisableExpensiveRebuilds() {
        if (!enabled) {
            return false;
        }
        
        return inLimitMode;
    }
    
    public boolean shouldReduceTemporaryGeometry() {
        if (!enabled) {
            return false;
        }
        
        return inLimitMode;
    }
    
    public boolean shouldLowerUploadBatching() {
        if (!enabled) {
            return false;
        }
        
        return inLimitMode;
    }
    
    public boolean shouldSlowParticleUpdates() {
        if (!enabled) {
            return false;
        }
        
        return inLimitMode;
    }
    
    /**
     * Takes effect at the next endFrame; the current total is not rechecked here.
     */
    public void setMaxAllocationPerFrame(long bytes) {
        this.maxAllocationPerFrame = bytes;
    }
    
    public long getCurrentFrameAllocation() {
        return currentFrameAllocation;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Allocation Rate Limiter] " + message);
    }
}
