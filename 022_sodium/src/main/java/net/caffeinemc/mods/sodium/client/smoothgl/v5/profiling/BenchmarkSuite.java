/*
 * Records before-and-after frame rates per scenario and component, and derives a percentage gain,
 * a frametime reduction and a recommended flag from them. It also answers queries and builds a
 * text report over the stored results. The shared instance comes from getInstance, and
 * runBenchmark stores nothing until enable has been called. isRecommended treats a pair with no
 * stored result as recommended. Results are keyed by scenario and component, so a repeated run for
 * the same pair replaces the earlier one.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Benchmark Suite for SmoothGL V5
 * 
 * Benchmarks each optimization scenario:
 * - CPU-bound scenarios
 * - GPU-bound scenarios
 * - Mixed workloads
 */
public class BenchmarkSuite {
    
    private static BenchmarkSuite instance;
    
    /**
     * Gates runBenchmark only; queries, resets and reports work whether or not the suite is
     * enabled.
     */
    private boolean enabled = false;
    private boolean debugMode = false;
    
    public enum BenchmarkScenario {
        CPU_BOUND,      // CPU-limited scenarios
        GPU_BOUND,      // GPU-limited scenarios
        MIXED           // Mixed workloads
    }
    
    /**
     * Holds one measurement pair; the derived fields stay at their zero defaults until
     * calculateResults runs.
     */
    public static class BenchmarkResult {
        BenchmarkScenario scenario;
        String componentName;
        double baselineFPS;
        double optimizedFPS;
        double fpsGain;
        double frametimeReduction;
        boolean recommended;
        
        BenchmarkResult(BenchmarkScenario scenario, String componentName) {
            this.scenario = scenario;
            this.componentName = componentName;
            this.baselineFPS = 0.0;
            this.optimizedFPS = 0.0;
            this.fpsGain = 0.0;
            this.frametimeReduction = 0.0;
            this.recommended = false;
        }
        
        /**
         * Example: baseline 60 and optimized 75 FPS give a 25% gain, and frametimes of 16.67ms and
         * 13.33ms give a 20% reduction, so the result is recommended. For positive FPS values the
         * reduction equals (optimized - baseline) / optimized, which is below the gain whenever
         * the gain is positive, so the FPS test alone decides the flag. A baseline of zero or less
         * leaves every derived field at zero and recommended false.
         */
        void calculateResults() {
            if (baselineFPS > 0) {
                fpsGain = ((optimizedFPS - baselineFPS) / baselineFPS) * 100.0;
                double baselineFrameTime = 1000.0 / baselineFPS;
                double optimizedFrameTime = 1000.0 / optimizedFPS;
                frametimeReduction = ((baselineFrameTime - optimizedFrameTime) / baselineFrameTime) * 100.0;
                recommended = (fpsGain > 5.0 || frametimeReduction > 5.0);
            }
        }
    }
    
    /**
     * Keyed by scenario name, an underscore and the component name, as built in runBenchmark and
     * getResult; it is a HashMap, so iteration order is unspecified.
     */
    private Map<String, BenchmarkResult> results = new HashMap<>();
    
    public static BenchmarkSuite getInstance() {
        if (instance == null) {
            instance = new BenchmarkSuite();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Benchmark Suite enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Benchmark Suite disabled");
        }
    }
    
    public void runBenchmark(BenchmarkScenario scenario, String componentName, 
                            double baselineFPS, double optimizedFPS) {
        if (!enabled) {
            return;
        }
        
        // Same key format as getResult; both must change together or lookups will miss.
        String key = scenario.name() + "_" + componentName;
        BenchmarkResult result = new BenchmarkResult(scenario, componentName);
        result.baselineFPS = baselineFPS;
        result.optimizedFPS = optimizedFPS;
        result.calculateResults();
        
        results.put(key, result);
        
        if (debugMode) {
            log(String.format("Benchmark: %s in %s - FPS gain: %.1f%%, recommended: %s",
                componentName, scenario, result.fpsGain, result.recommended));
        }
    }
    
    public BenchmarkResult getResult(BenchmarkScenario scenario, String componentName) {
        String key = scenario.name() + "_" + componentName;
        return results.get(key);
    }
    
    /**
     * A pair that was never run, or was run while the suite was disabled, counts as recommended.
     */
    public boolean isRecommended(BenchmarkScenario scenario, String componentName) {
        BenchmarkResult result = getResult(scenario, componentName);
        if (result == null) {
            return true; // Default to recommended if no data
        }
        return result.recommended;
    }
    
    /**
     * Scans every stored result, so order follows the map; an empty list means nothing for that
     * scenario passed the threshold or nothing was recorded.
     */
    public List<String> getRecommendedComponents(BenchmarkScenario scenario) {
        List<String> recommended = new ArrayList<>();
        for (BenchmarkResult result : results.values()) {
            if (result.scenario == scenario && result.recommended) {
                recommended.add(result.componentName);
            }
        }
        return recommended;
    }
    
    public void resetResults() {
        results.clear();
    }
    
    public String generateReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== SmoothGL V5 Benchmark Suite Report ===\n\n");
        
        // Scenarios appear in enum order, and the whole map is rescanned for each one, so
        // components within a section come in map order.
        for (BenchmarkScenario scenario : BenchmarkScenario.values()) {
            report.append(String.format("--- %s ---\n", scenario));
            for (BenchmarkResult result : results.values()) {
                if (result.scenario == scenario) {
                    report.append(String.format("%s:\n", result.componentName));
                    report.append(String.format("  baseline FPS: %.1f\n", result.baselineFPS));
                    report.append(String.format("  optimized FPS: %.1f\n", result.optimizedFPS));
                    report.append(String.format("  FPS gain: %.1f%%\n", result.fpsGain));
                    report.append(String.format("  frametime reduction: %.1f%%\n", result.frametimeReduction));
                    report.append(String.format("  recommended: %s\n\n", result.recommended));
                }
            }
        }
        
        return report.toString();
    }
    
    private void logReport() {
        // Output report to console
        System.out.println(generateReport());
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Benchmark Suite] " + message);
    }
}
