package com.telrario.common.render;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.render.compat.IrisShim;
import com.telrario.common.render.compat.RenderPasses;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Draws the {@link WorldBoxes} overlay, {@link WorldLines} and the box batches on 26.3: inside the
 * level without a shader pack, and after the pack's composite with one.
 */
public final class WorldOverlay263 {

    /**
     * This is the frame being drawn, or null when capture found nothing to do.
     */
    private static Captured frame;

    private static boolean logged;

    private static boolean glowFailed;
    /** Set by drawFill when its draw failed; reset by the caller before drawing. */
    private static boolean fillFailed;
    private static GpuTexture depthCopy;
    private static GpuTextureView depthCopyView;

    /** The world's depth kept by {@link #keepWorldDepth}, tested against under Vitrail. */
    private static GpuTexture worldDepth;
    private static GpuTextureView worldDepthView;
    /**
     * This is true only after keepWorldDepth copied the depth in the current frame.
     */
    private static boolean worldDepthKept;
    private static boolean worldDepthFailed;
    private static boolean glCopyFailed;
    /**
     * The value is 0 until the first GL copy makes the framebuffer.
     */
    private static int copyFbo;

    /**
     * This per-frame state is made by capture and dropped by drawAfterLevel.
     */
    private static final class Captured {
        final Vec3 cam;
        final Matrix4f viewRotation;
        final Frustum frustum;
        /** Whether a shader pack was active at capture. */
        final boolean shaders;
        /** The world projection, taken in {@code captureProjection} and set again while the overlay draws. */
        GpuBufferSlice projection;
        ProjectionType projectionType;
        /** Set by {@link #drawAfterWorld}, so the {@link #drawAfterLevel} after it skips. */
        boolean batchesDrawn;
        /** Set once the glows were drawn inside the level, so the later draws skip them. */
        boolean glowsDrawn;

        Captured(Vec3 cam, Matrix4f viewRotation, Frustum frustum, boolean shaders) {
            this.cam = cam;
            this.viewRotation = viewRotation;
            this.frustum = frustum;
            this.shaders = shaders;
        }
    }

    private WorldOverlay263() {
    }

    /**
     * Takes the camera before the level draws and frees the buffers of the previous frame.
     */
    public static void capture(LevelFrame context) {
        // The frame is cleared first. If this capture returns early, no later hook this frame uses
        // the previous camera.
        frame = null;
        // Buffers uploaded last frame are closed only now, a frame after their draws were issued.
        closePrevious();
        boolean shaders = IrisShim.shadersActive();
        // Without a shader pack there is nothing to do unless batches or glows exist, or baked
        // batches are left to free. With a pack, the shared pass also carries boxes, lines and
        // post-composite draws, so the camera is always taken.
        if (!shaders && !WorldBoxes.anyBatch() && !WorldBoxes.anyGlow() && BAKED.isEmpty()) return;
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;
        // The view rotation is copied, so later changes to the camera state's matrix don't reach
        // the overlay.
        frame = new Captured(cameraState.pos, new Matrix4f(cameraState.viewRotationMatrix), cameraState.cullFrustum, shaders);
    }

    /**
     * Takes the current projection for the overlay. Without a shader pack, also draws the glows
     * into the level's open render pass, once per frame.
     */
    public static void captureProjection() {
        Captured f = frame;
        if (f == null) return;
        // Every draw depends on this projection. If this hook never runs, projection stays null
        // and both drawAfterLevel and drawAfterWorld draw nothing.
        f.projection = RenderSystem.getProjectionMatrixBuffer();
        f.projectionType = RenderSystem.getProjectionType();
        // The glows draw here only while a render pass is open at this moment; otherwise they are
        // left to drawGlows.
        if (!f.shaders && !f.glowsDrawn && WorldBoxes.anyGlow()
                && RenderPasses.get() instanceof RenderPass live) {
            // This is true only on success. After a failure glowsDrawn stays false, and drawGlows
            // tries again in a pass of its own.
            f.glowsDrawn = drawGlowsIn(f, live);
        }
    }

    /**
     * End of the level draw. Under a shader pack the whole overlay draws now; otherwise the
     * batches and glows draw unless {@link #drawAfterWorld} already drew them.
     */
    public static void drawAfterLevel() {
        Captured f = frame;
        // The frame is cleared before drawing, so a second call in the same frame does nothing.
        frame = null;
        if (f == null || f.projection == null) return;
        if (f.shaders) {
            drawPass(f, true);
            drawGlows(f);
        } else if (!f.batchesDrawn) {
            // This runs only when drawAfterWorld did not draw this frame.
            drawPass(f, false);
            drawGlows(f);
        }
    }

    /**
     * Draws the box batches and glows after the world when no shader pack is active, and marks
     * them drawn for {@link #drawAfterLevel}.
     */
    public static void drawAfterWorld() {
        Captured f = frame;
        // Under a shader pack this returns, and everything waits for drawAfterLevel. The frame is
        // kept here, so drawAfterLevel still runs and clears it.
        if (f == null || f.shaders || f.projection == null) return;
        // The flag is set before drawing, so drawAfterLevel does not repeat even a draw that
        // failed.
        f.batchesDrawn = true;
        drawPass(f, false);
        drawGlows(f);
    }

    /**
     * Draws the glowing boxes and their depth cores into an already open render pass. Returns
     * false if the draw failed.
     */
    private static boolean drawGlowsIn(Captured f, RenderPass pass) {
        List<WorldBoxes.Box> glows = WorldBoxes.glowing();
        // Having nothing to draw counts as success, so glowsDrawn is set and the later hooks skip.
        if (glows.isEmpty() && WorldBoxes.glowDepths().isEmpty()) return true;
        try {
            WorldRender.Frame fr = new WorldRender.Frame(pass, f.cam, f.viewRotation, f.frustum);
            fillFailed = false;
            drawFill(fr, glows, false, pass);
            // Depth-tested fills come first, then the on-top fills, then the depth cores.
            drawFill(fr, glows, true, pass);
            drawGlowDepth(fr, pass);
            return !fillFailed;
        } catch (Throwable t) {
            // Only the first failure is logged. The flag is shared with drawGlows, never reset,
            // and does not stop later attempts.
            if (!glowFailed) TelraRioCommon.LOGGER.error("glow draw failed", t);
            glowFailed = true;
            return false;
        }
    }

