// Stand-in for the game class net.minecraft.class_10185 (the movement keys held) under intermediary names.
package net.minecraft;

public record class_10185(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean sneak, boolean sprint) {
    /** No key held. */
    public static final class_10185 field_54098 = new class_10185(false, false, false, false, false, false, false);
}
