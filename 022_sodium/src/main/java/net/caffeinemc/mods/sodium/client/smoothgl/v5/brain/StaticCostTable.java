package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * SmoothGL V6: Static Cost Table
 * 
 * A fixed cost table for the render systems.
 */
public class StaticCostTable {
    
    /**
     * System cost table (in milliseconds).
     */
    public static final float[] COST = {
        0.8f,   // PARTICLES (0)
        2.1f,   // TRANSPARENCY (1)
        5.5f,   // CHUNKS (2)
        1.2f,   // FOLIAGE (3)
        3.0f,   // UPLOAD (4)
        4.0f    // GEOMETRY (5)
    };
    
    /**
     * System indices for lookup.
     */
    public static final int PARTICLES = 0;
    /**
     * These indices must match the entry order of both COST and SPIKE_RISK.
     */
    public static final int TRANSPARENCY = 1;
    public static final int CHUNKS = 2;
    public static final int FOLIAGE = 3;
    public static final int UPLOAD = 4;
    public static final int GEOMETRY = 5;
    
    /**
     * Spike risk table (matches COST).
     * 0.0 = stable
     * 1.0 = most jittery
     */
    public static final float[] SPIKE_RISK = {
        0.1f,   // PARTICLES - low jitter
        0.3f,   // TRANSPARENCY - medium jitter
        0.7f,   // CHUNKS - high variance
        0.15f,  // FOLIAGE - very stable
        0.4f,   // UPLOAD - moderate jitter
        0.5f    // GEOMETRY - moderate jitter
    };
    
    /**
     * Lookup helper: get cost for a system by index.
     */
    public static float getCost(int systemIndex) {
        // An index outside 0..5 throws ArrayIndexOutOfBoundsException. The same applies to
        // getSpikeRisk.
        return COST[systemIndex];
    }
    
    /**
     * Lookup helper: get spike risk for a system by index.
     */
    public static float getSpikeRisk(int systemIndex) {
        return SPIKE_RISK[systemIndex];
    }
    
    /**
     * Get total cost of all systems.
     */
    public static float getTotalCost() {
        // With the current table: 0.8 + 2.1 + 5.5 + 1.2 + 3.0 + 4.0 = 16.6 ms, subject to float
        // rounding.
        float total = 0.0f;
        for (float cost : COST) {
            total += cost;
        }
        return total;
    }
    
    /**
     * Get highest spike risk.
     */
    public static float getHighestSpikeRisk() {
        // The search starts at 0, so an all-negative table would return 0. With the current table
        // this returns 0.7 (CHUNKS).
        float max = 0.0f;
        for (float risk : SPIKE_RISK) {
            if (risk > max) {
                max = risk;
            }
        }
        return max;
    }
}
