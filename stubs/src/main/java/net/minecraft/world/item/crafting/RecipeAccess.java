// Stand-in for the recipes the client was sent: the stonecutter list (empty unless the start or tests add some).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;

public class RecipeAccess {
    private final SelectableRecipe.SingleInputSet<StonecutterRecipe> stonecutter = new SelectableRecipe.SingleInputSet<>(new ArrayList<>());

    public SelectableRecipe.SingleInputSet<StonecutterRecipe> stonecutterRecipes() { return stonecutter; }
}
