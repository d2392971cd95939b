/*
 * Holds the key, mouse-button, action and modifier codes that input is compared against, each read
 * once during class initialization from the like-named public static int field on InputConstants.
 * Below version code 2601 no field is read and the built-in number is used; from 2601 on a missing
 * field logs an error and also falls back to that number. The GUI keys try two field names, and
 * KEY_UNBOUND reads InputConstants.UNKNOWN. The static helpers turn key codes into Enter checks
 * and hotbar or tool slots.
 */
package com.telrario.common.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.telrario.common.TelraRioCommon;

public final class Keys {
    /** The keyboard input type, the first {@code InputConstants.Type} constant. */
    public static final InputConstants.Type KEYBOARD = InputConstants.Type.values()[0];

    /**
     * Action values compared against key events; the second argument is what lookup answers when
     * the field can't be read.
     */
    public static final int PRESS = lookup("PRESS", 1);
    public static final int RELEASE = lookup("RELEASE", 0);
    public static final int REPEAT = lookup("REPEAT", 2);

    /**
     * The fallbacks are bit flags 1, 2 and 4, so Shift held with Control gives a mask of 3.
     */
    public static final int MOD_SHIFT = lookup("MOD_SHIFT", 1);
    public static final int MOD_CONTROL = lookup("MOD_CONTROL", 2);
    public static final int MOD_ALT = lookup("MOD_ALT", 4);

    public static final int MOUSE_BUTTON_LEFT = lookup("MOUSE_BUTTON_LEFT", 0);
    public static final int MOUSE_BUTTON_RIGHT = lookup("MOUSE_BUTTON_RIGHT", 1);
    public static final int MOUSE_BUTTON_MIDDLE = lookup("MOUSE_BUTTON_MIDDLE", 2);

    /**
     * The fallbacks are consecutive, 48 to 57; numberRowSlot relies on the codes after KEY_1
     * running up by one through KEY_9.
     */
    public static final int KEY_0 = lookup("KEY_0", 48);
    public static final int KEY_1 = lookup("KEY_1", 49);
    public static final int KEY_2 = lookup("KEY_2", 50);
    public static final int KEY_3 = lookup("KEY_3", 51);
    public static final int KEY_4 = lookup("KEY_4", 52);
    public static final int KEY_5 = lookup("KEY_5", 53);
    public static final int KEY_6 = lookup("KEY_6", 54);
    public static final int KEY_7 = lookup("KEY_7", 55);
    public static final int KEY_8 = lookup("KEY_8", 56);
    public static final int KEY_9 = lookup("KEY_9", 57);

    /** Letter keys. */
    public static final int KEY_B = lookup("KEY_B", 66);
    public static final int KEY_C = lookup("KEY_C", 67);
    public static final int KEY_G = lookup("KEY_G", 71);
    public static final int KEY_H = lookup("KEY_H", 72);
    public static final int KEY_I = lookup("KEY_I", 73);
    public static final int KEY_J = lookup("KEY_J", 74);
    public static final int KEY_K = lookup("KEY_K", 75);
    public static final int KEY_M = lookup("KEY_M", 77);
    public static final int KEY_N = lookup("KEY_N", 78);
    public static final int KEY_P = lookup("KEY_P", 80);
    public static final int KEY_R = lookup("KEY_R", 82);
    public static final int KEY_U = lookup("KEY_U", 85);
    public static final int KEY_Y = lookup("KEY_Y", 89);
    public static final int KEY_Z = lookup("KEY_Z", 90);

    public static final int KEY_A = lookup("KEY_A", 65);
    public static final int KEY_D = lookup("KEY_D", 68);
    public static final int KEY_F = lookup("KEY_F", 70);
    public static final int KEY_S = lookup("KEY_S", 83);
    public static final int KEY_W = lookup("KEY_W", 87);

    public static final int KEY_Q = lookup("KEY_Q", 81);
    public static final int KEY_E = lookup("KEY_E", 69);
    public static final int KEY_V = lookup("KEY_V", 86);

    /** Space and punctuation keys. */
    public static final int KEY_SPACE = lookup("KEY_SPACE", 32);
    public static final int KEY_MINUS = lookup("KEY_MINUS", 45);
    public static final int KEY_EQUALS = lookup("KEY_EQUALS", 61);
    /** The numpad's plus. */
    public static final int KEY_ADD = lookup("KEY_ADD", 334);
    public static final int KEY_GRAVE = lookup("KEY_GRAVE", 96);
    public static final int KEY_COMMA = lookup("KEY_COMMA", 44);
    public static final int KEY_PERIOD = lookup("KEY_PERIOD", 46);
    public static final int KEY_LBRACKET = lookup("KEY_LBRACKET", 91);
    public static final int KEY_RBRACKET = lookup("KEY_RBRACKET", 93);

