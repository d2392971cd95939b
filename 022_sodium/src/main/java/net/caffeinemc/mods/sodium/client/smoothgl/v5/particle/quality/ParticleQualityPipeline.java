/*
 * Runs each particle position through several distance-based quality subsystems and then hands it
 * to ParticleMerging, acting as one switch and one statistics point for all of them. The
 * constructor takes each subsystem from its getInstance, so the ParticleMerging and
 * QuadSimplification held here are the same shared singletons other callers get. enable, disable
 * and resetStats fan out to all five subsystems. Per frame a caller feeds the camera through
 * updateCamera, calls processParticle for each particle, and calls clearFrame to empty the merge
 * grid. processParticle never rejects a particle.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality;

/**
 * ParticleQualityPipeline - Unified pipeline for particle quality reduction
 */
public class ParticleQualityPipeline {
    private static ParticleQualityPipeline instance;

    private boolean enabled = false;
    private boolean debugMode = false;

    // Pipeline stages
    public enum PipelineStage {
        SPAWN,    // Particle spawning
        ANALYSIS, // Particle analysis
        QUALITY,  // Quality reduction
        RENDER    // Rendering
    }

    // Current pipeline stage
    private PipelineStage currentStage = PipelineStage.SPAWN;

    // Subsystems
    private final QuadSimplification quadSimplification;
    private final AnimationReduction animationReduction;
    private final AlphaSimplification alphaSimplification;
    private final ParticleMerging particleMerging;
    private final DistanceBasedQuality distanceBasedQuality;

    public ParticleQualityPipeline() {
        // Initialize subsystems
        quadSimplification = QuadSimplification.getInstance();
        animationReduction = AnimationReduction.getInstance();
        alphaSimplification = AlphaSimplification.getInstance();
        // Shared instance, so clearFrame here also empties regions that other callers filled.
        particleMerging = ParticleMerging.getInstance();
        distanceBasedQuality = DistanceBasedQuality.getInstance();
    }

    public static ParticleQualityPipeline getInstance() {
        if (instance == null) {
            instance = new ParticleQualityPipeline();
        }
        return instance;
    }

    /**
     * Turning the pipeline on also switches on the shared subsystems for every other user; for
     * ParticleMerging and QuadSimplification this only sets their flag.
     */
    public void enable() {
        enabled = true;

        // Enable all subsystems
        quadSimplification.enable();
        animationReduction.enable();
        alphaSimplification.enable();
        particleMerging.enable();
        distanceBasedQuality.enable();

        if (debugMode) log("Particle Quality Pipeline enabled");
    }

    public void disable() {
        enabled = false;

        // Disable all subsystems
        quadSimplification.disable();
        animationReduction.disable();
        alphaSimplification.disable();
        particleMerging.disable();
        distanceBasedQuality.disable();

        if (debugMode) log("Particle Quality Pipeline disabled");
    }

    // Update camera position
    public void updateCamera(float x, float y, float z) {
        // ParticleMerging gets no camera because it groups by absolute position.
        quadSimplification.updateCamera(x, y, z);
        animationReduction.updateCamera(x, y, z);
        alphaSimplification.updateCamera(x, y, z);
        distanceBasedQuality.updateCamera(x, y, z);
    }

    // Update tick
    public void updateTick() {
        animationReduction.updateTick();
    }

    // Pipeline processing - main entry point
    public boolean processParticle(float x, float y, float z, int particleType) {
        // When off, no counter moves and the particle is passed through as renderable.
        if (!enabled) return true;

        totalParticles++;

        // Stage 1: Spawn
        currentStage = PipelineStage.SPAWN;

        // Stage 2: Analysis - get quality level based on distance
        currentStage = PipelineStage.ANALYSIS;
        // The level is kept only for the CLOSE check that feeds simplifiedParticles.
        DistanceBasedQuality.QualityLevel quality = distanceBasedQuality.getQualityLevel(x, y, z);

        // Stage 3: Quality reduction
        currentStage = PipelineStage.QUALITY;

        // Apply quad simplification
        quadSimplification.getQuadQuality(x, y, z);

        // Apply animation reduction
        animationReduction.getAnimationRate(x, y, z);

        // Apply alpha simplification
        alphaSimplification.getAlphaPrecision(x, y, z);

        // Check if particle should be updated this tick
        animationReduction.shouldUpdate(x, y, z);

        // Stage 4: Render - add to merge system
        currentStage = PipelineStage.RENDER;
        // Stored only while ParticleMerging is itself enabled; a full cell counts the particle as
        // saved there.
        particleMerging.addParticle(x, y, z, particleType);

        // Incremented on the same path as totalParticles, so getProcessingRatio reads 1.0 after
        // any enabled call.
        processedParticles++;

        // Track if a reduced quality level was applied
        if (quality != DistanceBasedQuality.QualityLevel.CLOSE) {
            // Any level other than CLOSE counts; e.g. 4 particles with 3 non-CLOSE give a
            // simplification ratio of 0.75.
            simplifiedParticles++;
        }

        // The subsystem results above are not stored, so rendering is never vetoed here.
        return true; // Particle should be rendered
    }

    // Get current pipeline stage
    public PipelineStage getCurrentStage() {
        // Between calls this reads RENDER after any enabled processParticle and SPAWN after
        // clearFrame or before the first call; the middle stages are only set during a call.
        return currentStage;
    }

    // Statistics
    private long totalParticles = 0;
    private long processedParticles = 0;
    private long simplifiedParticles = 0;

    public float getProcessingRatio() {
        if (totalParticles == 0) return 0;
        return (float)processedParticles / totalParticles;
    }

    public float getSimplificationRatio() {
        if (totalParticles == 0) return 0;
        return (float)simplifiedParticles / totalParticles;
    }

    // Clear pipeline for next frame
    public void clearFrame() {
        // Pipeline counters are kept; only resetStats zeroes them.
        particleMerging.clearFrame();
        currentStage = PipelineStage.SPAWN;
    }

    // Reset statistics
    public void resetStats() {
        // Also zeroes every subsystem's counters, including those shared with other callers.
        totalParticles = 0;
        processedParticles = 0;
        simplifiedParticles = 0;

        quadSimplification.resetStats();
        animationReduction.resetStats();
        alphaSimplification.resetStats();
        particleMerging.resetStats();
        distanceBasedQuality.resetStats();
    }

    private void logStats() {
        float processingRatio = getProcessingRatio() * 100;
        float simplificationRatio = getSimplificationRatio() * 100;
        log(String.format("Stats: total=%d, processed=%.1f%%, simplified=%.1f%%",
            totalParticles, processingRatio, simplificationRatio));
    }

    private void log(String message) {
        System.out.println("[SmoothGL V5 Particle Quality Pipeline] " + message);
    }
}
