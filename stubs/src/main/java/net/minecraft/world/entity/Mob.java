// Stand-in for the game's mob entity class (a kind of entity callers test with instanceof).
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
