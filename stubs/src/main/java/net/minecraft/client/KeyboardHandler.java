// Stand-in for the game's keyboard handler: holds the system clipboard's text (no real clipboard here).
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }

    /** A key pressed (action 1), repeated (2) or released (0) in the window; the stand-in's game takes no keys. */
    public void keyPress(long window, int action, net.minecraft.client.input.KeyEvent event) {}
}
