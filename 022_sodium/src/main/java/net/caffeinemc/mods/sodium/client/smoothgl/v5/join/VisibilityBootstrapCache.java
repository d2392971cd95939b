package net.caffeinemc.mods.sodium.client.smoothgl.v5.join;

import java.util.HashMap;
import java.util.Map;

/**
 * Visibility Bootstrap Cache: Caches per-chunk visibility states.
 * 
 * Chunks without a cached state are assumed visible.
 */
public class VisibilityBootstrapCache {
    private static VisibilityBootstrapCache instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Visibility state for a chunk.
     */
    public enum VisibilityState {
        /**
         * Order of the states is not used; only equality with ASSUME_VISIBLE is checked.
         */
        ASSUME_VISIBLE,     // Assume visible during bootstrap
        REFINING,           // Actually calculating visibility
        COMPUTED            // Visibility has been computed
    }
    
    // Cache of visibility states
    private Map<String, VisibilityState> visibilityCache = new HashMap<>();
    
    // Bootstrap phase tracking
    private boolean inBootstrapPhase = false;
    private long bootstrapStartTime = 0;
    private static final long BOOTSTRAP_DURATION_MS = 2000;
    
    /**
     * Get singleton instance.
     */
    public static VisibilityBootstrapCache getInstance() {
        if (instance == null) {
            instance = new VisibilityBootstrapCache();
        }
        return instance;
    }
    
    /**
     * Enable the Visibility Bootstrap Cache.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Visibility Bootstrap Cache enabled");
    }
    
    /**
     * Disable the Visibility Bootstrap Cache.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Visibility Bootstrap Cache disabled");
    }
    
    /**
     * Start bootstrap phase when world joins.
     */
    public void startBootstrapPhase() {
        if (!enabled) return;
        inBootstrapPhase = true;
        bootstrapStartTime = System.currentTimeMillis();
        // Starting a bootstrap drops states from the previous world, so coordinates seen before
        // start again as ASSUME_VISIBLE.
        visibilityCache.clear();
        if (debugMode) log("Bootstrap phase started");
    }
    
    /**
     * End bootstrap phase.
     */
    public void endBootstrapPhase() {
        if (!enabled) return;
        inBootstrapPhase = false;
        bootstrapStartTime = 0;
        if (debugMode) log("Bootstrap phase ended");
    }
    
    /**
     * Check if in bootstrap phase.
     */
    public boolean isInBootstrapPhase() {
        if (!enabled || !inBootstrapPhase) return false;
        
        long elapsed = System.currentTimeMillis() - bootstrapStartTime;
        // The get and set methods never consult this. The cache answers the same inside and
        // outside the bootstrap window.
        return elapsed < BOOTSTRAP_DURATION_MS;
    }
    
    /**
     * Get visibility state for a chunk.
     */
    public VisibilityState getVisibilityState(int chunkX, int chunkZ) {
        // When disabled, every chunk reads COMPUTED and nothing is stored. This makes
        // shouldAssumeVisible false, although that method also checks enabled itself.
        if (!enabled) return VisibilityState.COMPUTED;
        
        // The key is the coordinates as text, e.g. chunk (-3,12) becomes "-3,12". The comma keeps
        // (1,23) and (12,3) apart.
        String key = chunkX + "," + chunkZ;
        // Any chunk never set, or set before a clear, reports ASSUME_VISIBLE.
        return visibilityCache.getOrDefault(key, VisibilityState.ASSUME_VISIBLE);
    }
    
    /**
     * Set visibility state for a chunk.
     */
    public void setVisibilityState(int chunkX, int chunkZ, VisibilityState state) {
        if (!enabled) return;
        
        String key = chunkX + "," + chunkZ;
        // Entries are never removed one at a time. The map grows with each distinct chunk until
        // startBootstrapPhase or clearCache runs.
        visibilityCache.put(key, state);
    }
    
    /**
     * Check if chunk should be assumed visible.
     */
    public boolean shouldAssumeVisible(int chunkX, int chunkZ) {
        if (!enabled) return false;
        
        VisibilityState state = getVisibilityState(chunkX, chunkZ);
        return state == VisibilityState.ASSUME_VISIBLE;
    }
    
    /**
     * Clear visibility cache.
     */
    public void clearCache() {
        // This works even when disabled, unlike get and set.
        visibilityCache.clear();
    }
    
    /**
     * Log a message.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Visibility Bootstrap Cache] " + message);
    }
}
