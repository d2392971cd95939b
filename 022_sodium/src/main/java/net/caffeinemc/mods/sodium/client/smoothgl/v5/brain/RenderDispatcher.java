package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * SmoothGL V5: Render Dispatcher
 * 
 * Routes all decisions from DecisionTable to the individual systems.
 * 
 * This dispatcher will NEVER make decisions; it only routes the already-made decisions.
 */
public class RenderDispatcher {
    /**
     * Created lazily by getInstance(); all callers share one dispatcher.
     */
    private static RenderDispatcher instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Get singleton instance.
     */
    public static RenderDispatcher getInstance() {
        if (instance == null) {
            instance = new RenderDispatcher();
        }
        return instance;
    }
    
    /**
     * Enable the dispatcher system.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("V5 Render Dispatcher enabled (routing only)");
        }
    }
    
    /**
     * Disable the dispatcher system.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V5 Render Dispatcher disabled");
        }
    }
    
    /**
     * Dispatch all decisions to appropriate systems.
     * 
     * @param actions Decisions from DecisionTable
     */
    public void dispatch(DecisionTable.RenderActions actions) {
        // actions is read only past this check. A null argument passes while disabled but throws
        // NullPointerException once enabled.
        if (!enabled) {
            return;
        }
        
        // Route particle system instruction
        dispatchToParticleSystem(actions.particleQuality);
        
        // Route upload system instruction
        dispatchToUploadSystem(actions.uploadRate);
        
        // Route foliage system instruction
        dispatchToFoliageSystem(actions.foliageQuality);
        
        // Route transparency system instruction
        dispatchToTransparencySystem(actions.transparencyQuality);
    }
    
    /**
     * Dispatch particle quality to particle system.
     */
    private void dispatchToParticleSystem(DecisionTable.RenderActions.ParticleQuality quality) {
        // Only logs what would be sent
        if (debugMode) {
            // String concatenation prints a null quality as "null" rather than throwing.
            log("Particle system quality: " + quality);
        }
    }
    
    /**
     * Dispatch upload rate to upload system.
     */
    private void dispatchToUploadSystem(DecisionTable.RenderActions.UploadRate rate) {
        // Only logs what would be sent
        if (debugMode) {
            log("Upload system rate: " + rate);
        }
    }
    
    /**
     * Dispatch foliage quality to foliage system.
     */
    private void dispatchToFoliageSystem(DecisionTable.RenderActions.FoliageQuality quality) {
        // Only logs what would be sent
        if (debugMode) {
            log("Foliage system quality: " + quality);
        }
    }
    
    /**
     * Dispatch transparency quality to transparency system.
     */
    private void dispatchToTransparencySystem(DecisionTable.RenderActions.TransparencyQuality quality) {
        // Only logs what would be sent
        if (debugMode) {
            log("Transparency system quality: " + quality);
        }
    }
    
    /**
     * Helper to log messages.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Render Dispatcher] " + message);
    }
}
