package net.caffeinemc.mods.sodium.client.smoothgl.v5.join;

/**
 * Chunk Meshing Ladder: Progressive chunk mesh refinement.
 * 
 * During join, meshing happens in tiers:
 * 1. Initial: Solid geometry (no lighting)
 * 2. Secondary: Add smooth lighting
 * 3. Tertiary: Add transparency
 * 4. Final: Add foliage, then full quality
 */
public class ChunkMeshingLadder {
    private static ChunkMeshingLadder instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Meshing quality tier.
     */
    public enum MeshQualityTier {
        /**
         * Order matters: each should* check treats a tier as keeping everything enabled by the
         * tiers before it, so a new tier must go in at the right position.
         */
        SOLID_GEOMETRY,      // Fastest, no lighting
        LIGHTING,            // Add smooth lighting
        TRANSPARENCY,        // Add transparent blocks
        FOLIAGE,             // Add foliage and effects
        POLISH               // Full quality
    }
    
    /**
     * Get singleton instance.
     */
    public static ChunkMeshingLadder getInstance() {
        if (instance == null) {
            instance = new ChunkMeshingLadder();
        }
        return instance;
    }
    
    /**
     * Enable the Chunk Meshing Ladder.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Chunk Meshing Ladder enabled");
    }
    
    /**
     * Disable the Chunk Meshing Ladder.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Chunk Meshing Ladder disabled");
    }
    
    /**
     * Get mesh quality tier for a chunk.
     * 
     * Chunks next to the player get full quality; all others follow the join progress.
     */
    public MeshQualityTier getMeshQualityTier(int chunkX, int chunkZ, int playerX, int playerZ, double joinProgress) {
        if (!enabled) {
            return MeshQualityTier.POLISH; // Full quality if disabled
        }
        
        // Chebyshev distance, the larger of the two axis offsets, so diagonal neighbours count as
        // 1. Example: chunk (5,7) with player (3,6) gives dx 2, dz 1, maxDist 2.
        int dx = Math.abs(chunkX - playerX);
        int dz = Math.abs(chunkZ - playerZ);
        int maxDist = Math.max(dx, dz);
        
        // Spawn radius always gets full quality
        if (maxDist <= 1) {
            return MeshQualityTier.POLISH;
        }
        
        // Progressive quality based on join progress
        if (joinProgress < 0.2) {
            return MeshQualityTier.SOLID_GEOMETRY;
        } else if (joinProgress < 0.4) {
            return MeshQualityTier.LIGHTING;
        } else if (joinProgress < 0.6) {
            return MeshQualityTier.TRANSPARENCY;
        } else if (joinProgress < 0.8) {
            return MeshQualityTier.FOLIAGE;
        } else {
            return MeshQualityTier.POLISH;
        }
    }
    
    /**
     * Check if foliage should be rendered.
     */
    public boolean shouldRenderFoliage(MeshQualityTier tier) {
        return tier == MeshQualityTier.FOLIAGE || tier == MeshQualityTier.POLISH;
    }
    
    /**
     * Check if transparency should be rendered.
     */
    public boolean shouldRenderTransparency(MeshQualityTier tier) {
        return tier == MeshQualityTier.TRANSPARENCY || tier == MeshQualityTier.FOLIAGE || tier == MeshQualityTier.POLISH;
    }
    
    /**
     * Check if lighting should be applied.
     */
    public boolean shouldRenderLighting(MeshQualityTier tier) {
        return tier != MeshQualityTier.SOLID_GEOMETRY;
    }
    
    /**
     * Log a message.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Chunk Meshing Ladder] " + message);
    }
}
