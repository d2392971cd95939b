// Stand-in for the game's interface of items that change a sign (dyes, glow ink, honeycomb).
package net.minecraft.world.item;

public interface SignApplicator {
}
