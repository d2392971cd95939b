package com.brivezo.client.gui;

import net.minecraft.client.gui.components.EditBox;

/**
 * Moves the cursor of every unfocused field back to the start, so its text shows from the beginning.
 */
final class FieldStart {
    private FieldStart() {}

    static void show(EditBox... boxes) {
        for (EditBox box : boxes) {
            // A focused field keeps its cursor so typing is not interrupted.
            if (box != null && !box.isFocused() && box.getCursorPosition() != 0) {
                box.moveCursorToStart(false);
            }
        }
    }
}
