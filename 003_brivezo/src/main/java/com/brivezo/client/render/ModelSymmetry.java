package com.brivezo.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Decides whether two states of the same block render the same, by comparing a
 * hash of the quads their models emit.
 */
public final class ModelSymmetry {

    private ModelSymmetry() {}

    // Quad signature per block state.
    private static final Map<BlockState, Integer> SIGNATURE = new ConcurrentHashMap<>();

    // Model set the cached signatures were computed from.
    private static volatile Object signatureModels;

    /**
     * Whether two states of one block look the same. Blocks with block entities
     * are never treated as equal.
     */
    public static boolean visuallyEqual(BlockState a, BlockState b) {
        if (a == b) return true;
        if (a == null || b == null || a.getBlock() != b.getBlock()) return false;
        if (a.getBlock() instanceof EntityBlock) return false;
        // Differing waterlogged states never count as equal.
        if (a.hasProperty(BlockStateProperties.WATERLOGGED)
                && b.hasProperty(BlockStateProperties.WATERLOGGED)
                && a.getValue(BlockStateProperties.WATERLOGGED) != b.getValue(BlockStateProperties.WATERLOGGED)) {
            return false;
        }
        // Equal signatures are only a hash match, so two states that differ could in rare cases
        // compare equal.
        return signature(a) == signature(b);
    }

    /**
     * Cached per state; the cache is cleared when the loaded model set changes.
     */
    private static int signature(BlockState state) {
        Object models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        if (models != signatureModels) {
            SIGNATURE.clear();
            signatureModels = models;
        }
        return SIGNATURE.computeIfAbsent(state, ModelSymmetry::compute);
    }

    private static int compute(BlockState state) {
        Minecraft mc = Minecraft.getInstance();
        BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
        // Fixed seed so randomly picked variants give a stable signature.
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(42L), parts);

        int h = 1;
        for (BlockStateModelPart part : parts) {
            // Culled quads per side, then the unculled ones.
            for (Direction dir : Direction.values()) {
                // List hashes depend on each quad's hashCode and on its order. Parts are hashed in
                // the order they are collected.
                h = 31 * h + part.getQuads(dir).hashCode();
            }
            h = 31 * h + part.getQuads(null).hashCode();
        }
        return h;
    }
}
