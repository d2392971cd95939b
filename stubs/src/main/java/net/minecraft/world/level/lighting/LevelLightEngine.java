// Stand-in for a world's light engine; the stand-in world keeps no light.
package net.minecraft.world.level.lighting;

public class LevelLightEngine extends LightEngine {
}
