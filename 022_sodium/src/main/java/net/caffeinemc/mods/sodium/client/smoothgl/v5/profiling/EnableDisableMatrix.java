/*
 * Keeps a name-to-flag map for a fixed set of 30 component names and, once the matrix is enabled,
 * answers shouldEnable from it. The flags can be overwritten by a hardware profile preset, by the
 * shared ComponentProfiler's worth-enabling verdicts, by one scenario's BenchmarkSuite
 * recommendations, or one name at a time. Each source simply overwrites entries, so the last
 * update applied wins. Calling enable resets all 30 names to true, which undoes any presets and
 * updates made to those names before it.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling;

import java.util.HashMap;
import java.util.Map;

/**
 * Enable/Disable Matrix for SmoothGL V5
 * 
 * Automatically enables/disables components based on profiling and benchmarks:
 * - If profiler shows 0 gain -> disable component
 * - If benchmark shows no recommended gain -> disable component
 * - Hardware profile logic -> enable based on GPU type
 */
public class EnableDisableMatrix {
    
    private static EnableDisableMatrix instance;
    
    /**
     * Only shouldEnable reads this; the update methods change the map whether or not the matrix is
     * enabled.
     */
    private boolean enabled = false;
    private boolean debugMode = false;
    
    public enum HardwareProfile {
        WEAK_GPU,
        STRONG_GPU,
        BALANCED
    }
    
    /**
     * Starts as BALANCED without calling updateMatrixForProfile; the map is only filled by enable
     * or by later calls.
     */
    private HardwareProfile currentProfile = HardwareProfile.BALANCED;
    
    /**
     * Empty until enable, a profile preset or setComponentEnabled adds names; the update-from
     * methods only revisit names already present.
     */
    private Map<String, Boolean> componentMatrix = new HashMap<>();
    
    private final ComponentProfiler profiler = ComponentProfiler.getInstance();
    private final BenchmarkSuite benchmarkSuite = BenchmarkSuite.getInstance();
    
    public static EnableDisableMatrix getInstance() {
        if (instance == null) {
            instance = new EnableDisableMatrix();
        }
        return instance;
    }
    
    /**
     * Initializing here means every enable, including a repeat call, restores the all-true
     * defaults; call setHardwareProfile afterwards if its overrides must survive.
     */
    public void enable() {
        this.enabled = true;
        initializeMatrix();
        if (debugMode) {
            log("Enable/Disable Matrix enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Enable/Disable Matrix disabled");
        }
    }
    
    /**
     * Uses put rather than clearing, so names added through setComponentEnabled that are not in
     * this list keep their flags.
     */
    private void initializeMatrix() {
        // Initialize all components as enabled by default
        componentMatrix.put("GeometryCompaction", true);
        componentMatrix.put("BetterChunkMeshing", true);
        componentMatrix.put("FoliageOptimization", true);
        componentMatrix.put("UploadPipelineImprovements", true);
        componentMatrix.put("ParticleBatching", true);
        componentMatrix.put("ParticleCulling", true);
        componentMatrix.put("SharedBuffers", true);
        componentMatrix.put("HeavyChunkSplit", true);
        componentMatrix.put("SimpleWorkerPool", true);
        componentMatrix.put("GPUStallReduction", true);
        componentMatrix.put("TransparentPassOptimization", true);
        componentMatrix.put("DrawCallMinimization", true);
        componentMatrix.put("GPUUploadLocality", true);
        componentMatrix.put("LeafCulling", true);
        componentMatrix.put("GrassClustering", true);
        componentMatrix.put("DistanceSimplification", true);
        componentMatrix.put("AlphaOverdrawReduction", true);
        componentMatrix.put("DeepParticleBatching", true);
        componentMatrix.put("SharedParticleBuffers", true);
        componentMatrix.put("ParticleDistanceCulling", true);
        componentMatrix.put("LightweightTransparentSorting", true);
        componentMatrix.put("QuadSimplification", true);
        componentMatrix.put("AnimationReduction", true);
        componentMatrix.put("AlphaSimplification", true);
        componentMatrix.put("ParticleMerging", true);
        componentMatrix.put("DistanceBasedQuality", true);
        componentMatrix.put("ParticleQualityPipeline", true);
        componentMatrix.put("JobCategories", true);
        componentMatrix.put("MainThreadProtection", true);
        componentMatrix.put("AffinityLite", true);
    }
    
    public void setHardwareProfile(HardwareProfile profile) {
        this.currentProfile = profile;
        updateMatrixForProfile();
        if (debugMode) {
            log("Hardware profile set to: " + profile);
        }
    }
    
