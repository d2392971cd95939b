// Stand-in for the game's last-input kind (mouse or keyboard navigation).
package net.minecraft.client;

public enum InputType {
    NONE,
    MOUSE,
    KEYBOARD_ARROW,
    KEYBOARD_TAB;

    public boolean isMouse() { return this == MOUSE || this == NONE; }

    public boolean isKeyboard() { return this == KEYBOARD_ARROW || this == KEYBOARD_TAB; }
}
