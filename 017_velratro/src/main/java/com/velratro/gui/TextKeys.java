package com.velratro.gui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_310;

/**
 * Control shortcuts for the config screen's text fields. Ctrl+C/X/V use the system clipboard;
 * Ctrl+A marks "select all", so the next accepted edit replaces the content.
 */
public final class TextKeys {
    private static boolean all;

    private TextKeys() {}

    /** Called before every accepted edit; consumes a pending select-all by running the given action. */
    public static void beforeEdit(Runnable changed) {
        if (all) { all = false;
            changed.run(); }
    }

    /** UIs render their selection highlight while this is true. */
    public static boolean selectedAll() {
        return all;
    }

    public static void reset() {
        all = false;
    }

    /** Handles the Control shortcuts; returns true when the key was consumed. */
    public static boolean handle(int key, boolean modified, Supplier<String> text,
                                 Runnable changed, Consumer<String> insert) {
        if (!modified) return false;
        class_310 mc = class_310.method_1551();
        switch (key) {
            case 65 -> { all = true; return true; } // A
            case 67 -> { mc.field_1774.method_1455(text.get()); return true; } // C
            case 86 -> { String clip = mc.field_1774.method_1460(); beforeEdit(changed); if (clip != null && !clip.isEmpty())
                insert.accept(clip.replace("\r", "").replace("\n", " ")); return true; } // V
            case 88 -> { mc.field_1774.method_1455(text.get()); changed.run(); all = false; return true; } // X
            default -> { return false; }
        }
    }
}
