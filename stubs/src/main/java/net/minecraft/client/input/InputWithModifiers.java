// Stand-in for the game's input with modifier keys (GLFW modifier bits: shift 1, control 2, alt 4, super 8).
package net.minecraft.client.input;

/**
 * Modifier tests mask modifiers() with these bits; key tests compare input(), which stays -1
 * unless an implementation overrides it.
 */
public interface InputWithModifiers {
    int MOD_SHIFT = 1;
    int MOD_CONTROL = 2;
    int MOD_ALT = 4;
    int MOD_SUPER = 8;

    int modifiers();

    default int input() { return -1; }

    default boolean hasShiftDown() { return (modifiers() & MOD_SHIFT) != 0; }

    default boolean hasControlDown() { return (modifiers() & MOD_CONTROL) != 0; }

    default boolean hasAltDown() { return (modifiers() & MOD_ALT) != 0; }

    /** Control, or Command on macOS. */
    default boolean hasControlDownWithQuirk() { return (modifiers() & (MOD_CONTROL | MOD_SUPER)) != 0; }

    default boolean isEscape() { return input() == 256; }

    default boolean isSelection() { return input() == 257 || input() == 32 || input() == 335; }

    default boolean isConfirmation() { return input() == 257 || input() == 335; }

    default boolean isCycleFocus() { return input() == 258; }

    default boolean isLeft() { return input() == 263; }

    default boolean isRight() { return input() == 262; }

    default boolean isUp() { return input() == 265; }

    default boolean isDown() { return input() == 264; }
}
