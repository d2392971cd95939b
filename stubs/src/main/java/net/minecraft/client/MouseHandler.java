// Stand-in for the game's mouse handler: whether the mouse is grabbed by the game (the start and tests may set it); the
// window's buttons, cursor and wheel go to the open screen at the cursor's GUI position, else (grabbed) to the game.
package net.minecraft.client;

public class MouseHandler {
    public boolean mouseGrabbed;

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    private double xpos, ypos;
    private net.minecraft.client.input.MouseButtonInfo held;

    /** The game takes the mouse (true) or lets it go: taking it puts the pointer at the window's centre, as the game
     *  does (the grabbed mouse's moves turn nothing here, so its first move is ignored with the rest). */
    public void grab(boolean grab) {
        if (grab && !mouseGrabbed) {
            var window = Minecraft.getInstance().getWindow();
            xpos = window.getScreenWidth() / 2.0;
            ypos = window.getScreenHeight() / 2.0;
        }
        mouseGrabbed = grab;
    }

    /** The cursor's GUI position (the open screen is drawn with it). */
    public double guiX() { return xpos / Minecraft.getInstance().getWindow().getGuiScale(); }

    public double guiY() { return ypos / Minecraft.getInstance().getWindow().getGuiScale(); }

    /** A mouse button pressed (action 1) or released (0): to the open screen; with none, a press grabs the mouse, and
     *  once grabbed left attacks, right uses and middle picks. */
    public void onButton(long window, net.minecraft.client.input.MouseButtonInfo buttonInfo, int action) {
        Minecraft mc = Minecraft.getInstance();
        held = action == 1 ? buttonInfo : null;
        var screen = mc.gui.screen();
        var event = new net.minecraft.client.input.MouseButtonEvent(guiX(), guiY(), buttonInfo);
        if (screen != null) {
            if (action == 1) screen.mouseClicked(event, false);
            else screen.mouseReleased(event);
        } else if (action == 1 && !mouseGrabbed) {
            grab(true);
        } else if (action == 1) {
            mc.click(buttonInfo.button());
        }
    }

    /** The cursor moved (window pixels): the open screen sees the move, and a drag while a button is held. */
    public void onMove(long window, double x, double y) {
        double dx = (x - xpos) / Minecraft.getInstance().getWindow().getGuiScale(), dy = (y - ypos) / Minecraft.getInstance().getWindow().getGuiScale();
        xpos = x;
        ypos = y;
        var screen = Minecraft.getInstance().gui.screen();
        if (screen == null) return;
        screen.mouseMoved(guiX(), guiY());
        if (held != null) screen.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(guiX(), guiY(), held), dx, dy);
    }

    /** The wheel turned: the open screen scrolls at the cursor. */
    public void onScroll(long window, double xOffset, double yOffset) {
        var screen = Minecraft.getInstance().gui.screen();
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
    }

    /** Files dropped on the window (failed = paths that could not be read); the stand-in's game opens none. */
    public void onDrop(long window, java.util.List<java.nio.file.Path> paths, int failed) {}
}
