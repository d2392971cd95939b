// Stand-in for the game's shaped crafting recipe display: its slots in order.
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
}
