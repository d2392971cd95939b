/*
 * Holds the last reported heap fill ratio and turns it into two pressure levels that four query
 * methods pass on. Callers push fresh figures through updateHeapUsage; nothing here reads the heap
 * itself, so the ratio is only as recent as the last call. While disabled, updates are dropped and
 * every query reports false.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.memory;

public class HeapPressureAdaptiveMode {
    private static HeapPressureAdaptiveMode instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    private double heapUsageRatio = 0;
    private static final double HIGH_PRESSURE_THRESHOLD = 0.80;
    private static final double CRITICAL_PRESSURE_THRESHOLD = 0.90;
    
    public static HeapPressureAdaptiveMode getInstance() {
        if (instance == null) {
            instance = new HeapPressureAdaptiveMode();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("Heap Pressure Adaptive Mode enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("Heap Pressure Adaptive Mode disabled");
        }
    }
    
    public void updateHeapUsage(long usedMB, long maxMB) {
        if (!enabled) {
            return;
        }
        
        // Both values must share a unit; with 850 used of 1000 the ratio is 0.85, which counts as
        // high pressure but not critical.
        this.heapUsageRatio = (double) usedMB / maxMB;
    }
    
    public boolean isHighPressure() {
        if (!enabled) {
            return false;
        }
        
        // Strictly above the threshold, so exactly 0.80 is not high pressure; any ratio that is
        // critical is also high.
        return heapUsageRatio > HIGH_PRESSURE_THRESHOLD;
    }
    
    public boolean isCriticalPressure() {
        if (!enabled) {
            return false;
        }
        
        return heapUsageRatio > CRITICAL_PRESSURE_THRESHOLD;
    }
    
    public boolean shouldReduceParticleQuality() {
        return isHighPressure();
    }
    
    public boolean shouldReduceTransparencyUpdates() {
        return isHighPressure();
    }
    
    public boolean shouldReduceFoliageDetail() {
        return isHighPressure();
    }
    
    /**
     * Only this query waits for the critical level above 0.90.
     */
    public boolean shouldReduceRebuildAggressiveness() {
        return isCriticalPressure();
    }
    
    public double getHeapUsageRatio() {
        return heapUsageRatio;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Heap Pressure Adaptive Mode] " + message);
    }
}
