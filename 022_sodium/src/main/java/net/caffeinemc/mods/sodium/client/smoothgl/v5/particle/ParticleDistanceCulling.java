package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle;

/**
 * SmoothGL V5 Particle Distance Culling
 * 
 * Goal: 거리 기반 파티클 선택적 렌더링
 * - 대상: Smoke + Rain
 * - 기준: Smoke = 48 blocks, Rain = 64 blocks, 기타 = 32 blocks
 * 
 * 특징: 거리별 파티클 타입 분류 및 선택적 렌더링
 */
public class ParticleDistanceCulling {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ParticleDistanceCulling instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Particle types
    public enum ParticleType {
        SMOKE,      // Particle ID 0-9
        FIRE,       // Particle ID 10-19
        RAIN,       // Particle ID 20-29
        EXPLOSION,  // Particle ID 30-39
        MISC        // Other particles
    }
    
    // Distance thresholds (blocks)
    private float smokeThreshold = 48.0f;
    private float rainThreshold = 64.0f;
    private float defaultThreshold = 32.0f;
    
    // Camera position
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Statistics
    private long totalParticles = 0;
    private long culledParticles = 0;
    private long smokeCulled = 0;
    private long rainCulled = 0;
    private long otherCulled = 0;
    
    public static ParticleDistanceCulling getInstance() {
        if (instance == null) {
            instance = new ParticleDistanceCulling();
        }
        return instance;
    }
    
    /**
     * Enable particle distance culling
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            // The message text is fixed and does not read the current thresholds set through
            // setThresholds.
            log("Particle Distance Culling enabled (smoke>48, rain>64)");
        }
    }
    
    /**
     * Disable particle distance culling
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Particle Distance Culling disabled");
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
        // Straight-line distance in blocks, e.g. an offset of (3, 4, 0) from the camera gives 5.
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * Determine particle type from its ID range
     */
    private ParticleType determineParticleType(int particleId) {
        // IDs are grouped by tens: 0-9 smoke, 10-19 fire, 20-29 rain, 30-39 explosion. Negative
        // IDs and IDs of 40 or more fall through to MISC.
        if (particleId >= 0 && particleId < 10) {
            return ParticleType.SMOKE;
        } else if (particleId >= 10 && particleId < 20) {
            return ParticleType.FIRE;
        } else if (particleId >= 20 && particleId < 30) {
            return ParticleType.RAIN;
        } else if (particleId >= 30 && particleId < 40) {
            return ParticleType.EXPLOSION;
        }
        
        return ParticleType.MISC;
    }
    
    /**
     * Get threshold for particle type
     */
    private float getThreshold(ParticleType type) {
        // Only smoke and rain have their own distance; fire, explosion and misc share the default.
        // A fire particle at 40 blocks is culled (over 32), while smoke at 40 blocks is kept (not
        // over 48).
        switch (type) {
            case SMOKE:
                return smokeThreshold;
            case RAIN:
                return rainThreshold;
            case FIRE:
            case EXPLOSION:
            case MISC:
            default:
                return defaultThreshold;
        }
    }
    
    /**
     * Check if particle should be culled
     * 
     * @param particleId Particle ID
     * @param x Particle X position
     * @param y Particle Y position
     * @param z Particle Z position
     * @return true if particle should be culled
     */
    public boolean shouldCull(int particleId, float x, float y, float z) {
        // When disabled, nothing is culled and no statistics are counted.
        if (!enabled) {
            return false;
        }
        
        totalParticles++;
        
        ParticleType type = determineParticleType(particleId);
        float threshold = getThreshold(type);
        float distance = getDistance(x, y, z);
        
        // Strict comparison, so a particle exactly at the threshold distance is kept.
        if (distance > threshold) {
            culledParticles++;
            
            // Fire, explosion and misc culls all go to otherCulled, so smoke, rain and other
            // always add up to culledParticles.
            switch (type) {
                case SMOKE:
                    smokeCulled++;
                    break;
                case RAIN:
                    rainCulled++;
                    break;
                default:
                    otherCulled++;
                    break;
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Get culling ratio
     */
    public float getCullRatio() {
        // Returns 0 before any particle is counted instead of dividing 0 by 0.
        if (totalParticles == 0) return 0.0f;
        return (float) culledParticles / totalParticles;
    }
    
    /**
     * Set distance thresholds
     */
    public void setThresholds(float smoke, float rain, float defaultDist) {
        // Values are stored as given. A negative threshold culls every particle, because distance
        // is never negative.
        this.smokeThreshold = smoke;
        this.rainThreshold = rain;
        this.defaultThreshold = defaultDist;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // Thresholds and camera position are left as they are.
        totalParticles = 0;
        culledParticles = 0;
        smokeCulled = 0;
        rainCulled = 0;
        otherCulled = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        float cullRatio = getCullRatio() * 100;
        log(String.format("Stats: total=%d, culled=%.1f%% (smoke=%d, rain=%d, other=%d)", 
            totalParticles, cullRatio, smokeCulled, rainCulled, otherCulled));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Particle Distance Culling] " + message);
    }
}
