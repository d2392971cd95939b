// Stand-in for the game's FallingBlockEntity entity class (a kind of entity callers test with instanceof).
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    public FallingBlockEntity(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level) { super(type, level); }
}
