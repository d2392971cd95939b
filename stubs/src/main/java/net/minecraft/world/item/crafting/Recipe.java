// Stand-in for the game's recipe.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {

    /** What the recipe shows in the recipe book; none by default. */
    default java.util.List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() { return java.util.List.of(); }
}
