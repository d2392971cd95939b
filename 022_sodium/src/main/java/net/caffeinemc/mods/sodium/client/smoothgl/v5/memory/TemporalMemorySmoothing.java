/*
 * Rotates a frame counter through five phases so that each kind of work is allowed on only one
 * frame in five. beginFrame advances the counter once per call, getCurrentPhase maps it to a
 * phase, and each should method is true only in its own phase. While disabled the counter stops
 * and every should method returns true, so nothing is held back; on enable the rotation resumes
 * from where it stopped.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.memory;

public class TemporalMemorySmoothing {
    private static TemporalMemorySmoothing instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    public enum TemporalPhase {
        UPLOADS,
        PARTICLES,
        FOLIAGE,
        GEOMETRY,
        TRANSPARENCY
    }
    
    /**
     * Always kept within 0 to 4 by the modulo in beginFrame.
     */
    private int currentFrame = 0;
    private static final int PHASE_COUNT = 5;
    
    public static TemporalMemorySmoothing getInstance() {
        if (instance == null) {
            instance = new TemporalMemorySmoothing();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("Temporal Memory Smoothing enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("Temporal Memory Smoothing disabled");
        }
    }
    
    public void beginFrame() {
        if (!enabled) {
            return;
        }
        
        // Starting from 0, successive calls give 1, 2, 3, 4, 0, so the first frame after enabling
        // is PARTICLES and UPLOADS recurs on every fifth call. Must be called exactly once per
        // frame, since extra calls skip phases.
        currentFrame = (currentFrame + 1) % PHASE_COUNT;
    }
    
    public TemporalPhase getCurrentPhase() {
        if (!enabled) {
            return TemporalPhase.UPLOADS;
        }
        
        // The case order must match PHASE_COUNT and the enum order; the default branch is not
        // reached while the counter stays in range.
        switch (currentFrame) {
            case 0: return TemporalPhase.UPLOADS;
            case 1: return TemporalPhase.PARTICLES;
            case 2: return TemporalPhase.FOLIAGE;
            case 3: return TemporalPhase.GEOMETRY;
            case 4: return TemporalPhase.TRANSPARENCY;
            default: return TemporalPhase.UPLOADS;
        }
    }
    
    public boolean shouldProcessUploads() {
        if (!enabled) {
            return true;
        }
        
        return getCurrentPhase() == TemporalPhase.UPLOADS;
    }
    
    public boolean shouldProcessParticles() {
        if (!enabled) {
            return true;
        }
        
        return getCurrentPhase() == TemporalPhase.PARTICLES;
    }
    
    public boolean shouldProcessFoliage() {
        if (!enabled) {
            return true;
        }
        
        return getCurrentPhase() == TemporalPhase.FOLIAGE;
    }
    
    public boolean shouldProcessGeometry() {
        if (!enabled) {
            return true;
        }
        
        return getCurrentPhase() == TemporalPhase.GEOMETRY;
    }
    
    public boolean shouldProcessTransparency() {
        if (!enabled) {
            return true;
        }
        
        return getCurrentPhase() == TemporalPhase.TRANSPARENCY;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Temporal Memory Smoothing] " + message);
    }
}
