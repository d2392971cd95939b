/*
 * Maps the AWT cursor ids JCEF reports to CSS cursor keywords; any id not listed, DEFAULT_CURSOR
 * among them, maps to "default".
 */
package space.webgui.wmc.core;

import java.awt.Cursor;

/** Names JCEF's cursor types (AWT cursor ids) by their CSS names. */
final class CefCursors {

    private CefCursors() {
    }

    static String cssName(int cursorType) {
        return switch (cursorType) {
            case Cursor.CROSSHAIR_CURSOR -> "crosshair";
            case Cursor.TEXT_CURSOR -> "text";
            case Cursor.WAIT_CURSOR -> "wait";
            case Cursor.N_RESIZE_CURSOR -> "n-resize";
            case Cursor.S_RESIZE_CURSOR -> "s-resize";
            case Cursor.E_RESIZE_CURSOR -> "e-resize";
            case Cursor.W_RESIZE_CURSOR -> "w-resize";
            case Cursor.NE_RESIZE_CURSOR -> "ne-resize";
            case Cursor.NW_RESIZE_CURSOR -> "nw-resize";
            case Cursor.SE_RESIZE_CURSOR -> "se-resize";
            case Cursor.SW_RESIZE_CURSOR -> "sw-resize";
            // CSS names the hand cursor "pointer".
            case Cursor.HAND_CURSOR -> "pointer";
            case Cursor.MOVE_CURSOR -> "move";
            default -> "default";
        };
    }
}
