package net.caffeinemc.mods.sodium.client.smoothgl.stability;

/**
 * StabilityLayer - Prevents FPS jitter and unnecessary decisions.
 * 
 * Features:
 * - EMA smoothing for FPS-related signals
 * - Rolling window for low-FPS calculation
 * - Stability confidence calculation
 * - Blocks unnecessary mode switches
 * - Filters noise before decisions are made
 * 
 * Outputs: Stabilized FPS signal + confidence value
 */
public class StabilityLayer {
    /**
     * Created on the first getInstance call and never replaced; reset() clears its state in place.
     */
    private static StabilityLayer instance;
    
    // EMA smoothing
    private float emaFPS = 0.0f;
    /**
     * Each sample moves the average 10% of the way toward the raw value. For example, an average
     * of 60 and a sample of 30 give 57.
     */
    private static final float EMA_ALPHA = 0.1f;
    private static final float EMA_ALPHA_SLOW = 0.02f; // For stable long-term trends
    
    // Rolling percentile windows
    private static final int PERCENTILE_WINDOW_SIZE = 120; // 2 seconds at 60 FPS
    /**
     * Holds raw samples, not the smoothed value. It is a ring, so the oldest sample is overwritten
     * first.
     */
    private final float[] fpsWindow = new float[PERCENTILE_WINDOW_SIZE];
    private int fpsWindowIndex = 0;
    /**
     * Becomes true on the first wrap and stays true until reset().
     */
    private boolean fpsWindowFull = false;
    
    // Stability confidence
    private float currentConfidence = 0.0f;
    private static final float CONFIDENCE_THRESHOLD = 0.7f; // Minimum confidence for decisions
    
    // Mode change blocking
    private long lastModeChangeTime = 0;
    /**
     * The lock length in nanoseconds, so callers must pass times in the same unit.
     */
    private static final long MODE_LOCK_DURATION = 5_000_000_000L; // 5 seconds
    
    // Noise filtering
    private static final float NOISE_THRESHOLD_FPS = 2.0f; // Ignore changes less than 2 FPS
    
    public static StabilityLayer getInstance() {
        if (instance == null) {
            instance = new StabilityLayer();
        }
        return instance;
    }
    
    /**
     * Update FPS measurements with EMA smoothing.
     * 
     * @param rawFPS The raw FPS measurement
     */
    public void updateFPS(float rawFPS) {
        // Update EMA
        if (emaFPS == 0.0f) {
            // Zero marks "no data", so the first sample seeds the average directly. An average
            // that is exactly 0 is also reseeded by the next sample.
            emaFPS = rawFPS; // Initialize
        } else {
            emaFPS = emaFPS * (1.0f - EMA_ALPHA) + rawFPS * EMA_ALPHA;
        }
        
        // Update rolling window
        fpsWindow[fpsWindowIndex] = rawFPS;
        // After the 120th sample the index wraps to 0, and the next sample overwrites slot 0.
        fpsWindowIndex = (fpsWindowIndex + 1) % PERCENTILE_WINDOW_SIZE;
        if (fpsWindowIndex == 0) {
            fpsWindowFull = true;
        }
    }
    
    /**
     * Get the smoothed FPS using EMA.
     * 
     * @return Smoothed FPS value
     */
    public float getSmoothedFPS() {
        return emaFPS;
    }
    
    /**
     * Get the 1% low FPS from the rolling window.
     * Approximated by the minimum FPS in the window.
     * 
     * @return 1% low FPS value
     */
    public float getOnePercentLowFPS() {
        // With fewer than 10 samples before the first wrap, the smoothed value is returned instead
        // of a minimum over too few samples.
        if (!fpsWindowFull && fpsWindowIndex < 10) {
            return emaFPS; // Not enough data yet
        }
        
        int size = fpsWindowFull ? PERCENTILE_WINDOW_SIZE : fpsWindowIndex;
        if (size == 0) {
            return emaFPS;
        }
        
        // Find minimum in window (1% low approximation)
        float min = Float.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            if (fpsWindow[i] < min) {
                min = fpsWindow[i];
            }
        }
        
