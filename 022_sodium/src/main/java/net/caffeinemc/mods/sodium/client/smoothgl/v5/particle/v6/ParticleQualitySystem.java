package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6;

/**
 * V6 Particle Quality System - Unified quality hierarchy for all particle optimizations.
 * 
 * Ensures deep integration between:
 * - QuadQuality (Full/Simple/Billboard)
 * - AnimationRate (every tick/2 ticks/4 ticks/8 ticks)
 * - AlphaPrecision (256/16/4 levels)
 * 
 * All quality decisions are based on distance and use a consistent hierarchy.
 */
public class ParticleQualitySystem {
    /**
     * Created lazily on first use and shared by all callers.
     */
    private static ParticleQualitySystem INSTANCE;
    
    // Master switches
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Quality levels
    public enum QualityLevel {
        CLOSE,      // < 32 blocks: Full quality
        MID,        // 32-64 blocks: Reduced quality
        FAR,        // 64-96 blocks: Billboard mode
        VERY_FAR    // > 96 blocks: Minimal quality
    }
    
    // Quad quality settings
    public enum QuadQuality {
        FULL,       // 4 vertices
        SIMPLE,     // 2 vertices
        BILLBOARD   // 1 vertex
    }
    
    // Animation update rates
    public enum AnimationRate {
        FULL,       // Update every tick
        HALF,       // Update every 2 ticks
        QUARTER,    // Update every 4 ticks
        MINIMAL     // Update every 8 ticks
    }
    
    // Alpha precision
    public enum AlphaPrecision {
        FULL,       // 256 levels
        HALF,       // 16 levels
        QUARTER     // 4 levels
    }
    
    // Distance thresholds (squared for faster comparison)
    private float closeThreshold = 32.0f * 32.0f;
    private float midThreshold = 64.0f * 64.0f;
    private float farThreshold = 96.0f * 96.0f;
    
    // Current camera position
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Statistics
    private long currentTick = 0;
    private long totalParticles = 0;
    private long closeParticles = 0;
    private long midParticles = 0;
    private long farParticles = 0;
    private long veryFarParticles = 0;
    private long skippedAnimations = 0;
    
