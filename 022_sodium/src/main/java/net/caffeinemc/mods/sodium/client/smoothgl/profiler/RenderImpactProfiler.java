/*
 * Measures frame timing and the cost of chunk rebuilds and upload stalls. startFrame stamps the
 * start and clears the per-frame durations, the record calls add to them, and endFrame pushes the
 * frame time into a 60-slot window, folds the per-frame durations into running totals and passes
 * that frame's FPS to StabilityLayer. FPS and the variance figure come from the window. Decision
 * impact compares the windowed FPS when recordDecision runs with the first later value that
 * updatePostDecisionFPS captures. getStats copies every reading into a ProfilerStats snapshot.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.profiler;

import net.caffeinemc.mods.sodium.client.smoothgl.controller.SmoothGLController;
import net.caffeinemc.mods.sodium.client.smoothgl.stability.StabilityLayer;

public class RenderImpactProfiler {
    private static RenderImpactProfiler instance;
    
    /**
     * Every read divides by the full window size, so unfilled slots count as zero: after 30 frames
     * of 16 ms the sum is 480, the average is 8 ms and the FPS is 125.
     */
    private static final int VARIANCE_WINDOW_SIZE = 60;
    private final float[] frameTimeWindow = new float[VARIANCE_WINDOW_SIZE];
    private int frameTimeIndex = 0;
    /**
     * Kept equal to the sum of the window, so the average needs no loop.
     */
    private float frameTimeSum = 0;
    
    private long totalChunkRebuildTimeNs = 0;
    private long totalUploadStallTimeNs = 0;
    private int chunkRebuildCount = 0;
    private int uploadStallCount = 0;
    
    private long lastDecisionTime = 0;
    private SmoothGLController.RenderMode lastDecisionMode = SmoothGLController.RenderMode.SODIUM_DEFAULT;
    private float fpsBeforeDecision = 0.0f;
    private float fpsAfterDecision = 0.0f;
    
    /**
     * Zero marks that no frame has started yet; reset restores it.
     */
    private long currentFrameStartTime = 0;
    private long currentChunkRebuildTime = 0;
    private long currentUploadStallTime = 0;
    
    public static RenderImpactProfiler getInstance() {
        if (instance == null) {
            instance = new RenderImpactProfiler();
        }
        return instance;
    }
    
    public void startFrame(long currentTime) {
        currentFrameStartTime = currentTime;
        currentChunkRebuildTime = 0;
        currentUploadStallTime = 0;
    }
    
    public void endFrame(long currentTime) {
        // Before the first startFrame there is no frame to measure.
        if (currentFrameStartTime == 0) return;
        float frameTimeMs = (currentTime - currentFrameStartTime) / 1_000_000.0f;
        
        // Subtracting the outgoing slot before overwriting it keeps frameTimeSum equal to the
        // window's sum.
        frameTimeSum -= frameTimeWindow[frameTimeIndex];
        frameTimeWindow[frameTimeIndex] = frameTimeMs;
        frameTimeSum += frameTimeMs;
        frameTimeIndex = (frameTimeIndex + 1) % VARIANCE_WINDOW_SIZE;
        
        totalChunkRebuildTimeNs += currentChunkRebuildTime;
        totalUploadStallTimeNs += currentUploadStallTime;
        
        // Frames of 0.001 ms or less report 0 FPS instead of dividing by a near-zero value.
        float currentFPS = frameTimeMs > 0.001f ? 1000.0f / frameTimeMs : 0.0f;
        StabilityLayer.getInstance().updateFPS(currentFPS);
    }
    
    public void recordChunkRebuild(long durationNs) {
        currentChunkRebuildTime += durationNs;
        // The count rises once per call, not per frame, so the averages are per rebuild.
        chunkRebuildCount++;
    }
    
    public void recordUploadStall(long durationNs) {
        currentUploadStallTime += durationNs;
        uploadStallCount++;
    }
    
    public void recordDecision(SmoothGLController.RenderMode mode, long currentTime) {
        lastDecisionTime = currentTime;
        lastDecisionMode = mode;
        // Clearing the after value lets the next updatePostDecisionFPS call capture it.
        fpsBeforeDecision = getCurrentFPS();
        fpsAfterDecision = 0.0f;
    }
    
    public void updatePostDecisionFPS() {
        // Only the first nonzero reading after a decision is kept; while getCurrentFPS still
        // returns 0, later calls try again.
        if (fpsAfterDecision == 0.0f) {
            fpsAfterDecision = getCurrentFPS();
        }
    }
    
    public float getCurrentFPS() {
        float avgFrameTimeMs = frameTimeSum / VARIANCE_WINDOW_SIZE;
        if (avgFrameTimeMs <= 0.001f) {
            return 0.0f;
        }
        return 1000.0f / avgFrameTimeMs;
    }
    
    /**
     * Returns the standard deviation divided by the mean, a unitless ratio, so a window of
     * identical frame times gives 0.
     */
    public float getFrameTimeVariance() {
        float avgFrameTimeMs = frameTimeSum / VARIANCE_WINDOW_SIZE;
        if (avgFrameTimeMs <= 0.001f) {
            return 0.0f;
        }
        
        float varianceSum = 0.0f;
        for (int i = 0; i < VARIANCE_WINDOW_SIZE; i++) {
            float diff = frameTimeWindow[i] - avgFrameTimeMs;
            varianceSum += diff * diff;
        }
        
        float variance = varianceSum / VARIANCE_WINDOW_SIZE;
        float stdDev = (float)Math.sqrt(variance);
        return stdDev / avgFrameTimeMs;
    }
    
    public float getAvgChunkRebuildTimeMs() {
        if (chunkRebuildCount == 0) return 0.0f;
        // The nanosecond totals are divided as integers first, so 5,000,001 ns over 2 rebuilds
        // gives 2,500,000 ns, shown as 2.5 ms.
        return (totalChunkRebuildTimeNs / chunkRebuildCount) / 1_000_000.0f;
    }
    
    public float getAvgUploadStallTimeMs() {
        if (uploadStallCount == 0) return 0.0f;
        return (totalUploadStallTimeNs / uploadStallCount) / 1_000_000.0f;
    }
    
    public float getDecisionImpact() {
        // Returns zero until both FPS samples exist, which the HUD uses to hide its impact line.
        if (fpsBeforeDecision <= 0.001f || fpsAfterDecision <= 0.001f) {
            return 0.0f;
        }
        return fpsAfterDecision - fpsBeforeDecision;
    }
    
    public SmoothGLController.RenderMode getLastDecisionMode() {
        return lastDecisionMode;
    }
    
    public void reset() {
        for (int i = 0; i < VARIANCE_WINDOW_SIZE; i++) {
            frameTimeWindow[i] = 0;
        }
        frameTimeIndex = 0;
        frameTimeSum = 0;
        
        totalChunkRebuildTimeNs = 0;
        totalUploadStallTimeNs = 0;
        chunkRebuildCount = 0;
        uploadStallCount = 0;
        
        lastDecisionTime = 0;
        lastDecisionMode = SmoothGLController.RenderMode.SODIUM_DEFAULT;
        fpsBeforeDecision = 0.0f;
        fpsAfterDecision = 0.0f;
        currentFrameStartTime = 0;
    }
    
    public ProfilerStats getStats() {
        return new ProfilerStats(
            getCurrentFPS(),
            getFrameTimeVariance(),
            getAvgChunkRebuildTimeMs(),
            getAvgUploadStallTimeMs(),
            getDecisionImpact(),
            getLastDecisionMode()
        );
    }
    
    /**
     * Immutable snapshot of the profiler's readings at the moment getStats ran.
     */
    public static class ProfilerStats {
        public final float currentFPS;
        public final float frameTimeVariance;
        public final float avgChunkRebuildTimeMs;
        public final float avgUploadStallTimeMs;
        public final float decisionImpact;
        public final SmoothGLController.RenderMode lastDecisionMode;
        
        public ProfilerStats(float currentFPS, float frameTimeVariance, 
                           float avgChunkRebuildTimeMs, float avgUploadStallTimeMs,
                           float decisionImpact, SmoothGLController.RenderMode lastDecisionMode) {
            this.currentFPS = currentFPS;
            this.frameTimeVariance = frameTimeVariance;
            this.avgChunkRebuildTimeMs = avgChunkRebuildTimeMs;
            this.avgUploadStallTimeMs = avgUploadStallTimeMs;
            this.decisionImpact = decisionImpact;
            this.lastDecisionMode = lastDecisionMode;
        }
    }
}