    /**
     * WEAK_GPU and STRONG_GPU set only the names they list and leave the rest as they are. For
     * example, switching from STRONG_GPU to WEAK_GPU keeps DistanceSimplification and
     * AlphaOverdrawReduction false. BALANCED instead resets all 30 listed names to true, which
     * also discards profiling and benchmark updates.
     */
    private void updateMatrixForProfile() {
        // Fine-tune based on hardware profile
        switch (currentProfile) {
            case WEAK_GPU:
                // For weak GPU: enable aggressive optimizations
                componentMatrix.put("QuadSimplification", true);
                componentMatrix.put("AnimationReduction", true);
                componentMatrix.put("AlphaSimplification", true);
                componentMatrix.put("ParticleMerging", true);
                componentMatrix.put("DistanceBasedQuality", true);
                componentMatrix.put("ParticleQualityPipeline", true);
                // Disable foliage culling
                componentMatrix.put("FoliageOptimization", false);
                componentMatrix.put("LeafCulling", false);
                componentMatrix.put("GrassClustering", false);
                break;
            case STRONG_GPU:
                // For strong GPU: disable foliage and distance optimizations
                componentMatrix.put("FoliageOptimization", false);
                componentMatrix.put("LeafCulling", false);
                componentMatrix.put("GrassClustering", false);
                componentMatrix.put("DistanceSimplification", false);
                componentMatrix.put("AlphaOverdrawReduction", false);
                // Enable low-end optimizations
                componentMatrix.put("QuadSimplification", true);
                componentMatrix.put("AnimationReduction", true);
                componentMatrix.put("AlphaSimplification", true);
                componentMatrix.put("ParticleMerging", true);
                componentMatrix.put("DistanceBasedQuality", true);
                componentMatrix.put("ParticleQualityPipeline", true);
                break;
            case BALANCED:
                // Balanced: use defaults
                initializeMatrix();
                break;
        }
    }
    
    /**
     * Each name present in the map takes the profiler's verdict: names with no stats get true, and
     * names whose stats fail the time or impact test get false. Calling put on an existing key is
     * not a structural change to a HashMap, so updating during iteration over keySet does not
     * throw ConcurrentModificationException.
     */
    public void updateMatrixFromProfiling() {
        // Update matrix based on profiling results
        for (String componentName : componentMatrix.keySet()) {
            boolean worthEnabling = profiler.isWorthEnabling(componentName);
            componentMatrix.put(componentName, worthEnabling);
        }
        if (debugMode) {
            log("Matrix updated from profiling results");
        }
    }
    
    /**
     * Works like updateMatrixFromProfiling but for one scenario. A name with no stored result for
     * that scenario becomes true, so running this after profiling can re-enable components that
     * profiling turned off.
     */
    public void updateMatrixFromBenchmark(BenchmarkSuite.BenchmarkScenario scenario) {
        // Update matrix based on benchmark results
        for (String componentName : componentMatrix.keySet()) {
            boolean recommended = benchmarkSuite.isRecommended(scenario, componentName);
            componentMatrix.put(componentName, recommended);
        }
        if (debugMode) {
            log("Matrix updated from benchmark results for scenario: " + scenario);
        }
    }
    
    /**
     * Returns true for every name while the matrix is disabled, and for any name missing from the
     * map; the local Boolean shadows the field here.
     */
    public boolean shouldEnable(String componentName) {
        if (!enabled) {
            return true; // Default to enabled if matrix not active
        }
        Boolean enabled = componentMatrix.get(componentName);
        return enabled != null ? enabled : true;
    }
    
    /**
     * Works regardless of the enabled flag and may add new names; a later enable or BALANCED
     * preset resets the flag only if the name is one of the 30 defaults.
     */
    public void setComponentEnabled(String componentName, boolean enabled) {
        componentMatrix.put(componentName, enabled);
    }
    
    public HardwareProfile getHardwareProfile() {
        return currentProfile;
    }
    
    public String generateReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== SmoothGL V5 Enable/Disable Matrix Report ===\n\n");
        report.append(String.format("Hardware Profile: %s\n\n", currentProfile));
        
        // Entries print in HashMap order, not in the order initializeMatrix inserted them.
        for (Map.Entry<String, Boolean> entry : componentMatrix.entrySet()) {
            report.append(String.format("%s: %s\n", entry.getKey(), 
                entry.getValue() ? "ENABLED" : "DISABLED"));
        }
        
        return report.toString();
    }
    
    private void logReport() {
        // Output report to console
        System.out.println(generateReport());
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Enable/Disable Matrix] " + message);
    }
}
