/*
 * Keeps the feature flags as "true" or "false" strings in a java.util.Properties, backed by
 * smoothgl_v5_settings.properties. Construction loads that file straight away. If the file is
 * absent, all thirty keys are set to "true" and written out. If reading fails, the same defaults
 * are applied without writing. getSetting and setSetting work only on the in-memory table, so
 * changes reach the disk only when saveSettings runs. The typed accessors wrap that generic pair
 * for two of the keys.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings manager for SmoothGL V5
 * Handles saving and loading of all feature settings
 */
public class V5SettingsManager {
    
    /**
     * Created lazily by getInstance. The constructor is public, so any other instance reads the
     * file on its own and holds a separate Properties table.
     */
    private static V5SettingsManager instance;
    /**
     * loadSettings adds keys to this table and overwrites existing ones, but it never clears it.
     * Keys set earlier stay unless the file or the defaults replace them.
     */
    private Properties settings;
    /**
     * A relative path, so java.io.File resolves it against the working directory of the process.
     */
    private final String settingsFile = "smoothgl_v5_settings.properties";
    
    // Setting keys
    private static final String GEOMETRY_COMPACTION = "geometry_compaction";
    /**
     * These keys are private, so callers outside this class that use getSetting or setSetting must
     * pass the same literal strings.
     */
    private static final String BETTER_CHUNK_MESHING = "better_chunk_meshing";
    private static final String FOLIAGE_OPTIMIZATION = "foliage_optimization";
    private static final String UPLOAD_PIPELINE_IMPROVEMENTS = "upload_pipeline_improvements";
    private static final String PARTICLE_BATCHING = "particle_batching";
    private static final String PARTICLE_CULLING = "particle_culling";
    private static final String SHARED_BUFFERS = "shared_buffers";
    private static final String HEAVY_CHUNK_SPLIT = "heavy_chunk_split";
    private static final String SIMPLE_WORKER_POOL = "simple_worker_pool";
    private static final String GPU_STALL_REDUCTION = "gpu_stall_reduction";
    
    // Render Path Polish
    private static final String TRANSPARENT_PASS_OPTIMIZATION = "transparent_pass_optimization";
    private static final String DRAW_CALL_MINIMIZATION = "draw_call_minimization";
    private static final String GPU_UPLOAD_LOCALITY = "gpu_upload_locality";
    
    // Deep Foliage Pass
    private static final String LEAF_CULLING = "leaf_culling";
    private static final String GRASS_CLUSTERING = "grass_clustering";
    private static final String DISTANCE_SIMPLIFICATION = "distance_simplification";
    private static final String ALPHA_OVERDRAW_REDUCTION = "alpha_overdraw_reduction";
    
    // Deep Particle Pass
    private static final String DEEP_PARTICLE_BATCHING = "deep_particle_batching";
    private static final String SHARED_PARTICLE_BUFFERS = "shared_particle_buffers";
    private static final String PARTICLE_DISTANCE_CULLING = "particle_distance_culling";
    private static final String LIGHTWEIGHT_TRANSPARENT_SORTING = "lightweight_transparent_sorting";
    
    // Adaptive Particle Quality
    private static final String QUAD_SIMPLIFICATION = "quad_simplification";
    private static final String ANIMATION_REDUCTION = "animation_reduction";
    private static final String ALPHA_SIMPLIFICATION = "alpha_simplification";
    private static final String PARTICLE_MERGING = "particle_merging";
    private static final String DISTANCE_BASED_QUALITY = "distance_based_quality";
    private static final String PARTICLE_QUALITY_PIPELINE = "particle_quality_pipeline";
    
    // Job Categories & Main Thread Protection
    private static final String JOB_CATEGORIES = "job_categories";
    private static final String MAIN_THREAD_PROTECTION = "main_thread_protection";
    private static final String AFFINITY_LITE = "affinity_lite";
    
    public static V5SettingsManager getInstance() {
        if (instance == null) {
            instance = new V5SettingsManager();
        }
        return instance;
    }
    
    /**
     * The table has to exist before loadSettings runs, because loading and the defaults both write
     * into it.
     */
    public V5SettingsManager() {
        this.settings = new Properties();
        loadSettings();
    }
    
