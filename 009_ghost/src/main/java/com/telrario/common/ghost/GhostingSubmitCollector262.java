/*
 * Wraps a submit-node collector so that what passes through it draws faded. Model, model-part,
 * block-model and custom-geometry submissions get their render type replaced by a cached
 * translucent twin on the same texture, and colored calls get their alpha scaled. Shadows and name
 * tags are dropped; text, shape outlines, gizmos, particles, items, custom Fabric nodes and the
 * remaining calls go through unchanged. The Fabric mesh-based block-model call is made directly on
 * the delegate, and the twin's texture is read from the render type through reflection in a single
 * method.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telrario.common.TelraRioCommon;

import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshView;
import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhase;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Ordered-collector form returned by order(); Full extends it with the top-level
 * SubmitNodeCollector interface.
 */
public class GhostingSubmitCollector262
        implements OrderedSubmitNodeCollector {

    /**
     * Receiver of every forwarded call.
     */
    protected final OrderedSubmitNodeCollector delegate;
    /**
     * Opacity factor out of 255 used by tint().
     */
    protected final int alpha;

    public GhostingSubmitCollector262(OrderedSubmitNodeCollector delegate, int alpha) {
        this.delegate = delegate;
        this.alpha = alpha;
    }

    /**
     * Entry point for a top-level collector; ordered collectors obtained from the result are
     * wrapped too, so they fade as well.
     */
    public static SubmitNodeCollector wrap(SubmitNodeCollector delegate, int alpha) {
        return new Full(delegate, alpha);
    }

    private static final class Full extends GhostingSubmitCollector262 implements SubmitNodeCollector {
        /**
         * Kept with its full type because order() exists only on SubmitNodeCollector, while the
         * inherited delegate field is typed as the ordered interface.
         */
        private final SubmitNodeCollector full;

        Full(SubmitNodeCollector full, int alpha) {
            super(full, alpha);
            this.full = full;
        }

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            // Each call builds a new ghosting wrapper around the delegate's collector for that
            // order, with the same alpha.
            return new GhostingSubmitCollector262(full.order(order), alpha);
        }
    }

    /**
     * Scales only the alpha byte and keeps RGB: for 0xC0FF0000 with alpha 64, srcAlpha 192 gives
     * 192*64/255 = 48 after integer division, so the result is 0x30FF0000.
     */
    private int tint(int color) {
        int srcAlpha = (color >>> 24) & 0xFF;
        int newAlpha = srcAlpha * alpha / 255;
        return (color & 0xFFFFFF) | (newAlpha << 24);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType rt, int light, int overlay,
                                int color,
                                TextureAtlasSprite sprite, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        delegate.submitModel(model, state, pose, ghost(rt), light, overlay, tint(color), sprite, outlineColor, crumbling);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
                                TextureAtlasSprite sprite) {
        // This overload carries no color, so only the render type is swapped.
        delegate.submitModelPart(part, pose, ghost(rt), light, overlay, sprite);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
                                TextureAtlasSprite sprite, int color, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // Swaps the render type and scales the color's alpha; sprite and crumbling overlay pass
        // through as given.
        delegate.submitModelPart(part, pose, ghost(rt), light, overlay, sprite, tint(color), crumbling);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
                                TextureAtlasSprite sprite,
                                int color, ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor) {
        // Same as the overload above, with the outline color forwarded untinted.
        delegate.submitModelPart(part, pose, ghost(rt), light, overlay, sprite, tint(color), crumbling, outlineColor);
    }

    @Override
    public void submitBlockModel(PoseStack pose, RenderType rt, List<BlockStateModelPart> parts, int[] tints,
                                 int light,
                                 int overlay, int color) {
        delegate.submitBlockModel(pose, ghost(rt), parts, tints, light, overlay, tint(color));
    }

    /**
     * Empty body: shadows of ghosted entities are not submitted.
     */
    public void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) {
    }

    /**
     * Empty body: name tags are not drawn.
     */
    public void submitNameTag(PoseStack pose, Vec3 pos, int packedLight, Component text, boolean seeThrough,
                              int backgroundColor, CameraRenderState camera) {
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType rt,
                                     SubmitNodeCollector.CustomGeometryRenderer r) {
        // No color argument exists here, so only the render type is ghosted.
        delegate.submitCustomGeometry(pose, ghost(rt), r);
    }

    // pure pass-throughs
    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence t, boolean b, Font.DisplayMode m,
                           int color, int backgroundColor, int light, int overlay) {
        // Text keeps its color and is not faded.
        delegate.submitText(pose, x, y, t, b, m, color, backgroundColor, light, overlay);
    }

    @Override
    public void submitFlame(PoseStack pose, EntityRenderState state, Quaternionf rotation) {
        delegate.submitFlame(pose, state, rotation);
    }

    @Override
    public void submitLeash(PoseStack pose, EntityRenderState.LeashState state) {
        delegate.submitLeash(pose, state);
    }

    @Override
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int light) {
        delegate.submitMovingBlock(pose, state, light);
    }

    @Override
    public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress) {
        delegate.submitBreakingBlockModel(pose, parts, progress);
    }

    @Override
    public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType rt, int color, float lineWidth,
                                   boolean seeThrough) {
        // The outline's render type and color are forwarded as they are, so shape outlines are not
        // faded.
        delegate.submitShapeOutline(pose, shape, rt, color, lineWidth, seeThrough);
    }

    @Override
    public void submitItem(PoseStack pose, ItemDisplayContext ctx, int light, int overlay, int outlineColor,
                           int[] tints,
                           List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {
        delegate.submitItem(pose, ctx, light, overlay, outlineColor, tints, quads, foil);
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState state) {
        delegate.submitQuadParticleGroup(state);
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group group, CameraRenderState camera,
                                      boolean seeThrough) {
        delegate.submitGizmoPrimitives(group, camera, seeThrough);
    }

    @Override
    public <T extends SubmitNode> void submitCustom(SubmitRenderPhase<T> phase, T value) {
        // Custom nodes of any Fabric render phase are forwarded as given, since the wrapper has no
        // view into their contents.
        delegate.submitCustom(phase, value);
    }

    @Override
    public void submitBlockModel(PoseStack pose,
                                 java.util.function.Function<ChunkSectionLayer, RenderType> renderTypes,
                                 boolean translucent, List<BlockStateModelPart> parts, Mesh mesh,
                                 int[] tints, int light, int overlay, int outlineColor) {
        // Each layer's render type is ghosted on demand when the delegate applies the function;
        // translucent and outlineColor pass through unchanged.
        delegate.submitBlockModel(pose, layer -> ghost(renderTypes.apply(layer)), translucent,
                parts, mesh, tints, light, overlay, outlineColor);
    }

    @Override
    public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, Mesh mesh, int progress) {
        delegate.submitBreakingBlockModel(pose, parts, mesh, progress);
    }

    @Override
    public void submitItem(PoseStack pose, ItemDisplayContext ctx,
                           int light, int overlay, int outlineColor, int[] tints,
                           List<BakedQuad> quads, MeshView mesh,
                           ItemStackRenderState.FoilType foil) {
        delegate.submitItem(pose, ctx, light, overlay, outlineColor, tints, quads, mesh, foil);
    }

    // cache RenderType, make a translucent twin
    private static final java.util.Map<RenderType, RenderType> GHOST = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Reflection handles resolved on first use and reused; TEXTURES_FIELD is taken from the class
     * of the first state object seen.
     */
    private static java.lang.reflect.Field STATE_FIELD;
    private static java.lang.reflect.Field TEXTURES_FIELD;
    /**
     * Set on the first reflection failure and never cleared in the shown code, so clearCache()
     * does not retry the reflection.
     */
    private static boolean reflectionBroken;

    public static void clearCache() {
        // Drops all cached twins; each render type is looked up again on its next use.
        GHOST.clear();
    }

    private static RenderType ghost(RenderType rt) {
        if (rt == null)
            return null;
        // Null is handled first because ConcurrentHashMap rejects null keys. The cache stores
        // fallbacks to the original type too, so each render type is resolved once.
        return GHOST.computeIfAbsent(rt, GhostingSubmitCollector262::makeGhost);
    }

    private static RenderType makeGhost(RenderType rt) {
        // Called only from ghost() through the cache, so this runs once per distinct render type
        // until the cache is cleared.
        net.minecraft.resources.Identifier texture = textureOf(rt);
        if (texture == null)
            return rt; // can't read it -> leave the original (worst case: opaque, not a crash)
        // translucent entity type on the same texture, used only if its vertex format matches
        RenderType twin = RenderTypes.entityTranslucent(texture);
        return twin.format().equals(rt.format()) ? twin : rt;
    }

    /**
     * Reads the render type's private state, then that state's textures map, then calls location()
     * on the first map value. Any failure along the way, including a null state or an unexpected
     * return type, falls into the catch.
     */
    private static net.minecraft.resources.Identifier textureOf(RenderType rt) {
        if (reflectionBroken)
            return null;
        try {
            if (STATE_FIELD == null) {
                STATE_FIELD = RenderType.class.getDeclaredField("state");
                STATE_FIELD.setAccessible(true);
            }
            Object setup = STATE_FIELD.get(rt);

            if (TEXTURES_FIELD == null) {
                TEXTURES_FIELD = setup.getClass().getDeclaredField("textures");
                TEXTURES_FIELD.setAccessible(true);
            }
            java.util.Map<?, ?> textures = (java.util.Map<?, ?>) TEXTURES_FIELD.get(setup);
            // A missing or empty map gives null, and makeGhost then keeps the original type.
            if (textures == null || textures.isEmpty())
                return null;

            // location of the first bound texture
            Object binding = textures.values().iterator().next();
            java.lang.reflect.Method locationMethod = binding.getClass().getMethod("location");
            // getMethod returns only public methods, but the binding's class may itself be
            // non-public, which is why setAccessible is needed before invoke.
            locationMethod.setAccessible(true);
            return (net.minecraft.resources.Identifier) locationMethod.invoke(binding);
        } catch (Throwable t) {
            // Once set, the flag makes every later call return null without trying reflection, so
            // the warning is logged once and each new render type maps to itself.
            reflectionBroken = true;
            TelraRioCommon.LOGGER.warn(
                    "Ghost render-type remap unavailable; entities/BEs render opaque", t);
            return null;
        }
    }
}
