package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * Feedback Loop (learning-lite)
 * 
 * A learning-lite system that adapts adjustment factors based on frame results.
 * If frame time is consistently bad, the factors are lowered.
 * If frame time is consistently good, they are raised again.
 */
public class FeedbackLoop {
    private static FeedbackLoop instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Feedback metrics
    public static class FeedbackMetrics {
        float frameTimeMs;
        /**
         * Default target until the first processFrameResult. reset does not restore it.
         */
        float targetFrameTimeMs = 16.67f;
        float frameTimeError;
        boolean frameTimeOk;
        long consecutiveGoodFrames = 0;
        long consecutiveBadFrames = 0;
        
        void reset() {
            frameTimeMs = 0;
            frameTimeError = 0;
            frameTimeOk = false;
            consecutiveGoodFrames = 0;
            consecutiveBadFrames = 0;
        }
    }
    
    private FeedbackMetrics currentMetrics = new FeedbackMetrics();
    
    // Adaptive weights
    private float particleAdjustment = 1.0f;
    private float uploadAdjustment = 1.0f;
    private float foliageAdjustment = 1.0f;
    private float transparencyAdjustment = 1.0f;

    public static FeedbackLoop getInstance() {
        if (instance == null) {
            instance = new FeedbackLoop();
        }
        return instance;
    }

    /**
     * Enable Feedback Loop.
     */
    public void enable() {
        this.enabled = true;
        currentMetrics.reset();
        
        if (debugMode) {
            log("V5 Feedback Loop enabled (learning-lite adaptation)");
        }
    }

    /**
     * Disable Feedback Loop.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V5 Feedback Loop disabled");
        }
    }

    /**
     * Process frame result and adapt.
     */
    public void processFrameResult(float frameTimeMs, float targetFrameTimeMs) {
        if (!enabled) return;
        
        currentMetrics.frameTimeMs = frameTimeMs;
        currentMetrics.targetFrameTimeMs = targetFrameTimeMs;
        // A positive error means the frame ran over target. For example, 20 ms against 16.67 ms
        // gives 3.33.
        currentMetrics.frameTimeError = frameTimeMs - targetFrameTimeMs;
        // A frame exactly on target counts as good.
        currentMetrics.frameTimeOk = frameTimeMs <= targetFrameTimeMs;
        
        // The two streaks exclude each other, because extending one always clears the other.
        if (currentMetrics.frameTimeOk) {
            currentMetrics.consecutiveGoodFrames++;
            currentMetrics.consecutiveBadFrames = 0;
        } else {
            currentMetrics.consecutiveBadFrames++;
            currentMetrics.consecutiveGoodFrames = 0;
        }
        
        // Adapt based on feedback
        adjustTable();
    }

    /**
     * Adjust factors based on feedback.
     */
    private void adjustTable() {
        // If frame time is consistently bad, reduce quality
        if (currentMetrics.consecutiveBadFrames > 10) {
            // Fires on the 11th bad frame in a row. Clearing the streak means the next cut needs
            // another 11, so the factors fall 10% per 11 bad frames: 1.0, 0.9, 0.81, and so on.
            particleAdjustment *= 0.9f;
            uploadAdjustment *= 0.9f;
            foliageAdjustment *= 0.9f;
            transparencyAdjustment *= 0.9f;
            currentMetrics.consecutiveBadFrames = 0;
        }
        
        // If frame time is consistently good, restore quality
        if (currentMetrics.consecutiveGoodFrames > 30) {
            // Fires on the 31st good frame in a row and raises each factor by 5% up to a cap of
            // 1.5. For example, 1.0 becomes 1.05, then 1.1025.
            particleAdjustment = Math.min(particleAdjustment * 1.05f, 1.5f);
            uploadAdjustment = Math.min(uploadAdjustment * 1.05f, 1.5f);
            foliageAdjustment = Math.min(foliageAdjustment * 1.05f, 1.5f);
            transparencyAdjustment = Math.min(transparencyAdjustment * 1.05f, 1.5f);
            currentMetrics.consecutiveGoodFrames = 0;
        }
        
        // Clamp adjustments to reasonable range
        particleAdjustment = Math.max(0.5f, Math.min(particleAdjustment, 2.0f));
        // Keeps each factor within 0.5 to 2.0. Growth stops at 1.5, so only the 0.5 floor limits
        // values reached through feedback.
        uploadAdjustment = Math.max(0.5f, Math.min(uploadAdjustment, 2.0f));
        foliageAdjustment = Math.max(0.5f, Math.min(foliageAdjustment, 2.0f));
        transparencyAdjustment = Math.max(0.5f, Math.min(transparencyAdjustment, 2.0f));
    }

    /**
     * Get particle adjustment.
     */
    public float getParticleAdjustment() {
        return particleAdjustment;
    }

    /**
     * Get upload adjustment.
     */
    public float getUploadAdjustment() {
        return uploadAdjustment;
    }

    /**
     * Get foliage adjustment.
     */
    public float getFoliageAdjustment() {
        return foliageAdjustment;
    }

    /**
     * Get transparency adjustment.
     */
    public float getTransparencyAdjustment() {
        return transparencyAdjustment;
    }

    /**
     * Get current metrics.
     */
    public FeedbackMetrics getCurrentMetrics() {
        // Returns the live metrics object, which each processed frame updates.
        return currentMetrics;
    }

    /**
     * Reset adjustments.
     */
    public void reset() {
        // Also clears both streaks and the last frame values.
        particleAdjustment = 1.0f;
        uploadAdjustment = 1.0f;
        foliageAdjustment = 1.0f;
        transparencyAdjustment = 1.0f;
        currentMetrics.reset();
    }

    private void log(String message) {
        System.out.println("[SmoothGL V5 Feedback Loop] " + message);
    }
}
