package net.caffeinemc.mods.sodium.client.smoothgl.v5.stabilization;

/**
 * Runtime / Debug Split
 * 
 * Separates runtime systems from profiling and validation,
 * which are only enabled in DEBUG mode when managed.
 */
public class RuntimeDebugSplit {
    
    private static RuntimeDebugSplit instance;
    private boolean enabled = false;
    
    public enum BuildMode {
        RELEASE,
        DEBUG
    }
    
    private BuildMode currentMode = BuildMode.RELEASE;
    
    public static RuntimeDebugSplit getInstance() {
        if (instance == null) {
            instance = new RuntimeDebugSplit();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
    }
    
    public void disable() {
        enabled = false;
    }
    
    public void setBuildMode(BuildMode mode) {
        currentMode = mode;
    }
    
    public BuildMode getBuildMode() {
        return currentMode;
    }
    
    /**
     * When not managed this is always true. When managed only DEBUG allows it, so enabling
     * management in the default RELEASE mode turns profiling off.
     */
    public boolean shouldEnableProfiling() {
        if (!enabled) return true; // Default to enabled if not managed
        return currentMode == BuildMode.DEBUG;
    }
    
    public boolean shouldEnableValidation() {
        if (!enabled) return true; // Default to enabled if not managed
        return currentMode == BuildMode.DEBUG;
    }
    
    /**
     * Depends only on the mode and ignores the enabled flag.
     */
    public boolean isReleaseMode() {
        return currentMode == BuildMode.RELEASE;
    }
}
