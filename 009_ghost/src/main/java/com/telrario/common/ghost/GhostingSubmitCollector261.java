/*
 * Wraps a submit-node collector so that what passes through it draws faded. Model, model-part,
 * block-model and custom-geometry submissions get their render type swapped for a cached
 * translucent twin on the same texture. Where the call carries a color, that color's alpha is
 * scaled by a fixed factor before the call goes on to the wrapped collector. Shadows and name tags
 * are dropped, and text, flames, leashes, items, particles and the remaining calls pass through
 * unchanged. The twin is found by reading the render type's first bound texture through
 * reflection. Fabric's mesh-based block-model calls are reached through method handles resolved
 * once when the class is initialized.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telrario.common.TelraRioCommon;

import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Ordered-collector form: it wraps one ordered collector and is what order() hands back, while
 * Full adds the top-level SubmitNodeCollector interface on top of the same logic.
 */
public class GhostingSubmitCollector261
        implements OrderedSubmitNodeCollector {

    /**
     * Receiver of every forwarded call, including the reflective mesh calls, where forward() puts
     * it first in the handle's arguments.
     */
    protected final OrderedSubmitNodeCollector delegate;
    /**
     * Opacity factor out of 255 used by tint(); 128, for example, roughly halves an opaque color's
     * alpha.
     */
    protected final int alpha;

    public GhostingSubmitCollector261(OrderedSubmitNodeCollector delegate, int alpha) {
        this.delegate = delegate;
        this.alpha = alpha;
    }

    /**
     * Entry point for a top-level collector; the result forwards to delegate and also wraps every
     * ordered collector it hands out, so ordered submissions fade as well.
     */
    public static SubmitNodeCollector wrap(SubmitNodeCollector delegate, int alpha) {
        return new Full(delegate, alpha);
    }

    private static final class Full extends GhostingSubmitCollector261 implements SubmitNodeCollector {
        /**
         * Kept with its full type because the inherited delegate field only exposes the ordered
         * interface, and order() exists only on the full one.
         */
        private final SubmitNodeCollector full;

        Full(SubmitNodeCollector full, int alpha) {
            super(full, alpha);
            this.full = full;
        }

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            // Each call builds a new ghosting wrapper around the delegate's collector for that
            // order, carrying the same alpha.
            return new GhostingSubmitCollector261(full.order(order), alpha);
        }
    }

    /**
     * Scales only the top byte of an ARGB color and keeps the RGB bits. For 0xFF336699 with alpha
     * 128, srcAlpha 255 gives 255*128/255 = 128, so the result is 0x80336699. An input alpha of 0
     * stays 0, and with alpha within 0 to 255 the new alpha stays within that range too.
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
        // Both render type and color change; when makeGhost falls back to the original type, only
        // the lowered alpha in the color differs.
        delegate.submitModel(model, state, pose, ghost(rt), light, overlay, tint(color), sprite, outlineColor, crumbling);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType rt, int light, int overlay,
                                TextureAtlasSprite sprite, boolean sheeted,
                                boolean foil, int color, ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor) {
        delegate.submitModelPart(part, pose, ghost(rt), light, overlay, sprite, sheeted, foil, tint(color), crumbling, outlineColor);
    }

    @Override
    public void submitBlockModel(PoseStack pose, RenderType rt, List<BlockStateModelPart> parts, int[] tints,
                                 int light,
                                 int overlay, int color) {
        delegate.submitBlockModel(pose, ghost(rt), parts, tints, light, overlay, tint(color));
    }

    /**
     * Left empty, so ghosted entities cast no shadow and nothing reaches the delegate.
     */
    public void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) {
    }

    /**
     * Also empty: name tags submitted through this wrapper are not drawn at all.
     */
    public void submitNameTag(PoseStack pose, Vec3 pos, int packedLight, Component text, boolean seeThrough,
                              int backgroundColor, double distance, CameraRenderState camera) {
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType rt,
                                     SubmitNodeCollector.CustomGeometryRenderer r) {
        // No color argument exists here, so only the render type is swapped and the renderer's own
        // vertex colors are left as they are.
        delegate.submitCustomGeometry(pose, ghost(rt), r);
    }

    // pure pass-throughs
    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence t, boolean b, Font.DisplayMode m,
                           int color, int backgroundColor, int light, int overlay) {
        // Text keeps its color and reaches the delegate without fading.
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
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state) {
        delegate.submitMovingBlock(pose, state);
    }

    @Override
    public void submitBreakingBlockModel(PoseStack pose, BlockStateModel model, long seed, int progress) {
        delegate.submitBreakingBlockModel(pose, model, seed, progress);
    }

    @Override
    public void submitItem(PoseStack pose, ItemDisplayContext ctx, int light, int overlay, int outlineColor,
                           int[] tints,
                           List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {
        delegate.submitItem(pose, ctx, light, overlay, outlineColor, tints, quads, foil);
    }

    @Override
    public void submitParticleGroup(SubmitNodeCollector.ParticleGroupRenderer renderer) {
        delegate.submitParticleGroup(renderer);
    }

    /**
     * Goes through a method handle rather than a direct call; when the Fabric interface was not
     * found the handle is null and forward() drops this submission, so the block is not drawn.
     */
    public void submitBlockModel(PoseStack pose, RenderType rt, List<BlockStateModelPart> parts, Mesh mesh, int[] tints, int light, int overlay, int color) {
        forward(MESH_BLOCK_MODEL, pose, ghost(rt), parts, mesh, tints, light, overlay, tint(color));
    }

    @Override
    public void submitBlockModel(PoseStack pose, java.util.function.Function<ChunkSectionLayer, RenderType> renderTypes, boolean translucent, List<BlockStateModelPart> parts, Mesh mesh, int[] tints, int light, int overlay, int outlineColor) {
        // Wraps the caller's layer lookup so each layer the delegate asks about gets a ghosted
        // type, computed on demand; the outline color is passed as given, not tinted.
        java.util.function.Function<ChunkSectionLayer, RenderType> ghosted =
                layer -> ghost(renderTypes.apply(layer));
        forward(MESH_BLOCK_MODEL_LAYERED, pose, ghosted, translucent,
                parts, mesh, tints, light, overlay, outlineColor);
    }

    /**
     * Each handle is null if the Fabric collector interface or the Mesh class cannot be loaded, or
     * if no matching submitBlockModel exists.
     */
    private static final java.lang.invoke.MethodHandle MESH_BLOCK_MODEL = fabricBlockModel(false);
    private static final java.lang.invoke.MethodHandle MESH_BLOCK_MODEL_LAYERED = fabricBlockModel(true);

    /**
     * Builds the exact signature of Fabric's submitBlockModel, either the single render-type form
     * or the layered form taking a Function and a translucent flag. It looks the method up as a
     * virtual method, so the call dispatches on whichever delegate is passed. Any lookup or
     * linkage failure yields null instead of failing class initialization.
     */
    private static java.lang.invoke.MethodHandle fabricBlockModel(boolean layered) {
        try {
            Class<?> apiClass = Class.forName(
                    "net.fabricmc.fabric.api.client.renderer.v1.render.FabricOrderedSubmitNodeCollector");
            Class<?> meshClass = Class.forName("net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh");
            java.lang.invoke.MethodType type = layered
                    ? java.lang.invoke.MethodType.methodType(void.class, PoseStack.class,
                    java.util.function.Function.class, boolean.class, List.class,
                    meshClass, int[].class, int.class, int.class, int.class)
                    : java.lang.invoke.MethodType.methodType(void.class, PoseStack.class,
                    RenderType.class, List.class, meshClass,
                    int[].class, int.class, int.class, int.class);
            return java.lang.invoke.MethodHandles.publicLookup()
                    .findVirtual(apiClass, "submitBlockModel", type);
        } catch (ReflectiveOperationException | LinkageError ex) {
            return null;
        }
    }

    private void forward(java.lang.invoke.MethodHandle handle, Object... args) {
        if (handle == null) {
            return;
        }
        // A virtual handle takes its receiver first, so delegate goes ahead of the caller's
        // arguments; the eight-argument mesh call becomes nine.
        Object[] allArgs = new Object[args.length + 1];
        allArgs[0] = delegate;
        System.arraycopy(args, 0, allArgs, 1, args.length);
        try {
            // Unchecked exceptions and errors from the target propagate unchanged; only checked
            // throwables, which invokeWithArguments declares, are wrapped in
            // IllegalStateException.
            handle.invokeWithArguments(allArgs);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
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
     * Handles for RenderType's private state field and for the state object's textures field,
     * looked up on first use and then reused for every render type.
     */
    private static java.lang.reflect.Field STATE_FIELD;
    private static java.lang.reflect.Field TEXTURES_FIELD;
    /**
     * Set by broken() on the first reflection failure; after that texturesOf returns null at once,
     * and nothing shown resets it, clearCache() included.
     */
    private static boolean reflectionBroken;

    /**
     * Drops every cached twin so later calls rebuild them; until then each render type keeps its
     * cached result, even when that result is the type itself.
     */
    public static void clearCache() {
        GHOST.clear();
    }

    /**
     * Null returns early because ConcurrentHashMap rejects null keys. computeIfAbsent runs
     * makeGhost once per distinct render type and stores the answer, even a fallback to the
     * original, so failed lookups are not repeated.
     */
    private static RenderType ghost(RenderType rt) {
        if (rt == null)
            return null;
        return GHOST.computeIfAbsent(rt, GhostingSubmitCollector261::makeGhost);
    }

    /**
     * Reached only through the cache in ghost(), so each render type is inspected at most once
     * until clearCache() runs.
     */
    private static RenderType makeGhost(RenderType rt) {
        net.minecraft.resources.Identifier texture = textureOf(rt);
        if (texture == null)
            return rt; // can't read it -> leave the original (worst case: opaque, not a crash)
        // translucent entity type on the same texture, used only if its vertex format matches
        RenderType twin = RenderTypes.entityTranslucent(texture);
        return twin.format().equals(rt.format()) ? twin : rt;
    }

    /**
     * The location of the first texture bound, or null when the textures cannot be read.
     */
    private static net.minecraft.resources.Identifier textureOf(RenderType rt) {
        java.util.Map<?, ?> textures = texturesOf(rt);
        // A missing map and an empty one both give null, which makeGhost treats as unreadable.
        if (textures == null || textures.isEmpty())
            return null;
        // location of the first bound texture
        return location(textures.values().iterator().next());
    }

    /**
     * The render type's textures by sampler name, read through private fields. The field handles
     * are resolved once and reused; TEXTURES_FIELD comes from the class of the first state object
     * seen.
     */
    static java.util.Map<?, ?> texturesOf(RenderType rt) {
        // Checked first, so after a failure no further reflection runs and every later render type
        // falls back to itself.
        if (reflectionBroken)
            return null;
        try {
            if (STATE_FIELD == null) {
                STATE_FIELD = RenderType.class.getDeclaredField("state");
                STATE_FIELD.setAccessible(true);
            }
            // A null state or wrong field type throws here or on the next line; the catch below
            // treats it like any other failure.
            Object setup = STATE_FIELD.get(rt);

            if (TEXTURES_FIELD == null) {
                TEXTURES_FIELD = setup.getClass().getDeclaredField("textures");
                TEXTURES_FIELD.setAccessible(true);
            }
            return (java.util.Map<?, ?>) TEXTURES_FIELD.get(setup);
        } catch (Throwable t) {
            return broken(t);
        }
    }

    /** The location of one bound texture. */
    static net.minecraft.resources.Identifier location(Object binding) {
        try {
            // getMethod finds only public methods, possibly inherited. setAccessible is still
            // needed when the binding's own class is not public, or invoke would be refused. A
            // return value of another type fails the cast and is caught as breakage.
            java.lang.reflect.Method locationMethod = binding.getClass().getMethod("location");
            locationMethod.setAccessible(true);
            return (net.minecraft.resources.Identifier) locationMethod.invoke(binding);
        } catch (Throwable t) {
            return broken(t);
        }
    }

    /**
     * The generic return type lets both texturesOf and location return its null directly. Because
     * texturesOf checks the flag before any reflection, this warning is logged once.
     */
    private static <T> T broken(Throwable t) {
        reflectionBroken = true;
        TelraRioCommon.LOGGER.warn(
                "Ghost render-type remap unavailable; entities/BEs render opaque", t);
        return null;
    }
}
