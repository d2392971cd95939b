package net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage;

/**
 * Leaf Culling (V5)
 * Removes hidden leaf faces and unnecessary geometry.
 * 
 * Feature: Geometry & Foliage (V5)
 */
public class LeafCulling {
    /**
     * Created on the first getInstance call, with no locking.
     */
    private static LeafCulling instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Leaf face segmentation
    public static class LeafFace {
        final int x, y, z;
        final int faceDirection;
        final boolean isVisible;
        
        LeafFace(int x, int y, int z, int face, boolean visible) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.faceDirection = face;
            this.isVisible = visible;
        }
    }
    
    private boolean enableOcclusionCulling = true;
    private boolean enableBackfaceCulling = true;
    private float occlusionThreshold = 0.5f;
    
    // Camera position (needed for backface culling)
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Stats
    private long totalLeafFaces = 0;
    private long culledFaces = 0;
    private long occlusionCulled = 0;
    private long backfaceCulled = 0;
    
    public static LeafCulling getInstance() {
        if (instance == null) {
            instance = new LeafCulling();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Leaf Culling enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Leaf Culling disabled");
        }
    }
    
    /**
     * All backface tests look from the position set here. It stays at the origin until this is
     * first called.
     */
    public void updateCamera(float x, float y, float z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }
    
    /**
     * Occlusion is tested before backface, so a face matching both counts only as
     * occlusion-culled. With default settings a face is culled when its occlusion is above the
     * threshold or it faces away from the camera.
     */
    public boolean shouldCull(int x, int y, int z, int face, float occlusion) {
        if (!enabled) return false;
        
        totalLeafFaces++;
        
        // Occlusion culling
        if (enableOcclusionCulling && occlusion > occlusionThreshold) {
            // The comparison is strictly greater, so occlusion equal to the threshold (0.5 by
            // default) falls through to the backface check.
            occlusionCulled++;
            culledFaces++;
            return true;
        }
        
        // Backface culling: a remaining face is culled when it faces away from the camera
        if (enableBackfaceCulling && isBackface(x, y, z, face)) {
            backfaceCulled++;
            culledFaces++;
            return true;
        }
        
        // Reached when the face passed the occlusion test and faces the camera or backface
        // culling is off.
        return false;
    }
    
    /**
     * face follows the game's direction order: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east.
     * A face is a back face when the camera is behind the plane it lies in.
     */
    private boolean isBackface(int x, int y, int z, int face) {
        switch (face) {
            case 0: return cameraY > y;
            case 1: return cameraY < y + 1;
            case 2: return cameraZ > z;
            case 3: return cameraZ < z + 1;
            case 4: return cameraX > x;
            case 5: return cameraX < x + 1;
            default: return false;
        }
    }
    
    /**
     * occlusionCulled + backfaceCulled always equals culledFaces, so the two partial ratios sum to
     * this one. For example, 10 faces with 3 above the threshold and 2 others facing away give 0.3
     * occlusion, 0.2 backface and 0.5 total.
     */
    public float getCullRatio() {
        if (totalLeafFaces == 0) return 0;
        return (float) culledFaces / totalLeafFaces;
    }
    
    public float getOcclusionCullRatio() {
        if (totalLeafFaces == 0) return 0;
        return (float) occlusionCulled / totalLeafFaces;
    }
    
    public float getBackfaceCullRatio() {
        if (totalLeafFaces == 0) return 0;
        return (float) backfaceCulled / totalLeafFaces;
    }
    
    public void setOcclusionThreshold(float threshold) {
        this.occlusionThreshold = threshold;
    }
    
    /**
     * This toggles only the occlusion test. The whole feature stays on or off through enable and
     * disable.
     */
    public void setOcclusionCulling(boolean enabled) {
        this.enableOcclusionCulling = enabled;
    }
    
    public void setBackfaceCulling(boolean enabled) {
        this.enableBackfaceCulling = enabled;
    }
    
    /**
     * Counters grow until this is called. Threshold and toggles are kept.
     */
    public void resetStats() {
        totalLeafFaces = 0;
        culledFaces = 0;
        occlusionCulled = 0;
        backfaceCulled = 0;
    }
    
    private void logStats() {
        float ratio = getCullRatio() * 100;
        float occlRatio = getOcclusionCullRatio() * 100;
        float backfaceRatio = getBackfaceCullRatio() * 100;
        log(String.format("Stats: total=%d, culled=%.1f%% (occlusion=%.1f%%, backface=%.1f%%)",
            totalLeafFaces, ratio, occlRatio, backfaceRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Leaf Culling] " + message);
    }
}
