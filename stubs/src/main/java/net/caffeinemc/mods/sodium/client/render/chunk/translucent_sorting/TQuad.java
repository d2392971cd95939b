// Stand-in for the upstream Sodium translucent quad (only used as an array element type by the fork).
package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting;

public class TQuad {
}
