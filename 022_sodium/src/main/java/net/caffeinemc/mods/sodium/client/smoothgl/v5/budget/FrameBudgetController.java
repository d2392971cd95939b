package net.caffeinemc.mods.sodium.client.smoothgl.v5.budget;

import net.caffeinemc.mods.sodium.client.smoothgl.profiler.SmoothGLProfiler;

/**
 * Frame Budget Controller for SmoothGL V5
 * <p>
 * Mục đích: Giới hạn số operations mỗi frame
 */
public class FrameBudgetController
{
    /**
     * A process-wide singleton that caps meshing, upload and cache-update operations per frame.
     * The counts below never pass their limits, because each should* method refuses once a limit
     * is reached.
     */
    private static FrameBudgetController instance;
    private boolean enabled = false;
    private boolean debugMode = false;

    // Per-frame budgets
    private final int maxMeshingPerFrame = 8;
    private final int maxUploadPerFrame = 16;
    private final int maxCacheUpdatesPerFrame = 32;

    // Current frame usage
    private int currentMeshingCount = 0;
    private int currentUploadCount = 0;
    private int currentCacheUpdateCount = 0;

    // Statistics
    private long totalFrames = 0;
    private long budgetExceededFrames = 0;

    /**
     * Get current frame pressure from budget and actual frame time.
     * Returns 0.0 (no pressure) to 1.0 (maximum pressure).
     * <p>
     * Combines:
     * - Budget utilization (how many operations used this frame)
     * - Actual frame time (if available)
     */
    public float getFrameTimePressure()
    {
        // While disabled it reports no pressure, and the should* methods allow everything.
        if (!enabled)
        {
            return 0.0f;
        }

        // Calculate budget pressure (0-1 scale based on operations used)
        float meshingPressure = (float) currentMeshingCount / maxMeshingPerFrame;
        float uploadPressure = (float) currentUploadCount / maxUploadPerFrame;
        // Cache updates do not count toward pressure; the busier of meshing and uploads decides.
        // For example, 4 of 8 meshes and 12 of 16 uploads give 0.75.
        float budgetPressure = Math.max(meshingPressure, uploadPressure);

        // Try to get actual frame time from profiler
        SmoothGLProfiler profiler = SmoothGLProfiler.getInstance();

        // With no profiler or no positive average, only budget use counts.
        float frameTimePressure = 0.0f;
        if (profiler != null)
        {
            long avgFrameTimeNs = profiler.getAverageFrameTimeNs();
            if (avgFrameTimeNs > 0)
            {
                float frameTimeMs = avgFrameTimeNs / 1_000_000.0f;
                // Linear up to 10ms, ramps from 0.5 above 10ms, full pressure above 15ms
                if (frameTimeMs > 15.0f)
                {
                    frameTimePressure = 1.0f; // Critical
                } else if (frameTimeMs > 10.0f)
                {
                    // This joins the linear part at 10 ms (0.5) and reaches 1.0 at 15 ms. For
                    // example, 12 ms gives 0.7.
                    frameTimePressure = 0.5f + ((frameTimeMs - 10.0f) / 10.0f);
                } else
                {
                    // For example, 8 ms gives 0.4.
                    frameTimePressure = frameTimeMs / 20.0f;
                }
            }
        }

        // Return higher of budget pressure or frame time pressure
        return Math.max(budgetPressure, frameTimePressure);
    }

    public static FrameBudgetController getInstance()
    {
        if (instance == null)
        {
            instance = new FrameBudgetController();
        }
        return instance;
    }

    /**
     * Enable frame budget controller
     */
    public void enable()
    {
        this.enabled = true;

        if (debugMode)
        {
            log("Frame Budget Controller V5 enabled");
        }
    }

    /**
     * Disable frame budget controller
     */
    public void disable()
    {
        this.enabled = false;

        if (debugMode)
        {
            log("Frame Budget Controller V5 disabled");
        }
    }

    /**
     * Check if can do meshing this frame
     */
    public boolean shouldMesh()
    {
        if (!enabled)
        {
            return true;
        }

        // Reaching the limit returns false without counting, so the count never passes the limit.
        // Each allowed call uses one slot.
        if (currentMeshingCount >= maxMeshingPerFrame)
        {
            return false;
        }

        currentMeshingCount++;
        return true;
    }

    /**
     * Check if can do upload this frame
     */
    public boolean shouldUpload()
    {
        if (!enabled)
        {
            return true;
        }

        if (currentUploadCount >= maxUploadPerFrame)
        {
            return false;
        }

        currentUploadCount++;
        return true;
    }

    /**
     * Check if can do cache update this frame
     */
    public boolean shouldUpdateCache()
    {
        if (!enabled)
        {
            return true;
        }

        if (currentCacheUpdateCount >= maxCacheUpdatesPerFrame)
        {
            return false;
        }

        currentCacheUpdateCount++;
        return true;
    }

    /**
     * Reset frame counters
     */
    public void resetFrame()
    {
        // Each call counts as one frame for the statistics and for the every-60-frames log.
        totalFrames++;

        // Check if budget exceeded
        boolean exceeded = (currentMeshingCount > maxMeshingPerFrame) ||
                (currentUploadCount > maxUploadPerFrame) ||
                (currentCacheUpdateCount > maxCacheUpdatesPerFrame);

        if (exceeded)
        {
            budgetExceededFrames++;
        }

        // Reset counters
        currentMeshingCount = 0;
        currentUploadCount = 0;
        currentCacheUpdateCount = 0;

        // Log stats periodically
        if (debugMode && totalFrames % 60 == 0)
        {
            logStats();
        }
    }

    /**
     * Reset statistics
     */
    public void resetStats()
    {
        // Only the statistics are cleared; this frame's operation counts stay.
        totalFrames = 0;
        budgetExceededFrames = 0;
    }

    /**
     * Log current stats
     */
    private void logStats()
    {
        float exceededPercent = (totalFrames > 0) ? (float) budgetExceededFrames / totalFrames * 100 : 0;

        log(String.format("Stats: frames=%d, exceeded=%d (%.1f%%), meshing=%d/%d, uploads=%d/%d, cache=%d/%d",
                totalFrames, budgetExceededFrames, exceededPercent,
                currentMeshingCount, maxMeshingPerFrame,
                currentUploadCount, maxUploadPerFrame,
                currentCacheUpdateCount, maxCacheUpdatesPerFrame));
    }

    private void log(String message)
    {
        System.out.println("[SmoothGL V5 Frame Budget] " + message);
    }
}
