// Stand-in for the game's mouse handler: whether the mouse is grabbed by the game (the start and tests may set it).
package net.minecraft.client;

public class MouseHandler {
    public boolean mouseGrabbed;

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    /** A mouse button pressed (action 1) or released (0) in the window; the stand-in's game takes no clicks. */
    public void onButton(long window, net.minecraft.client.input.MouseButtonInfo buttonInfo, int action) {}

    /** The wheel turned in the window; the stand-in's game takes no scrolling. */
    public void onScroll(long window, double xOffset, double yOffset) {}

    /** Files dropped on the window (failed = paths that could not be read); the stand-in's game opens none. */
    public void onDrop(long window, java.util.List<java.nio.file.Path> paths, int failed) {}
}
