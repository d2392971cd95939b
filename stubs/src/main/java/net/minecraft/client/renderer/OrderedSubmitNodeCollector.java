// Stand-in for the game's submit collector of one draw order (26.2), with the Fabric API's injected submit methods.
// Every submit is a no-op by default; collectors that keep or forward submits override them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;

/**
 * Every submit here is an empty default, so an implementation that overrides none of them drops
 * all draws; in the game these submits are implemented by the collection that queues them for
 * rendering.
 */
public interface OrderedSubmitNodeCollector {
    default <S> void submitModel(net.minecraft.client.model.Model<? super S> model, S state, PoseStack pose, RenderType rt, int light,
            int overlay, int color, TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling) {}

    /**
     * This shorter form forwards to nothing here, so a collector that overrides only a longer
     * overload never sees calls made through it; the game's shorter forms pass default values on
     * to the full one.
     */
    default void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
            TextureAtlasSprite sprite) {}

    default void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
            TextureAtlasSprite sprite, int color, ModelFeatureRenderer.CrumblingOverlay crumbling) {}

    default void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
            TextureAtlasSprite sprite, int color, ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor) {}

    default void submitBlockModel(PoseStack pose, RenderType rt, List<BlockStateModelPart> parts, int[] tints, int light, int overlay, int color) {}

    default void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) {}

    default void submitNameTag(PoseStack pose, net.minecraft.world.phys.Vec3 pos, int packedLight, net.minecraft.network.chat.Component text,
            boolean seeThrough, int backgroundColor, CameraRenderState camera) {}

    default void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {}

    default void submitText(PoseStack pose, float x, float y, net.minecraft.util.FormattedCharSequence text, boolean shadow,
            net.minecraft.client.gui.Font.DisplayMode mode, int light, int color, int background, int outline) {}

    default void submitFlame(PoseStack pose, EntityRenderState state, org.joml.Quaternionf rotation) {}

    default void submitLeash(PoseStack pose, EntityRenderState.LeashState state) {}

    default void submitMovingBlock(PoseStack pose, net.minecraft.client.renderer.block.MovingBlockRenderState state, int light) {}

    default void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress) {}

    default void submitShapeOutline(PoseStack pose, net.minecraft.world.phys.shapes.VoxelShape shape, RenderType rt, int color, float lineWidth,
            boolean seeThrough) {}

    default void submitItem(PoseStack pose, net.minecraft.world.item.ItemDisplayContext ctx, int light, int overlay, int outlineColor, int[] tints,
            List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {}

    default void submitQuadParticleGroup(net.minecraft.client.renderer.state.level.QuadParticleRenderState state) {}

    default void submitGizmoPrimitives(net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives.Group group, CameraRenderState camera,
            boolean seeThrough) {}

    // Injected by the Fabric rendering API.
    default <T extends net.minecraft.client.renderer.feature.submit.SubmitNode> void submitCustom(
            net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhase<T> phase, T value) {}

    default void submitBlockModel(PoseStack pose, java.util.function.Function<net.minecraft.client.renderer.chunk.ChunkSectionLayer, RenderType> renderTypes,
            boolean translucent, List<BlockStateModelPart> parts, net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh mesh, int[] tints,
            int light, int overlay, int outlineColor) {}

    default void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh mesh,
            int progress) {}

    default void submitItem(PoseStack pose, net.minecraft.world.item.ItemDisplayContext ctx, int light, int overlay, int outlineColor, int[] tints,
            List<BakedQuad> quads, net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshView mesh, ItemStackRenderState.FoilType foil) {}

    // 26.1 forms.
    default void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
            TextureAtlasSprite sprite, boolean sheeted, boolean foil, int color, ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor) {}

    default void submitMovingBlock(PoseStack pose, net.minecraft.client.renderer.block.MovingBlockRenderState state) {}

    default void submitBreakingBlockModel(PoseStack pose, net.minecraft.client.renderer.block.dispatch.BlockStateModel model, long seed, int progress) {}

    default void submitParticleGroup(SubmitNodeCollector.ParticleGroupRenderer renderer) {}

    // 26.3 forms.
    default <S> void submitModel(net.minecraft.client.model.Model<? super S> model, S state, PoseStack pose, RenderType rt, int light,
            int overlay, int color, net.minecraft.client.renderer.texture.UvMapping uv, int outlineColor) {}

    default <S> void submitCrumblingOverlay(net.minecraft.client.model.Model<? super S> model, S state, PoseStack pose, RenderType rt, int light,
            int overlay, int color, ModelFeatureRenderer.CrumblingOverlay crumbling) {}

    default void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
            net.minecraft.client.renderer.texture.UvMapping uv) {}

    default void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
            net.minecraft.client.renderer.texture.UvMapping uv, int color) {}

    default void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
            net.minecraft.client.renderer.texture.UvMapping uv, int color, int outlineColor) {}

    default void submitTextBackground(PoseStack pose, float x0, float y0, float x1, float y1, int color,
            net.minecraft.client.gui.Font.DisplayMode mode, int light) {}

    default void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress, boolean cull) {}

    default void submitItem(PoseStack pose, net.minecraft.world.item.ItemDisplayContext ctx, int light, int overlay, int outlineColor, int[] tints,
            net.minecraft.client.resources.model.geometry.ItemQuads quads, ItemStackRenderState.FoilType foil) {}
}
