package net.caffeinemc.mods.sodium.client.smoothgl.v5.join;

/**
 * Join Burst Mode: Signals that expensive visual effects should be reduced
 * for the first 3 seconds after joining:
 * - Particles
 * - Complex foliage rendering
 * - Transparency sorting
 * - Chunk quality
 * - Alpha effects
 */
public class JoinBurstMode {
    private static JoinBurstMode instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Join burst mode state
    private boolean inBurstMode = false;
    private long burstStartTime = 0;
    private static final long BURST_DURATION_MS = 3000; // 3 seconds
    
    /**
     * Get singleton instance.
     */
    public static JoinBurstMode getInstance() {
        if (instance == null) {
            instance = new JoinBurstMode();
        }
        return instance;
    }
    
    /**
     * Enable the Join Burst Mode.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Join Burst Mode enabled");
    }
    
    /**
     * Disable the Join Burst Mode.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Join Burst Mode disabled");
    }
    
    /**
     * Start burst mode when world joins.
     */
    public void startBurstMode() {
        // Calls made while disabled are dropped, not deferred. Enabling later does not start a
        // burst.
        if (!enabled) return;
        inBurstMode = true;
        burstStartTime = System.currentTimeMillis();
        if (debugMode) log("Burst mode started");
    }
    
    /**
     * End burst mode.
     */
    public void endBurstMode() {
        if (!enabled) return;
        inBurstMode = false;
        burstStartTime = 0;
        if (debugMode) log("Burst mode ended");
    }
    
    /**
     * Check if currently in burst mode.
     */
    public boolean isInBurstMode() {
        if (!enabled || !inBurstMode) return false;
        
        long elapsed = System.currentTimeMillis() - burstStartTime;
        // The window closes by time even if endBurstMode is never called. A later startBurstMode
        // restarts the full 3000 ms.
        return elapsed < BURST_DURATION_MS;
    }
    
    /**
     * Get burst mode progress (0.0 = just started, 1.0 = finished).
     */
    public double getBurstProgress() {
        if (!enabled || !inBurstMode) return 1.0;
        
        long elapsed = System.currentTimeMillis() - burstStartTime;
        // Example: 1500 ms elapsed gives 0.5. The value reads 1.0 when disabled or not started.
        return Math.min(1.0, (double) elapsed / BURST_DURATION_MS);
    }
    
    /**
     * Check if particles should be disabled (burst mode active).
     */
    public boolean shouldDisableParticles() {
        // All five should* checks return isInBurstMode, so they always agree and switch on and off
        // together. They return false whenever the mode is disabled.
        return isInBurstMode();
    }
    
    /**
     * Check if foliage should be simplified (burst mode active).
     */
    public boolean shouldSimplifyFoliage() {
        return isInBurstMode();
    }
    
    /**
     * Check if transparency sorting should be disabled (burst mode active).
     */
    public boolean shouldDisableTransparencySorting() {
        return isInBurstMode();
    }
    
    /**
     * Check if low chunk quality should be used (burst mode active).
     */
    public boolean shouldUseLowChunkQuality() {
        return isInBurstMode();
    }
    
    /**
     * Check if alpha effects should be minimized (burst mode active).
     */
    public boolean shouldUseMinimalAlpha() {
        return isInBurstMode();
    }
    
    /**
     * Log a message.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Join Burst Mode] " + message);
    }
}
