package net.caffeinemc.mods.sodium.client.smoothgl.v5;

/**
 * Core engine for SmoothGL V5.
 * Handles initialization and lifecycle of V5 components.
 */
public class SmoothGLV5Core {
    private static SmoothGLV5Core instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;

    /**
     * Lazily creates the shared instance on the first call and returns that same instance on every
     * later call.
     */
    public static SmoothGLV5Core getInstance() {
        if (instance == null) {
            instance = new SmoothGLV5Core();
        }
        return instance;
    }

    /**
     * Initialize the V5 core system.
     */
    public void initialize() {
        // Only logs. This method changes no state.
        if (debugMode) {
            log("V5 Core initialized");
        }
    }

    /**
     * Enable V5 components.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("V5 Core enabled");
        }
    }

    /**
     * Disable V5 components.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V5 Core disabled");
        }
    }

    /**
     * Check if V5 core is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * All messages go to standard output with a fixed prefix.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5] " + message);
    }
}
