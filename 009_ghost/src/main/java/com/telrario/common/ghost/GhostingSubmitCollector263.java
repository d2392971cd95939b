/*
 * Wraps an ordered submit collector and forwards every submit to it, changing only the render type
 * and color of some submits. wrap() returns the Full subclass, whose order() wraps each ordered
 * layer in a new ghosting wrapper, so submits sent to any layer are ghosted too. Model,
 * model-part, block and custom-geometry submits go through ghost(), which looks up a translucent
 * twin in a static cache. The cache and the reflection handles it uses are shared by all
 * instances. A reflection failure is remembered for good, and from then on new types pass through
 * unchanged.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telrario.common.TelraRioCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Wraps a submit collector so previews render as ghosts: model, model-part and
 * block submits get their render type remapped to a translucent twin and the
 * ghost alpha baked into their vertex color. Shadows and name tags are dropped;
 * items, text and the remaining submits pass through unchanged.
 */
public class GhostingSubmitCollector263 implements OrderedSubmitNodeCollector {

    /**
     * Collector that receives every forwarded submit, changed or not.
     */
    protected final OrderedSubmitNodeCollector delegate;
    /**
     * Ghost opacity out of 255, applied by tint(); the packed result fits the top byte only while
     * this stays within 0..255.
     */
    protected final int alpha;

    public GhostingSubmitCollector263(OrderedSubmitNodeCollector delegate, int alpha) {
        this.delegate = delegate;
        this.alpha = alpha;
    }

    /**
     * Entry point for a full collector: it returns Full rather than the base class so that order()
     * is also wrapped.
     */
    public static SubmitNodeCollector wrap(SubmitNodeCollector delegate, int alpha) {
        return new Full(delegate, alpha);
    }

    private static final class Full extends GhostingSubmitCollector263 implements SubmitNodeCollector {

        private final SubmitNodeCollector full;

