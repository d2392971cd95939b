package net.caffeinemc.mods.sodium.client.smoothgl.v5.join;

/**
 * Instant Join Pipeline: Tracks the join burst window after a world is joined.
 * 
 * The burst lasts for the first 3 seconds of join mode.
 */
public class InstantJoinPipeline {
    private static InstantJoinPipeline instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Track join state
    private boolean inJoinMode = false;
    private long joinStartTime = 0;
    private static final long JOIN_BURST_DURATION_MS = 3000;
    
    /**
     * Get singleton instance.
     */
    public static InstantJoinPipeline getInstance() {
        if (instance == null) {
            instance = new InstantJoinPipeline();
        }
        return instance;
    }
    
    /**
     * Enable the Instant Join Pipeline.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Instant Join Pipeline enabled");
    }
    
    /**
     * Disable the Instant Join Pipeline.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Instant Join Pipeline disabled");
    }
    
    /**
     * Start join mode when world loads.
     */
    public void startJoinMode() {
        // While disabled, start and end calls are ignored, so state set before disabling remains
        // when the pipeline is enabled again.
        if (!enabled) return;
        inJoinMode = true;
        joinStartTime = System.currentTimeMillis();
        if (debugMode) log("Join mode started");
    }
    
    /**
     * End join mode after join completes.
     */
    public void endJoinMode() {
        if (!enabled) return;
        inJoinMode = false;
        joinStartTime = 0;
        if (debugMode) log("Join mode ended");
    }
    
    /**
     * Check if currently in join burst mode (first 3 seconds).
     */
    public boolean isInJoinBurstMode() {
        // The burst ends by elapsed time alone. inJoinMode stays true after 3000 ms until
        // endJoinMode is called.
        if (!enabled || !inJoinMode) return false;
        
        // This is wall-clock time, so a system clock change can shorten or stretch the window.
        long elapsed = System.currentTimeMillis() - joinStartTime;
        return elapsed < JOIN_BURST_DURATION_MS;
    }
    
    /**
     * Get join burst mode progress (0.0 = just started, 1.0 = finished).
     */
    public double getJoinBurstProgress() {
        // "Not in join mode" reports 1.0, the same as a finished burst.
        if (!enabled || !inJoinMode) return 1.0;
        
        long elapsed = System.currentTimeMillis() - joinStartTime;
        // Example: 750 ms elapsed gives 0.25; from 3000 ms on, the value is capped at 1.0.
        return Math.min(1.0, (double) elapsed / JOIN_BURST_DURATION_MS);
    }
    
    /**
     * Log a message.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Instant Join Pipeline] " + message);
    }
}
