// Stand-in for the client's recipe book: its groups (none unless the start or tests add some).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;

public class ClientRecipeBook {
    private final List<RecipeCollection> collections = new ArrayList<>();

    public List<RecipeCollection> getCollections() { return collections; }
}
