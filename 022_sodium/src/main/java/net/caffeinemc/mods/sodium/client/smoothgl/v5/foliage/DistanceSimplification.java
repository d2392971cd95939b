/*
 * Sorts a point into one of four detail levels by its straight-line distance from the camera
 * position set by updateCamera, which stays at the origin until first set. shouldSimplify uses
 * that level to count how much geometry falls outside full detail, broken down by level.
 * getVertexReductionFactor only maps a level to a fraction of vertices; applying that fraction is
 * left to the caller. Counters build up until resetStats.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage;

/**
 * Distance-Based Geometry Simplification (V5)
 * Reduces geometry detail based on distance from camera.
 * 
 * Feature: Geometry & Foliage (V5)
 */
public class DistanceSimplification {
    private static DistanceSimplification instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Distance thresholds
    public enum SimplificationLevel {
        FULL_DETAIL,      // 0-32 blocks: No simplification
        MEDIUM_DETAIL,    // 32-64 blocks: 75% vertices
        LOW_DETAIL,       // 64-96 blocks: 50% vertices
        MINIMAL           // 96+ blocks: 25% vertices
    }
    
    /**
     * The checks use strict less-than, so a point at exactly 32 is MEDIUM_DETAIL. setThresholds
     * does not enforce their order: with (64, 32, 96), a point at 70 gets LOW_DETAIL and
     * MEDIUM_DETAIL is never returned.
     */
    private float mediumThreshold = 32;
    private float lowThreshold = 64;
    private float minimalThreshold = 96;
    
    // Camera position (needed for distance calculations)
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Stats
    private long totalGeometry = 0;
    private long simplifiedGeometry = 0;
    private long mediumSimplified = 0;
    private long lowSimplified = 0;
    private long minimalSimplified = 0;
    
    public static DistanceSimplification getInstance() {
        if (instance == null) {
            instance = new DistanceSimplification();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Distance Simplification enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Distance Simplification disabled");
        }
    }
    
    public void updateCamera(float x, float y, float z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }
    
    /**
     * For example, with the camera at the origin the point (30, 40, 0) is 50 away, which the
     * default thresholds place at MEDIUM_DETAIL.
     */
    private float getDistance(float x, float y, float z) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        float dz = z - cameraZ;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    public SimplificationLevel getSimplificationLevel(float x, float y, float z) {
        // When disabled, every point gets full detail, whatever its distance.
        if (!enabled) return SimplificationLevel.FULL_DETAIL;
        
        float distance = getDistance(x, y, z);
        
        if (distance < mediumThreshold) return SimplificationLevel.FULL_DETAIL;
        if (distance < lowThreshold) return SimplificationLevel.MEDIUM_DETAIL;
        if (distance < minimalThreshold) return SimplificationLevel.LOW_DETAIL;
        return SimplificationLevel.MINIMAL;
    }
    
    /**
     * A null level throws NullPointerException at the switch; the default branch is not reached by
     * any current constant.
     */
    public float getVertexReductionFactor(SimplificationLevel level) {
        switch (level) {
            case FULL_DETAIL: return 1.0f;
            case MEDIUM_DETAIL: return 0.75f;
            case LOW_DETAIL: return 0.5f;
            case MINIMAL: return 0.25f;
            default: return 1.0f;
        }
    }
    
    public boolean shouldSimplify(float x, float y, float z) {
        // A disabled call counts nothing, so the ratios reflect only calls made while enabled.
        if (!enabled) return false;
        
        SimplificationLevel level = getSimplificationLevel(x, y, z);
        totalGeometry++;
        
        // Only non-full levels reach the per-level counters, so medium + low + minimal always
        // equals simplifiedGeometry.
        if (level != SimplificationLevel.FULL_DETAIL) {
            simplifiedGeometry++;
            switch (level) {
                case MEDIUM_DETAIL: mediumSimplified++; break;
                case LOW_DETAIL: lowSimplified++; break;
                case MINIMAL: minimalSimplified++; break;
                default: break;
            }
            return true;
        }
        
        return false;
    }
    
    public float getSimplificationRatio() {
        // For example, 8 counted calls with 2 at medium range and 1 at minimal range give 3/8 =
        // 0.375.
        if (totalGeometry == 0) return 0;
        return (float) simplifiedGeometry / totalGeometry;
    }
    
    public void setThresholds(float medium, float low, float minimal) {
        this.mediumThreshold = medium;
        this.lowThreshold = low;
        this.minimalThreshold = minimal;
    }
    
    public void resetStats() {
        totalGeometry = 0;
        simplifiedGeometry = 0;
        mediumSimplified = 0;
        lowSimplified = 0;
        minimalSimplified = 0;
    }
    
    private void logStats() {
        float ratio = getSimplificationRatio() * 100;
        log(String.format("Stats: total=%d, simplified=%.1f%% (medium=%d, low=%d, minimal=%d)",
            totalGeometry, ratio, mediumSimplified, lowSimplified, minimalSimplified));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Distance Simplification] " + message);
    }
}
