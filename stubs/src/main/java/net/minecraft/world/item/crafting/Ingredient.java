// Stand-in for the game's recipe ingredient: the items it accepts.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record Ingredient(List<ItemStack> items) {
    public SlotDisplay display() { return ctx -> items; }
}
