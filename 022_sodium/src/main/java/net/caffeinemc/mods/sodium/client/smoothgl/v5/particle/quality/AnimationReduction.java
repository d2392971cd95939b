/*
 * Decides, for each particle and tick, whether its animation should advance, based on how far it
 * is from the camera. updateCamera and updateTick set the shared camera position and tick counter,
 * and these should be current before any shouldUpdate calls in a tick. getAnimationRate maps
 * distance to one of four bands, and shouldUpdate turns the band into a test on the tick counter,
 * recording totals and skips. getAnimationRate alone changes no statistics.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality;

/**
 * SmoothGL V5 Animation Reduction
 * 
 * Goal: 파티클 애니메이션 업데이트 감소
 * - 구현: 거리별 애니메이션 프레임 스킵
 * - 기준: Distance + Tick
 * 
 * 특징: 애니메이션 프레임 선택적 업데이트
 */
public class AnimationReduction {
    private static AnimationReduction instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Animation rate
    public enum AnimationRate {
        FULL,        // 매프레임 업데이트
        HALF,        // 2프레임마다 업데이트
        QUARTER,     // 4프레임마다 업데이트
        MINIMAL      // 8프레임마다 업데이트
    }
    
    // Distance thresholds
    private float halfThreshold = 32.0f;
    private float quarterThreshold = 64.0f;
    private float minimalThreshold = 96.0f;
    
    // Camera position
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Frame counter
    private long currentTick = 0;
    
    // Statistics
    private long totalUpdates = 0;
    private long skippedUpdates = 0;
    private long halfRate = 0;
    private long quarterRate = 0;
    private long minimalRate = 0;
    
    public static AnimationReduction getInstance() {
        if (instance == null) {
            instance = new AnimationReduction();
        }
        return instance;
    }
    
    /**
     * Enable animation reduction
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Animation Reduction enabled");
        }
    }
    
    /**
     * Disable animation reduction
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Animation Reduction disabled");
        }
    }
    
    /**
     * Update camera position
     */
    public void updateCamera(float x, float y, float z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }
    
    /**
     * Update current tick
     */
    public void updateTick() {
        // Only this method advances the tick. It starts at 0, so on the first tick every band
        // updates.
        this.currentTick++;
    }
    
    /**
     * Calculate distance from camera
     */
    private float getDistance(float x, float y, float z) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        float dz = z - cameraZ;
        // This is the straight-line distance. For example, with the camera at the origin, a
        // particle at (30, 0, 40) is 50 away, which gives HALF.
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * Get animation rate for distance
     */
    public AnimationRate getAnimationRate(float x, float y, float z) {
        if (!enabled) return AnimationRate.FULL;
        
        float distance = getDistance(x, y, z);
        
        if (distance < halfThreshold) {
            return AnimationRate.FULL;
        } else if (distance < quarterThreshold) {
            return AnimationRate.HALF;
        } else if (distance < minimalThreshold) {
            return AnimationRate.QUARTER;
        } else {
            return AnimationRate.MINIMAL;
        }
    }
    
    /**
     * Check if particle should update
     */
    public boolean shouldUpdate(float x, float y, float z) {
        // While disabled, every particle updates and nothing is counted.
        if (!enabled) return true;
        
        // Every enabled call is counted, including FULL ones, so getSkipRatio is taken over all
        // particles.
        totalUpdates++;
        
        AnimationRate rate = getAnimationRate(x, y, z);
        
        switch (rate) {
            case FULL:
                return true;
            case HALF:
                halfRate++;
                // HALF updates on even ticks only; at tick 5, 5 % 2 = 1, so the update is skipped
                // and counted. QUARTER updates at ticks 0, 4, 8 and so on, and MINIMAL updates on
                // one tick in eight.
                return countSkip((currentTick % 2) == 0);
            case QUARTER:
                quarterRate++;
                return countSkip((currentTick % 4) == 0);
            case MINIMAL:
                minimalRate++;
                return countSkip((currentTick % 8) == 0);
            default:
                return true;
        }
    }
    
    /**
     * Record a skipped update and pass the decision through
     */
    private boolean countSkip(boolean update) {
        // Only a false decision adds to the skip count, and the decision is returned unchanged.
        if (!update) {
            skippedUpdates++;
        }
        return update;
    }
    
    /**
     * Get skip ratio
     */
    public float getSkipRatio() {
        if (totalUpdates == 0) return 0.0f;
        // For example, 10 calls at tick 1 that all fall in HALF give a ratio of 10/10 = 1.0.
        return (float) skippedUpdates / totalUpdates;
    }
    
    /**
     * Set thresholds
     */
    public void setThresholds(float half, float quarter, float minimal) {
        // The values are stored without checking their order.
        this.halfThreshold = half;
        this.quarterThreshold = quarter;
        this.minimalThreshold = minimal;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // The tick counter and camera position are left unchanged.
        totalUpdates = 0;
        skippedUpdates = 0;
        halfRate = 0;
        quarterRate = 0;
        minimalRate = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        // The skip fraction is printed as a percentage, alongside the per-band counts.
        float skipRatio = getSkipRatio() * 100;
        log(String.format("Stats: total=%d, skipped=%.1f%% (half=%d, quarter=%d, minimal=%d)", 
            totalUpdates, skipRatio, halfRate, quarterRate, minimalRate));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Animation Reduction] " + message);
    }
}
