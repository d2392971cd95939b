package net.caffeinemc.mods.sodium.client.smoothgl.v5.decision;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.smoothgl.v5.budget.FrameBudgetController;

/**
 * Decision Engine V5 - Simplified
 * <p>
 * Chức năng:
 * - shouldRebuild(chunkId, distance, priority)
 * - shouldUpload(chunkId, uploadSize)
 * - updateParameters(fps)
 */
public class SmoothGLDecisionEngine
{
    private static SmoothGLDecisionEngine instance;
    private boolean enabled = false;
    private boolean debugMode = false;

    // Simplified thresholds
    private int maxRebuildsPerFrame = 8;
    private int currentFrameRebuilds = 0;
    private long totalRebuilds = 0;

    // FPS tracking
    private float currentFPS = 60.0f;

    // Simplified priority scaling
    private float priorityScale = 1.0f;

    // Frame budget tracking
    private FrameBudgetController frameBudget = FrameBudgetController.getInstance();

    // Frame deduplication cache
    private Map<Long, Boolean> frameDecisions = new HashMap<>();

    public static SmoothGLDecisionEngine getInstance()
    {
        if (instance == null)
        {
            instance = new SmoothGLDecisionEngine();
        }
        return instance;
    }

    /**
     * Enable decision engine
     */
    public void enable()
    {
        this.enabled = true;

        if (debugMode)
        {
            log("Decision Engine V5 Simplified enabled");
        }
    }

    /**
     * Disable decision engine
     */
    public void disable()
    {
        this.enabled = false;

        if (debugMode)
        {
            log("Decision Engine V5 Simplified disabled");
        }
    }

    /**
     * Check if chunk section should rebuild this frame
     *
     * @param chunkId   Chunk ID
     * @param distance  Distance from camera
     * @param priority  Base priority
     * @return true if should rebuild
     */
    public boolean shouldRebuild(long chunkId, float distance, float priority)
    {
        if (!enabled)
        {
            return true; // No throttling when disabled
        }

        // Check deduplication cache first
        if (frameDecisions.containsKey(chunkId))
        {
            // Repeated calls for the same chunk within a frame get the first answer and use no
            // more budget, until resetFrame clears the map.
            return frameDecisions.get(chunkId);
        }

        // Check per-engine budget
        if (currentFrameRebuilds >= maxRebuildsPerFrame)
        {
            frameDecisions.put(chunkId, false);
            return false;
        }

        // Apply priority scaling
        float scaledPriority = priority * priorityScale;

        // Simple threshold check
        if (scaledPriority < 0.5f)
        {
            // The required priority rises as FPS drops. At scale 0.5, a priority needs at least
            // 1.0. At scale 0.7, priority 0.7 gives 0.49 and is refused.
            frameDecisions.put(chunkId, false);
            return false;
        }

        // Check global budget last, so only an accepted rebuild takes a meshing slot
        if (!frameBudget.shouldMesh())
        {
            // A refusal is remembered for the rest of the frame, like an acceptance.
            frameDecisions.put(chunkId, false);
            return false;
        }

        // Accept rebuild
        currentFrameRebuilds++;
        totalRebuilds++;
        frameDecisions.put(chunkId, true);

        return true;
    }

    /**
     * Check if chunk should upload this frame
     *
     * @param chunkId    Chunk ID
     * @param uploadSize Upload size in bytes
     * @return true if should upload
     */
    public boolean shouldUpload(long chunkId, int uploadSize)
    {
        if (!enabled)
        {
            return true; // No throttling when disabled
        }

        // Check global budget first
        if (!frameBudget.shouldUpload())
        {
            // chunkId and uploadSize are not used; only the global upload budget decides.
            return false;
        }

        return true;
    }

    /**
     * Update parameters based on FPS
     *
     * @param fps        Current FPS
     */
    public void updateParameters(float fps)
    {
        // While disabled, the FPS and scale keep their last values.
        if (!enabled)
        {
            return;
        }

        this.currentFPS = fps;

        // Simple priority scaling based on FPS only
        if (fps < 30)
        {
            priorityScale = 0.5f; // Reduce priority by 50%
        } else if (fps < 45)
        {
            priorityScale = 0.7f; // Reduce priority by 30%
        } else if (fps < 60)
        {
            priorityScale = 0.9f; // Reduce priority by 10%
        } else
        {
            priorityScale = 1.0f; // Full priority
        }

        // This is also true when totalRebuilds is 0, and it repeats on every call until the count
        // changes.
        if (debugMode && totalRebuilds % 100 == 0)
        {
            logStats();
        }
    }

    /**
     * Reset frame rebuild counter
     */
    public void resetFrame()
    {
        // Clear frame decision cache
        frameDecisions.clear();

        // Reset frame budget
        frameBudget.resetFrame();

        // The shared FrameBudgetController was reset just above. Calling its resetFrame again in
        // the same frame would count the frame twice.
        currentFrameRebuilds = 0;
    }

    /**
     * Set max rebuilds per frame
     */
    public void setMaxRebuildsPerFrame(int max)
    {
        // There is no bounds check. A value of 0 or less refuses every rebuild not already decided
        // this frame.
        this.maxRebuildsPerFrame = max;
    }

    /**
     * Get total rebuild count
     */
    public long getTotalRebuilds()
    {
        return totalRebuilds;
    }

    /**
     * Reset statistics
     */
    public void resetStats()
    {
        // This leaves the per-frame count and the shared budget's statistics unchanged.
        totalRebuilds = 0;
    }

    /**
     * Log current stats
     */
    private void logStats()
    {
        log(String.format("Stats: total=%d, fps=%.1f, scale=%.2f, frame=%d/%d",
                totalRebuilds,
                currentFPS,
                priorityScale,
                currentFrameRebuilds,
                maxRebuildsPerFrame));
    }

    private void log(String message)
    {
        System.out.println("[SmoothGL V5 Decision Engine] " + message);
    }
}
