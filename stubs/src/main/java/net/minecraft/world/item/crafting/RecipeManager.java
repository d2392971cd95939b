// Stand-in for the server's recipe manager: the recipes the server loaded (none unless the start or tests add some).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecipeManager {
    public final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }
}
