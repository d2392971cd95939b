// Stand-in for the game's dropped item entity class (a kind of entity callers test with instanceof).
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