    public static final int KEY_ESCAPE = lookup("KEY_ESCAPE", 256);
    public static final int KEY_RETURN = lookup("KEY_RETURN", 257);
    public static final int KEY_TAB = lookup("KEY_TAB", 258);

    public static final int KEY_BACKSPACE = lookup("KEY_BACKSPACE", 259);
    public static final int KEY_DELETE = lookup("KEY_DELETE", 261);
    public static final int KEY_RIGHT = lookup("KEY_RIGHT", 262);
    public static final int KEY_LEFT = lookup("KEY_LEFT", 263);
    public static final int KEY_DOWN = lookup("KEY_DOWN", 264);
    public static final int KEY_UP = lookup("KEY_UP", 265);
    public static final int KEY_PAGEUP = lookup("KEY_PAGEUP", 266);
    public static final int KEY_PAGEDOWN = lookup("KEY_PAGEDOWN", 267);

    /** The numpad Enter, distinct from {@link #KEY_RETURN}; {@link #isEnter} accepts both. */
    public static final int KEY_NUMPADENTER = lookup("KEY_NUMPADENTER", 335);

    /**
     * Read by InputCompat's shiftDown and ctrlDown, which accept either the left or the right key.
     */
    public static final int KEY_LSHIFT = lookup("KEY_LSHIFT", 340);
    public static final int KEY_LCONTROL = lookup("KEY_LCONTROL", 341);
    public static final int KEY_LALT = lookup("KEY_LALT", 342);
    public static final int KEY_RSHIFT = lookup("KEY_RSHIFT", 344);
    public static final int KEY_RCONTROL = lookup("KEY_RCONTROL", 345);
    public static final int KEY_RALT = lookup("KEY_RALT", 346);
    /** The GUI (Command/Super) keys, named {@code KEY_LGUI}/{@code KEY_RGUI} or {@code KEY_LSUPER}/{@code KEY_RSUPER}. */
    public static final int KEY_LGUI = lookupEither("KEY_LGUI", "KEY_LSUPER", 343);
    public static final int KEY_RGUI = lookupEither("KEY_RGUI", "KEY_RSUPER", 347);

    /** "No key bound": the value of {@code InputConstants.UNKNOWN}, or -1 when that can't be read. */
    public static final int KEY_UNBOUND = unbound();

    private Keys() {}

    /** Either Enter key, main row or numpad. */
    public static boolean isEnter(int key) {
        return key == KEY_RETURN || key == KEY_NUMPADENTER;
    }

    /** The number-row hotbar slot a key picks, 0-8 for {@code 1}-{@code 9}, or -1 when it is any other key. */
    public static int numberRowSlot(int keyCode) {
        // With the fallbacks, KEY_5 (53) minus KEY_1 (49) gives slot 4, while KEY_0 (48) gives -1
        // and anything past KEY_9 gives more than 8, both rejected.
        int slot = keyCode - KEY_1;
        return slot >= 0 && slot <= 8 ? slot : -1;
    }

    /**
     * The tool slot a number-row key picks: 0-8 for {@code 1}-{@code 9} and 9 for {@code 0}, or -1 for
     * any other key.
     */
    public static int toolRowSlot(int keyCode) {
        // KEY_0 sits below KEY_1, so numberRowSlot alone would reject it; checking it first maps
        // it to the tenth slot.
        if (keyCode == KEY_0) {
            return 9;
        }
        return numberRowSlot(keyCode);
    }

    /**
     * The newer name is tried without logging, and only the older name goes through lookup, so an
     * error is logged only when both names are missing.
     */
    private static int lookupEither(String name, String older, int glfwFallback) {
        if (McVersion.CODE < 2601) {
            return glfwFallback;
        }
        try {
            return com.mojang.blaze3d.platform.InputConstants.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return lookup(older, glfwFallback);
        }
    }

    /**
     * Below version code 2601 the fallback answers at once with no reflection; from 2601 on the
     * public static int of that name is read from InputConstants, and a missing field logs an
     * error and answers the fallback.
     */
    private static int lookup(String name, int glfwFallback) {
        if (McVersion.CODE < 2601) {
            return glfwFallback;
        }
        try {
            return com.mojang.blaze3d.platform.InputConstants.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            TelraRioCommon.LOGGER.error(
                    "InputConstants.{} missing on Minecraft {}; using GLFW code {}", name, McVersion.raw(), glfwFallback);
            return glfwFallback;
        }
    }

    /**
     * Catching every Throwable means a missing UNKNOWN field or getValue method answers -1 instead
     * of failing class initialization.
     */
    private static int unbound() {
        try {
            return com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue();
        } catch (Throwable t) {
            return -1;
        }
    }
}
