// Stand-in for the game's hook run on each entity made from saved data (NOP keeps it as it is).
package net.minecraft.world.entity;

@FunctionalInterface
public interface EntityProcessor {
    EntityProcessor NOP = e -> e;

    Entity process(Entity entity);
}