    public static ParticleQualitySystem getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ParticleQualitySystem();
        }
        return INSTANCE;
    }
    
    /**
     * Enable the particle quality system
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("V6 Particle Quality System enabled (unified quality)");
        }
    }
    
    /**
     * Disable the particle quality system
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V6 Particle Quality System disabled");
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
        // Advances even while disabled, so the animation phase keeps running.
        currentTick++;
    }
    
    /**
     * Get squared distance to camera
     */
    private float getSquaredDistance(float x, float y, float z) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        float dz = z - cameraZ;
        return dx * dx + dy * dy + dz * dz;
    }
    
    /**
     * Get quality level for a particle position
     */
    public QualityLevel getQualityLevel(float x, float y, float z) {
        // Disabled means CLOSE, and the counters are not touched. Every mapping below then picks
        // its full-quality value.
        if (!enabled) return QualityLevel.CLOSE;
        
        float distSq = getSquaredDistance(x, y, z);
        // Counted on every call. Asking getQuadQuality, getAnimationRate and getAlphaPrecision for
        // one particle counts it three times.
        totalParticles++;
        
        // Bounds are strict: exactly 32 blocks (1024) falls in MID, and exactly 96 falls in
        // VERY_FAR.
        if (distSq < closeThreshold) {
            closeParticles++;
            return QualityLevel.CLOSE;
        } else if (distSq < midThreshold) {
            midParticles++;
            return QualityLevel.MID;
        } else if (distSq < farThreshold) {
            farParticles++;
            return QualityLevel.FAR;
        } else {
            veryFarParticles++;
            return QualityLevel.VERY_FAR;
        }
    }
    
    /**
     * Get quad quality based on distance
     */
    public QuadQuality getQuadQuality(float x, float y, float z) {
        QualityLevel level = getQualityLevel(x, y, z);
        
        switch (level) {
            case CLOSE:
                return QuadQuality.FULL;
            case MID:
                return QuadQuality.SIMPLE;
            case FAR:
            case VERY_FAR:
                return QuadQuality.BILLBOARD;
            default:
                return QuadQuality.FULL;
        }
    }
    
    /**
     * Get animation rate based on distance
     */
    public AnimationRate getAnimationRate(float x, float y, float z) {
        QualityLevel level = getQualityLevel(x, y, z);
        
        switch (level) {
            case CLOSE:
                return AnimationRate.FULL;
            case MID:
                return AnimationRate.HALF;
            case FAR:
                return AnimationRate.QUARTER;
            case VERY_FAR:
                return AnimationRate.MINIMAL;
            default:
                return AnimationRate.FULL;
        }
    }
    
    /**
     * Get alpha precision based on distance
     */
    public AlphaPrecision getAlphaPrecision(float x, float y, float z) {
        QualityLevel level = getQualityLevel(x, y, z);
        
        switch (level) {
            case CLOSE:
                return AlphaPrecision.FULL;
            case MID:
                return AlphaPrecision.HALF;
            case FAR:
            case VERY_FAR:
                return AlphaPrecision.QUARTER;
            default:
                return AlphaPrecision.FULL;
        }
    }
    
    /**
     * Check if animation should update this tick based on distance
     */
    public boolean shouldUpdateAnimation(float x, float y, float z) {
        // Disabled means every particle animates every tick.
        if (!enabled) return true;
        
        AnimationRate rate = getAnimationRate(x, y, z);
        
        switch (rate) {
            case FULL:
                return true;
            case HALF:
                // The tick counter is global, so every particle in a band updates on the same
                // ticks: HALF on 0, 2, 4 and so on.
                return (currentTick % 2) == 0;
            case QUARTER:
                return (currentTick % 4) == 0;
            case MINIMAL:
                // Counted on every MINIMAL call, including the one tick in eight that returns
                // true.
                skippedAnimations++;
                return (currentTick % 8) == 0;
            default:
                return true;
        }
    }
    
    /**
     * Simplify alpha value based on distance
     */
    public int simplifyAlpha(int alpha, AlphaPrecision precision) {
        // Value is 0-255 (8-bit)
        switch (precision) {
            case FULL:
                return alpha;  // Keep full precision
            case HALF:
                // Clears the low 4 bits, giving multiples of 16 from 0 to 240: 200 becomes 192 and
                // 15 becomes 0.
                return (alpha >> 4) << 4;  // Quantize to 16 levels
            case QUARTER:
                // Clears the low 6 bits, so the result is one of 0, 64, 128 or 192: 100 becomes 64
                // and 63 becomes 0.
                return (alpha >> 6) << 6;  // Quantize to 4 levels
            default:
                return alpha;
        }
    }
    
    /**
     * Get vertex count for quad quality
     */
    public int getVertexCount(QuadQuality quality) {
        switch (quality) {
            case FULL:
                return 4;
            case SIMPLE:
                return 2;
            case BILLBOARD:
                return 1;
            default:
                return 4;
        }
    }
    
    /**
     * Get quality multiplier (0.0 to 1.0)
     */
    public float getQualityMultiplier(QualityLevel level) {
        switch (level) {
            case CLOSE:
                return 1.0f;
            case MID:
                return 0.75f;
            case FAR:
                return 0.5f;
            case VERY_FAR:
                return 0.25f;
            default:
                return 1.0f;
        }
    }
    
    /**
     * Set distance thresholds (given as distances, stored squared)
     */
    public void setThresholds(float mid, float far, float veryFar) {
        // Each argument sets the upper bound of the band before its name: mid ends CLOSE, far ends
        // MID, veryFar ends FAR. Order is not checked. If mid is not below far, MID can never be
        // chosen, because the first matching test wins.
        this.closeThreshold = mid * mid;
        this.midThreshold = far * far;
        this.farThreshold = veryFar * veryFar;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // currentTick is kept, so animation phases continue unchanged.
        totalParticles = 0;
        closeParticles = 0;
        midParticles = 0;
        farParticles = 0;
        veryFarParticles = 0;
        skippedAnimations = 0;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V6 Particle Quality] " + message);
    }
}
