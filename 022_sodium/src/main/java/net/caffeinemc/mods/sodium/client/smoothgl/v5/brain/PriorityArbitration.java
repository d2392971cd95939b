package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * SmoothGL V5: Priority Arbitration
 * 
 * Resolves conflicts when multiple systems want conflicting actions:
 * - Particle system wants high-quality effects
 * - Geometry needs bandwidth
 * - Upload wants to increase rate
 * 
 * All in the same frame. PriorityArbitration decides which systems win
 * and which are reduced.
 */
public class PriorityArbitration {
    /**
     * Created lazily by getInstance(); all callers share one resolution object.
     */
    private static PriorityArbitration instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * System priorities for conflict resolution.
     */
    public enum SystemPriority {
        CRITICAL,    // Highest
        HIGH,
        MEDIUM,
        LOW          // Lowest
    }
    
    /**
     * Conflicting system recommendations.
     */
    public static class ConflictResolution {
        SystemPriority particlePriority = SystemPriority.MEDIUM;
        SystemPriority uploadPriority = SystemPriority.HIGH;
        SystemPriority foliagePriority = SystemPriority.MEDIUM;
        SystemPriority transparencyPriority = SystemPriority.MEDIUM;
        SystemPriority geometryPriority = SystemPriority.HIGH;
        
        void reset() {
            particlePriority = SystemPriority.MEDIUM;
            uploadPriority = SystemPriority.HIGH;
            foliagePriority = SystemPriority.MEDIUM;
            transparencyPriority = SystemPriority.MEDIUM;
            geometryPriority = SystemPriority.HIGH;
        }
    }
    
    /**
     * Current conflict resolution state.
     */
    private ConflictResolution currentResolution = new ConflictResolution();
    
    /**
     * Get singleton instance.
     */
    public static PriorityArbitration getInstance() {
        if (instance == null) {
            instance = new PriorityArbitration();
        }
        return instance;
    }
    
    /**
     * Enable the priority arbitration system.
     */
    public void enable() {
        this.enabled = true;
        // Restores the default priorities so a result left from an earlier enabled period does not
        // carry over.
        currentResolution.reset();
        if (debugMode) {
            log("V5 Priority Arbitration enabled (conflict resolution)");
        }
    }
    
    /**
     * Disable the priority arbitration system.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V5 Priority Arbitration disabled");
        }
    }
    
    /**
     * Resolve conflicts based on current state.
     * 
     * @param state Frame state
     * @return Conflict resolution
     */
    public ConflictResolution resolveConflicts(FrameContext.FrameState state) {
        if (!enabled) {
            // While disabled, state is not read and the last resolution is returned unchanged.
            return currentResolution;
        }
        
        // Each call starts from the defaults, so reductions from an earlier frame do not stick
        // once their condition clears.
        currentResolution.reset();
        
        // Join burst: Geometry critical, everything else subordinate
        if (state.inJoinBurst) {
            currentResolution.geometryPriority = SystemPriority.CRITICAL;
            currentResolution.uploadPriority = SystemPriority.CRITICAL;
            currentResolution.particlePriority = SystemPriority.LOW;
        }
        
        // GPU stall: Reduce load on all systems
        if (state.gpuStallDetected) {
            currentResolution.geometryPriority = SystemPriority.CRITICAL; // Keep visible geometry
            currentResolution.particlePriority = SystemPriority.LOW;
            currentResolution.transparencyPriority = SystemPriority.LOW;
            currentResolution.foliagePriority = SystemPriority.LOW;
        }
        
        // Memory pressure: Reduce memory-intensive systems
        if (state.heapPressure > 0.9f) {
            currentResolution.particlePriority = SystemPriority.LOW;
            currentResolution.transparencyPriority = SystemPriority.LOW;
        }
        
        // Frame time overrun: Everything reduces
        if (state.frameTimeMs > (1000.0f / 50.0f)) { // Over 20ms = <50 FPS
            currentResolution.particlePriority = SystemPriority.LOW;
            currentResolution.foliagePriority = SystemPriority.LOW;
            currentResolution.transparencyPriority = SystemPriority.LOW;
        }
        
        // The same object is returned on every call, so a caller holding it sees the next call's
        // changes.
        return currentResolution;
    }
    
    /**
     * Get current conflict resolution.
     */
    public ConflictResolution getCurrentResolution() {
        return currentResolution;
    }
    
    /**
     * Reset state.
     */
    public void reset() {
        currentResolution.reset();
    }
    
    /**
     * Helper to log messages.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Priority Arbitration] " + message);
    }
}
