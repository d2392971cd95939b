package net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry;

/**
 * SmoothGL V5 - Better Chunk Meshing
 * Chooses partial chunk rebuild regions instead of full chunk rebuilds.
 * 
 * This optimizer provides:
 * - Partial chunk rebuild support (Y-slices, XZ regions)
 * - Staged meshing (solid → transparency → foliage)
 */
public class BetterChunkMeshing {
    private static BetterChunkMeshing instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Partial rebuild regions
    public enum RebuildRegion {
        FULL_CHUNK,
        PARTIAL_Y,
        PARTIAL_XZ,
        LOCAL
    }
    
    // Meshing stages for staged rebuilds
    public enum MeshStage {
        /**
         * advanceStage steps through stages by ordinal(), so this declaration order is the meshing
         * order.
         */
        SOLID,
        TRANSPARENT,
        FOLIAGE
    }
    
    /**
     * Cycles SOLID, TRANSPARENT, FOLIAGE, then back to SOLID through advanceStage.
     */
    private MeshStage currentStage = MeshStage.SOLID;
    private RebuildRegion currentRegion = RebuildRegion.FULL_CHUNK;
    
    // Meshing statistics
    private long totalRebuilds = 0;
    private long partialRebuilds = 0;
    private long stagedRebuilds = 0;
    
    public static BetterChunkMeshing getInstance() {
        if (instance == null) {
            instance = new BetterChunkMeshing();
        }
        return instance;
    }
    
    /**
     * Enables the better chunk meshing optimizer.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Better Chunk Meshing enabled");
    }
    
    /**
     * Disables the better chunk meshing optimizer.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Better Chunk Meshing disabled");
    }
    
    /**
     * Determines if a partial rebuild is sufficient instead of full rebuild.
     * 
     * @param changedBlocks Number of blocks that changed
     * @param minY Minimum Y level affected
     * @param maxY Maximum Y level affected
     * @return The rebuild region to use
     */
    public RebuildRegion determineRebuildRegion(int changedBlocks, int minY, int maxY) {
        // While disabled, every change gets a full rebuild and no counters move.
        if (!enabled) return RebuildRegion.FULL_CHUNK;
        totalRebuilds++;
        
        // This is a difference, not a level count: changes at Y 10 through 17 span 8 levels but
        // give yRange 7, which passes the narrow test.
        int yRange = maxY - minY;
        
        // Few changes within a narrow Y range - partial Y rebuild
        if (changedBlocks < 64 && yRange < 8) {
            // The narrow-Y test runs first. 50 blocks with yRange 20 fail it and fall through to
            // PARTIAL_XZ.
            partialRebuilds++;
            return RebuildRegion.PARTIAL_Y;
        }
        
        // Small change - partial XZ rebuild
        if (changedBlocks < 256) {
            // Both partial kinds share the partialRebuilds counter.
            partialRebuilds++;
            return RebuildRegion.PARTIAL_XZ;
        }
        
        // Large change - full chunk rebuild
        return RebuildRegion.FULL_CHUNK;
    }
    
    /**
     * Gets the current meshing stage.
     * 
     * @return The current stage being processed
     */
    public MeshStage getCurrentStage() {
        return currentStage;
    }
    
    /**
     * Advances to the next meshing stage.
     */
    public void advanceStage() {
        MeshStage[] stages = MeshStage.values();
        int currentIndex = currentStage.ordinal();
        
        if (currentIndex < stages.length - 1) {
            currentStage = stages[currentIndex + 1];
            // Only forward steps count as staged rebuilds. Wrapping from FOLIAGE to SOLID does
            // not.
            stagedRebuilds++;
        } else {
            // Reset to solid stage for next chunk
            currentStage = MeshStage.SOLID;
        }
    }
    
    /**
     * Resets the meshing stage to the first stage.
     */
    public void resetStages() {
        currentStage = MeshStage.SOLID;
    }
    
    /**
     * Checks if meshing is complete for the current chunk.
     * 
     * @return true if the last stage has been reached
     */
    public boolean isMeshingComplete() {
        // This is true as soon as FOLIAGE is reached. One more advanceStage wraps back to SOLID
        // and makes it false again.
        return currentStage == MeshStage.FOLIAGE;
    }
    
    /**
     * Gets the fraction of rebuilds that were partial.
     * 
     * @return Partial rebuild ratio
     */
    public float getPartialRebuildRatio() {
        // Returns 0 instead of dividing by zero when no rebuilds are recorded.
        if (totalRebuilds == 0) return 0.0f;
        return (float) partialRebuilds / totalRebuilds;
    }
    
    /**
     * Gets the fraction of rebuilds that were staged.
     * 
     * @return Staged rebuild ratio
     */
    public float getStagedRebuildRatio() {
        if (totalRebuilds == 0) return 0.0f;
        return (float) stagedRebuilds / totalRebuilds;
    }
    
    /**
     * Resets statistics counters.
     */
    public void resetStats() {
        totalRebuilds = 0;
        partialRebuilds = 0;
        stagedRebuilds = 0;
    }
    
    private void logStats() {
        // Ratios are scaled to percent, so 0.25 logs as 25.0%.
        float partialRatio = getPartialRebuildRatio() * 100;
        float stagedRatio = getStagedRebuildRatio() * 100;
        
        log(String.format("Stats: total=%d, partial=%.1f%%, staged=%.1f%%",
            totalRebuilds, partialRatio, stagedRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Chunk Meshing] " + message);
    }
}
