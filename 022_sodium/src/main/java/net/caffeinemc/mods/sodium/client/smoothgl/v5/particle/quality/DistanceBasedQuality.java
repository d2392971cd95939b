package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality;

/**
 * SmoothGL V5 Distance-based Quality
 * 
 * Goal: 거리별 품질 선택적 렌더링
 * - 대상: All particles (all types)
 * - 구현: 거리별 품질 4단계
 * - 기준: Mid (32 blocks), Far (64 blocks), Very Far (96 blocks)
 * 
 * 특징: 거리에 따른 품질 동적 조정
 */
public class DistanceBasedQuality {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DistanceBasedQuality instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Quality levels
    public enum QualityLevel {
        CLOSE,       // < 32 blocks - High quality
        MID,         // 32-64 blocks - Medium quality
        FAR,         // 64-96 blocks - Low quality
        VERY_FAR     // 96+ blocks - Very low quality
    }
    
    // Distance thresholds
    private float midThreshold = 32.0f;
    private float farThreshold = 64.0f;
    private float veryFarThreshold = 96.0f;
    
    // Camera position
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Statistics
    private long totalParticles = 0;
    private long closeParticles = 0;
    private long midParticles = 0;
    private long farParticles = 0;
    private long veryFarParticles = 0;
    
    public static DistanceBasedQuality getInstance() {
        if (instance == null) {
            instance = new DistanceBasedQuality();
        }
        return instance;
    }
    
    /**
     * Enable distance-based quality
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Distance-based Quality enabled");
        }
    }
    
    /**
     * Disable distance-based quality
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Distance-based Quality disabled");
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
     * Get quality level for distance
     */
    public QualityLevel getQualityLevel(float x, float y, float z) {
        // When disabled, CLOSE (full quality) is reported and nothing is counted.
        if (!enabled) return QualityLevel.CLOSE;
        
        float distance = getDistance(x, y, z);
        totalParticles++;
        
        // Lower bounds are inclusive: exactly 32 is MID, exactly 96 is VERY_FAR. Each call raises
        // exactly one band counter, so the four ratios add up to 1 once anything is counted.
        if (distance < midThreshold) {
            closeParticles++;
            return QualityLevel.CLOSE;
        } else if (distance < farThreshold) {
            midParticles++;
            return QualityLevel.MID;
        } else if (distance < veryFarThreshold) {
            farParticles++;
            return QualityLevel.FAR;
        } else {
            veryFarParticles++;
            return QualityLevel.VERY_FAR;
        }
    }
    
    /**
     * Get quality multiplier for level
     */
    public float getQualityMultiplier(QualityLevel level) {
        // The multiplier depends only on the level, not on the thresholds. Changing thresholds
        // moves particles between bands but keeps these four values.
        switch (level) {
            case CLOSE:
                return 1.0f;      // Full quality
            case MID:
                return 0.75f;     // 75% quality
            case FAR:
                return 0.5f;      // 50% quality
            case VERY_FAR:
                return 0.25f;     // 25% quality
            default:
                return 1.0f;
        }
    }
    
    /**
     * Get close ratio
     */
    public float getCloseRatio() {
        // Returns 0 before any particle is classified instead of dividing 0 by 0.
        if (totalParticles == 0) return 0.0f;
        return (float) closeParticles / totalParticles;
    }
    
    /**
     * Get mid ratio
     */
    public float getMidRatio() {
        if (totalParticles == 0) return 0.0f;
        return (float) midParticles / totalParticles;
    }
    
    /**
     * Get far ratio
     */
    public float getFarRatio() {
        if (totalParticles == 0) return 0.0f;
        return (float) farParticles / totalParticles;
    }
    
    /**
     * Get very far ratio
     */
    public float getVeryFarRatio() {
        if (totalParticles == 0) return 0.0f;
        return (float) veryFarParticles / totalParticles;
    }
    
    /**
     * Set thresholds
     */
    public void setThresholds(float mid, float far, float veryFar) {
        // No ordering check. For example, setThresholds(64, 32, 96) makes MID unreachable, because
        // anything under 64 is already CLOSE.
        this.midThreshold = mid;
        this.farThreshold = far;
        this.veryFarThreshold = veryFar;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // Camera and thresholds are left as they are.
        totalParticles = 0;
        closeParticles = 0;
        midParticles = 0;
        farParticles = 0;
        veryFarParticles = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        float closeRatio = getCloseRatio() * 100;
        float midRatio = getMidRatio() * 100;
        float farRatio = getFarRatio() * 100;
        float veryFarRatio = getVeryFarRatio() * 100;
        
        log(String.format("Stats: total=%d, close=%.1f%%, mid=%.1f%%, far=%.1f%%, veryFar=%.1f%%", 
            totalParticles, closeRatio, midRatio, farRatio, veryFarRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Distance-based Quality] " + message);
    }
}
