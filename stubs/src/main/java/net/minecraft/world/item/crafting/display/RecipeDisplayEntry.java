// Stand-in for the game's recipe book entry: one recipe's display.
package net.minecraft.world.item.crafting.display;

public record RecipeDisplayEntry(RecipeDisplay display) {
}
