// Stand-in for the game's mapping of 0..1 texture coordinates into an atlas region (26.3; sprites are one).
package net.minecraft.client.renderer.texture;

public interface UvMapping {
    float getU(float fraction);

    float getV(float fraction);
}
