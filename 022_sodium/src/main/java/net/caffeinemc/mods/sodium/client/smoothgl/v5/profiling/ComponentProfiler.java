/*
 * Accumulates per-component call timings and allocation sizes in a name-keyed map. For each
 * component it keeps a running average in milliseconds and a saved-time percentage against a
 * supplied baseline, and from these decides whether the component is worth enabling. recordCall
 * does nothing until enable has been called, and queries for a name with no stats treat it as
 * worth enabling. Reports are built from whatever has been accumulated, in map order.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling;

import java.util.HashMap;
import java.util.Map;

/**
 * Component Profiler for SmoothGL V5
 * 
 * Measures real impact of each optimization component:
 * - Time spent in component
 * - Number of calls
 * - Memory allocation
 * - Time saved relative to a baseline
 */
public class ComponentProfiler {
    
    private static ComponentProfiler instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Mutable accumulator for one component; its totals only grow until resetStats drops the whole
     * map.
     */
    public static class ComponentStats {
        String name;
        long totalTimeNs;
        long callCount;
        long memoryAllocated;
        double avgTimeMs;
        double impact; // Percentage of baseline time saved
        
        ComponentStats(String name) {
            this.name = name;
            this.totalTimeNs = 0;
            this.callCount = 0;
            this.memoryAllocated = 0;
            this.avgTimeMs = 0.0;
            this.impact = 0.0;
        }
        
        /**
         * The average is recomputed from the running totals on each call: calls of 0.4, 0.6 and
         * 0.5ms give 1.5ms in total and an avgTimeMs of 0.5.
         */
        void recordCall(long timeNs, long memoryBytes) {
            this.totalTimeNs += timeNs;
            this.callCount++;
            this.memoryAllocated += memoryBytes;
            this.avgTimeMs = (totalTimeNs / 1_000_000.0) / callCount;
        }
        
        /**
         * Compares the accumulated total time with a supplied baseline: a baseline of 2,000,000ns
         * and a total of 1,500,000ns give 25%. A total above the baseline gives a negative value,
         * and a zero baseline gives 0.
         */
        void calculateImpact(long baselineTimeNs) {
            if (baselineTimeNs == 0) {
                this.impact = 0.0;
            } else {
                double timeSaved = baselineTimeNs - totalTimeNs;
                this.impact = (timeSaved / baselineTimeNs) * 100.0;
            }
        }
        
        /**
         * Both limits are strict, so the 0.5ms average in the example above fails. Because impact
         * starts at 0.0, this stays false until calculateImpact yields a positive value.
         */
        boolean isWorthEnabling() {
            // Component is worth enabling if impact is positive and overhead is low
            return avgTimeMs < 0.5 && impact > 0.0;
        }
    }
    
    private Map<String, ComponentStats> componentStats = new HashMap<>();
    
    public static ComponentProfiler getInstance() {
        if (instance == null) {
            instance = new ComponentProfiler();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Component Profiler enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Component Profiler disabled");
        }
    }
    
    public void recordCall(String componentName, long timeNs, long memoryBytes) {
        if (!enabled) {
            return;
        }
        
        // The first call for a name creates its entry, so any string becomes a tracked component.
        ComponentStats stats = componentStats.get(componentName);
        if (stats == null) {
            stats = new ComponentStats(componentName);
            componentStats.put(componentName, stats);
        }
        
        stats.recordCall(timeNs, memoryBytes);
    }
    
    public ComponentStats getStats(String componentName) {
        return componentStats.get(componentName);
    }
    
    /**
     * Returns a new map holding the same ComponentStats objects: changing the copy's mappings
     * leaves the profiler untouched, but field values are shared.
     */
    public Map<String, ComponentStats> getAllStats() {
        return new HashMap<>(componentStats);
    }
    
    /**
     * Unknown names default to worth enabling, which is what
     * EnableDisableMatrix.updateMatrixFromProfiling writes for components that were never
     * recorded.
     */
    public boolean isWorthEnabling(String componentName) {
        ComponentStats stats = componentStats.get(componentName);
        if (stats == null) {
            return true;
        }
        return stats.isWorthEnabling();
    }
    
    public void resetStats() {
        componentStats.clear();
    }
    
    public String generateReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== SmoothGL V5 Component Profiling Report ===\n\n");
        
        for (ComponentStats stats : componentStats.values()) {
            report.append(String.format("%s:\n", stats.name));
            report.append(String.format("  avg=%.3fms\n", stats.avgTimeMs));
            report.append(String.format("  calls=%d\n", stats.callCount));
            // memoryAllocated is in bytes; dividing by 1024.0 shows kilobytes with two decimals.
            report.append(String.format("  memory=%.2fKB\n", stats.memoryAllocated / 1024.0));
            report.append(String.format("  impact=%.1f%%\n", stats.impact));
            report.append(String.format("  worth=%s\n\n", stats.isWorthEnabling()));
        }
        
        return report.toString();
    }
    
    private void logReport() {
        // Output report to console
        System.out.println(generateReport());
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Component Profiler] " + message);
    }
}
