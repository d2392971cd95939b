/*
 * Maps a particle position to one of three quad detail levels by its straight-line distance from
 * the last camera position given to updateCamera, counting each decision made while enabled.
 * getVertexCount turns a level into 4, 2 or 1 vertices.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality;

/**
 * QuadSimplification - Simplifies quad particles based on distance to camera
 */
public class QuadSimplification {
    private static QuadSimplification instance;

    private boolean enabled = false;
    private boolean debugMode = false;

    // Simplification levels
    public enum QuadQuality {
        FULL,      // 4 vertices - full quality
        SIMPLE,    // 2 vertices - simplified
        BILLBOARD  // 1 point - billboard only
    }

    // Distance thresholds for quality levels (in blocks)
    private float simpleThreshold = 32.0f;
    /**
     * Bands: below 32 blocks FULL, from 32 up to but not including 64 SIMPLE, 64 and beyond
     * BILLBOARD.
     */
    private float billboardThreshold = 64.0f;

    // Camera position (updated each frame)
    private float cameraX = 0, cameraY = 0, cameraZ = 0;

    // Statistics
    private long totalQuads = 0;
    private long simplifiedQuads = 0;
    private long billboardQuads = 0;

    public QuadSimplification() {
        // Default constructor
    }

    public static QuadSimplification getInstance() {
        if (instance == null) {
            instance = new QuadSimplification();
        }
        return instance;
    }

    public void enable() {
        enabled = true;
        if (debugMode) log("Quad Simplification enabled");
    }

    public void disable() {
        enabled = false;
        if (debugMode) log("Quad Simplification disabled");
    }

    // Update camera position
    public void updateCamera(float x, float y, float z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }

    // Calculate distance to camera
    private float getDistance(float x, float y, float z) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        float dz = z - cameraZ;
        return (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    // Get quad quality based on distance
    public QuadQuality getQuadQuality(float x, float y, float z) {
        // Returns FULL without counting when disabled.
        if (!enabled) return QuadQuality.FULL;

        // Camera at the origin and a particle at (30, 40, 0) give 50, which lands in SIMPLE.
        float distance = getDistance(x, y, z);
        totalQuads++;

        if (distance < simpleThreshold) {
            return QuadQuality.FULL;
        } else if (distance < billboardThreshold) {
            simplifiedQuads++;
            return QuadQuality.SIMPLE;
        } else {
            billboardQuads++;
            return QuadQuality.BILLBOARD;
        }
    }

    // Get vertex count for quality level
    public int getVertexCount(QuadQuality quality) {
        // A null quality throws NullPointerException at the switch; the three current constants
        // never reach default.
        switch (quality) {
            case FULL: return 4;
            case SIMPLE: return 2;
            case BILLBOARD: return 1;
            default: return 4;
        }
    }

    // Statistics
    public float getSimplificationRatio() {
        if (totalQuads == 0) return 0;
        // Counts both reduced levels; 10 quads with 3 SIMPLE and 2 BILLBOARD give 0.5.
        return (float)(simplifiedQuads + billboardQuads) / totalQuads;
    }

    // Configuration
    public void setThresholds(float simple, float billboard) {
        // Order is not checked; if simple is not below billboard, nearer particles get FULL and
        // the rest BILLBOARD, so SIMPLE never appears.
        this.simpleThreshold = simple;
        this.billboardThreshold = billboard;
    }

    // Reset statistics
    public void resetStats() {
        totalQuads = 0;
        simplifiedQuads = 0;
        billboardQuads = 0;
    }

    private void logStats() {
        float simplificationRatio = getSimplificationRatio() * 100;
        log(String.format("Stats: total=%d, simplified=%.1f%% (simple=%d, billboard=%d)",
            totalQuads, simplificationRatio,
            simplifiedQuads, billboardQuads));
    }

    private void log(String message) {
        System.out.println("[SmoothGL V5 Quad Simplification] " + message);
    }
}
