package net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization;

/**
 * Chunk Render Context - V5 Optimization
 * Consolidates all chunk render computations into single pass
 * Single frustum test per chunk
 * Single depth calculation
 * Single importance computation
 */
public class ChunkRenderContext {
    
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static ChunkRenderContext instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Current frame context
    private ContextData currentContext;
    
    public static class ContextData {
        // Visibility data
        boolean isVisible;
        boolean inFrustum;
        boolean occluded;
        float distanceToCamera;
        
        // Render data
        int distanceLevel;  // 0=close, 1=far, 2=very far, 3=extreme
        int qualityLevel;
        float importance;
        
        // Optimization flags
        boolean hasFoliage;
        int foliageDensity;
        int particleCount;
        int particleQuality;
        
        // Effect flags
        boolean hasTransparency;
        int transparencyMode;
        
        // Update flags
        boolean needsRebuild;
        boolean needsUpload;
        boolean needsCulling;
    }
    
    public static ChunkRenderContext getInstance() {
        if (instance == null) {
            instance = new ChunkRenderContext();
        }
        return instance;
    }
    
    /**
     * Enable Chunk Render Context
     */
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Chunk Render Context enabled");
        }
    }
    
    /**
     * Disable Chunk Render Context
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Chunk Render Context disabled");
        }
    }
    
    /**
     * Begin new chunk render context
     * Consolidates all computations into single pass
     * 
     * @param chunkX Chunk X position
     * @param chunkY Chunk Y position
     * @param chunkZ Chunk Z position
     * @return Context data
     */
    public ContextData beginContext(int chunkX, int chunkY, int chunkZ) {
        // When disabled this returns null and leaves currentContext as it was, so callers must
        // handle a null result.
        if (!enabled) {
            return null;
        }
        
        // Create new context
        currentContext = new ContextData();
        
        // Single pass computation
        computeVisibility(chunkX, chunkY, chunkZ);
        // Order matters. Visibility must come first because importance and flags read isVisible.
        // Distance must come before quality, importance, foliage, particles and transparency,
        // which all read distanceToCamera or distanceLevel.
        computeDistance(chunkX, chunkY, chunkZ);
        computeQuality();
        computeImportance();
        computeFoliage();
        computeParticles();
        computeTransparency();
        computeFlags();
        
        // Each call allocates a new ContextData, so data returned earlier is never overwritten.
        // This object stays current until the next beginContext or endContext.
        return currentContext;
    }
    
    /**
     * Compute visibility (single frustum test)
     */
    private void computeVisibility(int chunkX, int chunkY, int chunkZ) {
        // Simplified visibility check: every chunk is treated as visible
        currentContext.inFrustum = true;
        currentContext.occluded = false;
        currentContext.isVisible = currentContext.inFrustum && !currentContext.occluded;
    }
    
    /**
     * Compute distance (single depth calculation)
     */
    private void computeDistance(int chunkX, int chunkY, int chunkZ) {
        // Simplified distance calculation (from the world origin)
        float dx = chunkX * 16;
        float dy = chunkY * 16;
        float dz = chunkZ * 16;
        // Distance is measured from the world origin in blocks, at 16 blocks per chunk coordinate.
        // For example, chunk (2, 0, 0) gives 32.
        currentContext.distanceToCamera = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // Compute distance level
        if (currentContext.distanceToCamera < 32) {
            currentContext.distanceLevel = 0;
        } else if (currentContext.distanceToCamera < 64) {
            currentContext.distanceLevel = 1;
        } else if (currentContext.distanceToCamera < 96) {
            currentContext.distanceLevel = 2;
        } else {
            currentContext.distanceLevel = 3;
        }
    }
    
    /**
     * Compute quality level
     */
    private void computeQuality() {
        currentContext.qualityLevel = currentContext.distanceLevel;
    }
    
    /**
     * Compute importance (single calculation)
     */
    private void computeImportance() {
        if (!currentContext.isVisible) {
            currentContext.importance = 0.0f;
        } else {
            // Importance inversely proportional to distance
            currentContext.importance = 1.0f / (1.0f + currentContext.distanceToCamera / 100.0f);
        }
    }
    
    /**
     * Compute foliage data
     */
    private void computeFoliage() {
        currentContext.hasFoliage = true;
        // Density is 3 at level 0, 2 at level 1, and 1 at both levels 2 and 3.
        currentContext.foliageDensity = currentContext.distanceLevel == 0 ? 3 : 
                                        currentContext.distanceLevel == 1 ? 2 : 1;
    }
    
    /**
     * Compute particle data
     */
    private void computeParticles() {
        currentContext.particleCount = currentContext.distanceLevel == 0 ? 100 :
                                       currentContext.distanceLevel == 1 ? 50 :
                                       currentContext.distanceLevel == 2 ? 20 : 5;
        currentContext.particleQuality = currentContext.distanceLevel;
    }
    
    /**
     * Compute transparency data
     */
    private void computeTransparency() {
        currentContext.hasTransparency = true;
        currentContext.transparencyMode = currentContext.distanceLevel;
    }
    
    /**
     * Compute flags
     */
    private void computeFlags() {
        // Importance above 0.5 means distance below 100. Exactly 100 gives importance 0.5, which
        // is not greater, so needsRebuild is false.
        currentContext.needsRebuild = currentContext.isVisible && currentContext.importance > 0.5f;
        currentContext.needsUpload = currentContext.isVisible;
        // Since occluded is always false and isVisible always true here, this currently always
        // evaluates to false.
        currentContext.needsCulling = !currentContext.isVisible || currentContext.occluded;
    }
    
    /**
     * Get current context
     */
    public ContextData getCurrentContext() {
        return currentContext;
    }
    
    /**
     * End context
     */
    public void endContext() {
        // After this, getCurrentContext returns null until the next beginContext.
        currentContext = null;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Chunk Render Context] " + message);
    }
}
