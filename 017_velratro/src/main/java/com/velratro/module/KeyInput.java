package com.velratro.module;

import net.minecraft.class_1041;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Combo binds: a Velratro key/mouse binding may be a combination like Ctrl+LMB. A combo
 * is encoded as {@code modifier*10000 + key}, where the key uses the plain (0..348) or
 * mouse (1000+button) space and the modifier is a GLFW key code (340 Shift, 341 Ctrl,
 * 342 Alt).
 */
public final class KeyInput {
    /** Plain single binding: key code, or {@code 1000 + button} for mouse. */
    public static final int MOUSE_BASE = 1000;
    /** Combo binding: {@code modifier * COMBO + key/button}. */
    public static final int COMBO = 10000;

    /**
     * Ctrl (341) plus left mouse (1000) gives 3411000. Plain and mouse codes stay below COMBO, so
     * the parts decode cleanly.
     */
    public static int combo(int modifier, int primary) { return modifier * COMBO + primary; }

    /**
     * A modifier counts as down when its left or right half is held (the right-hand
     * key code is the left one plus 4).
     */
    public static boolean modifierDown(class_1041 window, int m) {
        // A half counts only when method_15987 and PhysicalKeys.held both report it.
        return (class_3675.method_15987(window, m) && PhysicalKeys.held(window, m))
                || (class_3675.method_15987(window, m + 4) && PhysicalKeys.held(window, m + 4));
    }

    /** Is this physical binding currently pressed (handles plain, mouse and combo). */
    public static boolean isDown(class_1041 window, int code) {
        if (code < 0) return false;
        // 3411000 splits into modifier 341 and primary 1000. The primary is below COMBO, so the
        // recursion goes only one level deep.
        if (code >= COMBO) return modifierDown(window, code / COMBO) && isDown(window, code % COMBO);
        // Mouse buttons are polled directly through GLFW, where 1000 is button 0.
        if (code >= MOUSE_BASE) return GLFW.glfwGetMouseButton(window.method_4490(), code - MOUSE_BASE) == GLFW.GLFW_PRESS;
        return class_3675.method_15987(window, code) && PhysicalKeys.held(window, code);
    }

    private KeyInput() {}
}
