/*
 * Reads a block state's baked model into quads grouped by face, reads each quad's sprite,
 * direction, tint colour and corner positions, and writes a quad to a vertex consumer with a given
 * colour and light. `quads` reseeds the supplied random source each time, so the model yields the
 * same parts on every call. `put` reuses one static `QuadInstance`, setting all of its fields
 * before each write, so calls to it must not overlap.
 */
package com.telrario.common.onboarding.scene;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

/** Shared helpers for reading baked block models. */
final class SceneModels {

    private SceneModels() {
    }

    // Returns 7 arrays: one per direction by ordinal, and index 6 for the null-direction
    // (unculled) quads.
    @SuppressWarnings("unchecked")
    static BakedQuad[][] quads(Minecraft mc, BlockState state, RandomSource random) {
        BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed makes `collectParts` pick the same parts every call, so the scene does not
        // change between frames.
        random.setSeed(42L);
        model.collectParts(random, parts);

        // Generic arrays can't be created directly, hence the raw `List` array and the unchecked
        // cast; six directions plus one slot gives seven buckets.
        var buckets = (List<BakedQuad>[]) new List[Direction.values().length + 1];
        for (int i = 0; i < buckets.length; i++) buckets[i] = new ArrayList<>();
        for (var part : parts) {
            for (var direction : Direction.values()) buckets[direction.ordinal()].addAll(part.getQuads(direction));
            // The last bucket gathers each part's null-direction quads, which belong to no face.
            buckets[Direction.values().length].addAll(part.getQuads(null));
        }
        var out = new BakedQuad[buckets.length][];
        for (int i = 0; i < buckets.length; i++) out[i] = buckets[i].toArray(new BakedQuad[0]);
        return out;
    }

    static TextureAtlasSprite sprite(BakedQuad q) {
        return q.materialInfo().sprite();
    }

    static Direction direction(BakedQuad q) {
        return q.direction();
    }

    static int tint(Minecraft mc, BlockState state, BakedQuad quad) {
        var info = quad.materialInfo();
        // An untinted quad gets plain white RGB with no alpha byte.
        if (!info.isTinted()) return 0xFFFFFF;
        BlockTintSource source = mc.getBlockColors().getTintSource(state, info.tintIndex());
        // A missing tint source also falls back to white, and the mask strips alpha so callers
        // always get 24-bit RGB.
        return source == null ? 0xFFFFFF : source.color(state) & 0xFFFFFF;
    }

    private static final QuadInstance QI = new QuadInstance();

    static void put(VertexConsumer consumer, PoseStack.Pose pose, BakedQuad q, int argb, int light) {
        QI.setLightCoords(light);
        QI.setOverlayCoords(0);
        QI.setColor(argb);
        consumer.putBakedQuad(pose, q, QI);
    }

    static Vector3fc position(BakedQuad q, int index) {
        return q.position(index);
    }
}
