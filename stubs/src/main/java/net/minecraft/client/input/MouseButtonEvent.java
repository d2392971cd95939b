// Stand-in for the game's mouse click: GUI position and button (0 left, 1 right, 2 middle).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() { return buttonInfo.button(); }

    @Override
    public int modifiers() { return buttonInfo.modifiers(); }

    @Override
    public int input() { return buttonInfo.button(); }

    /** Escape/selection tests are for keys, never a mouse button. */
    @Override
    public boolean isSelection() { return false; }

    @Override
    public boolean isConfirmation() { return false; }

    @Override
    public boolean isEscape() { return false; }
}
