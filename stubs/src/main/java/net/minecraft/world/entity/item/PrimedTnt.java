// Stand-in for the game's PrimedTnt entity class (a kind of entity callers test with instanceof).
package net.minecraft.world.entity.item;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
    public PrimedTnt(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level) { super(type, level); }
}
