package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality;

/**
 * SmoothGL V5 Alpha Simplification
 * 
 * Goal: Alpha 계산 간소화
 * - 구현: 낮은 정밀도 Alpha (8-bit → 4-bit → 2-bit)
 * - 기준: Distance
 * 
 * 특징: 거리 기반 Alpha 정밀도 동적 조정
 */
public class AlphaSimplification {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static AlphaSimplification instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Alpha precision levels
    public enum AlphaPrecision {
        FULL,        // 8-bit (256 levels)
        HALF,        // 4-bit (16 levels)
        QUARTER      // 2-bit (4 levels)
    }
    
    // Distance thresholds
    private float halfThreshold = 48.0f;
    private float quarterThreshold = 80.0f;
    
    // Camera position
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Statistics
    private long totalAlpha = 0;
    private long halfPrecision = 0;
    private long quarterPrecision = 0;
    
    public static AlphaSimplification getInstance() {
        if (instance == null) {
            instance = new AlphaSimplification();
        }
        return instance;
    }
    
    /**
     * Enable alpha simplification
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Alpha Simplification enabled");
        }
    }
    
    /**
     * Disable alpha simplification
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Alpha Simplification disabled");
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
     * Calculate distance from camera
     */
    private float getDistance(float x, float y, float z) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        float dz = z - cameraZ;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * Get alpha precision for distance
     */
    public AlphaPrecision getAlphaPrecision(float x, float y, float z) {
        // When disabled, FULL is returned and nothing is counted.
        if (!enabled) return AlphaPrecision.FULL;
        
        float distance = getDistance(x, y, z);
        totalAlpha++;
        
        // Lower bounds are inclusive: exactly 48 gives HALF, exactly 80 gives QUARTER. FULL has no
        // counter of its own; it is totalAlpha minus the other two.
        if (distance < halfThreshold) {
            return AlphaPrecision.FULL;
        } else if (distance < quarterThreshold) {
            halfPrecision++;
            return AlphaPrecision.HALF;
        } else {
            quarterPrecision++;
            return AlphaPrecision.QUARTER;
        }
    }
    
    /**
     * Simplify alpha value based on precision
     * 
     * @param alpha Original alpha (0-255)
     * @param precision Alpha precision level
     * @return Simplified alpha
     */
    public int simplifyAlpha(int alpha, AlphaPrecision precision) {
        // Shifting right then left clears the low bits, always rounding down. With HALF, 200
        // becomes 192 and 255 becomes 240; with QUARTER, 200 becomes 192, 255 becomes 192 and 63
        // becomes 0.
        switch (precision) {
            case FULL:
                return alpha;
            case HALF:
                // Reduce to 4-bit (0, 16, 32, ..., 240)
                return (alpha >> 4) << 4;
            case QUARTER:
                // Reduce to 2-bit (0, 64, 128, 192)
                return (alpha >> 6) << 6;
            default:
                return alpha;
        }
    }
    
    /**
     * Get half precision ratio
     */
    public float getHalfPrecisionRatio() {
        if (totalAlpha == 0) return 0.0f;
        return (float) halfPrecision / totalAlpha;
    }
    
    /**
     * Get quarter precision ratio
     */
    public float getQuarterPrecisionRatio() {
        if (totalAlpha == 0) return 0.0f;
        return (float) quarterPrecision / totalAlpha;
    }
    
    /**
     * Set thresholds
     */
    public void setThresholds(float half, float quarter) {
        // No ordering check. If half is not below quarter, HALF is never returned.
        this.halfThreshold = half;
        this.quarterThreshold = quarter;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // Camera and thresholds are left as they are.
        totalAlpha = 0;
        halfPrecision = 0;
        quarterPrecision = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        float halfRatio = getHalfPrecisionRatio() * 100;
        float quarterRatio = getQuarterPrecisionRatio() * 100;
        log(String.format("Stats: total=%d, half=%.1f%%, quarter=%.1f%%", 
            totalAlpha, halfRatio, quarterRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Alpha Simplification] " + message);
    }
}
