// Stand-in for the game's models by block state (26.2 package); the stand-in has no model files, so each state's model
// is its shape's boxes, six faces each, with the block's sprite (block/<id>), untinted.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3f;

public class BlockStateModelSet {
    private static final Identifier BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();
    private final Map<Block, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    /**
     * Each model is built on first request from the state's shape and cached per state; the game
     * instead bakes its models from the resource pack's blockstate and model files.
     */
    public BlockStateModel get(BlockState state) { return models.computeIfAbsent(state, this::model); }

    private BlockStateModel model(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TextureAtlasSprite sprite = sprites.computeIfAbsent(state.getBlock(),
            b -> new TextureAtlasSprite(BLOCKS, new SpriteContents(id.withPrefix("block/"), 16, 16)));
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(sprite, -1, true, 0);
        @SuppressWarnings("unchecked")
        List<BakedQuad>[] faces = new List[7];
        for (int i = 0; i < 7; i++) faces[i] = new ArrayList<>();
        for (AABB b : state.getShape(null, BlockPos.ZERO).toAabbs()) {
            for (Direction d : Direction.values()) {
                // a face on the block's side is culled by its neighbour there (its list); one inside, by none (index 6)
                boolean onSide = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? b.max(d.getAxis()) == 1 : b.min(d.getAxis()) == 0;
                faces[onSide ? d.ordinal() : 6].add(face(b, d, material));
            }
        }
        net.minecraft.client.renderer.block.dispatch.BlockStateModelPart part = side -> faces[side == null ? 6 : side.ordinal()];
        // The random source is ignored, so every call adds the same single part; the game's models
        // can use it to pick among weighted variants.
        return (random, out) -> out.add(part);
    }

    /** One face of a box, its corners counter-clockwise seen from outside, the sprite over the whole face. */
    private static BakedQuad face(AABB b, Direction d, BakedQuad.MaterialInfo material) {
        float x0 = (float) b.minX, y0 = (float) b.minY, z0 = (float) b.minZ, x1 = (float) b.maxX, y1 = (float) b.maxY, z1 = (float) b.maxZ;
        float[] c = switch (d) {
            case DOWN -> new float[] {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1};
            case UP -> new float[] {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0};
            case NORTH -> new float[] {x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0};
            case SOUTH -> new float[] {x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1};
            case WEST -> new float[] {x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1};
            case EAST -> new float[] {x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0};
        };
        return new BakedQuad(new Vector3f(c[0], c[1], c[2]), new Vector3f(c[3], c[4], c[5]), new Vector3f(c[6], c[7], c[8]),
            new Vector3f(c[9], c[10], c[11]), UVPair.pack(0, 0), UVPair.pack(0, 1), UVPair.pack(1, 1), UVPair.pack(1, 0), d, material);
    }
}
