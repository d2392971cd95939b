// Stand-in for the game's F3 entry kinds.
package net.minecraft.client.gui.components.debug;

public record DebugEntryCategory(String name) {
    public static final DebugEntryCategory SCREEN_TEXT = new DebugEntryCategory("screen_text");
    public static final DebugEntryCategory RENDERER = new DebugEntryCategory("renderer");
}
