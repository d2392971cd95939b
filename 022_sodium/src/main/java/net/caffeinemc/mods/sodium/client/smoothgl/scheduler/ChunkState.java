package net.caffeinemc.mods.sodium.client.smoothgl.scheduler;

/**
 * Per-chunk state for tracking volatility and stability.
 * <p>
 * High volatility = chunk keeps changing (water flowing, redstone clocks, etc.)
 * High stability = chunk stays visible for long periods (long corridors, large structures)
 * <p>
 * Uses exponential moving averages (EMA).
 */
public class ChunkState {
    
    // Volatility score (0-1): higher = more frequent changes
    // Uses EMA with 0.1 alpha (smoothing factor)
    private float volatilityScore;
    
    // Stability score (0-1): higher = stays visible longer
    private float stabilityScore;
    
    // Last rebuild timestamp (nanoseconds)
    private long lastRebuildTime;
    
    // Visibility duration tracking
    private long visibleSince;
    private boolean isVisible;
    
    // Constants
    private static final float VOLATILITY_EMA_ALPHA = 0.1f;
    /**
     * Rebuilds closer together than this count as a burst in onRebuild().
     */
    private static final long BURST_THRESHOLD_MS = 50;
    /**
     * Stability time constant T. After T of visibility, stability reaches 1 - e^-1.
     */
    private static final long STABILITY_TIME_CONSTANT = 300_000_000L; // 300ms in nanoseconds
    
    public ChunkState() {
        this.lastRebuildTime = 0;
        this.visibleSince = 0;
        this.isVisible = false;
        this.volatilityScore = 0.0f;
        this.stabilityScore = 0.0f;
    }
    
    /**
     * Update volatility score when chunk is rebuilt.
     * Burst rebuilds (< 50ms apart) increase volatility significantly.
     */
    public void onRebuild(long currentTime) {
        // lastRebuildTime is 0 on a new or reset state, so the first rebuild always counts as a
        // 0.2 spike, never a burst. The EMA converges to 1.0 under steady bursts and to 0.2 under
        // steady slow rebuilds, so the score stays in [0, 1].
        long timeSinceLastRebuild = currentTime - lastRebuildTime;
        float deltaMs = timeSinceLastRebuild / 1_000_000f;
        
        // Volatility spike for rapid rebuilds (< 50ms)
        float spike = (deltaMs < BURST_THRESHOLD_MS && lastRebuildTime > 0) ? 1.0f : 0.2f;
        
        // Exponential moving average: new_value = α * spike + (1 - α) * old_value
        volatilityScore = VOLATILITY_EMA_ALPHA * spike + (1 - VOLATILITY_EMA_ALPHA) * volatilityScore;
        
        lastRebuildTime = currentTime;
    }
    
    /**
     * Update stability score when visibility changes.
     */
    public void onVisibilityChanged(boolean visible, long currentTime) {
        // Only transitions change visibleSince. Repeated visible=true calls keep the original
        // start time, so stability keeps growing.
        if (visible && !isVisible) {
            // Became visible - start stability tracking
            visibleSince = currentTime;
        } else if (!visible && isVisible) {
            // Became invisible - reset stability
            stabilityScore = 0.0f;
        }
        
        isVisible = visible;
        
        // Update stability based on visible duration
        updateStability(currentTime);
    }
    
    /**
     * Update stability score based on how long the chunk has been visible.
     * Uses exponential curve: stability = 1 - exp(-visible_duration / T_constant)
     */
    private void updateStability(long currentTime) {
        if (!isVisible) {
            stabilityScore = 0.0f;
            return;
        }
        
        // E.g. 600 ms visible gives 1 - e^-2, about 0.86.
        long visibleDuration = currentTime - visibleSince;
        
        // Exponential approach to 1.0
        // After ~300ms, stability is ~0.63
        // After ~1s, stability is ~0.96
        stabilityScore = 1.0f - (float) Math.exp(-visibleDuration / (double) STABILITY_TIME_CONSTANT);
    }
    
    /**
     * Decay volatility over time when chunk hasn't been rebuilt.
     * Called periodically to recover from temporary volatility spikes.
     */
    public void decay(long currentTime) {
        long timeSinceLastRebuild = currentTime - lastRebuildTime;
        
        // Decay only if chunk hasn't been rebuilt recently
        if (timeSinceLastRebuild > 1_000_000_000L) { // 1 second
            // Repeated calls scale volatility by 0.95^n. Fourteen calls leave about 0.49 of it.
            volatilityScore *= 0.95f; // 5% decay per cycle
        }
        
        // Update stability (keeps growing while visible)
        if (isVisible) {
            updateStability(currentTime);
        }
    }
    
    /**
     * Get volatility penalty for priority scoring.
     */
    public float getVolatilityPenalty() {
        return volatilityScore;
    }
    
    /**
     * Get stability bonus for priority scoring.
     */
    public float getStabilityBonus() {
        return stabilityScore;
    }
    
    /**
     * Get rebuild pressure (volatility x (1 - stability)).
     */
    public float getRebuildPressure() {
        // E.g. volatility 0.5 and stability 0.8 give a pressure of 0.1.
        return volatilityScore * (1.0f - stabilityScore);
    }
    
    /**
     * Get time since last rebuild.
     */
    public long getTimeSinceLastRebuild(long currentTime) {
        return currentTime - lastRebuildTime;
    }
    
    /**
     * Reset state.
     */
    public void reset() {
        lastRebuildTime = 0;
        visibleSince = 0;
        isVisible = false;
        volatilityScore = 0.0f;
        stabilityScore = 0.0f;
    }
}
