// Stand-in for the game's furnace recipe display.
package net.minecraft.world.item.crafting.display;

public record FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay result) implements RecipeDisplay {
}
