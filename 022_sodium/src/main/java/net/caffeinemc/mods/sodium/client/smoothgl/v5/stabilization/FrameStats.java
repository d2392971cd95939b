/*
 * Holds one mutable set of per-frame counters in a shared instance. While enabled, beginFrame()
 * advances the frame number and zeroes every metric. getCurrentStats() hands out that same live
 * object, so anything a reader holds is cleared by the next beginFrame().
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.stabilization;

/**
 * Global Frame Stats
 * 
 * Collect per-frame metrics:
 * - FPS
 * - frame time
 * - CPU time
 * - GPU time
 * - chunks rebuilt
 * - particles rendered
 */
public class FrameStats {
    
    private static FrameStats instance;
    private boolean enabled = false;
    
    public static class PerFrameStats {
        int frameNumber;
        float fps;
        float frametimeMs;
        float cpuTimeMs;
        float gpuTimeMs;
        int chunksRebuilt;
        int particlesRendered;
        
        /**
         * frameNumber is incremented, not cleared, so it counts the beginFrame() calls made while
         * enabled; starting from 0, the first frame becomes 1.
         */
        void reset() {
            this.frameNumber++;
            this.fps = 0.0f;
            this.frametimeMs = 0.0f;
            this.cpuTimeMs = 0.0f;
            this.gpuTimeMs = 0.0f;
            this.chunksRebuilt = 0;
            this.particlesRendered = 0;
        }
    }
    
    private PerFrameStats currentStats = new PerFrameStats();
    
    public static FrameStats getInstance() {
        if (instance == null) {
            instance = new FrameStats();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
    }
    
    public void disable() {
        enabled = false;
    }
    
    public void beginFrame() {
        if (!enabled) return;
        
        currentStats.reset();
    }
    
    public PerFrameStats getCurrentStats() {
        return currentStats;
    }
    
    private void reset() {
        currentStats.frameNumber++;
    }
}
