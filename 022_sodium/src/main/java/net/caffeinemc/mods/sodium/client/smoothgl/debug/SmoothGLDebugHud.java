/*
 * Gathers readouts from the frame profiler, the render impact profiler, the stability layer and
 * the L3 cache, each reached through its static accessor, and formats them as HUD text lines. The
 * upload ring and the rebuild debouncer are injected through setters instead, and until each is
 * set its line is left out. getDebugStrings builds the full multi-line block on every call, while
 * getCompactDebugString gives a one-line summary taken from the frame profiler alone.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.debug;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.smoothgl.cache.L3Cache;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.RenderImpactProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.SmoothGLProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.scheduler.RebuildDebouncer;
import net.caffeinemc.mods.sodium.client.smoothgl.stability.StabilityLayer;
import net.caffeinemc.mods.sodium.client.smoothgl.upload.SmoothGLUploadRing;

public class SmoothGLDebugHud {
    /**
     * Shared instance, created by the first getInstance call and reused afterwards.
     */
    private static SmoothGLDebugHud instance;
    
    /**
     * Both stay null until their setter runs; getDebugStrings checks each for null and skips its
     * line while it is unset.
     */
    private SmoothGLUploadRing uploadRing;
    private RebuildDebouncer rebuildDebouncer;
    
    public static SmoothGLDebugHud getInstance() {
        if (instance == null) {
            instance = new SmoothGLDebugHud();
        }
        return instance;
    }
    
    public void setUploadRing(SmoothGLUploadRing uploadRing) {
        this.uploadRing = uploadRing;
    }
    
    public void setRebuildDebouncer(RebuildDebouncer rebuildDebouncer) {
        this.rebuildDebouncer = rebuildDebouncer;
    }
    
    /**
     * Builds a fresh list on each call, so nothing carries over between frames; the first entry is
     * an empty string, which gives a blank row before the heading.
     */
    public List<String> getDebugStrings() {
        List<String> strings = new ArrayList<>();
        
        strings.add("");
        strings.add("SmoothGL V4 Profiler");
        
        SmoothGLProfiler profiler = SmoothGLProfiler.getInstance();
        strings.add(String.format("Frame: %.2f ms (%.0f FPS)",
            SmoothGLProfiler.getFrameMs(), profiler.getAverageFPS()));
        
        // %% is the format escape for a literal percent sign.
        strings.add(String.format("1%% Low: %.0f FPS", profiler.getOnePercentLowFPS()));
        strings.add(String.format("Chunk Build: %.2f ms", profiler.getChunkBuildMs()));
        strings.add(String.format("Upload: %.2f ms", profiler.getUploadMs()));
        strings.add(String.format("Render: %.2f ms", profiler.getRenderMs()));
        
        if (rebuildDebouncer != null) {
            strings.add(String.format("Rebuild Queue: %d", rebuildDebouncer.getPendingCount()));
        }
        
        if (uploadRing != null) {
            // Treats the ring head as a byte offset, and integer division rounds down, so a head
            // of 3,145,727 shows as 2 MB.
            int usedMB = uploadRing.getHead() / (1024 * 1024);
            strings.add(String.format("Upload Ring: %d MB", usedMB));
        }
        
        if (L3Cache.isEnabled()) {
            // The hit rate is scaled by 100 to give a percent, and the denominator shown is hits
            // plus misses.
            strings.add(String.format("L3 Cache: %.1f%% hit (%d/%d)",
                L3Cache.hitRate() * 100,
                L3Cache.hits(),
                L3Cache.hits() + L3Cache.misses()
            ));
            // Dividing by a double keeps the fraction, so 1,572,864 skipped bytes prints as 1.50
            // MB.
            strings.add(String.format("L3 Skipped: %.2f MB",
                L3Cache.skippedBytes() / (1024.0 * 1024.0)
            ));
        }
        
        RenderImpactProfiler impactProfiler = RenderImpactProfiler.getInstance();
        var impactStats = impactProfiler.getStats();
        
        strings.add(String.format("FPS: %.1f | Variance: %.3f", 
            impactStats.currentFPS, impactStats.frameTimeVariance));
        
        strings.add(String.format("Rebuild: %.2fms | Upload: %.2fms",
            impactStats.avgChunkRebuildTimeMs, impactStats.avgUploadStallTimeMs));
        
        // getDecisionImpact returns exactly zero until both FPS samples around a decision exist,
        // so this line stays hidden until then; %+ always prints the sign.
        if (impactStats.decisionImpact != 0.0f) {
            strings.add(String.format("Decision Impact: %+.1f FPS (%s)",
                impactStats.decisionImpact, impactStats.lastDecisionMode.name()));
        }
        
        StabilityLayer stability = StabilityLayer.getInstance();
        strings.add(String.format("Smoothed FPS: %.1f | 1%% Low: %.1f",
            stability.getSmoothedFPS(), stability.getOnePercentLowFPS()));
        
        strings.add(String.format("Confidence: %.2f | Noise Filter: %s",
            stability.getCurrentConfidence(),
            stability.isSignificantChange(0, 1.0f) ? "Active" : "Inactive"));
        
        return strings;
    }
    
    public String getCompactDebugString() {
        SmoothGLProfiler profiler = SmoothGLProfiler.getInstance();
        
        return String.format("SmoothGL V4 | FPS: %.0f | 1%%: %.0f | Build: %.2fms | Upload: %.2fms",
            profiler.getAverageFPS(),
            profiler.getOnePercentLowFPS(),
            profiler.getChunkBuildMs(),
            profiler.getUploadMs()
        );
    }
}
