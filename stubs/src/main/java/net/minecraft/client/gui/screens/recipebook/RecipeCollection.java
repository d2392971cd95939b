// Stand-in for the game's recipe book group: the recipes it shows.
package net.minecraft.client.gui.screens.recipebook;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

public class RecipeCollection {
    private final List<RecipeDisplayEntry> recipes = new ArrayList<>();

    public List<RecipeDisplayEntry> getRecipes() { return recipes; }
}
