/*
 * Decides, for each alpha-blended position passed to shouldReduce, whether it is one of the first
 * four in its grid region during the current frame. Positions are grouped by floor-dividing each
 * coordinate by regionSize, and each group is tracked in a map keyed by the region's string key.
 * clearFrame empties the map, so the limit of four applies per frame, while the counters keep
 * adding up until resetStats. All callers share one instance through getInstance.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage;

import java.util.HashMap;
import java.util.Map;

/**
 * Alpha Overdraw Reduction (V5)
 * Reduces overdraw for alpha-blended geometry.
 * 
 * Feature: Geometry & Foliage (V5)
 */
public class AlphaOverdrawReduction {
    private static AlphaOverdrawReduction instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Alpha segmentation
    public static class OverdrawRegion {
        final int x, y, z;
        /**
         * Counts the accepted calls for this region; with maxOverlap fixed at 4, canAdd stays true
         * for the first four adds.
         */
        int overlapCount;
        final int maxOverlap = 4;  // Max overlapping layers
        
        OverdrawRegion(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.overlapCount = 0;
        }
        
        boolean canAdd() {
            return overlapCount < maxOverlap;
        }
        
        void add() {
            overlapCount++;
        }
    }
    
    /**
     * Region entries live until clearFrame, so without a per-frame clear every region stays full
     * after its fourth call.
     */
    private Map<String, OverdrawRegion> regions = new HashMap<>();
    /**
     * Changing this mid-frame maps new positions to different keys while the old entries remain in
     * the map.
     */
    private int regionSize = 2;  // Block size for region grouping
    
    // Stats
    private long totalAlpha = 0;
    private long reducedAlpha = 0;
    private long skippedAlpha = 0;
    
    public static AlphaOverdrawReduction getInstance() {
        if (instance == null) {
            instance = new AlphaOverdrawReduction();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Alpha Overdraw Reduction enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Alpha Overdraw Reduction disabled");
        }
    }
    
    /**
     * Floor division rounds toward negative infinity. With size 2, x=-1 gives region -1 and x=1 gives
     * region 0, and a size of 0 throws ArithmeticException. For example, (3, 5, -4) gives the key "1_2_-2".
     */
    private String getRegionKey(int x, int y, int z) {
        int regionX = Math.floorDiv(x, regionSize);
        int regionY = Math.floorDiv(y, regionSize);
        int regionZ = Math.floorDiv(z, regionSize);
        return (regionX + "_" + regionY + "_" + regionZ);
    }
    
    /**
     * With size 2, calls at (0,0,0), (1,1,1), (0,1,0), (1,0,1) and (0,0,1) all share key "0_0_0",
     * so the first four return true and the fifth returns false and counts as skipped. A disabled
     * call returns false and counts nothing.
     */
    public boolean shouldReduce(int x, int y, int z) {
        if (!enabled) return false;
        
        totalAlpha++;
        
        String key = getRegionKey(x, y, z);
        OverdrawRegion region = regions.get(key);
        
        if (region == null) {
            region = new OverdrawRegion(x, y, z);
            regions.put(key, region);
        }
        
        if (region.canAdd()) {
            region.add();
            reducedAlpha++;
            return true;
        }
        
        skippedAlpha++;
        return false;
    }
    
    /**
     * Only the per-frame regions are cleared; the counters are kept.
     */
    public void clearFrame() {
        regions.clear();
    }
    
    public float getReductionRatio() {
        // Each counted call adds to exactly one of reducedAlpha or skippedAlpha, so this ratio and
        // getSkipRatio sum to 1 once any call has been counted.
        if (totalAlpha == 0) return 0;
        return (float) reducedAlpha / totalAlpha;
    }
    
    public float getSkipRatio() {
        if (totalAlpha == 0) return 0;
        return (float) skippedAlpha / totalAlpha;
    }
    
    public void setRegionSize(int size) {
        this.regionSize = size;
    }
    
    public void resetStats() {
        totalAlpha = 0;
        reducedAlpha = 0;
        skippedAlpha = 0;
    }
    
    private void logStats() {
        float ratio = getReductionRatio() * 100;
        float skipRatio = getSkipRatio() * 100;
        log(String.format("Stats: total=%d, reduced=%.1f%%, skipped=%.1f%%",
            totalAlpha, ratio, skipRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Alpha Overdraw Reduction] " + message);
    }
}
