package net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore;

/**
 * SmoothGL Feature: GPU Stall Reduction
 * 
 * Detects sustained slow frames and signals that uploads should be reduced.
 * 
 * Key features:
 * - GPU stall detection and mitigation
 * - Adaptive upload throttling
 */
public class GPUStallReduction {
    private static GPUStallReduction instance;
    
    // State management
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // GPU stall reduction parameters
    private float frameTimeThreshold = 20.0f; // ms
    private int consecutiveSlowFrames = 0;
    private static final int SLOW_FRAME_LIMIT = 3;
    
    // Mitigation state
    private boolean stallMitigationActive = false;
    private float uploadReductionFactor = 1.0f; // No reduction by default
    
    // Performance tracking
    private long totalFrames = 0;
    private long stalledFrames = 0;
    private long mitigatedStalls = 0;
    
    /**
     * Get the singleton instance of GPUStallReduction
     */
    public static GPUStallReduction getInstance() {
        if (instance == null) {
            instance = new GPUStallReduction();
        }
        return instance;
    }
    
    /**
     * Enable GPU Stall Reduction
     */
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("GPU Stall Reduction enabled");
        }
    }
    
    /**
     * Disable GPU Stall Reduction
     */
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("GPU Stall Reduction disabled");
        }
    }
    
    /**
     * Monitor frame time and detect stalls
     */
    public void updateFrameTime(float frameTimeMs) {
        // While disabled, frames are neither counted nor judged, and any active mitigation stays
        // as it was.
        if (!enabled) return;
        
        totalFrames++;
        
        if (frameTimeMs > frameTimeThreshold) {
            consecutiveSlowFrames++;
            stalledFrames++;
            
            // If we're seeing consistent slow frames, activate stall mitigation
            if (consecutiveSlowFrames >= SLOW_FRAME_LIMIT) {
                activateStallMitigation();
            }
        } else {
            // One fast frame both clears the streak and ends mitigation. After this reset the
            // counter is zero, so only stallMitigationActive decides.
            consecutiveSlowFrames = 0;
            
            // A fast frame ends stall mitigation
            if (stallMitigationActive && consecutiveSlowFrames == 0) {
                deactivateStallMitigation();
            }
        }
    }
    
    /**
     * Activate GPU stall mitigation
     */
    private void activateStallMitigation() {
        stallMitigationActive = true;
        // The factor only ever takes 0.5 here or 1.0 on deactivation.
        uploadReductionFactor = 0.5f; // Reduce uploads by 50%
        mitigatedStalls++;
        
        if (debugMode) {
            log("Stall mitigation ACTIVATED");
        }
    }
    
    /**
     * Deactivate GPU stall mitigation
     */
    private void deactivateStallMitigation() {
        stallMitigationActive = false;
        uploadReductionFactor = 1.0f; // Restore full upload capacity
        
        if (debugMode) {
            log("Stall mitigation DEACTIVATED");
        }
    }
    
    /**
     * Check if upload throttling should be applied
     */
    public boolean shouldReduceUploads() {
        return stallMitigationActive;
    }
    
    /**
     * Get current upload reduction factor
     */
    public float getUploadReductionFactor() {
        return uploadReductionFactor;
    }
    
    /**
     * Check if stall mitigation is active
     */
    public boolean isStallMitigationActive() {
        return stallMitigationActive;
    }
    
    /**
     * Get stall ratio
     */
    public float getStallRatio() {
        if (totalFrames == 0) return 0.0f;
        return (float) stalledFrames / totalFrames;
    }
    
    /**
     * Get mitigation effectiveness ratio
     */
    public float getMitigationRatio() {
        if (stalledFrames == 0) return 0.0f;
        // Each mitigatedStalls increment comes with a stalledFrames increment, so this stays
        // within 0 to 1. Five slow frames in a row give 3 / 5 = 0.6.
        return (float) mitigatedStalls / stalledFrames;
    }
    
    /**
     * Set frame time threshold for stall detection
     */
    public void setFrameTimeThreshold(float thresholdMs) {
        // Applies from the next updateFrameTime call, and a streak already in progress keeps its
        // count.
        this.frameTimeThreshold = thresholdMs;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // Leaves the streak counter and the mitigation state untouched.
        totalFrames = 0;
        stalledFrames = 0;
        mitigatedStalls = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        float stallRatio = getStallRatio() * 100.0f;
        float mitigationRatio = getMitigationRatio() * 100.0f;
        log(String.format("Stats: total=%d, stalled=%.1f%%, mitigated=%.1f%%, active=%s",
              totalFrames, stallRatio, mitigationRatio, stallMitigationActive));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 GPU Stall Reduction] " + message);
    }
}
