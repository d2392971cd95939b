/*
 * Holds SmoothGL feature switches and tuning values as public mutable fields on a lazily created
 * singleton. Callers read the fields straight from getInstance() each time, so a change applies on
 * the next read. load and save have empty bodies, so the values live only in memory.
 * resetToDefaults, disableAll and profilerOnly each rewrite a group of fields in place.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.config;

/**
 * Configuration manager for SmoothGL subsystems.
 * Allows toggling experimental features on/off.
 */
public class SmoothGLConfig {
    // Upload Ring
    public int uploadRingCapacityMB = 128;
    public boolean uploadRingEnabled = true;
    /**
     * When true, the controller reports batching as on whatever its policy chose.
     */
    public boolean uploadBatchingEnabled = false;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes.
     */
    public int uploadBatchingMaxBytesPerFrame = 16 * 1024 * 1024;
    /**
     * 64 * 1024 = 65,536 bytes.
     */
    public int uploadBatchingSmallBufferThreshold = 64 * 1024;

    // Debouncing
    public int debounceWindowMs = 2;
    public boolean rebuildDebounceEnabled = true;

    // Frame Arena
    public int frameArenaSizeMB = 32;
    public boolean frameArenaEnabled = true;

    // Priority Calculator
    public boolean priorityCalculatorEnabled = true;
    /**
     * When true, the controller reports Priority V2 as on whatever its policy chose.
     */
    public boolean priorityCalculatorV2Enabled = true;
    /**
     * Any positive value replaces the controller's policy-derived blending ratio; it must be 0 or
     * below for the policy value to show.
     */
    public float priorityV2SodiumWeight = 0.6f;
    public float visibilityWeight = 10.0f;
    public float distanceWeight = 1.0f;
    public float cameraDotWeight = 6.0f;
    public float ageWeight = 0.25f;

    // Controller (Policy Engine + Execution Proxy)
    public boolean controllerEnabled = true;

    // Stability Layer (Decision Control)
    public boolean stabilityLayerEnabled = true;

    // Profiler
    public boolean profilerEnabled = true;

    // L3 Temporal Redundancy Detector
    public boolean l3CacheEnabled = true;

    /**
     * Same defaults as the L3Cache fields. L3Cache.setCapacity rounds values up to a power of two
     * of at least 64.
     */
    public int l3CacheCapacity = 8192;
    public int l3CacheMaxBufferBytes = 256 * 1024;
    public boolean l3CacheActiveSkipEnabled = true;

    // Debug HUD
    public boolean debugHudEnabled = true;

    // Singleton instance
    private static SmoothGLConfig instance;

    /**
     * Created on first call. Every reader shares this one instance.
     */
    public static SmoothGLConfig getInstance() {
        if (instance == null) {
            instance = new SmoothGLConfig();
        }
        return instance;
    }

    /**
     * Load configuration. Currently does nothing.
     */
    public void load() {
    }

    /**
     * Save configuration. Currently does nothing.
     */
    public void save() {
    }

    /**
     * Reset configuration to defaults.
     */
    public void resetToDefaults() {
        uploadRingCapacityMB = 128;
        uploadRingEnabled = true;
        uploadBatchingEnabled = false;

        uploadBatchingMaxBytesPerFrame = 16 * 1024 * 1024;
        uploadBatchingSmallBufferThreshold = 64 * 1024;

        debounceWindowMs = 2;
        rebuildDebounceEnabled = true;

        frameArenaSizeMB = 32;
        frameArenaEnabled = true;

        priorityCalculatorEnabled = true;
        // A freshly constructed instance starts with this on. After a reset it is off, as are the
        // L3 detector and its active skip.
        priorityCalculatorV2Enabled = false;
        visibilityWeight = 10.0f;
        distanceWeight = 1.0f;
        cameraDotWeight = 6.0f;
        ageWeight = 0.25f;

        l3CacheEnabled = false;

        l3CacheCapacity = 8192;
        l3CacheMaxBufferBytes = 256 * 1024;
        l3CacheActiveSkipEnabled = false;

        // priorityV2SodiumWeight and controllerEnabled are not touched by the reset.
        profilerEnabled = true;
        debugHudEnabled = true;
    }

    /**
     * Disable the optional SmoothGL rendering features.
     */
    public void disableAll() {
        // Leaves the profiler, controller, stability layer and debug HUD flags as they were.
        uploadRingEnabled = false;
        uploadBatchingEnabled = false;
        rebuildDebounceEnabled = false;
        frameArenaEnabled = false;
        priorityCalculatorEnabled = false;
        priorityCalculatorV2Enabled = false;
        l3CacheEnabled = false;
    }

    /**
     * Enable only profiler (for diagnostics).
     */
    public void profilerOnly() {
        // Same switches as disableAll, plus turning the profiler on. controllerEnabled keeps its
        // current value.
        uploadRingEnabled = false;
        uploadBatchingEnabled = false;
        rebuildDebounceEnabled = false;
        frameArenaEnabled = false;
        priorityCalculatorEnabled = false;
        priorityCalculatorV2Enabled = false;
        l3CacheEnabled = false;
        profilerEnabled = true;
    }
}
