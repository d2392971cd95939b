// Stand-in for the game's mouse handler: whether the mouse is grabbed by the game (the start and tests may set it).
package net.minecraft.client;

public class MouseHandler {
    public boolean mouseGrabbed;

    public boolean isMouseGrabbed() { return mouseGrabbed; }
}
