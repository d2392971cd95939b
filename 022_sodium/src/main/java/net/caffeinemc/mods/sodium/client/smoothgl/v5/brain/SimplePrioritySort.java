package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * SmoothGL V6: Simple Priority Sort
 * 
 * Minimal arbitration: only resolves action conflicts.
 * No conflict dashboards, no allocation, no negotiation matrices.
 * 
 * If heavy load → particles low, foliage low, transparency low, upload delayed.
 * Otherwise → upload aggressive.
 * Nothing else.
 */
public class SimplePrioritySort {
    /**
     * Created lazily by getInstance(); all callers share one flags object.
     */
    private static SimplePrioritySort instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Simple rendered flags (no classes, no priorities).
     */
    public static class RenderFlags {
        /**
         * setFlags() never clears these render flags; only reset() writes them, and always to
         * true.
         */
        boolean renderParticles = true;
        boolean renderFoliage = true;
        boolean renderTransparency = true;
        boolean renderGeometry = true;
        
        // Quality modifiers
        boolean particlesLow = false;
        boolean foliageLow = false;
        boolean transparencyLow = false;
        
        // Upload behavior
        boolean uploadAggressive = false;
        boolean uploadDelayed = false;
        
        void reset() {
            renderParticles = true;
            renderFoliage = true;
            renderTransparency = true;
            renderGeometry = true;
            particlesLow = false;
            foliageLow = false;
            transparencyLow = false;
            uploadAggressive = false;
            uploadDelayed = false;
        }
    }
    
    /**
     * Current flags (no state machines).
     */
    private RenderFlags currentFlags = new RenderFlags();
    
    /**
     * Get singleton instance.
     */
    public static SimplePrioritySort getInstance() {
        if (instance == null) {
            instance = new SimplePrioritySort();
        }
        return instance;
    }
    
    /**
     * Enable the system.
     */
    public void enable() {
        this.enabled = true;
        // Enabling restores the defaults so flags from an earlier enabled period do not carry
        // over.
        currentFlags.reset();
        if (debugMode) {
            log("V6 Simple Priority Sort enabled (flags only)");
        }
    }
    
    /**
     * Disable the system.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V6 Simple Priority Sort disabled");
        }
    }
    
    /**
     * Set flags based on heavy load.
     * 
     * IF heavy load: particles low, foliage low, transparency low, upload delayed.
     * IF normal load: upload aggressive.
     * 
     * That's it. No priorities, no classes, no scores.
     * 
     * @param heavyLoad Whether to use heavy load configuration
     * @return Updated flags
     */
    public RenderFlags setFlags(boolean heavyLoad) {
        if (!enabled) {
            // While disabled, the last flags are returned unchanged and heavyLoad is ignored.
            return currentFlags;
        }
        
        // Clearing first stops an earlier heavy-load result from persisting into a normal-load
        // call.
        currentFlags.reset();
        
        // No complex priority resolution
        if (heavyLoad) {
            currentFlags.particlesLow = true;
            currentFlags.foliageLow = true;
            currentFlags.transparencyLow = true;
            currentFlags.uploadDelayed = true;
        } else {
            currentFlags.uploadAggressive = true;
        }
        
        // The same object is returned on every call, so holders see later changes.
        return currentFlags;
    }
    
    /**
     * Get current flags.
     */
    public RenderFlags getCurrentFlags() {
        return currentFlags;
    }
    
    /**
     * Helper to log messages.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V6 Simple Priority Sort] " + message);
    }
}
