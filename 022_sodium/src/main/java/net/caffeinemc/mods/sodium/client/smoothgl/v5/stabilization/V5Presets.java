/*
 * Answers whether a named component should run under the selected preset by looking it up in that
 * preset's name-to-flag map, treating any missing name as enabled. enable() fills the BALANCED
 * map. The COMPETITIVE and CINEMATIC maps get no entries here, so every lookup under them returns
 * true.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.stabilization;

import java.util.HashMap;
import java.util.Map;

/**
 * V5 Presets
 * 
 * Three presets:
 * - COMPETITIVE
 * - BALANCED (default)
 * - CINEMATIC
 *
 * Each preset maps component names to enabled/disabled;
 * components not listed are enabled.
 */
public class V5Presets {
    
    private static V5Presets instance;
    private boolean enabled = false;
    
    public enum Preset {
        COMPETITIVE,
        BALANCED,
        CINEMATIC
    }
    
    private Preset currentPreset = Preset.BALANCED;
    private Map<String, Boolean> competitiveConfig = new HashMap<>();
    private Map<String, Boolean> balancedConfig = new HashMap<>();
    private Map<String, Boolean> cinematicConfig = new HashMap<>();
    
    public static V5Presets getInstance() {
        if (instance == null) {
            instance = new V5Presets();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        initializePresets();
    }
    
    public void disable() {
        enabled = false;
    }
    
    /**
     * Runs again on each enable(); put() overwrites the same keys, so the map does not grow.
     */
    private void initializePresets() {
        // Balanced preset enables key optimizations
        balancedConfig.put("GeometryCompaction", true);
        balancedConfig.put("BetterChunkMeshing", true);
    }
    
    public void setPreset(Preset preset) {
        currentPreset = preset;
    }
    
    public Preset getCurrentPreset() {
        return currentPreset;
    }
    
    /**
     * Returns true for every name while not enabled. The local variable enabled shadows the field,
     * hence this.enabled. Example: BALANCED with GeometryCompaction returns the stored true.
     */
    public boolean shouldEnable(String componentName) {
        if (!this.enabled) return true; // Default to enabled if not managed
        
        Map<String, Boolean> config = getConfigForPreset(currentPreset);
        Boolean enabled = config.get(componentName);
        return enabled != null ? enabled : true;
    }
    
    private Map<String, Boolean> getConfigForPreset(Preset preset) {
        switch (preset) {
            case COMPETITIVE:
                return competitiveConfig;
            case CINEMATIC:
                return cinematicConfig;
            default:
                return balancedConfig;
        }
    }
}
