/*
 * Maps number-row and F10 key presses to live changes: flipping flags on the shared
 * SmoothGLConfig, cycling the SmoothGLController render mode, or calling disable-all, and echoes
 * each change to the player as a coloured chat line. handleKeyPress is the only method that
 * changes optimization state. getMenuText rebuilds its lines from the current config and
 * controller on every call, so it shows toggles right away with no refresh step. menuOpen only
 * tracks whether the menu is shown: toggle keys act whether the menu is open or not.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.util;

import net.caffeinemc.mods.sodium.client.smoothgl.config.SmoothGLConfig;
import net.caffeinemc.mods.sodium.client.smoothgl.controller.SmoothGLController;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Runtime Toggle Menu for Power Users.
 * 
 * Toggles optimizations at runtime without needing to edit config files.
 * 
 * Features:
 * - Toggle menu with F10 (scan code 68)
 * - List all optimizations with current status
 * - Live Enable/Disable without restart
 * - Controller mode cycling
 */
public class SmoothGLRuntimeToggle {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static SmoothGLRuntimeToggle instance;
    
    // Menu state
    private boolean menuOpen = false;

    public static SmoothGLRuntimeToggle getInstance() {
        if (instance == null) {
            instance = new SmoothGLRuntimeToggle();
        }
        return instance;
    }

    /**
     * Handles key presses to toggle optimizations.
     * 
     * @param key Keyboard scan code (2-13 for the 1..0, - and = row, 68 for the menu key, F10)
     * @return true if the key was handled
     */
    public boolean handleKeyPress(int key) {
        // Fetched on every press, so each toggle writes straight into the shared config object
        // that other code reads; nothing in this class stores or saves the values.
        SmoothGLConfig config = SmoothGLConfig.getInstance();
        
        // Each handled case changes state and returns true. Scan codes 2 to 13 line up with the
        // menu labels: code 2 is [1] Upload Ring, code 11 is [0] Disable All, and codes 12 and 13
        // are [-] and [=].
        switch (key) {
            case 2 -> {
                // Upload Ring
                config.uploadRingEnabled = !config.uploadRingEnabled;
                sendToggleMessage("Upload Ring", config.uploadRingEnabled);
                return true;
            }
            case 3 -> {
                // Upload Batching v2
                config.uploadBatchingEnabled = !config.uploadBatchingEnabled;
                sendToggleMessage("Upload Batching v2", config.uploadBatchingEnabled);
                return true;
            }
            case 4 -> {
                // Rebuild Debounce
                config.rebuildDebounceEnabled = !config.rebuildDebounceEnabled;
                sendToggleMessage("Rebuild Debounce", config.rebuildDebounceEnabled);
                return true;
            }
            case 5 -> {
                // Frame Arena
                config.frameArenaEnabled = !config.frameArenaEnabled;
                sendToggleMessage("Frame Arena", config.frameArenaEnabled);
                return true;
            }
            case 6 -> {
                // Priority Calculator v1
                config.priorityCalculatorEnabled = !config.priorityCalculatorEnabled;
                sendToggleMessage("Priority Calculator v1", config.priorityCalculatorEnabled);
                return true;
            }
            case 7 -> {
                // Priority Calculator v2
                config.priorityCalculatorV2Enabled = !config.priorityCalculatorV2Enabled;
                sendToggleMessage("Priority Calculator v2", config.priorityCalculatorV2Enabled);
                return true;
            }
            case 8 -> {
                // L3 Cache
                config.l3CacheEnabled = !config.l3CacheEnabled;
                sendToggleMessage("L3 Cache", config.l3CacheEnabled);
                return true;
            }
            case 9 -> {
                // Cycle Controller mode
                var controller = SmoothGLController.getInstance();
                var currentMode = controller.getRenderMode();
                var modes = SmoothGLController.RenderMode.values();
                // Wraps from the last constant back to the first: with three modes, ordinal 2
                // gives (2 + 1) % 3 = 0. The current nanoTime is passed along with the new mode.
                int nextIndex = (currentMode.ordinal() + 1) % modes.length;
                controller.setRenderMode(modes[nextIndex], System.nanoTime());
                
                // The message reads the mode back from the controller instead of using
                // modes[nextIndex], so it reports whatever mode the controller holds after
                // setRenderMode returns.
                class_310.method_1551().field_1724.method_7353(
                    class_2561.method_43470("§a[SmoothGL] Controller Mode: " + controller.getRenderMode().name()),
                    false
                );
                return true;
            }
            case 10 -> {
                // Controller Layer
                config.controllerEnabled = !config.controllerEnabled;
                sendToggleMessage("Controller Layer", config.controllerEnabled);
                return true;
            }
            case 11 -> {
                // Disable all (baseline)
                config.disableAll();
                class_310.method_1551().field_1724.method_7353(
                    class_2561.method_43470("§c[SmoothGL] All optimizations disabled (baseline mode)"),
                    false
                );
                return true;
            }
            case 12 -> {
                // Stability Layer
                config.stabilityLayerEnabled = !config.stabilityLayerEnabled;
                sendToggleMessage("Stability Layer", config.stabilityLayerEnabled);
                return true;
            }
            case 13 -> {
                // Profiler
                config.profilerEnabled = !config.profilerEnabled;
                sendToggleMessage("Profiler", config.profilerEnabled);
                return true;
            }
            // Only this key flips menuOpen, and it announces the state it just entered.
            case 68 -> {
                // Toggle menu itself
                menuOpen = !menuOpen;
                sendMenuMessage();
                return true;
            }
            // Any other code changes nothing and reports the key as unhandled.
            default -> {
                return false;
            }
        }
    }

