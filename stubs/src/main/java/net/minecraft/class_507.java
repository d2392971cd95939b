// Stand-in for the recipe book component (RecipeBookComponent) under intermediary names: whether the book is open beside the panel.
package net.minecraft;

public class class_507 {
    /** Whether the book is open (closed at first, as the game's book settings start). */
    public boolean open;

    /** Whether the book shows. */
    public boolean method_2605() { return open; }
}