    /**
     * Load settings from file
     */
    public void loadSettings() {
        try {
            File file = new File(settingsFile);
            // A missing file gets the defaults and is then written. A file that exists but is
            // empty loads nothing, so every lookup falls through to getSetting's "true" default.
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    // Properties.load reads key=value lines. A key that appears twice in the file
                    // keeps the last value read.
                    settings.load(fis);
                    System.out.println("[SmoothGL V5 Settings] Loaded settings from " + settingsFile);
                }
            } else {
                // Create default settings file
                createDefaultSettings();
                // saveSettings catches its own IOException, so a failed write never reaches the
                // catch below. The defaults stay in memory, and the next load finds no file and
                // tries again.
                saveSettings();
            }
        } catch (IOException e) {
            System.err.println("[SmoothGL V5 Settings] Failed to load settings: " + e.getMessage());
            // Sets all thirty keys back to "true", overwriting anything already loaded into the
            // table, and nothing is written to disk.
            createDefaultSettings();
        }
    }
    
    /**
     * Save settings to file
     */
    public void saveSettings() {
        // FileOutputStream creates the file or truncates it. Properties.store then writes the
        // header comment, a timestamp comment line, and one key=value line per entry, in no
        // guaranteed order.
        try (FileOutputStream fos = new FileOutputStream(settingsFile)) {
            settings.store(fos, "SmoothGL V5 Settings");
            System.out.println("[SmoothGL V5 Settings] Saved settings to " + settingsFile);
        } catch (IOException e) {
            System.err.println("[SmoothGL V5 Settings] Failed to save settings: " + e.getMessage());
        }
    }
    
    /**
     * Create default settings
     */
    private void createDefaultSettings() {
        // Geometry rewrite foundation - enabled by default
        settings.setProperty(GEOMETRY_COMPACTION, "true");
        settings.setProperty(BETTER_CHUNK_MESHING, "true");
        settings.setProperty(FOLIAGE_OPTIMIZATION, "true");
        settings.setProperty(UPLOAD_PIPELINE_IMPROVEMENTS, "true");
        
        // Particle renderer - enabled by default
        settings.setProperty(PARTICLE_BATCHING, "true");
        settings.setProperty(PARTICLE_CULLING, "true");
        settings.setProperty(SHARED_BUFFERS, "true");
        
        // Minimal multi-core - enabled by default
        settings.setProperty(HEAVY_CHUNK_SPLIT, "true");
        settings.setProperty(SIMPLE_WORKER_POOL, "true");
        settings.setProperty(GPU_STALL_REDUCTION, "true");
        
        // Render Path Polish - enabled by default
        settings.setProperty(TRANSPARENT_PASS_OPTIMIZATION, "true");
        settings.setProperty(DRAW_CALL_MINIMIZATION, "true");
        settings.setProperty(GPU_UPLOAD_LOCALITY, "true");
        
        // Deep Foliage Pass - enabled by default
        settings.setProperty(LEAF_CULLING, "true");
        settings.setProperty(GRASS_CLUSTERING, "true");
        settings.setProperty(DISTANCE_SIMPLIFICATION, "true");
        settings.setProperty(ALPHA_OVERDRAW_REDUCTION, "true");
        
        // Deep Particle Pass - enabled by default
        settings.setProperty(DEEP_PARTICLE_BATCHING, "true");
        settings.setProperty(SHARED_PARTICLE_BUFFERS, "true");
        settings.setProperty(PARTICLE_DISTANCE_CULLING, "true");
        settings.setProperty(LIGHTWEIGHT_TRANSPARENT_SORTING, "true");
        
        // Adaptive Particle Quality - enabled by default
        settings.setProperty(QUAD_SIMPLIFICATION, "true");
        settings.setProperty(ANIMATION_REDUCTION, "true");
        settings.setProperty(ALPHA_SIMPLIFICATION, "true");
        settings.setProperty(PARTICLE_MERGING, "true");
        settings.setProperty(DISTANCE_BASED_QUALITY, "true");
        settings.setProperty(PARTICLE_QUALITY_PIPELINE, "true");
        
        // Job Categories & Main Thread Protection - enabled by default
        settings.setProperty(JOB_CATEGORIES, "true");
        settings.setProperty(MAIN_THREAD_PROTECTION, "true");
        settings.setProperty(AFFINITY_LITE, "true");
    }
    
    /**
     * Get setting value
     */
    public boolean getSetting(String key) {
        // A missing key reads as enabled. Boolean.parseBoolean accepts "true" in any letter case,
        // so "TRUE" gives true, while "yes", "1" or "false" all give false.
        String value = settings.getProperty(key, "true");
        return Boolean.parseBoolean(value);
    }
    
    /**
     * Set setting value
     */
    public void setSetting(String key, boolean value) {
        // Only the in-memory table changes. For example, setSetting("leaf_culling", false) stores
        // "false", and getSetting then returns false, but the file keeps its old value until
        // saveSettings runs.
        settings.setProperty(key, String.valueOf(value));
    }
    
    /**
     * Get geometry compaction setting
     */
    public boolean isGeometryCompactionEnabled() {
        // Reads as true when the key is missing, as getSetting does for any key.
        return getSetting(GEOMETRY_COMPACTION);
    }
    
    /**
     * Set geometry compaction setting
     */
    public void setGeometryCompactionEnabled(boolean enabled) {
        setSetting(GEOMETRY_COMPACTION, enabled);
    }
    
    /**
     * Get better chunk meshing setting
     */
    public boolean isBetterChunkMeshingEnabled() {
        return getSetting(BETTER_CHUNK_MESHING);
    }
    
    /**
     * Set better chunk meshing setting
     */
    public void setBetterChunkMeshingEnabled(boolean enabled) {
        setSetting(BETTER_CHUNK_MESHING, enabled);
    }
}
