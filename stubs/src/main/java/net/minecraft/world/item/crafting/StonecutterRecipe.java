// Stand-in for the game's stonecutter recipe: one ingredient to a result.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.crafting.display.SlotDisplay;

public record StonecutterRecipe(Ingredient input, SlotDisplay optionDisplay) implements SelectableRecipe<StonecutterRecipe> {
}
