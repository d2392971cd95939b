package net.caffeinemc.mods.sodium.client.smoothgl.v5.stabilization;

/**
 * Safe Mode
 * 
 * Triggers:
 * - crash
 * - GPU timeout
 * - invalid frametime
 * - FPS collapse
 * - memory overflow
 *
 * After repeated triggers, safe mode becomes active and advanced optimizations are disabled.
 */
public class SafeMode {
    
    private static SafeMode instance;
    private boolean enabled = false;
    
    public enum Trigger {
        CRASH,
        GPU_TIMEOUT,
        INVALID_FRAMETIME,
        FPS_COLLAPSE,
        MEMORY_OVERFLOW
    }
    
    private boolean safeModeActive = false;
    private Trigger lastTrigger = null;
    /**
     * Counts every trigger since construction. Nothing in this class lowers it, so once safe mode
     * is active it stays active.
     */
    private int consecutiveFailures = 0;
    private static final int MAX_FAILURES = 3;
    
    public static SafeMode getInstance() {
        if (instance == null) {
            instance = new SafeMode();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
    }
    
    public void disable() {
        enabled = false;
    }
    
    /**
     * Any mix of triggers counts, and the third one activates safe mode. lastTrigger keeps only
     * the most recent trigger.
     */
    public void triggerSafeMode(Trigger trigger) {
        if (!enabled) return;
        
        consecutiveFailures++;
        lastTrigger = trigger;
        
        if (consecutiveFailures >= MAX_FAILURES) {
            safeModeActive = true;
        }
    }
    
    public boolean isSafeModeActive() {
        return safeModeActive;
    }
    
    /**
     * The limit is strict: exactly 20.0 is not a failure. Three low readings activate safe mode
     * even if good readings come between them.
     */
    public void updateFPS(float fps) {
        if (!enabled) return;
        
        // FPS below 20 counts as a failure
        if (fps < 20.0f) {
            triggerSafeMode(Trigger.FPS_COLLAPSE);
        }
    }
    
    /**
     * While disabled this returns true, even if safe mode was activated earlier.
     */
    public boolean shouldEnableAdvancedOptimizations() {
        if (!enabled) return true;
        
        // Disable advanced optimizations if in safe mode
        return !safeModeActive;
    }
}
