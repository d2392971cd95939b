/*
 * Accumulates nanosecond timings for frames, rendering, uploads and particles plus a frame count,
 * and derives an average frame time from them. It also holds switchable flags: 32 per-component
 * booleans, a safe-mode flag and a hot-path validation flag. enable calls reset, which zeroes the
 * timings and turns every component flag on; after that, update counts one frame per call and the
 * record methods add durations. Timing data is gathered only while enabled, but the flag getters
 * and setters work in either state. Totals are never cleared per frame, so the average covers
 * everything since the last reset.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel;

/**
 * ============================================================================
 * SmoothGL - Profiling Kernel
 * Observes runtime behavior.
 * Tracks frame, render, upload and particle times and per-component flags.
 * ============================================================================
 */
public class ProfilingKernel {
    
    // ========================================================================
    // SINGLETON
    // ========================================================================
    
    private static volatile ProfilingKernel instance;
    
    // ========================================================================
    // PROFILING STATE
    // ========================================================================
    
    private boolean enabled = false;
    /**
     * Gates only the enable and disable log lines; nothing here changes it from false.
     */
    private boolean debugMode = false;
    
    // Profiling statistics
    public static class ProfilingStats {
        /**
         * Running sums in nanoseconds since the last reset, held as long values.
         */
        long totalFrameTimeNs = 0;
        long renderTimeNs = 0;
        long uploadTimeNs = 0;
        long particleTimeNs = 0;
        /**
         * Incremented only by update, so the average divides by update calls, not by
         * recordFrameTime calls.
         */
        int frameCount = 0;
        
        void reset() {
            totalFrameTimeNs = 0;
            renderTimeNs = 0;
            uploadTimeNs = 0;
            particleTimeNs = 0;
            frameCount = 0;
        }
    }
    
    /**
     * getProfilingStats returns this same object, so callers see live sums.
     */
    private ProfilingStats currentStats = new ProfilingStats();
    
    // Per-system enable/disable flags
    private boolean[] componentEnabled = new boolean[32];
    
    // Safe mode
    private boolean safeMode = false;
    
    // Hot-path validation
    private boolean hotPathValidationEnabled = false;
    
    // ========================================================================
    // INITIALIZATION
    // ========================================================================
    
    public static ProfilingKernel getInstance() {
        // Double-checked locking: one volatile read into a local, then a locked recheck, so
        // concurrent first calls share one instance.
        ProfilingKernel local = instance;
        if (local == null) {
            synchronized (ProfilingKernel.class) {
                local = instance;
                if (local == null) {
                    local = new ProfilingKernel();
                    instance = local;
                }
            }
        }
        return local;
    }
    
    // ========================================================================
    // LIFECYCLE MANAGEMENT
    // ========================================================================
    
    /**
     * Enable the profiling kernel.
     */
    public void enable() {
        enabled = true;
        // reset sets every component flag to true, so enabling turns back on any component
        // switched off earlier; safe mode and hot-path validation keep their values.
        reset();
        if (debugMode) {
            log("V5 ProfilingKernel enabled (unified profiling controller)");
        }
    }
    
    /**
     * Disable the profiling kernel.
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("V5 ProfilingKernel disabled");
        }
    }
    
    /**
     * Update the profiling kernel - called per frame.
     */
    public void update() {
        if (!enabled) return;
        
        // Only the frame count advances here; the timing sums are never cleared per frame.
        currentStats.frameCount++;
    }
    
    // ========================================================================
    // PROFILING DATA COLLECTION
    // ========================================================================
    
    /**
     * Record frame time (nanoseconds).
     */
    public void recordFrameTime(long timeNs) {
        if (enabled) {
            // Durations are added as given, so the caller decides the unit's source; nothing is
            // recorded while disabled.
            currentStats.totalFrameTimeNs += timeNs;
        }
    }
    
    /**
     * Record render time (nanoseconds).
     */
    public void recordRenderTime(long timeNs) {
        if (enabled) {
            currentStats.renderTimeNs += timeNs;
        }
    }
    
    /**
     * Record upload time (nanoseconds).
     */
    public void recordUploadTime(long timeNs) {
        if (enabled) {
            currentStats.uploadTimeNs += timeNs;
        }
    }
    
    /**
     * Record particle time (nanoseconds).
     */
    public void recordParticleTime(long timeNs) {
        if (enabled) {
            currentStats.particleTimeNs += timeNs;
        }
    }
    
    // ========================================================================
    // QUERIES
    // ========================================================================
    
    /**
     * Get average frame time in milliseconds.
     */
    public float getAverageFrameTimeMs() {
        // Zero frames yields 0 instead of dividing by zero.
        if (currentStats.frameCount == 0) return 0.0f;
        // Converts the total to milliseconds before dividing: 50,000,000 ns over 3 frames gives 50
        // / 3, about 16.67 ms.
        return (currentStats.totalFrameTimeNs / 1_000_000.0f) / currentStats.frameCount;
    }
    
    /**
     * Get profiling statistics.
     */
    public ProfilingStats getProfilingStats() {
        return currentStats;
    }
    
    // ========================================================================
    // COMPONENT CONTROL
    // ========================================================================
    
    /**
     * Check if a component is enabled.
     */
    public boolean isComponentEnabled(int componentIndex) {
        // Out-of-range indices report enabled, so an unknown component is never blocked by this
        // check.
        if (componentIndex < 0 || componentIndex >= componentEnabled.length) {
            return true;
        }
        // Before the first reset or enable the array holds Java's default false, so in-range
        // components report disabled until then.
        return componentEnabled[componentIndex];
    }
    
    /**
     * Enable/disable a component.
     */
    public void setComponentEnabled(int componentIndex, boolean enabled) {
        // Out-of-range indices are ignored without any error.
        if (componentIndex >= 0 && componentIndex < componentEnabled.length) {
            componentEnabled[componentIndex] = enabled;
        }
    }
    
    // ========================================================================
    // SAFE MODE
    // ========================================================================
    
    /**
     * Check if safe mode is enabled.
     */
    public boolean isSafeMode() {
        // A plain flag with no effect inside this class; enable, disable and reset leave it
        // unchanged.
        return safeMode;
    }
    
    /**
     * Set safe mode.
     */
    public void setSafeMode(boolean enabled) {
        this.safeMode = enabled;
    }
    
    // ========================================================================
    // HOT-PATH VALIDATION
    // ========================================================================
    
    /**
     * Check if hot-path validation is enabled.
     */
    public boolean isHotPathValidationEnabled() {
        // Like safe mode, this flag only stores a value and is unaffected by reset.
        return hotPathValidationEnabled;
    }
    
    /**
     * Set hot-path validation.
     */
    public void setHotPathValidationEnabled(boolean enabled) {
        this.hotPathValidationEnabled = enabled;
    }
    
    // ========================================================================
    // RESET
    // ========================================================================
    
    /**
     * Reset profiling state.
     */
    public void reset() {
        // Timing sums and frame count go to zero before the component flags are restored.
        currentStats.reset();
        // Initialize all components as enabled
        for (int i = 0; i < componentEnabled.length; i++) {
            componentEnabled[i] = true;
        }
    }
    
    // ========================================================================
    // LOGGING
    // ========================================================================
    
    private void log(String message) {
        // Writes to standard output with a fixed tag naming this kernel.
        System.out.println("[SmoothGL V5 ProfilingKernel] " + message);
    }
}
