/*
 * Prints profiling, benchmark and enable/disable matrix state to standard output, but only when
 * the overlay is both enabled and visible; it can also build a shorter summary as a string. It
 * holds the shared ComponentProfiler, BenchmarkSuite and EnableDisableMatrix instances, so it
 * reads whatever those singletons have recorded and keeps no data of its own.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling;

import net.minecraft.class_310;

/**
 * Debug Overlay for SmoothGL V5
 * 
 * Feedback system for profiling:
 * - Component profiling statistics
 * - Recommended components per benchmark scenario
 * - Enable/disable matrix status
 */
public class DebugOverlay {
    
    private static DebugOverlay instance;
    
    private boolean enabled = false;
    private boolean visible = false;
    private boolean debugMode = false;
    
    /**
     * Fetched when the overlay is constructed; getInstance returns the one stored instance once it
     * exists, so these stay in step with every other user.
     */
    private final ComponentProfiler profiler = ComponentProfiler.getInstance();
    private final BenchmarkSuite benchmarkSuite = BenchmarkSuite.getInstance();
    private final EnableDisableMatrix matrix = EnableDisableMatrix.getInstance();
    
    public static DebugOverlay getInstance() {
        if (instance == null) {
            instance = new DebugOverlay();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Debug Overlay enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Debug Overlay disabled");
        }
    }
    
    /**
     * Flips visibility even while the overlay is disabled, so the setting is kept and takes effect
     * once enable is called.
     */
    public void toggleVisibility() {
        this.visible = !this.visible;
        if (debugMode) {
            log("Debug Overlay visibility: " + (this.visible ? "ON" : "OFF"));
        }
    }
    
    /**
     * Both flags are required; render checks this before printing anything.
     */
    public boolean isVisible() {
        return visible && enabled;
    }
    
    public void render(class_310 mc) {
        if (!isVisible()) {
            return;
        }
        
        // Render profiling data
        renderProfilingData();
        
        // Render benchmark data
        renderBenchmarkData();
        
        // Render matrix status
        renderMatrixData();
    }
    
    private void renderProfilingData() {
        // Render component profiling statistics
        System.out.println("=== Profiling Data ===");
        for (ComponentProfiler.ComponentStats stats : profiler.getAllStats().values()) {
            System.out.println(String.format("%s: avg=%.3fms, calls=%d, worth=%s",
                stats.name, stats.avgTimeMs, stats.callCount, stats.isWorthEnabling()));
        }
    }
    
    /**
     * Lists only components flagged as recommended, grouped by scenario in enum order; a scenario
     * with none prints just its header.
     */
    private void renderBenchmarkData() {
        // Render benchmark results
        System.out.println("=== Benchmark Data ===");
        for (BenchmarkSuite.BenchmarkScenario scenario : BenchmarkSuite.BenchmarkScenario.values()) {
            System.out.println("--- " + scenario + " ---");
            for (String component : benchmarkSuite.getRecommendedComponents(scenario)) {
                System.out.println("  " + component + ": RECOMMENDED");
            }
        }
    }
    
    /**
     * The matrix report already includes a hardware profile line, so the profile appears twice in
     * this section.
     */
    private void renderMatrixData() {
        // Render matrix status
        System.out.println("=== Matrix Data ===");
        System.out.println("Profile: " + matrix.getHardwareProfile());
        System.out.println(matrix.generateReport());
    }
    
    /**
     * Covers only profiler averages and the hardware profile; benchmark results and per-component
     * matrix flags are left out. It does not check isVisible, so it builds the text whether or not
     * the overlay is shown.
     */
    public String getOverlayText() {
        StringBuilder text = new StringBuilder();
        text.append("=== SmoothGL V5 Debug Overlay ===\n\n");
        
        // Profiling section
        text.append("Profiling:\n");
        for (ComponentProfiler.ComponentStats stats : profiler.getAllStats().values()) {
            text.append(String.format("  %s: %.3fms (%d calls)\n", 
                stats.name, stats.avgTimeMs, stats.callCount));
        }
        text.append("\n");
        
        // Matrix section
        text.append("Matrix:\n");
        text.append(String.format("  Profile: %s\n", matrix.getHardwareProfile()));
        
        return text.toString();
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Debug Overlay] " + message);
    }
}
