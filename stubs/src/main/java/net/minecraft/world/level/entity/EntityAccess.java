// Stand-in for the game's entity view that entity storage is typed by.
package net.minecraft.world.level.entity;

public interface EntityAccess {
}
