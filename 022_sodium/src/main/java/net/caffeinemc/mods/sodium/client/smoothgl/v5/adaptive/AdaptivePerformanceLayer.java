package net.caffeinemc.mods.sodium.client.smoothgl.v5.adaptive;

/**
 * Adaptive Performance Layer
 * 
 * Automatic system that adapts performance based on hardware, quality mode,
 * and real-time load. Lowers the task load factor on slow frames and picks
 * a thread count from the available cores.
 */
public class AdaptivePerformanceLayer {
    private static AdaptivePerformanceLayer instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Hardware detection
    public enum Profile {
        LOW,      // up to 4 cores or less than 4GB max heap
        BALANCED, // more than 4 cores and at least 4GB max heap
        HIGH      // more than 8 cores and at least 8GB max heap
    }
    
    // Quality modes
    public enum Quality {
        PERFORMANCE, // Lowest task load factor
        BALANCED,    // Balance quality and performance
        QUALITY      // Full task load factor
    }
    
    // Current state
    private Profile profile = Profile.BALANCED;
    private Quality quality = Quality.BALANCED;
    private float targetFrameTime = 16.6f; // 60 FPS target
    private float currentFrameTime = 16.6f;
    private float taskLoadFactor = 1.0f;
    private int maxThreads = 4;
    
    // Lag protection
    private boolean lagProtectionMode = false;
    private int consecutiveSlowFrames = 0;
    private static final int SLOW_FRAME_THRESHOLD = 5;

    public static AdaptivePerformanceLayer getInstance() {
        if (instance == null) {
            instance = new AdaptivePerformanceLayer();
        }
        return instance;
    }

    /**
     * Each call detects the profile and thread count again, so both reflect the runtime as it is
     * when enable is called.
     */
    public void enable() {
        enabled = true;
        
        // Detect profile
        detectProfile();
        
        // Calculate smart CPU
        calculateSmartCPU();
        
        if (debugMode) {
            log("Adaptive Performance Layer V5 enabled");
            log("Profile: " + profile);
            log("Quality: " + quality);
            log("Max threads: " + maxThreads);
            log("Target frame time: " + targetFrameTime + "ms");
        }
    }

    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Adaptive Performance Layer V5 disabled");
        }
    }

    /**
     * Detect hardware profile.
     */
    private void detectProfile() {
        int cores = Runtime.getRuntime().availableProcessors();
        // maxMemory is the JVM heap limit, not physical memory. Dividing by 1024*1024 gives whole
        // megabytes, so a 6 GiB heap gives 6144.
        long ram = Runtime.getRuntime().maxMemory() / (1024 * 1024); // MB
        
        // Checked from highest to lowest. The core tests are strict, so exactly 8 cores is at most
        // BALANCED and exactly 4 cores is always LOW.
        if (cores > 8 && ram >= 8192) {
            profile = Profile.HIGH;
            targetFrameTime = 13.3f; // 75 FPS target
        } else if (cores > 4 && ram >= 4096) {
            profile = Profile.BALANCED;
            targetFrameTime = 16.6f; // 60 FPS target
        } else {
            profile = Profile.LOW;
            targetFrameTime = 20.0f; // 50 FPS target (more forgiving)
        }
    }

    /**
     * Calculate smart CPU threading.
     */
    private void calculateSmartCPU() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Use fewer threads than cores to avoid overhead
        maxThreads = Math.max(2, cores - 2);
    }

    /**
     * Update frame time and adjust performance.
     */
    public void updateFrameTime(float frameTime) {
        // Frames between 80% and 120% of the target only update currentFrameTime. The slow-frame
        // counter and the load factor stay as they are.
        currentFrameTime = frameTime;

        // Detect slow frames
        if (frameTime > targetFrameTime * 1.2f) {
            // A slow frame is more than 20% over target, which is 19.92 ms at the 16.6 ms target.
            // Each slow frame lowers the factor by 0.1, with a floor of 0.5.
            consecutiveSlowFrames++;
            taskLoadFactor = Math.max(0.5f, taskLoadFactor - 0.1f);
            
            // The counter is not cleared here, so every slow frame after the fifth runs activation
            // again.
            if (consecutiveSlowFrames >= SLOW_FRAME_THRESHOLD) {
                activateLagProtection();
            }
        } else if (frameTime < targetFrameTime * 0.8f) {
            // A fast frame is under 80% of target, which is 13.28 ms at 16.6 ms. Recovery is 0.05
            // per frame, half the drop rate, with a cap of 1.0.
            consecutiveSlowFrames = 0;
            taskLoadFactor = Math.min(1.0f, taskLoadFactor + 0.05f);
            
            // Lag protection ends on the first fast frame.
            if (lagProtectionMode && consecutiveSlowFrames == 0) {
                deactivateLagProtection();
            }
        }
    }

    /**
     * Set quality mode.
     */
    public void setQuality(Quality quality) {
        // Overwrites any factor built up by updateFrameTime, which then continues from this value.
        // A null quality is stored first, and then the switch throws NullPointerException.
        this.quality = quality;
        
        // Apply quality settings
        switch (quality) {
            case PERFORMANCE:
                taskLoadFactor = 0.6f;
                break;
            case BALANCED:
                taskLoadFactor = 0.85f;
                break;
            case QUALITY:
                taskLoadFactor = 1.0f;
                break;
        }
        
        if (debugMode) {
            log("Quality set to: " + quality + " (load factor: " + taskLoadFactor + ")");
        }
    }

    /**
     * Activate lag protection mode.
     */
    private void activateLagProtection() {
        lagProtectionMode = true;
        taskLoadFactor = 0.5f;
        
        if (debugMode) {
            log("Lag Protection Mode ACTIVATED");
        }
    }

    /**
     * Deactivate lag protection mode.
     */
    private void deactivateLagProtection() {
        lagProtectionMode = false;
        // Returns to the BALANCED factor, whatever quality was set.
        taskLoadFactor = 0.85f;
        
        if (debugMode) {
            log("Lag Protection Mode DEACTIVATED");
        }
    }

    // Getters
    public Profile getProfile() { return profile; }
    public Quality getQuality() { return quality; }
    public float getTargetFrameTime() { return targetFrameTime; }
    public float getCurrentFrameTime() { return currentFrameTime; }
    public float getTaskLoadFactor() { return taskLoadFactor; }
    public int getMaxThreads() { return maxThreads; }
    public boolean isLagProtectionActive() { return lagProtectionMode; }

    private void log(String message) {
        System.out.println("[SmoothGL V5 Adaptive] " + message);
    }
}