    /**
     * Checks if the menu is open.
     */
    public boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Closes the menu.
     */
    public void closeMenu() {
        // Closes silently, unlike pressing F10.
        menuOpen = false;
    }

    /**
     * Gets the menu text to display.
     */
    public String[] getMenuText() {
        // Both are read fresh on each call, so the text matches any toggle made since the last
        // call.
        SmoothGLConfig config = SmoothGLConfig.getInstance();
        var controller = SmoothGLController.getInstance();
        
        // Labels show the key the player presses, not the scan code. Each flag line joins a status
        // colour prefix with the boolean printed as true or false, while the controller line
        // prints the mode name.
        return new String[] {
            "§6SmoothGL V4 Runtime Toggle Menu",
            "§7─────────────────────────────",
            "§e[1] Upload Ring: " + getStatusColor(config.uploadRingEnabled) + config.uploadRingEnabled,
            "§e[2] Upload Batching: " + getStatusColor(config.uploadBatchingEnabled) + config.uploadBatchingEnabled,
            "§e[3] Rebuild Debounce: " + getStatusColor(config.rebuildDebounceEnabled) + config.rebuildDebounceEnabled,
            "§e[4] Frame Arena: " + getStatusColor(config.frameArenaEnabled) + config.frameArenaEnabled,
            "§e[5] Priority v1: " + getStatusColor(config.priorityCalculatorEnabled) + config.priorityCalculatorEnabled,
            "§e[6] Priority v2: " + getStatusColor(config.priorityCalculatorV2Enabled) + config.priorityCalculatorV2Enabled,
            "§e[7] L3 Cache: " + getStatusColor(config.l3CacheEnabled) + config.l3CacheEnabled,
            "§e[8] Controller: " + controller.getRenderMode().name(),
            "§e[9] Controller Layer: " + getStatusColor(config.controllerEnabled) + config.controllerEnabled,
            "§e[-] Stability Layer: " + getStatusColor(config.stabilityLayerEnabled) + config.stabilityLayerEnabled,
            "§e[=] Profiler: " + getStatusColor(config.profilerEnabled) + config.profilerEnabled,
            "§7─────────────────────────────",
            "§c[0] Disable All (Baseline)",
            "§7─────────────────────────────",
            "§7Press F10 to close"
        };
    }

    /**
     * Sends a menu open/close message.
     */
    private void sendMenuMessage() {
        // Runs after menuOpen has been flipped, so it describes the new state rather than the old
        // one.
        if (menuOpen) {
            class_310.method_1551().field_1724.method_7353(
                class_2561.method_43470("§6[SmoothGL] Toggle menu opened - press F10 to close"),
                false
            );
        } else {
            class_310.method_1551().field_1724.method_7353(
                class_2561.method_43470("§7[SmoothGL] Toggle menu closed"),
                false
            );
        }
    }

    /**
     * Sends a toggle message.
     */
    private void sendToggleMessage(String name, boolean enabled) {
        // The §a prefix marks enabled and §c marks disabled, the same pair getStatusColor returns,
        // so chat messages and menu lines show a flag in matching colours.
        String color = enabled ? "§a" : "§c";
        String status = enabled ? "enabled" : "disabled";
        class_310.method_1551().field_1724.method_7353(
            class_2561.method_43470(color + "[SmoothGL] " + name + " " + status),
            false
        );
    }

    /**
     * Gets status color for display.
     */
    private String getStatusColor(boolean enabled) {
        return enabled ? "§a" : "§c";
    }
}