    /**
     * Draws the glowing boxes in a pass of their own on the main target, unless they were already
     * drawn inside the level.
     */
    private static void drawGlows(Captured f) {
        if (f.glowsDrawn) return;
        List<WorldBoxes.Box> glows = WorldBoxes.glowing();
        if (glows.isEmpty()) return;
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        try {
            // The captured projection replaces the current one and is restored in finally, even
            // when the pass throws.
            RenderSystem.backupProjectionMatrix();
            try {
                RenderSystem.setProjectionMatrix(f.projection, f.projectionType);
                // Under a shader pack the glows test against the same depth as the overlay pass;
                // without one, against the main depth.
                GpuTextureView depth = f.shaders ? depthFor(target) : target.getDepthTextureView();
                try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "telrario glow", target.getColorTextureView(), Optional.empty(),
                        depth, OptionalDouble.empty())) {
                    WorldRender.Frame fr = new WorldRender.Frame(pass, f.cam, f.viewRotation, f.frustum);
                    drawFill(fr, glows, false, pass);
                    drawFill(fr, glows, true, pass);
                }
            } finally {
                RenderSystem.restoreProjectionMatrix();
            }
        } catch (Throwable t) {
            if (!glowFailed) TelraRioCommon.LOGGER.error("glow draw failed", t);
            glowFailed = true;
        }
    }

    /**
     * Writes the glow depth cores as solid cubes through the occluder pipeline.
     */
    private static void drawGlowDepth(WorldRender.Frame fr, RenderPass pass) {
        List<AABB> cores = WorldBoxes.glowDepths();
        if (cores.isEmpty()) return;
        RenderPipeline pipeline = occluderPipeline();
        if (pipeline == null) return;
        Vec3 cam = fr.cam();
        ByteBufferBuilder bytes = new ByteBufferBuilder(1024);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.QUADS, RenderTypes.debugFilledBox().format());
            for (AABB a : cores) {
                if (!visible(fr.frustum(), a)) continue;
                float x0 = (float) (a.minX - cam.x);
                float y0 = (float) (a.minY - cam.y);
                float z0 = (float) (a.minZ - cam.z);
                float x1 = (float) (a.maxX - cam.x);
                float y1 = (float) (a.maxY - cam.y);
                float z1 = (float) (a.maxZ - cam.z);
                // The colour is opaque white, but the occluder pipeline writes no colour, so only
                // the cubes' depth matters.
                int c = 0xFFFFFFFF;
                // These are the six faces of each core, the same quads drawFill emits for N, S, D,
                // U, W and E.
                fillQuad(bb, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, c);
                fillQuad(bb, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, c);
                fillQuad(bb, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, c);
                fillQuad(bb, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, c);
                fillQuad(bb, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, c);
                fillQuad(bb, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, c);
            }
            MeshData mesh = bb.build();
            // The mesh is null when every core was outside the frustum.
            if (mesh == null) return;
            try {
                int count = mesh.drawState().indexCount();
                GpuBuffer buf = RenderSystem.getDevice().createBuffer(() -> "telrario glow depth",
                        32, mesh.vertexBuffer());
                // Freed on the next capture, like the other overlay buffers.
                PREVIOUS.add(buf);
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                Matrix4fStack ms = RenderSystem.getModelViewStack();
                ms.pushMatrix();
                try {
                    ms.set(fr.view());
                    PreparedRenderType base = RenderTypes.debugFilledBox().prepare();
                    PreparedRenderType prep = new PreparedRenderType(base.name(), pipeline,
                            base.oitPipelineSet(), base.dynamicTransforms(), base.scissorState(), base.textures());
                    prep.drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(buf, indices.getBuffer(count),
                            indices.type(), 0, 0, count, PrimitiveTopology.QUADS), pass);
                } finally {
                    ms.popMatrix();
                }
            } finally {
                mesh.close();
            }
        } catch (Throwable t) {
            WorldRender.failed("glow", "depth", t);
        } finally {
            bytes.close();
        }
    }

    private static void drawPass(Captured f, boolean shared) {
        // The shared pass also carries the post-composite draws, the loose boxes and the lines;
        // the batches draw either way.
        List<WorldRender.PostDraw> post = shared ? WorldRender.activePostDraws() : List.of();
        List<WorldBoxes.Box> boxes = shared ? WorldBoxes.visible() : List.of();
        List<WorldLines.Line> lines = shared && WorldLines.any() ? WorldLines.visible() : List.of();
        List<Baked> batches = liveBatches();
        // With nothing to draw, no pass is opened and the projection is left untouched.
        if (post.isEmpty() && boxes.isEmpty() && lines.isEmpty() && batches.isEmpty()) return;
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // The target is logged once, on the first shared pass.
        if (shared && !logged) {
            logged = true;
            TelraRioCommon.LOGGER.info("drawing after the shader composite (target {}x{}, depth {})",
                    target.width, target.height, target.getDepthTexture() == null ? "none" : target.getDepthTexture().getFormat());
        }
        try {
            RenderSystem.backupProjectionMatrix();
            try {
                RenderSystem.setProjectionMatrix(f.projection, f.projectionType);
                // The post draws prepare before the render pass is opened, so their frame has no pass.
                WorldRender.Frame before = new WorldRender.Frame(null, f.cam, f.viewRotation, f.frustum);
                for (WorldRender.PostDraw d : post) {
                    try {
                        // Each post draw's prepare fails on its own; the others and the pass still
                        // run.
                        d.prepare(before);
                    } catch (Throwable t) {
                        WorldRender.failed("post-composite", "prepare", t);
                    }
                }
                // One pass, colour and depth both, neither cleared.
                try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "telrario overlay", target.getColorTextureView(), Optional.empty(),
                        depthFor(target), OptionalDouble.empty())) {
                    WorldRender.Frame fr = new WorldRender.Frame(pass, f.cam, f.viewRotation, f.frustum);
                    for (WorldRender.PostDraw d : post) {
                        try {
                            d.draw(fr);
                        } catch (Throwable t) {
                            WorldRender.failed("post-composite", "draw", t);
                        }
                    }
                    long t = WorldRender.startTimer();
                    // These are reset before placing and drawing, so the gauges cover only this
                    // pass.
                    frameClippedSegments = 0; frameClipped = 0; frameDraws = 0;
                    // Sections are placed once, before any draw. drawBatches and drawOccluders
                    // read sec.place, which otherwise still holds an earlier frame's value.
                    placeBatches(fr, batches);
                    // Depth-tested fills and lines first, then the on-top ones.
                    drawFill(fr, boxes, false, pass);
                    drawBatches(fr, batches, true, false, pass);
                    drawLines(fr, boxes, lines, false, pass);
                    // The occluders write depth only, hiding the batch lines drawn behind them.
                    drawOccluders(fr, batches, pass);
                    drawBatches(fr, batches, false, false, pass);
                    // The on-top pipelines pass every depth test and write no depth. They are
                    // drawn last so they stay over everything else.
                    drawFill(fr, boxes, true, pass);
                    drawBatches(fr, batches, true, true, pass);
                    drawLines(fr, boxes, lines, true, pass);
                    drawBatches(fr, batches, false, true, pass);
                    // Only frames with batches are timed.
                    if (t != 0L && !batches.isEmpty()) {
                        WorldRender.time("render.batch.draw", t);
                        WorldRender.gauge("batch.draws", frameDraws);
                        WorldRender.gauge("batch.clipped", frameClipped);
                        WorldRender.gauge("batch.clippedSegments", frameClippedSegments);
                    }
                }
            } finally {
                RenderSystem.restoreProjectionMatrix();
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error(shared ? "post-shader draw failed" : "box batch draw failed", t);
        }
    }

    /**
     * The depth the overlay tests against: the main depth when the host draws or as a fallback,
     * the depth kept by {@link #keepWorldDepth} under Vitrail, otherwise a copy of the pack's
     * depth from before its translucents.
     */
    private static GpuTextureView depthFor(RenderTarget target) {
        // The order matters. If the host draws, its depth is first copied into the main target and
        // the main depth is used. Otherwise the depth kept by keepWorldDepth is used, and then a
        // copy of the pack's depth. Each step falls back to the main depth.
        if (IrisShim.hostDraws()) {
            IrisShim.hostDepthToMain();
            return target.getDepthTextureView();
        }
        // The main depth is used when keepWorldDepth did not succeed this frame.
        if (IrisShim.vitrailLoaded()) return worldDepthKept ? worldDepthView : target.getDepthTextureView();
        Object fresh = IrisShim.irisDepthBeforeTranslucents();
        // Once a GL copy has failed, this path always uses the main depth and holds no copy.
        if (!(fresh instanceof GpuTexture src) || glCopyFailed) {
            freeDepthCopy();
            return target.getDepthTextureView();
        }
        int w = src.getWidth(0);
        int h = src.getHeight(0);
        // The copy texture is reused across frames. It is made again only when the size or format
        // changes, for example after a resize.
        if (depthCopy == null || depthCopy.getWidth(0) != w || depthCopy.getHeight(0) != h
                || depthCopy.getFormat() != src.getFormat()) {
            freeDepthCopy();
            depthCopy = RenderSystem.getDevice().createTexture(() -> "telrario overlay depth",
                    8, src.getFormat(), w, h, 1, 1);
            depthCopyView = RenderSystem.getDevice().createTextureView(depthCopy);
        }
        // The copy is made on every call, so it matches the pack's depth at this moment.
        if (!glCopyDepth(src, depthCopy, w, h)) {
            freeDepthCopy();
            return target.getDepthTextureView();
        }
        return depthCopyView;
    }

    /**
     * Copies the main depth into a texture of its own for the overlay under Vitrail (see
     * {@link #depthFor}). A failure is logged once and not retried; the overlay then tests
     * against the main depth.
     */
    public static void keepWorldDepth() {
        // This is reset first. A frame with no depth texture, or a failed copy, then falls back to
        // the main depth instead of using last frame's copy.
        worldDepthKept = false;
        // After one failure the copy is not tried again while the class stays loaded.
        if (worldDepthFailed) return;
        try {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            GpuTexture src = target.getDepthTexture();
            if (src == null) return;
            int w = src.getWidth(0);
            int h = src.getHeight(0);
            // The texture is reused like the copy in depthFor and made again only on a change of
            // size or format.
            if (worldDepth == null || worldDepth.getWidth(0) != w || worldDepth.getHeight(0) != h
                    || worldDepth.getFormat() != src.getFormat()) {
                freeWorldDepth();
                worldDepth = RenderSystem.getDevice().createTexture(() -> "telrario world depth",
                        9, src.getFormat(), w, h, 1, 1);
                worldDepthView = RenderSystem.getDevice().createTextureView(worldDepth);
            }
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(src, worldDepth, 0, 0, 0, 0, 0, w, h);
            worldDepthKept = true;
        } catch (Throwable t) {
            worldDepthFailed = true;
            freeWorldDepth();
            TelraRioCommon.LOGGER.warn("Couldn't keep the world's depth under Vitrail; the draw after its pack tests against the main depth", t);
        }
    }

    private static void freeWorldDepth() {
        if (worldDepthView != null) {
            // The view is closed before its texture. Close errors are ignored, and both fields are
            // cleared either way.
            try { worldDepthView.close(); } catch (Exception ignored) {}
        }
        if (worldDepth != null) {
            try { worldDepth.close(); } catch (Exception ignored) {}
        }
        worldDepthView = null;
        worldDepth = null;
    }

    private static void freeDepthCopy() {
        if (depthCopyView != null) {
            try { depthCopyView.close(); } catch (Exception ignored) {}
        }
        if (depthCopy != null) {
            try { depthCopy.close(); } catch (Exception ignored) {}
        }
        depthCopyView = null;
        depthCopy = null;
    }

    /** Whole-texture GL copy through a reused read framebuffer; a failure is logged once and returns false. */
    private static boolean glCopyDepth(Object src, Object dst, int w, int h) {
        try {
            int from = glId(src);
            int to = glId(dst);
            // One framebuffer is made on first use and reused for every copy.
            if (copyFbo == 0) copyFbo = GL30.glGenFramebuffers();
            // The caller's read framebuffer and texture bindings are restored afterwards.
            int readBefore = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int texBefore = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            // A source with a stencil aspect must be attached as depth-stencil; a depth-only
            // format is attached as depth.
            boolean stencil = ((GpuTexture) src).getFormat().hasStencilAspect();
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copyFbo);
            GlStateManager._glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER,
                    stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, from, 0);
            GlStateManager._bindTexture(to);
            // This copies w by h from the read framebuffer's attachment into the bound destination
            // at level 0. depthFor makes both textures the same size.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            GlStateManager._bindTexture(texBefore);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readBefore);
            return true;
        } catch (Throwable t) {
            if (!glCopyFailed) {
                TelraRioCommon.LOGGER.warn("Couldn't copy the shader pack's depth (OpenGL only); the draw after its composite tests against the main depth", t);
            }
            // The flag is permanent: depthFor checks it and uses the main depth from then on.
            glCopyFailed = true;
            return false;
        }
    }

    private static int glId(Object texture) throws Exception {
        // The accessor names are tried in order. Only a missing method moves on to the next name;
        // other reflection errors reach the caller.
        for (String name : new String[] {"iris$getGlId", "glId"}) {
            try {
                Method m = texture.getClass().getMethod(name);
                m.setAccessible(true);
                // The accessor must return an int boxed as Integer; anything else fails the cast.
                return (Integer) m.invoke(texture);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(texture.getClass().getName() + " has no GL id accessor");
    }

    // Buffers the overlay made this frame, freed on the next capture.
    private static final List<GpuBuffer> PREVIOUS = new ArrayList<>();

    // Face bits: down, up, north, south, west, east.
    private static final int D = 1, U = 2, N = 4, S = 8, W = 16, E = 32;

    // The near plane the lines are clipped against.
    private static final float NEAR = 0.06f;

    /**
     * Close errors are ignored so one bad buffer doesn't keep the rest open; the list is cleared
     * either way.
     */
    private static void closePrevious() {
        for (GpuBuffer b : PREVIOUS) {
            try { b.close(); } catch (Exception ignored) {}
        }
        PREVIOUS.clear();
    }

    private static void drawLines(WorldRender.Frame fr, List<WorldBoxes.Box> boxes, List<WorldLines.Line> lines, boolean onTop, RenderPass pass) {
        Vec3 cam = fr.cam();
        Matrix4f view = fr.view();
        VertexFormat fmt = RenderTypes.lines().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.LINES, fmt);
            for (WorldBoxes.Box b : boxes) {
                int c = b.outlineArgb();
                // The alpha byte is taken with an unsigned shift. A colour with alpha 0, such as
                // 0x00FF0000, draws no outline.
                if (b.onTop() != onTop || c >>> 24 == 0) continue;
                // Boxes outside the frustum are skipped.
                if (!visible(fr.frustum(), b.box())) continue;
                AABB a = b.box();
                float x0 = (float) (a.minX - cam.x);
                float y0 = (float) (a.minY - cam.y);
                float z0 = (float) (a.minZ - cam.z);
                float x1 = (float) (a.maxX - cam.x);
                float y1 = (float) (a.maxY - cam.y);
                float z1 = (float) (a.maxZ - cam.z);
                float w = b.width();
                int f = b.faces();
                // An edge is drawn when either of the two faces that meet at it is enabled, so
                // each mask is the sum of two face bits. 5 is D|N, the bottom edge of the north
                // face at z0. 6 is U|N, 9 is D|S and 10 is U|S. The vertical edges are 20 W|N, 36
                // E|N, 24 W|S and 40 E|S. The edges along Z are 17 D|W, 33 D|E, 18 U|W and 34 U|E.
                if ((f & 5) != 0) line(bb, view, x0, y0, z0, x1, y0, z0, c, w);
                if ((f & 6) != 0) line(bb, view, x0, y1, z0, x1, y1, z0, c, w);
                if ((f & 9) != 0) line(bb, view, x0, y0, z1, x1, y0, z1, c, w);
                if ((f & 10) != 0) line(bb, view, x0, y1, z1, x1, y1, z1, c, w);
                if ((f & 20) != 0) line(bb, view, x0, y0, z0, x0, y1, z0, c, w);
                if ((f & 36) != 0) line(bb, view, x1, y0, z0, x1, y1, z0, c, w);
                if ((f & 24) != 0) line(bb, view, x0, y0, z1, x0, y1, z1, c, w);
                if ((f & 40) != 0) line(bb, view, x1, y0, z1, x1, y1, z1, c, w);
                if ((f & 17) != 0) line(bb, view, x0, y0, z0, x0, y0, z1, c, w);
                if ((f & 33) != 0) line(bb, view, x1, y0, z0, x1, y0, z1, c, w);
                if ((f & 18) != 0) line(bb, view, x0, y1, z0, x0, y1, z1, c, w);
                if ((f & 34) != 0) line(bb, view, x1, y1, z0, x1, y1, z1, c, w);
            }
            for (WorldLines.Line l : lines) {
                if (l.onTop() != onTop) continue;
                WorldLines.forEachSegment(l, (a, b) -> line(bb, view,
                    (float) (a.x - cam.x), (float) (a.y - cam.y), (float) (a.z - cam.z),
                    (float) (b.x - cam.x), (float) (b.y - cam.y), (float) (b.z - cam.z),
                    l.argb(), l.width()));
            }
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                // The uploaded buffer stays open until the next capture, after its draw was
                // issued.
                PREVIOUS.add(draw(mesh, RenderTypes.lines(), false, onTop, fr, pass, "telrario overlay lines"));
            } finally {
                mesh.close();
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("post-shader line draw failed", t);
        } finally {
            bytes.close();
        }
    }

    private static void drawFill(WorldRender.Frame fr, List<WorldBoxes.Box> boxes, boolean onTop, RenderPass pass) {
        Vec3 cam = fr.cam();
        VertexFormat fmt = RenderTypes.debugFilledBox().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.QUADS, fmt);
            for (WorldBoxes.Box b : boxes) {
                int c = b.fillArgb();
                if (b.onTop() != onTop || c >>> 24 == 0) continue;
                if (!visible(fr.frustum(), b.box())) continue;
                AABB a = b.box();
                float x0 = (float) (a.minX - cam.x);
                float y0 = (float) (a.minY - cam.y);
                float z0 = (float) (a.minZ - cam.z);
                float x1 = (float) (a.maxX - cam.x);
                float y1 = (float) (a.maxY - cam.y);
                float z1 = (float) (a.maxZ - cam.z);
                int f = b.faces();
                // Each face bit selects one quad: 4 (N) is the z0 face, 8 (S) z1, 1 (D) y0, 2 (U)
                // y1, 16 (W) x0 and 32 (E) x1. A box whose faces are 0 emits nothing.
                if ((f & 4) != 0) fillQuad(bb, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, c);
                if ((f & 8) != 0) fillQuad(bb, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, c);
                if ((f & 1) != 0) fillQuad(bb, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, c);
                if ((f & 2) != 0) fillQuad(bb, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, c);
                if ((f & 16) != 0) fillQuad(bb, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, c);
                if ((f & 32) != 0) fillQuad(bb, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, c);
            }
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                PREVIOUS.add(draw(mesh, RenderTypes.debugFilledBox(), true, onTop, fr, pass, "telrario overlay fill"));
            } finally {
                mesh.close();
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("post-shader fill draw failed", t);
            fillFailed = true;
        } finally {
            bytes.close();
        }
    }

    private static GpuBuffer draw(MeshData mesh, RenderType type, boolean fill, boolean onTop,
                                  WorldRender.Frame fr, RenderPass pass, String label) {
        MeshData.DrawState ds = mesh.drawState();
        int count = ds.indexCount();
        // Each call uploads a new buffer. The caller keeps it until the draw has run, which here
        // is done through PREVIOUS.
        GpuBuffer buf = RenderSystem.getDevice().createBuffer(() -> label, 32, mesh.vertexBuffer());
        try {
            drawBuffer(buf, count, ds.primitiveTopology(), type, fill, onTop, fr.view(), pass);
        } catch (Throwable t) {
            // Closed at the next capture, like a buffer that drew.
            PREVIOUS.add(buf);
            throw t;
        }
        return buf;
    }

    /** Draws an uploaded buffer under the given model-view; the buffer is not freed here. */
    private static void drawBuffer(GpuBuffer buf, int count, PrimitiveTopology topology,
                                   RenderType type, boolean fill, boolean onTop, Matrix4f modelView,
                                   RenderPass pass) {
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(topology);
        Matrix4fStack ms = RenderSystem.getModelViewStack();
        ms.pushMatrix();
        try {
            // The replaced model-view is popped in finally, even if the draw throws.
            ms.set(modelView);
            PreparedRenderType prepared = withPipeline(type.prepare(), fill, onTop);
            prepared.drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(
                buf, indices.getBuffer(count), indices.type(), 0, 0, count, topology), pass);
        } finally {
            ms.popMatrix();
        }
    }

    /** One batch's uploaded sections, with the batch version they were baked from. */
    private static final class Baked {
        final long version;
        final List<Sec> sections = new ArrayList<>();
        Baked(long version) { this.version = version; }
    }

    /**
     * One section's uploaded buffers: lines and fill for each onTop state, and the occluder cubes.
     * Null for a slot with no geometry.
     */
    private static final class Sec {
        final BoxBatchGeometry.Section s;
        final GpuBuffer[] buffers = new GpuBuffer[5]; // lines, fill, linesOnTop, fillOnTop, occluders
        /**
         * This is the index count per slot, left 0 where the buffer is null.
         */
        final int[] counts = new int[5];
        /** Where this section draws this frame; set by {@link #placeBatches}. */
        BoxBatchGeometry.Place place = BoxBatchGeometry.Place.SKIP;
        Sec(BoxBatchGeometry.Section s) { this.s = s; }
    }

    /** Baked geometry per batch id, kept between frames and freed when the batch is gone. */
    private static final Map<String, Baked> BAKED = new HashMap<>();

    // Per-frame counters for the batch gauges, reset in drawPass.
    private static int frameDraws;
    private static int frameClipped;
    private static int frameClippedSegments;
    private static final int OCCLUDER = 4;

    /** The batches to draw this frame, baked again where their version changed. */
    private static List<Baked> liveBatches() {
        if (!WorldBoxes.anyBatch() && BAKED.isEmpty()) return List.of();
        Map<String, Boolean> muted = new HashMap<>();
        Map<String, WorldBoxes.Batch> now = WorldBoxes.batches(muted);
        // Batches that are gone are freed.
        BAKED.entrySet().removeIf(e -> {
            if (now.containsKey(e.getKey())) return false;
            free(e.getValue());
            return true;
        });
        List<Baked> out = new ArrayList<>();
        for (var e : now.entrySet()) {
            Baked b = BAKED.get(e.getKey());
            if (b == null || b.version != e.getValue().version()) {
                if (b != null) free(b);
                long t = WorldRender.startTimer();
                b = bake(e.getValue());
                WorldRender.time("render.batch.bake", t);
                // The result is stored even when baking failed and left no sections. A failing
                // batch is therefore not baked again until its version changes.
                BAKED.put(e.getKey(), b);
            }
            // Muted batches stay baked and keep their buffers, so unmuting draws them without
            // baking again. They are only left out of the returned list.
            if (Boolean.TRUE.equals(muted.get(e.getKey()))) continue;
            if (!b.sections.isEmpty()) out.add(b);
        }
        return out;
    }

    /**
     * Uploads each section of a batch: lines and fill for both onTop states where the section has
     * them, and the occluder cubes. A failure leaves the batch empty.
     */
    private static Baked bake(WorldBoxes.Batch batch) {
        Baked out = new Baked(batch.version());
        try {
            for (BoxBatchGeometry.Section s : BoxBatchGeometry.split(batch)) {
                Sec sec = new Sec(s);
                out.sections.add(sec);
                for (int slot = 0; slot < 4; slot++) {
                    // The slot is decoded the same way slot() builds it: bit 0 is fill, and slots
                    // 2 and 3 are on top.
                    boolean fill = (slot & 1) != 0;
                    boolean onTop = slot >= 2;
                    if (!s.has(fill, onTop)) continue;
                    upload(sec, slot, fill, vc -> {
                        if (fill) BoxBatchGeometry.fill(vc, s, onTop);
                        else BoxBatchGeometry.lines(vc, s, onTop, s.ox, s.oy, s.oz, null);
                    });
                }
                if (!s.occluders.isEmpty()) {
                    upload(sec, 4, true, vc -> BoxBatchGeometry.occluders(vc, s));
                }
            }
        } catch (Throwable t) { // a batch that fails to bake draws nothing
            TelraRioCommon.LOGGER.error("baking a box batch failed", t);
            // Buffers uploaded before the failure are closed.
            free(out);
            out.sections.clear();
        }
        return out;
    }

    private static void upload(Sec sec, int slot, boolean fill, Consumer<VertexConsumer> emit) {
        VertexFormat fmt = fill ? RenderTypes.debugFilledBox().format() : RenderTypes.lines().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes,
                    fill ? PrimitiveTopology.QUADS : PrimitiveTopology.LINES, fmt);
            emit.accept(bb);
            MeshData mesh = bb.build();
            if (mesh == null) return; // nothing was emitted
            try {
                // The count and buffer are set together. Both stay at null and 0 when nothing was
                // emitted.
                sec.counts[slot] = mesh.drawState().indexCount();
                sec.buffers[slot] = RenderSystem.getDevice().createBuffer(
                        () -> "telrario batch", 32, mesh.vertexBuffer());
            } finally {
                mesh.close();
            }
        } finally {
            bytes.close();
        }
    }

    private static void free(Baked b) {
        for (Sec sec : b.sections) {
            for (int i = 0; i < sec.buffers.length; i++) {
                if (sec.buffers[i] != null) {
                    try { sec.buffers[i].close(); } catch (Exception ignored) {}
                }
                // Sections stay in the list with null buffers; drawBatches and drawOccluders skip
                // null slots.
                sec.buffers[i] = null;
            }
        }
    }

    /** Places each section of each batch against this frame's camera, view and frustum. */
    private static void placeBatches(WorldRender.Frame fr, List<Baked> batches) {
        if (batches.isEmpty()) return;
        Matrix4f view = fr.view();
        for (Baked b : batches) {
            for (Sec sec : b.sections) {
                sec.place = BoxBatchGeometry.place(sec.s, fr.cam(), view, fr.frustum());
            }
        }
    }

    /**
     * Draws one state of the batch geometry, each section translated to its origin. A section cut
     * by the near plane draws its lines clipped on the CPU instead, outline states only.
     */
    private static void drawBatches(WorldRender.Frame fr, List<Baked> batches, boolean fill, boolean onTop, RenderPass pass) {
        if (batches.isEmpty()) return;
        int slot = slot(fill, onTop);
        Vec3 cam = fr.cam();
        Matrix4f view = fr.view();
        for (Baked b : batches) {
            for (Sec sec : b.sections) {
                if (sec.place == BoxBatchGeometry.Place.SKIP) continue;
                // A failing section is logged and the rest still draw.
                try {
                    // A section cut by the near plane rebuilds its lines relative to the camera
                    // each frame. The baked buffer is checked only to learn whether the section
                    // has lines in this state. Fill states of such a section still draw from the
                    // baked buffer.
                    if (!fill && sec.place == BoxBatchGeometry.Place.CLIPPED) {
                        if (sec.buffers[slot] != null) drawClipped(fr, sec, onTop, pass);
                        continue;
                    }
                    if (sec.buffers[slot] == null) continue;
                    // The section was baked relative to its origin, so the view is moved by origin
                    // minus camera. The subtraction is done in double before the cast, which keeps
                    // the offset precise far from the world origin.
                    Matrix4f mv = new Matrix4f(view).translate(
                        (float) (sec.s.ox - cam.x), (float) (sec.s.oy - cam.y), (float) (sec.s.oz - cam.z));
                    frameDraws++;
                    drawBuffer(sec.buffers[slot], sec.counts[slot],
                        fill ? PrimitiveTopology.QUADS : PrimitiveTopology.LINES,
                        fill ? RenderTypes.debugFilledBox() : RenderTypes.lines(),
                        fill, onTop, mv, pass);
                } catch (Throwable t) {
                    WorldRender.failed("box batch", "draw", t);
                }
            }
        }
    }

    /**
     * Draws the batches' occluder cubes through the occluder pipeline, which writes depth but no
     * colour.
     */
    private static void drawOccluders(WorldRender.Frame fr, List<Baked> batches, RenderPass pass) {
        if (batches.isEmpty()) return;
        RenderPipeline pipeline = null;
        Vec3 cam = fr.cam();
        Matrix4f view = fr.view();
        for (Baked b : batches) {
            for (Sec sec : b.sections) {
                if (sec.place == BoxBatchGeometry.Place.SKIP || sec.buffers[4] == null) continue;
                // The pipeline is fetched only once some section has occluders. If it can't be
                // built, no occluder draws this frame.
                if (pipeline == null && (pipeline = occluderPipeline()) == null) return;
                int count = sec.counts[4];
                frameDraws++;
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                Matrix4fStack ms = RenderSystem.getModelViewStack();
                ms.pushMatrix();
                try {
                    ms.set(new Matrix4f(view).translate(
                        (float) (sec.s.ox - cam.x), (float) (sec.s.oy - cam.y), (float) (sec.s.oz - cam.z)));
                    PreparedRenderType base = RenderTypes.debugFilledBox().prepare();
                    PreparedRenderType prepared = new PreparedRenderType(base.name(), pipeline,
                        base.oitPipelineSet(), base.dynamicTransforms(), base.scissorState(), base.textures());
                    prepared.drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(
                        sec.buffers[4], indices.getBuffer(count), indices.type(), 0, 0, count, PrimitiveTopology.QUADS), pass);
                } catch (Throwable t) {
                    WorldRender.failed("box batch", "occluders", t);
                } finally {
                    ms.popMatrix();
                }
            }
        }
    }

    /** The section's lines, built this frame relative to the camera and clipped at the near plane. */
    private static void drawClipped(WorldRender.Frame fr, Sec sec, boolean onTop, RenderPass pass) {
        Vec3 cam = fr.cam();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.LINES, RenderTypes.lines().format());
            // These vertices are already relative to the camera, so draw() applies the plain view
            // with no translation.
            int written = BoxBatchGeometry.lines(bb, sec.s, onTop, cam.x, cam.y, cam.z, fr.view(), fr.frustum());
            // The counters include the section even when no segment survived and nothing is drawn.
            frameClipped++;
            frameClippedSegments += written;
            frameDraws++;
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                PREVIOUS.add(draw(mesh, RenderTypes.lines(), false, onTop, fr, pass, "telrario batch lines"));
            } finally {
                mesh.close();
            }
        } finally {
            bytes.close();
        }
    }

    // Clones of the vanilla line and fill pipelines with the overlay's depth state (no depth test
    // for the on-top slots), one per slot, built on first use.
    private static final RenderPipeline[] PIPELINES = new RenderPipeline[4];
    private static final boolean[] FAILED = new boolean[4];

    /**
     * This index is shared by PIPELINES, FAILED and Sec.buffers: 0 is lines, 1 fill, 2 lines on
     * top and 3 fill on top. Sec.buffers also uses index 4 for the occluders, which have no
     * pipeline slot here.
     */
    private static int slot(boolean fill, boolean onTop) {
        return (fill ? 1 : 0) + (onTop ? 2 : 0);
    }

    /** The prepared type with the overlay's pipeline swapped in. */
    private static PreparedRenderType withPipeline(PreparedRenderType prepared, boolean fill, boolean onTop) {
        RenderPipeline pipeline = pipeline(fill, onTop);
        if (pipeline == null) return prepared; // the clone failed and was logged; the vanilla one still draws
        return new PreparedRenderType(prepared.name(), pipeline, prepared.oitPipelineSet(),
            prepared.dynamicTransforms(), prepared.scissorState(), prepared.textures());
    }

    private static RenderPipeline pipeline(boolean fill, boolean onTop) {
        int slot = slot(fill, onTop);
        // Each slot's pipeline is built once. A failure is also remembered per slot, so the clone
        // is not retried every frame.
        if (PIPELINES[slot] != null) return PIPELINES[slot];
        if (FAILED[slot]) return null;
        try {
            RenderPipeline o = fill ? RenderTypes.debugFilledBox().pipeline() : RenderTypes.lines().pipeline();
            // Only the location, colour target, depth state and cull differ from the vanilla
            // pipeline. Lines take the translucent lines colour target. On-top slots pass every
            // depth test and write no depth; otherwise lines write depth and fills don't. Fills
            // are never culled, so both sides of a quad show, while lines keep the original cull.
            RenderPipeline.Builder b = RenderPipeline
                .builder()
                .withLocation(Identifier.fromNamespaceAndPath("telrario_render", (fill ? "fill" : "lines") + (onTop ? "_on_top" : "")))
                .withVertexShader(o.getShaders().get(ShaderType.VERTEX))
                .withFragmentShader(o.getShaders().get(ShaderType.FRAGMENT))
                .withVertexBinding(0, o.getVertexFormatBinding(0))
                .withPrimitiveTopology(o.getPrimitiveTopology())
                .withColorTargetState(fill ? o.getColorTargetStates().getFirst() : RenderPipelines.LINES_TRANSLUCENT_2.getColorTargetStates().getFirst())
                .withDepthStencilState(
                    onTop ? new DepthStencilState(CompareOp.ALWAYS_PASS, false) : depth(o.getDepthStencilState(), !fill)
                )
                .withPolygonMode(o.getPolygonMode())
                .withCull(!fill && o.isCull());
            for (BindGroupLayout layout : o.getBindGroupLayouts()) b.withBindGroupLayout(layout);
            ShaderDefines defines = o.getShaderDefines();
            for (String flag : defines.flags()) b.withShaderDefine(flag);
            for (Map.Entry<String, String> e : defines.values().entrySet()) {
                // Define values are numbers: integers first, otherwise floats.
                try {
                    // For example, "3" becomes int 3, and "0.5" fails the int parse and becomes
                    // float 0.5.
                    b.withShaderDefine(e.getKey(), Integer.parseInt(e.getValue()));
                } catch (NumberFormatException notInt) {
                    // A value that is neither throws here. The outer catch takes it, and the whole
                    // clone fails.
                    b.withShaderDefine(e.getKey(), Float.parseFloat(e.getValue()));
                }
            }
            RenderPipeline p = b.build();
            PIPELINES[slot] = p;
            return p;
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("overlay {} pipeline clone failed; falling back to the vanilla pipeline", fill ? "fill" : "line", t);
            FAILED[slot] = true;
            return null;
        }
    }

    // A clone of the debug filled box pipeline for the occluder cubes: no colour writes, depth
    // tested and written, back faces culled.
    private static RenderPipeline occluderPipeline;
    private static boolean occluderFailed;

    private static RenderPipeline occluderPipeline() {
        if (occluderPipeline != null) return occluderPipeline;
        if (occluderFailed) return null;
        try {
            RenderPipeline o = RenderTypes.debugFilledBox().pipeline();
            ColorTargetState colour = o.getColorTargetStates().getFirst();
            // This is the same copy of the vanilla filled-box pipeline, except colour writes are
            // off, depth is tested and written, and back faces are culled. Only the front side of
            // each occluder quad writes depth.
            RenderPipeline.Builder b = RenderPipeline
                .builder()
                .withLocation(Identifier.fromNamespaceAndPath("telrario_render", "occluder"))
                .withVertexShader(o.getShaders().get(ShaderType.VERTEX))
                .withFragmentShader(o.getShaders().get(ShaderType.FRAGMENT))
                .withVertexBinding(0, o.getVertexFormatBinding(0))
                .withPrimitiveTopology(o.getPrimitiveTopology())
                .withColorTargetState(new ColorTargetState(colour.blendFunction(), colour.format(), 0))
                .withDepthStencilState(depth(o.getDepthStencilState(), true))
                .withPolygonMode(o.getPolygonMode())
                .withCull(true);
            for (BindGroupLayout layout : o.getBindGroupLayouts()) b.withBindGroupLayout(layout);
            ShaderDefines defines = o.getShaderDefines();
            for (String flag : defines.flags()) b.withShaderDefine(flag);
            for (Map.Entry<String, String> e : defines.values().entrySet()) {
                try {
                    b.withShaderDefine(e.getKey(), Integer.parseInt(e.getValue()));
                } catch (NumberFormatException notInt) {
                    b.withShaderDefine(e.getKey(), Float.parseFloat(e.getValue()));
                }
            }
            occluderPipeline = b.build();
            return occluderPipeline;
        } catch (Throwable t) {
            // After this, drawOccluders and drawGlowDepth return without drawing.
            TelraRioCommon.LOGGER.error("overlay occluder pipeline clone failed; occluders are left out", t);
            occluderFailed = true;
            return null;
        }
    }

    /**
     * The depth state for the clones. Debug switch: {@code -Dvoxelsprout.debug.ghostDepth=always}
     * (or {@code -Dbuildprint.debug.ghostDepth=always}) turns depth testing and writing off.
     */
    private static DepthStencilState depth(DepthStencilState depth, boolean write) {
        // The telrario property wins when both are set. It is read on every call, but the
        // clones that use it are cached, so the switch only takes effect when a clone is first
        // built.
        if ("always".equals(System.getProperty("telrario.debug.ghostDepth", System.getProperty("buildprint.debug.ghostDepth")))) {
            return new DepthStencilState(CompareOp.ALWAYS_PASS, false);
        }
        // The vanilla depth compare is kept; only the write flag comes from the caller.
        return new DepthStencilState(depth.depthTest(), write);
    }

    private static boolean visible(Frustum frustum, AABB box) {
        // A null frustum lets every box through.
        return frustum == null || frustum.isVisible(box);
    }

    /** One quad of four vertices in a flat colour. */
    private static void fillQuad(VertexConsumer vc, float ax, float ay, float az, float bx, float by, float bz,
                                 float cx, float cy, float cz, float dx, float dy, float dz, int argb) {
        vc.addVertex(ax, ay, az).setColor(argb);
        vc.addVertex(bx, by, bz).setColor(argb);
        vc.addVertex(cx, cy, cz).setColor(argb);
        vc.addVertex(dx, dy, dz).setColor(argb);
    }

    /** A camera-relative line segment, clipped against the near plane. */
    private static void line(VertexConsumer vc, Matrix4f view,
                             float ax, float ay, float az, float bx, float by, float bz,
                             int argb, float width) {
        // This is the point's depth in view space, taken from the third row of the view transform.
        // The camera looks down negative Z, so a point is in front only when this z is below
        // -NEAR.
        float za = view.m02() * ax + view.m12() * ay + view.m22() * az + view.m32();
        float zb = view.m02() * bx + view.m12() * by + view.m22() * bz + view.m32();
        // A point exactly on the plane counts as behind it.
        boolean aIn = za < -NEAR;
        boolean bIn = zb < -NEAR;
        if (!aIn && !bIn) return; // entirely behind the near plane
        if (!aIn || !bIn) {
            // Exactly one end is in front here, so zb - za is never zero. With za = -1 and zb = 1,
            // t = (-0.06 + 1) / 2 = 0.47. The end behind the plane moves to the point where z is
            // -NEAR.
            float t = (-NEAR - za) / (zb - za);
            float cx = ax + (bx - ax) * t;
            float cy = ay + (by - ay) * t;
            float cz = az + (bz - az) * t;
            if (aIn) { bx = cx; by = cy; bz = cz; } else { ax = cx; ay = cy; az = cz; }
        }
        line(vc, ax, ay, az, bx, by, bz, argb, width);
    }

    /** A line segment; the normal is its direction. */
    private static void line(VertexConsumer vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             int argb, float width) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment keeps a zero normal instead of dividing into NaN.
        if (len > 0) { dx /= len; dy /= len; dz /= len; }
        vc.addVertex(ax, ay, az).setColor(argb).setNormal(dx, dy, dz).setLineWidth(width);
        vc.addVertex(bx, by, bz).setColor(argb).setNormal(dx, dy, dz).setLineWidth(width);
    }
}
