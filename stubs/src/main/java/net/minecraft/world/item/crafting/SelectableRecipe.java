// Stand-in for the game's recipe picked from a list (the stonecutter's).
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public interface SelectableRecipe<T extends Recipe<?>> extends Recipe<Object> {
    SlotDisplay optionDisplay();

    record SingleInputEntry<T extends Recipe<?>>(Ingredient input, SelectableRecipe<T> recipe) {
    }

    record SingleInputSet<T extends Recipe<?>>(List<SingleInputEntry<T>> entries) {
    }
}