        // This is the strict minimum, so a single slow frame pulls the result down for the next
        // 120 samples.
        return min;
    }
    
    /**
     * Calculate stability confidence based on FPS variance.
     * Lower variance = higher confidence.
     * 
     * @return Confidence value from 0.0 to 1.0
     */
    public float calculateConfidence() {
        // Returns 0 until 10 samples exist, and leaves currentConfidence unchanged.
        if (!fpsWindowFull && fpsWindowIndex < 10) {
            return 0.0f; // Not enough data
        }
        
        int size = fpsWindowFull ? PERCENTILE_WINDOW_SIZE : fpsWindowIndex;
        if (size == 0) {
            return 0.0f;
        }
        
        // Calculate mean
        float sum = 0.0f;
        for (int i = 0; i < size; i++) {
            sum += fpsWindow[i];
        }
        float mean = sum / size;
        
        // Avoid division by zero
        if (mean <= 0.001f) {
            // An early return here also leaves currentConfidence at its previous value.
            return 0.0f;
        }
        
        // Calculate coefficient of variation
        float variance = 0.0f;
        for (int i = 0; i < size; i++) {
            float diff = fpsWindow[i] - mean;
            variance += diff * diff;
        }
        // Divides by the sample count, not by count minus one.
        variance /= size;
        float stdDev = (float) Math.sqrt(variance);
        
        // Coefficient of variation (normalized)
        float cv = stdDev / mean;
        
        // Convert to confidence (0-1 range)
        // Lower CV = higher confidence
        currentConfidence = Math.max(0.0f, 1.0f - cv);
        
        // Confidence is 1 - stdDev/mean, floored at 0. A mean of 60 with stdDev 6 gives 0.9; a
        // stdDev at or above the mean gives 0. Only this path updates currentConfidence.
        return currentConfidence;
    }
    
    /**
     * Check if mode changes are allowed based on stability lock.
     * 
     * @param currentTime Current time in nanoseconds
     * @return true if mode changes are allowed
     */
    public boolean isModeChangeAllowed(long currentTime) {
        // Before any recordModeChange the reference time is 0, so currentTime itself is compared
        // against 5 seconds.
        return (currentTime - lastModeChangeTime) >= MODE_LOCK_DURATION;
    }
    
    /**
     * Record that a mode change just occurred.
     * This starts the stability lock period.
     * 
     * @param currentTime Current time in nanoseconds
     */
    public void recordModeChange(long currentTime) {
        lastModeChangeTime = currentTime;
    }
    
    /**
     * Check if a signal is above the noise threshold.
     * 
     * @param oldFPS Previous FPS value
     * @param newFPS New FPS value
     * @return true if the change is significant (not noise)
     */
    public boolean isSignificantChange(float oldFPS, float newFPS) {
        float delta = Math.abs(newFPS - oldFPS);
        // The threshold is inclusive: a change of exactly 2 FPS counts as significant.
        return delta >= NOISE_THRESHOLD_FPS;
    }
    
    /**
     * Determine if a decision should be made based on stability criteria.
     * 
     * @param oldFPS Previous FPS value
     * @param newFPS New FPS value
     * @return true if decision should be made
     */
    public boolean shouldMakeDecision(float oldFPS, float newFPS) {
        // Check confidence
        if (calculateConfidence() < CONFIDENCE_THRESHOLD) {
            // Recomputes confidence over the whole window and stores it. Below 0.7 nothing passes,
            // and that includes the first 10 samples.
            return false;
        }
        
        // Check if change is significant
        if (!isSignificantChange(oldFPS, newFPS)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Get the current confidence value.
     * 
     * @return Current confidence (0-1)
     */
    public float getCurrentConfidence() {
        // Returns the value from the last full calculateConfidence run, which can be older than
        // the newest samples.
        return currentConfidence;
    }
    
    /**
     * Reset all state.
     */
    public void reset() {
        emaFPS = 0.0f;
        fpsWindowIndex = 0;
        fpsWindowFull = false;
        currentConfidence = 0.0f;
        // Clearing this makes the next lock check compare against time 0 again.
        lastModeChangeTime = 0;
        
        for (int i = 0; i < PERCENTILE_WINDOW_SIZE; i++) {
            fpsWindow[i] = 0.0f;
        }
    }
}
