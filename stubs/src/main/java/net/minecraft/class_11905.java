// Stand-in for the game class net.minecraft.class_11905 (a typed character) under intermediary names.
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
    /** The character as text. */
    public String method_74226() { return Character.toString(comp_4793); }

}
