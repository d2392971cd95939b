// Stand-in for the game's painting variant.
package net.minecraft.world.entity.decoration.painting;

public record PaintingVariant(int width, int height) {
}
