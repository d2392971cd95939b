// Stand-in for the game's container that may still hold an unrolled loot table.
package net.minecraft.world;

public interface RandomizableContainer extends Container {
    net.minecraft.resources.ResourceKey<?> getLootTable();
}
