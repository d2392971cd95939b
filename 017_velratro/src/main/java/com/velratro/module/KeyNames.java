/*
 * Turns a Velratro key code into a display label. It checks in order: negative codes, combos,
 * mouse buttons, letter, digit, function and numpad ranges, then single named keys, with "Key n"
 * as the fallback.
 */
package com.velratro.module;

/** Display names for GLFW key codes (0-348) and mouse buttons (1000+; 1000 = button 0). */
public final class KeyNames {
    public static String name(int k) {
        if (k < 0) return "Не задана";
        if (k >= com.velratro.module.KeyInput.COMBO) { // ctrl/alt/shift + binding
            // The modifier is k / COMBO: 340 reads Shift, 341 Ctrl, and any other value Alt. For
            // example, 3411000 splits into 341 and 1000 and reads "Ctrl + Mouse Left".
            String mod = k / com.velratro.module.KeyInput.COMBO == 340 ? "Shift"
                    : k / com.velratro.module.KeyInput.COMBO == 341 ? "Ctrl" : "Alt";
            return mod + " + " + name(k % com.velratro.module.KeyInput.COMBO);
        }
        if (k >= com.velratro.module.KeyInput.MOUSE_BASE) {
            int b = k - com.velratro.module.KeyInput.MOUSE_BASE;
            return switch (b) {
                case 0 -> "Mouse Left";
                case 1 -> "Mouse Right";
                case 2 -> "Mouse Middle";
                // Buttons from 3 up are shown one-based, so 1003 reads "Mouse 4".
                default -> "Mouse " + (b + 1);
            };
        }
        // Codes 65..90 and 48..57 print as their own character, so 65 reads A and 48 reads 0.
        if (k >= 65 && k <= 90) return String.valueOf((char) k);
        if (k >= 48 && k <= 57) return String.valueOf((char) k);
        // 290 reads F1 and 314 reads F25; 320..329 read Num 0..Num 9.
        if (k >= 290 && k <= 314) return "F" + (k - 289);
        if (k >= 320 && k <= 329) return "Num " + (k - 320);
        return switch (k) {
            case 32 -> "Space";
            case 256 -> "Esc";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 259 -> "Backspace";
            case 260 -> "Insert";
            case 261 -> "Delete";
            case 262 -> "Right";
            case 263 -> "Left";
            case 264 -> "Down";
            case 265 -> "Up";
            case 266 -> "Page Up";
            case 267 -> "Page Down";
            case 268 -> "Home";
            case 269 -> "End";
            case 280 -> "Caps Lock";
            case 330 -> "Num .";
            case 331 -> "Num /";
            case 332 -> "Num *";
            case 333 -> "Num -";
            case 334 -> "Num +";
            case 335 -> "Num Enter";
            case 340 -> "Left Shift";
            case 344 -> "Right Shift";
            case 341 -> "Left Ctrl";
            case 345 -> "Right Ctrl";
            case 342 -> "Left Alt";
            case 346 -> "Right Alt";
            case 343 -> "Left Super";
            case 347 -> "Right Super";
            case 39 -> "'";
            case 44 -> ",";
            case 45 -> "-";
            case 46 -> ".";
            case 47 -> "/";
            case 59 -> ";";
            case 61 -> "=";
            case 91 -> "[";
            case 92 -> "\\";
            case 93 -> "]";
            case 96 -> "`";
            // Any code not matched above, including unlisted ones below 1000, reads as "Key" plus
            // the number.
            default -> "Key " + k;
        };
    }

    private KeyNames() {}
}
