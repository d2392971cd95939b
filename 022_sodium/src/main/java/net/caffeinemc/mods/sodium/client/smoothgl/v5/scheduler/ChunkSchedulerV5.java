package net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduler;

/**
 * SmoothGL V5: Adaptive Chunk Scheduler
 *
 * Smart chunk update scheduling with priority-based throttling
 *
 * Features:
 * - Priority-based scheduling
 * - FPS-adaptive throttling
 * - Distance-based culling
 * - Frame budget enforcement
 */
public class ChunkSchedulerV5 {

    private static ChunkSchedulerV5 instance;

    // Scheduler state
    private boolean enabled = false;
    private boolean debugMode = false;

    // Throttling parameters
    private int maxRebuildsPerFrame = 8;
    private int currentFrameRebuilds = 0;
    private float priorityScale = 1.0f;

    // Frame tracking
    private long lastFrameTime = 0;
    private float currentFPS = 60.0f;
    private long totalRebuilds = 0;
    private long throttledRebuilds = 0;
    private long totalFrames = 0;

    /**
     * Lazily creates the shared instance on first call; every later call returns that same object.
     */
    public static ChunkSchedulerV5 getInstance() {
        if (instance == null) {
            instance = new ChunkSchedulerV5();
        }
        return instance;
    }

    /**
     * Enable chunk scheduling
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Chunk Scheduler V5 enabled");
        }
    }

    /**
     * Disable chunk scheduling
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Chunk Scheduler V5 disabled");
        }
    }

    /**
     * Check if chunk should be rebuilt this frame
     *
     * @param chunkId Unique chunk identifier
     * @param distance Distance from camera
     * @param priority Chunk priority (0.0 - 1.0)
     * @return true if chunk should be rebuilt, false if throttled
     */
    public boolean shouldRebuild(long chunkId, float distance, float priority) {
        if (!enabled) {
            return true; // No scheduling, allow all
        }

        totalRebuilds++;

        // Check frame budget
        if (currentFrameRebuilds >= maxRebuildsPerFrame) {
            // The budget check runs before the priority and distance checks, so once this frame's
            // quota is spent even near, high-priority chunks are refused until resetFrame() is
            // called.
            throttledRebuilds++;
            return false;
        }

        // Apply priority scaling
        float scaledPriority = priority * priorityScale;

        // Distance-based culling for low priority chunks
        if (distance > 64.0f && scaledPriority < 0.5f) {
            // Example: below 30 FPS the scale is 0.5, so any chunk farther than 64 with priority
            // under 1.0 is refused. At 60 FPS or more, only priority under 0.5 is refused. A
            // distance of exactly 64 always passes this check.
            throttledRebuilds++;
            return false;
        }

        // Only accepted rebuilds use up the frame budget; throttled requests do not.
        currentFrameRebuilds++;
        return true;
    }

    /**
     * Update priority scaling based on FPS
     * Lower FPS = reduce background work
     *
     * @param fps Current frames per second
     */
    public void updatePriorityScaling(float fps) {
        // While disabled, the FPS is ignored and the scale and budget keep their last values.
        if (!enabled) {
            return;
        }

        this.currentFPS = fps;

        // Scale priorities based on FPS
        if (fps < 30) {
            // Band edges are exclusive on the upper side, so exactly 30 FPS gets 0.7 and 6. Each
            // call overwrites any budget set through setMaxRebuildsPerFrame().
            priorityScale = 0.5f; // 50% reduction for very low FPS
            maxRebuildsPerFrame = 4;
        } else if (fps < 45) {
            priorityScale = 0.7f; // 30% reduction for low FPS
            maxRebuildsPerFrame = 6;
        } else if (fps < 60) {
            priorityScale = 0.9f; // 10% reduction for medium FPS
            maxRebuildsPerFrame = 8;
        } else {
            priorityScale = 1.0f; // No scaling for good FPS
            maxRebuildsPerFrame = 12;
        }

        // totalFrames advances only in resetFrame(), so this logs whenever the frame count is a
        // multiple of 60, including 0.
        if (debugMode && totalFrames % 60 == 0) {
            logStats();
        }
    }

    /**
     * Reset per-frame counters
     */
    public void resetFrame() {
        // Call this once per frame. Without it the rebuild count stays at the cap and every later
        // request is refused.
        currentFrameRebuilds = 0;
        totalFrames++;
    }

    /**
     * Set maximum rebuilds per frame
     * Lower values = better frame pacing
     */
    public void setMaxRebuildsPerFrame(int count) {
        // Not range-checked: 0 or a negative value refuses every request while enabled. The next
        // updatePriorityScaling() call replaces it.
        this.maxRebuildsPerFrame = count;
        if (debugMode) {
            log("Max rebuilds per frame set to " + count);
        }
    }

    /**
     * Reset statistics
     */
    public void resetStats() {
        totalRebuilds = 0;
        throttledRebuilds = 0;
        totalFrames = 0;
    }

    /**
     * Log scheduler statistics
     */
    private void logStats() {
        // Example: 25 throttled out of 100 gives 25.0%. With no requests yet it reports 0 instead
        // of dividing by zero.
        float throttleRate = totalRebuilds > 0 ? (float) throttledRebuilds / totalRebuilds * 100.0f : 0.0f;
        log(String.format("Stats: total=%d, throttled=%d (%.1f%%), fps=%.1f, scale=%.2f",
            totalRebuilds, throttledRebuilds, throttleRate, currentFPS, priorityScale));
    }

    /**
     * Log message with prefix
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Scheduler] " + message);
    }
}
