// Stand-in for the game's baked quad: four corner positions with packed UVs, the face it belongs to and its material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {

    /** The quad's texture, tint index (-1: untinted), shading and light emission. */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex, boolean shade, int lightEmission) {
        public boolean isTinted() { return tintIndex != -1; }

        /** The chunk layer the quad draws in: the stand-in's models are solid. */
        public net.minecraft.client.renderer.chunk.ChunkSectionLayer layer() { return net.minecraft.client.renderer.chunk.ChunkSectionLayer.SOLID; }
    }

    public Vector3fc position(int index) {
        return switch (index) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    public long packedUV(int index) {
        return switch (index) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }
}