        Full(SubmitNodeCollector full, int alpha) {
            super(full, alpha);
            this.full = full;
        }

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            // Each ordered layer gets its own wrapper with the same alpha; returning
            // full.order(order) directly would let submits to that layer render opaque.
            return new GhostingSubmitCollector263(full.order(order), alpha);
        }
    }

    /**
     * Scales the source alpha by the ghost alpha and keeps RGB, e.g. color 0xFF336699 with alpha
     * 128 gives 255*128/255 = 128, so 0x80336699; a source alpha of 0x80 with alpha 128 gives
     * 16384/255 = 64 (0x40) after integer division.
     */
    private int tint(int color) {
        int srcAlpha = (color >>> 24) & 0xFF;
        int newAlpha = srcAlpha * alpha / 255;
        return (color & 0x00FFFFFF) | (newAlpha << 24);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType rt,
            int light, int overlay, int color, UvMapping uv, int outlineColor) {
        delegate.submitModel(model, state, pose, ghost(rt), light, overlay, tint(color), uv, outlineColor);
    }

    @Override
    public <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack pose, RenderType rt,
            int light, int overlay, int color, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // Crumbling overlays keep their own render type and color.
        delegate.submitCrumblingOverlay(model, state, pose, rt, light, overlay, color, crumblingOverlay);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType rt, int light, int overlay, UvMapping uv) {
        // This overload carries no color, so only the render type is remapped.
        delegate.submitModelPart(part, pose, ghost(rt), light, overlay, uv);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType rt, int light, int overlay, UvMapping uv, int color) {
        delegate.submitModelPart(part, pose, ghost(rt), light, overlay, uv, tint(color));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType rt, int light, int overlay, UvMapping uv, int color, int outlineColor) {
        delegate.submitModelPart(part, pose, ghost(rt), light, overlay, uv, tint(color), outlineColor);
    }

    @Override
    public void submitBlockModel(PoseStack pose, RenderType rt, List<BlockStateModelPart> parts,
            int[] tintLayers, int light, int overlay, int color) {
        delegate.submitBlockModel(pose, ghost(rt), parts, tintLayers, light, overlay, tint(color));
    }

    public void submitShadow(PoseStack pose, float shadowRadius, List<EntityRenderState.ShadowPiece> pieces) {
        // Ghost previews cast no shadow.
    }

    public void submitNameTag(PoseStack pose, Vec3 nameTagAttachment, int offset, Component name,
            boolean discrete, int packedLight, CameraRenderState cameraRenderState) {
        // Entity labels are suppressed in ghost previews.
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType rt, SubmitNodeCollector.CustomGeometryRenderer renderer) {
        // The render type is remapped, but vertex colors come from the renderer, so no alpha is
        // applied here.
        delegate.submitCustomGeometry(pose, ghost(rt), renderer);
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text,
            boolean dropShadow, Font.DisplayMode displayMode, int packedLight,
            int color, int backgroundColor, int outlineColor) {
        delegate.submitText(pose, x, y, text, dropShadow, displayMode, packedLight, color, backgroundColor, outlineColor);
    }

    @Override
    public void submitTextBackground(PoseStack pose, float x0, float y0, float x1, float y1,
            int color, Font.DisplayMode displayMode, int packedLight) {
        delegate.submitTextBackground(pose, x0, y0, x1, y1, color, displayMode, packedLight);
    }

    @Override
    public void submitFlame(PoseStack pose, EntityRenderState renderState, Quaternionf rotation) {
        delegate.submitFlame(pose, renderState, rotation);
    }

    @Override
    public void submitLeash(PoseStack pose, EntityRenderState.LeashState state) {
        delegate.submitLeash(pose, state);
    }

    @Override
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState movingBlockRenderState, int packedLight) {
        delegate.submitMovingBlock(pose, movingBlockRenderState, packedLight);
    }

    @Override
    public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> parts, int progress, boolean cull) {
        delegate.submitBreakingBlockModel(pose, parts, progress, cull);
    }

    @Override
    public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType rt,
            int packedColor, float lineWidth, boolean inset) {
        // Outlines keep their render type and packed color.
        delegate.submitShapeOutline(pose, shape, rt, packedColor, lineWidth, inset);
    }

    @Override
    public void submitItem(PoseStack pose, ItemDisplayContext displayContext, int lightCoords, int overlayCoords,
            int outlineColor, int[] tintLayers, ItemQuads model, ItemStackRenderState.FoilType foilType) {
        // Item quads carry their own render-types and pass through unghosted.
        delegate.submitItem(pose, displayContext, lightCoords, overlayCoords, outlineColor, tintLayers, model, foilType);
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState state) {
        delegate.submitQuadParticleGroup(state);
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group groups, CameraRenderState cameraRenderState,
            boolean alwaysOnTop) {
        delegate.submitGizmoPrimitives(groups, cameraRenderState, alwaysOnTop);
    }

    // ---- ghost render-type derivation ----

    private static final java.util.Map<RenderType, RenderType> GHOST = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Reflection handles resolved on first use and shared by all instances; they are not reset by
     * clearCache().
     */
    private static java.lang.reflect.Field STATE_FIELD;
    private static java.lang.reflect.Field TEXTURES_FIELD;
    /**
     * Once true, textureOf() returns null for every type, so each type not yet cached maps to
     * itself; clearCache() does not reset it.
     */
    private static boolean reflectionBroken;

    /** Drop the ghost render-type cache. */
    public static void clearCache() {
        // Forces makeGhost to run again for each type on its next ghost() call; types are
        // re-derived against the same reflection handles and failure flag.
        GHOST.clear();
    }

    /**
     * The ghost twin of {@code rt}: a translucent entity type with the same
     * texture, used only when its vertex format matches. The texture is pulled
     * out of the type by reflection. Null, texture-less or unreadable types
     * pass through unghosted.
     */
    protected static RenderType ghost(RenderType rt) {
        if (rt == null) {
            return null;
        }
        // Both real twins and pass-throughs (a type mapped to itself) are cached, so reflection
        // runs once per distinct type until the cache is cleared.
        return GHOST.computeIfAbsent(rt, GhostingSubmitCollector263::makeGhost);
    }

    private static RenderType makeGhost(RenderType rt) {
        Identifier tex = textureOf(rt);
        if (tex == null) {
            return rt;
        }
        RenderType twin = RenderTypes.entityTranslucent(tex);
        // The twin is used only when its vertex format equals the original's; otherwise the
        // original is kept, so geometry is written in the format its type declares.
        return twin.format().equals(rt.format()) ? twin : rt;
    }

    private static Identifier textureOf(RenderType rt) {
        if (reflectionBroken) {
            return null;
        }
        try {
            if (STATE_FIELD == null) {
                // The field is looked up by name on RenderType itself, so any missing field or
                // access failure lands in the catch below.
                STATE_FIELD = RenderType.class.getDeclaredField("state");
                STATE_FIELD.setAccessible(true);
            }
            Object setup = STATE_FIELD.get(rt);
            if (TEXTURES_FIELD == null) {
                // Resolved from the runtime class of the first state object seen and then reused
                // for every later type.
                TEXTURES_FIELD = setup.getClass().getDeclaredField("textures");
                TEXTURES_FIELD.setAccessible(true);
            }
            Map<?, ?> textures = (Map<?, ?>) TEXTURES_FIELD.get(setup);
            if (textures == null || textures.isEmpty()) {
                return null;
            }
            // Only the first binding the map's iteration yields is used, so a type with several
            // textures is ghosted with just that one.
            Object binding = textures.values().iterator().next();
            // location() is looked up on the binding's runtime class on every call, because unlike
            // the fields it is not cached.
            Method location = binding.getClass().getMethod("location");
            location.setAccessible(true);
            return (Identifier) location.invoke(binding);
        } catch (Throwable t) {
            reflectionBroken = true;
            TelraRioCommon.LOGGER.warn("Ghost render-type remap unavailable; entities/BEs render opaque", t);
            return null;
        }
    }
}
