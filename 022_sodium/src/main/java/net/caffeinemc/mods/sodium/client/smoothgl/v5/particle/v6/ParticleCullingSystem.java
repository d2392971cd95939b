/*
 * Decides for each particle whether to skip it. The first check compares the squared distance from
 * the camera with a threshold chosen by the type derived from the particle ID. The second compares
 * the vertical distance from the camera height. Both checks read the camera from updateCamera and
 * can be switched off separately. Each culled particle adds to the total and to exactly one of the
 * distance or frustum counters.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6;

/**
 * ParticleCullingSystem - V6 Particle Visibility Reduction
 * Distance Culling + Frustum Culling
 */
public class ParticleCullingSystem {
    private static ParticleCullingSystem instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Particle Type
    public enum ParticleType {
        SMOKE,        // Smoke particles
        FIRE,         // Fire particles
        RAIN,         // Rain particles
        EXPLOSION,    // Explosion particles
        MISC          // Other particles
    }
    
    // Distance thresholds (squared for performance)
    // Smoke: 48² = 2304, Rain: 64² = 4096, Default: 32² = 1024
    private float smokeThresholdSq = 2304.0f;
    private float rainThresholdSq = 4096.0f;
    private float defaultThresholdSq = 1024.0f;
    
    // Camera position (for distance calculation)
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Frustum culling parameters
    private float frustumNear = 0.1f;
    /**
     * Sets the vertical band kept around cameraY; with the camera at y = 64, particles below -192
     * or above 320 are culled.
     */
    private float frustumFar = 256.0f;
    private boolean enableDistanceCulling = true;
    private boolean enableFrustumCulling = true;
    
    // Statistics
    private long totalParticles = 0;
    private long culledParticles = 0;
    private long distanceCulled = 0;
    private long frustumCulled = 0;
    
    // Per-type statistics
    private long smokeCulled = 0;
    private long rainCulled = 0;
    private long otherCulled = 0;
    
    public ParticleCullingSystem() {
        // Default constructor
    }
    
    public static ParticleCullingSystem getInstance() {
        if (instance == null) {
            instance = new ParticleCullingSystem();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        if (debugMode) log("V6 Particle Culling System enabled (no sqrt, squared distance)");
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) log("V6 Particle Culling System disabled");
    }
    
    // Update camera position
    public void updateCamera(float x, float y, float z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }
    
    // Determine particle type from ID
    private ParticleType determineParticleType(int particleId) {
        // IDs 0-9 SMOKE, 10-19 FIRE, 20-29 RAIN, 30-39 EXPLOSION; negative IDs and 40 or more fall
        // through to MISC.
        if (particleId >= 0 && particleId < 10) {
            return ParticleType.SMOKE;
        } else if (particleId >= 10 && particleId < 20) {
            return ParticleType.FIRE;
        } else if (particleId >= 20 && particleId < 30) {
            return ParticleType.RAIN;
        } else if (particleId >= 30 && particleId < 40) {
            return ParticleType.EXPLOSION;
        } else {
            return ParticleType.MISC;
        }
    }
    
    // Calculate squared distance (no sqrt)
    public float getSquaredDistance(float x, float y, float z) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        float dz = z - cameraZ;
        return dx*dx + dy*dy + dz*dz;
    }
    
    // Get camera position
    public float getCameraX() { return cameraX; }
    public float getCameraY() { return cameraY; }
    public float getCameraZ() { return cameraZ; }
    
    // Get threshold for particle type
    private float getThresholdSq(ParticleType type) {
        // FIRE, EXPLOSION and MISC share the 32-block default.
        switch (type) {
            case SMOKE: return smokeThresholdSq;
            case RAIN: return rainThresholdSq;
            default: return defaultThresholdSq;
        }
    }
    
    // Main culling check - optimized for performance
    public boolean shouldCull(int particleId, float x, float y, float z) {
        // Disabled returns false without counting.
        if (!enabled) return false;
        
        totalParticles++;
        
        // Distance Culling (squared, no sqrt)
        if (enableDistanceCulling) {
            ParticleType type = determineParticleType(particleId);
            float thresholdSq = getThresholdSq(type);
            float distanceSq = getSquaredDistance(x, y, z);
            
            // Strictly greater, so a particle exactly on the threshold stays; smoke ID 5 at (40,
            // 0, 30) with the camera at the origin gives 2500 > 2304 and is culled, while rain ID
            // 25 at the same spot gives 2500 < 4096 and goes on.
            if (distanceSq > thresholdSq) {
                distanceCulled++;
                culledParticles++;
                
                // Track by type
                switch (type) {
                    case SMOKE: smokeCulled++; break;
                    case RAIN: rainCulled++; break;
                    // FIRE, EXPLOSION and MISC all land here.
                    default: otherCulled++; break;
                }
                
                return true;
            }
        }
        
        // Reached only when distance culling is off or passed, so no particle is counted twice.
        if (enableFrustumCulling) {
            // Simple frustum check (could be improved)
            // For now, use Y-based check as proxy
            if (y < cameraY - frustumFar || y > cameraY + frustumFar) {
                frustumCulled++;
                culledParticles++;
                return true;
            }
        }
        
        return false;
    }
    
    // Statistics
    public float getCullRatio() {
        // culledParticles always equals distanceCulled plus frustumCulled, so this is the sum of
        // the two ratios below.
        if (totalParticles == 0) return 0;
        return (float)culledParticles / totalParticles;
    }
    
    public float getDistanceCullRatio() {
        if (totalParticles == 0) return 0;
        return (float)distanceCulled / totalParticles;
    }
    
    public float getFrustumCullRatio() {
        if (totalParticles == 0) return 0;
        return (float)frustumCulled / totalParticles;
    }
    
    // Configuration (thresholds are actual distance, will be squared internally)
    public void setThresholds(float smoke, float rain, float def) {
        // A negative input squares to the same value as its positive; passing 48 for smoke
        // restores 2304.
        this.smokeThresholdSq = smoke * smoke;
        this.rainThresholdSq = rain * rain;
        this.defaultThresholdSq = def * def;
    }
    
    /**
     * With both toggles off, shouldCull still counts each particle in the total but never culls.
     */
    public void setDistanceCulling(boolean enabled) {
        this.enableDistanceCulling = enabled;
    }
    
    public void setFrustumCulling(boolean enabled) {
        this.enableFrustumCulling = enabled;
    }
    
    public void resetStats() {
        totalParticles = 0;
        culledParticles = 0;
        distanceCulled = 0;
        frustumCulled = 0;
        smokeCulled = 0;
        rainCulled = 0;
        otherCulled = 0;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V6 Particle Culling] " + message);
    }
}
