package net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling;

/**
 * SmoothGL V5: Main-thread Protection
 *
 * Detects slow frames and reduces background task load
 *
 * Features:
 * - Frame time monitoring
 * - Slow frame detection
 * - Automatic task reduction
 */
public class MainThreadProtection {

    private static MainThreadProtection instance;

    // Protection state
    private boolean enabled = false;
    private boolean debugMode = false;

    // Frame time tracking
    private float frameTimeThreshold = 20.0f; // 50 FPS target
    private int consecutiveSlowFrames = 0;
    private static final int SLOW_FRAME_LIMIT = 3;

    // Protection flags
    private boolean protectionActive = false;
    private float taskReductionFactor = 1.0f;

    // Statistics
    private long totalFrames = 0;
    private long slowFrames = 0;
    private long protectedFrames = 0;
    private long tasksReduced = 0;

    /**
     * Lazily creates the shared instance; later calls return the same object.
     */
    public static MainThreadProtection getInstance() {
        if (instance == null) {
            instance = new MainThreadProtection();
        }
        return instance;
    }

    /**
     * Enable main-thread protection
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Main-thread Protection enabled");
        }
    }

    /**
     * Disable main-thread protection
     */
    public void disable() {
        this.enabled = false;
        if (protectionActive) {
            deactivateProtection();
        }
        if (debugMode) {
            log("Main-thread Protection disabled");
        }
    }

    /**
     * Update frame time statistics
     *
     * @param frameTime Frame time in milliseconds
     */
    public void updateFrameTime(float frameTime) {
        // While disabled, frames are ignored. disable() ends any active protection, so the
        // shouldReduce queries return false while disabled.
        if (!enabled) {
            return;
        }

        totalFrames++;

        // Strictly greater: a frame of exactly the threshold (20 ms by default) counts as normal.
        if (frameTime > frameTimeThreshold) {
            consecutiveSlowFrames++;
            slowFrames++;

            // Example: frames of 25, 25 and 25 ms activate protection on the third. Every further
            // slow frame calls activateProtection() again, so protectedFrames counts slow frames
            // from the third in a row onward.
            if (consecutiveSlowFrames >= SLOW_FRAME_LIMIT) {
                activateProtection();
            }
        } else {
            // A single frame at or under the threshold clears the streak and ends protection at
            // once, with no recovery delay.
            consecutiveSlowFrames = 0;

            if (protectionActive && consecutiveSlowFrames == 0) {
                deactivateProtection();
            }
        }
    }

    /**
     * Activate protection mode
     * Reduces background task load
     */
    private void activateProtection() {
        // The factor only ever takes the values 1.0 and 0.5.
        protectionActive = true;
        taskReductionFactor = 0.5f; // Cut background tasks in half
        protectedFrames++;

        if (debugMode) {
            log("Protection ACTIVATED");
        }
    }

    /**
     * Deactivate protection mode
     * Restore normal task load
     */
    private void deactivateProtection() {
        protectionActive = false;
        taskReductionFactor = 1.0f;

        if (debugMode) {
            log("Protection DEACTIVATED");
        }
    }

    /**
     * Check if background tasks should be reduced
     *
     * @return true if protection is active
     */
    public boolean shouldReduceBackgroundTasks() {
        // All three shouldReduce queries and isProtectionActive() return this same flag.
        return protectionActive;
    }

    /**
     * Check if far chunk rebuilds should be reduced
     *
     * @return true if protection is active
     */
    public boolean shouldReduceFarChunkRebuilds() {
        return protectionActive;
    }

    /**
     * Check if particle updates should be reduced
     *
     * @return true if protection is active
     */
    public boolean shouldReduceParticleUpdates() {
        return protectionActive;
    }

    /**
     * Get task reduction factor
     *
     * @return 0.0 - 1.0 (multiply task budget by this)
     */
    public float getTaskReductionFactor() {
        return taskReductionFactor;
    }

    /**
     * Check if protection is currently active
     */
    public boolean isProtectionActive() {
        return protectionActive;
    }

    /**
     * Get slow frame ratio
     *
     * @return 0.0 - 1.0 (lower is better)
     */
    public float getSlowFrameRatio() {
        if (totalFrames == 0) {
            return 0.0f;
        }
        return (float) slowFrames / totalFrames;
    }

    /**
     * Get protected frame ratio
     *
     * @return 0.0 - 1.0 (lower is better)
     */
    public float getProtectedFrameRatio() {
        if (totalFrames == 0) {
            return 0.0f;
        }
        // Example: 10 frames containing a run of 5 slow ones give protectedFrames = 3, so the
        // ratio is 0.3.
        return (float) protectedFrames / totalFrames;
    }

    /**
     * Set frame time threshold
     *
     * @param threshold Frame time in milliseconds
     */
    public void setFrameTimeThreshold(float threshold) {
        // Applies from the next update; the current streak and protection state are kept.
        this.frameTimeThreshold = threshold;
    }

    /**
     * Reset statistics
     */
    public void resetStats() {
        // consecutiveSlowFrames and protectionActive are left unchanged, so an active protection
        // survives a stats reset.
        totalFrames = 0;
        slowFrames = 0;
        protectedFrames = 0;
        tasksReduced = 0;
    }

    /**
     * Log protection statistics
     */
    private void logStats() {
        float slowRatio = getSlowFrameRatio() * 100.0f;
        float protectedRatio = getProtectedFrameRatio() * 100.0f;

        log(String.format("Stats: total=%d, slow=%.1f%%, protected=%.1f%%, active=%s",
            totalFrames, slowRatio, protectedRatio, protectionActive));
    }

    /**
     * Log message with prefix
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Main-thread Protection] " + message);
    }
}
