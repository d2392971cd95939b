// Stand-in for the game's experience orb entity class (a kind of entity callers test with instanceof).
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
}
