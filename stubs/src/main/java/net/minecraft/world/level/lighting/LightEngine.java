// Stand-in for the game's light engine; callers look its face-occlusion helper up by reflection and fall back without it.
package net.minecraft.world.level.lighting;

public abstract class LightEngine {
}
