// Stand-in for the game's "holds a liquid inside" interface (e.g. kelp, seagrass).
package net.minecraft.world.level.block;

public interface LiquidBlockContainer {
}
