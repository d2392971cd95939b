// Stand-in for the game's recipe display: what a recipe shows, with its result slot.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();
}
