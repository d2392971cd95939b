// Stand-in for the game's falling-block marker.
package net.minecraft.world.level.block;

public interface Fallable {
}
