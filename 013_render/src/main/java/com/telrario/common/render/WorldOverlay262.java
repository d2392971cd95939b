package com.telrario.common.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.render.compat.IrisShim;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.ShaderDefines;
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
 * Draws the overlay boxes, lines and box batches on the main render target, using the camera and
 * projection captured while the world was being drawn. Under a shader pack everything is drawn after
 * the composite, with the pack's depth copied into the main depth first; without one the batches go
 * out after the world and the glows while the world projection is still bound.
 */
public final class WorldOverlay262 {

    private static Captured frame;
    private static boolean logged;

    private WorldOverlay262() {}

    /**
     * The camera, view rotation, frustum and projection for one frame. It also records which parts
     * have already gone out.
     */
    private static final class Captured {
        final Vec3 cam;
        final Matrix4f viewRotation;
        final Frustum frustum;
        final boolean shaders;
        GpuBufferSlice projection;
        ProjectionType projectionType;
        /** The batches went out after the world, so a second draw would only double them. */
        boolean batchesDrawn;

        /** Whether the glows have already gone out, in which case the later passes skip them. */
        boolean glowsDrawn;

        Captured(Vec3 cam, Matrix4f viewRotation, Frustum frustum, boolean shaders) {
            this.cam = cam;
            this.viewRotation = viewRotation;
            this.frustum = frustum;
            this.shaders = shaders;
        }
    }

    /** Captures this frame's camera state and frees the buffers drawn last frame. */
    public static void capture(LevelFrame context) {
        // The frame is cleared before any early return, so a skipped capture never leaves the last
        // frame's state behind. Last frame's one-frame buffers are freed on every call.
        frame = null;
        closePrevious();

        boolean shaders = IrisShim.shadersActive();
        // Without shaders there is nothing to do unless there are batches or glows, or baked
        // batches left to free. Under shaders the frame is always captured.
        if (!shaders && !WorldBoxes.anyBatch() && !WorldBoxes.anyGlow() && BAKED.isEmpty()) return;

        CameraRenderState cameraState = context.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;
        // The view rotation is copied, so later changes to the camera state do not move this
        // frame's draws.
        frame = new Captured(cameraState.pos, new Matrix4f(cameraState.viewRotationMatrix),
                cameraState.cullFrustum, shaders);
    }

    /**
     * Records the world projection while it is still bound. Without shaders the glows are drawn here
     * too; {@link #drawGlowsIn} reports whether it did, so the later passes can leave them out.
     */
    public static void captureProjection() {
        Captured f = frame;
        if (f == null) return;
        f.projection = RenderSystem.getProjectionMatrixBuffer();
        f.projectionType = RenderSystem.getProjectionType();
        // glowsDrawn only becomes true when the draw succeeded or had nothing to draw. After a
        // failure, the later passes try the glows again.
        if (!f.shaders && !f.glowsDrawn && WorldBoxes.anyGlow()) {
            f.glowsDrawn = drawGlowsIn(f);
        }
    }

    /** After the level pass: the full pass under shaders, otherwise whatever {@link #drawAfterWorld} did not draw. */
    public static void drawAfterLevel() {
        Captured f = frame;
        // Cleared first, so this pass runs at most once per capture.
        frame = null;
        // No projection means captureProjection did not run for this frame, and nothing is drawn.
        if (f == null || f.projection == null) return;
        if (f.shaders) {
            drawPass(f, true);
            drawGlows(f);
        } else if (!f.batchesDrawn) {
            // The batches did not go out after the world: draw them now.
            drawPass(f, false);
            drawGlows(f);
        }
    }

    /** After the world, without shaders: draws the batches and marks them drawn. */
    public static void drawAfterWorld() {
        Captured f = frame;
        if (f == null || f.shaders || f.projection == null) return;
        // Set before drawing, so a failed draw here is not repeated by drawAfterLevel.
        f.batchesDrawn = true;
        drawPass(f, false);
        drawGlows(f);
    }

    /**
     * Draws the glows and their depth cores with the world projection still bound. Returns whether the
     * draw went out (or there was nothing to draw).
     */
    private static boolean drawGlowsIn(Captured f) {
        List<WorldBoxes.Box> glows = WorldBoxes.glowing();
        // Nothing to draw still counts as done, so the later passes skip the glows.
        if (glows.isEmpty() && WorldBoxes.glowDepths().isEmpty()) return true;
        try {
            WorldRender.Frame fr = new WorldRender.Frame(null, f.cam, f.viewRotation, f.frustum);
            // Depth-tested fills first, then on-top fills, then the cores into depth. Because the
            // cores come last, the glows never test against their own cores, but later draws do.
            fillFailed = false;
            drawFill(fr, glows, false);
            drawFill(fr, glows, true);
            drawGlowDepth(fr);
            return !fillFailed;
        } catch (Throwable t) {
            if (!glowFailed) TelraRioCommon.LOGGER.error("glow draw failed", t);
            glowFailed = true;
            return false;
        }
    }

    private static boolean glowFailed;
    /** Set when a drawFill call fails; cleared by drawGlowsIn before its fills. */
    private static boolean fillFailed;

    /** Draws the glows with the captured projection, unless {@link #drawGlowsIn} already did. */
    private static void drawGlows(Captured f) {
        if (f.glowsDrawn) return; // already out
        List<WorldBoxes.Box> glows = WorldBoxes.glowing();
        if (glows.isEmpty()) return;
        try {
            RenderSystem.backupProjectionMatrix();
            try {
                RenderSystem.setProjectionMatrix(f.projection, f.projectionType);
                // Under shaders the glows test against the pack's depth rather than the main
                // depth.
                if (f.shaders) copyIrisDepthToMain();
                WorldRender.Frame fr = new WorldRender.Frame(null, f.cam, f.viewRotation, f.frustum);
                drawFill(fr, glows, false);
                drawFill(fr, glows, true);
            } finally {
                RenderSystem.restoreProjectionMatrix();
            }
        } catch (Throwable t) {
            // Logged once only.
            if (!glowFailed) TelraRioCommon.LOGGER.error("glow draw failed", t);
            glowFailed = true;
        }
    }

    /** Writes the glow cores into the depth buffer through the depth-only occluder pipeline. */
    private static void drawGlowDepth(WorldRender.Frame fr) {
        List<AABB> cores = WorldBoxes.glowDepths();
        if (cores.isEmpty()) return;
        RenderPipeline pipeline = occluderPipeline();
        if (pipeline == null) return;
        Vec3 cam = fr.cam();
        ByteBufferBuilder bytes = new ByteBufferBuilder(1024);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.QUADS,
                    RenderTypes.debugFilledBox().format());
            for (AABB a : cores) {
                if (!visible(fr.frustum(), a)) continue;
                float x0 = (float) (a.minX - cam.x), y0 = (float) (a.minY - cam.y), z0 = (float) (a.minZ - cam.z);
                float x1 = (float) (a.maxX - cam.x), y1 = (float) (a.maxY - cam.y), z1 = (float) (a.maxZ - cam.z);
                // This colour never reaches the target, because the occluder pipeline's colour
                // write mask is zero.
                int c = 0xFFFFFFFF;
                fillQuad(bb, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, c);
                fillQuad(bb, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, c);
                fillQuad(bb, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, c);
                fillQuad(bb, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, c);
                fillQuad(bb, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, c);
                fillQuad(bb, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, c);
            }
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                int count = mesh.drawState().indexCount();
                GpuBuffer buf = RenderSystem.getDevice()
                        .createBuffer(() -> "telrario glow depth", 32, mesh.vertexBuffer());
                // Closed at the next capture, once the frame that used it is done.
                PREVIOUS.add(buf);
                RenderSystem.AutoStorageIndexBuffer indices =
                        RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                Matrix4fStack ms = RenderSystem.getModelViewStack();
                ms.pushMatrix();
                try {
                    ms.set(fr.view());
                    PreparedRenderType base = RenderTypes.debugFilledBox().prepare();
                    PreparedRenderType prep = new PreparedRenderType(pipeline, base.outputTarget(),
                            base.dynamicTransforms(), base.scissorState(), base.textures());
                    prep.drawFromBuffer(buf, indices.getBuffer(count), indices.type(), 0, 0, count);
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

    /**
     * One draw of everything due after the level. shared adds the post draws, boxes and lines to
     * the batches, and is set only under shaders.
     */
    private static void drawPass(Captured f, boolean shared) {
        // Post draws, boxes and lines go out only in the shared pass. Without shaders this pass
        // carries only the batches.
        List<WorldRender.PostDraw> post = shared ? WorldRender.activePostDraws() : List.of();
        List<WorldBoxes.Box> boxes = shared ? WorldBoxes.visible() : List.of();
        List<WorldLines.Line> lines = shared && WorldLines.any() ? WorldLines.visible() : List.of();
        List<Baked> batches = liveBatches();
        if (post.isEmpty() && boxes.isEmpty() && lines.isEmpty() && batches.isEmpty()) return;

        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // The target and depth format are logged once, on the first shared pass.
        if (shared && !logged) {
            logged = true;
            TelraRioCommon.LOGGER.info(
                    "drawing after the shader composite (target {}x{}, depth {})", target.width, target.height,
                    target.getDepthTexture() == null ? "none" : target.getDepthTexture().getFormat());
        }
        try {
            // Both the world projection and the restore are inside the try, so the caller's
            // projection comes back even when a phase throws.
            RenderSystem.backupProjectionMatrix();
            try {
                RenderSystem.setProjectionMatrix(f.projection, f.projectionType);
                copyIrisDepthToMain();
                WorldRender.Frame fr = new WorldRender.Frame(null, f.cam, f.viewRotation, f.frustum);
                // Every post draw prepares before any of them draws.
                for (WorldRender.PostDraw d : post) {
                    try {
                        d.prepare(fr);
                    } catch (Throwable t) {
                        WorldRender.failed("post-composite", "prepare", t);
                    }
                }
                for (WorldRender.PostDraw d : post) {
                    try {
                        d.draw(fr);
                    } catch (Throwable t) {
                        WorldRender.failed("post-composite", "draw", t);
                    }
                }
                // Depth-tested phases first, then the on-top ones.
                long tBatches = WorldRender.startTimer();
                // The counters are reset at the start of each pass and read for the gauges below.
                frameClippedSegments = 0;
                frameClipped = 0;
                frameDraws = 0;
                placeBatches(fr, batches);
                drawFill(fr, boxes, false);
                drawBatches(fr, batches, true, false);
                drawLines(fr, boxes, lines, false);
                drawOccluders(fr, batches);
                drawBatches(fr, batches, false, false);
                drawFill(fr, boxes, true);
                drawBatches(fr, batches, true, true);
                drawLines(fr, boxes, lines, true);
                drawBatches(fr, batches, false, true);
                // Nothing is reported when the timer start is zero.
                if (tBatches != 0) {
                    // Only frames that had batches are reported.
                    if (!batches.isEmpty()) {
                        WorldRender.time("render.batch.draw", tBatches);
                        WorldRender.gauge("batch.draws", frameDraws);
                        WorldRender.gauge("batch.clipped", frameClipped);
                        WorldRender.gauge("batch.clippedSegments", frameClippedSegments);
                    }
                }
            } finally {
                RenderSystem.restoreProjectionMatrix();
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error(
                    shared ? "post-shader draw failed" : "box batch draw failed", t);
        }
    }

    // --- Iris depth handoff ----------------------------------------------------------------------

    /** Set once the GL depth copy has failed; it is not tried again. */
    private static boolean glCopyFailed;
    /** A scratch FBO the depth copy source is attached to, created once. */
    private static int copyFbo;

    /**
     * Puts the depth the shader pack drew into the main target's depth, so the following draws test
     * against the world: through the host when it draws, from the kept world depth under Vitrail, and
     * otherwise by a GL copy of Iris's depth texture.
     */
    private static void copyIrisDepthToMain() {
        if (IrisShim.hostDraws()) { // the host copies the depth itself
            IrisShim.hostDepthToMain();
            return;
        }
        if (IrisShim.vitrailLoaded()) {
            // Under Vitrail the world's kept depth is put back instead.
            copyWorldDepthToMain();
            return;
        }
        Object tex = IrisShim.irisDepthBeforeTranslucents();
        // After a failed GL copy it is not tried again, and draws test against the main depth as
        // it is.
        if (tex instanceof GpuTexture src && !glCopyFailed) {
            RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            GpuTexture dst = main.getDepthTexture();
            if (dst == null) return;
            // Only the overlapping area is copied. For example, a 1920x1080 source into a 1280x720
            // target copies 1280x720.
            int w = Math.min(src.getWidth(0), dst.getWidth(0));
            int h = Math.min(src.getHeight(0), dst.getHeight(0));
            glCopyDepth(src, dst, w, h);
        }
    }

    /** A copy of the main target's depth, kept by {@link #keepWorldDepth} and put back under Vitrail. */
    private static GpuTexture worldDepth;
    private static boolean worldDepthKept;
    private static boolean worldDepthFailed;

    /** Copies the main target's depth into {@link #worldDepth}, recreating it when size or format changed. */
    public static void keepWorldDepth() {
        // Cleared first, so a skipped or failed keep is never put back as if it were this frame's
        // depth.
        worldDepthKept = false;
        if (worldDepthFailed) return;
        try {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            GpuTexture src = target.getDepthTexture();
            if (src == null) return;
            int w = src.getWidth(0), h = src.getHeight(0);
            // The copy is recreated on any change in width, height or format, and the old texture
            // is closed first.
            if (worldDepth == null || worldDepth.getWidth(0) != w || worldDepth.getHeight(0) != h
                    || worldDepth.getFormat() != src.getFormat()) {
                if (worldDepth != null) {
                    try { worldDepth.close(); } catch (Exception ignored) {}
                }
                worldDepth = RenderSystem.getDevice().createTexture(
                        () -> "telrario world depth", 3,
                        src.getFormat(), w, h, 1, 1);
            }
            // The whole main depth, mip 0, is copied at the origin.
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(src, worldDepth, 0, 0, 0, 0, 0, w, h);
            worldDepthKept = true;
        } catch (Throwable t) {
            worldDepthFailed = true;
            TelraRioCommon.LOGGER.warn("Couldn't keep the world's depth under Vitrail; the draw after"
                    + " its pack tests against the main depth", t);
        }
    }

    private static void copyWorldDepthToMain() {
        if (!worldDepthKept || worldDepthFailed) return;
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        GpuTexture dst = main.getDepthTexture();
        // Exact-size copies only.
        if (dst == null || dst.getWidth(0) != worldDepth.getWidth(0) || dst.getHeight(0) != worldDepth.getHeight(0)) return;
        try {
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(worldDepth, dst, 0, 0, 0, 0, 0,
                    dst.getWidth(0), dst.getHeight(0));
        } catch (Throwable t) {
            // One failure turns the put-back off for good, and keepWorldDepth stops too.
            worldDepthFailed = true;
            TelraRioCommon.LOGGER.warn("Couldn't put the world's depth back under Vitrail; the draw after"
                    + " its pack tests against the main depth", t);
        }
    }

    /** {@code glCopyTexSubImage2D} between the two textures' GL names, reached through their GL id accessor. */
    private static boolean glCopyDepth(Object src, Object dst, int w, int h) {
        try {
            int from = glId(src), to = glId(dst);
            // A single FBO is made on first use and reused for every copy.
            if (copyFbo == 0) copyFbo = GL30.glGenFramebuffers();
            // Don't assume what is bound where: read the two we are about to change and put them back.
            int readBefore = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int texBefore = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            // A depth-stencil format has to be attached at the depth-stencil point; plain depth
            // goes to the depth point.
            boolean stencil = ((GpuTexture) src).getFormat().hasStencilAspect();
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copyFbo);
            GlStateManager._glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER,
                    stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, from, 0);
            GlStateManager._bindTexture(to);
            // This copies from the read framebuffer's depth attachment into the bound destination
            // texture, with both rectangles starting at 0,0 and the same size.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            GlStateManager._bindTexture(texBefore);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readBefore);
            return true;
        } catch (Throwable t) {
            if (!glCopyFailed) {
                TelraRioCommon.LOGGER.warn("Couldn't copy the shader pack's depth (OpenGL only); "
                        + "the draw after its composite tests against the main depth", t);
            }
            glCopyFailed = true;
            return false;
        }
    }

    private static int glId(Object texture) throws Exception {
        // The names are tried in this order, and the first accessor found is the one used.
        for (String name : new String[] {"iris$getGlId", "glId"}) {
            try {
                Method m = texture.getClass().getMethod(name);
                m.setAccessible(true);
                return (int) m.invoke(texture);
            } catch (NoSuchMethodException ignored) {
            }
        }
        // Reached only when neither name exists. glCopyDepth catches this and turns the copy off.
        throw new NoSuchMethodException(texture.getClass().getName() + " has no GL id accessor");
    }

    // --- line geometry ---------------------------------------------------------------------------

    /** Buffers drawn this frame, closed at the next capture. */
    private static final List<GpuBuffer> PREVIOUS = new ArrayList<>();

    // Face bits: down, up, north, south, west, east.
    private static final int D = 1, U = 2, N = 4, S = 8, W = 16, E = 32;

    private static void closePrevious() {
        for (GpuBuffer b : PREVIOUS) {
            try {
                b.close();
            } catch (Exception ignored) {}
        }
        PREVIOUS.clear();
    }

    /**
     * The box outlines and line chains for one phase, rebuilt each frame and drawn as a one-frame
     * buffer.
     */
    private static void drawLines(
            WorldRender.Frame fr, List<WorldBoxes.Box> boxes, List<WorldLines.Line> chains, boolean onTop) {
        Vec3 cam = fr.cam();
        Matrix4f view = fr.view();
        VertexFormat fmt = RenderTypes.lines().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.LINES, fmt);
            for (WorldBoxes.Box b : boxes) {
                int c = b.outlineArgb();
                // An outline with zero alpha is skipped, as is a box on the other phase or outside
                // the frustum.
                if (b.onTop() != onTop || (c >>> 24) == 0 || !visible(fr.frustum(), b.box())) continue;
                AABB a = b.box();
                float x0 = (float) (a.minX - cam.x), y0 = (float) (a.minY - cam.y), z0 = (float) (a.minZ - cam.z);
                float x1 = (float) (a.maxX - cam.x), y1 = (float) (a.maxY - cam.y), z1 = (float) (a.maxZ - cam.z);
                float w = b.width();
                int f = b.faces();
                // An edge is drawn when either of its two faces is set. For example, faces = U (2)
                // draws only the four top edges.
                if ((f & (D | N)) != 0) line(bb, view, x0, y0, z0, x1, y0, z0, c, w);   // bottom north
                if ((f & (U | N)) != 0) line(bb, view, x0, y1, z0, x1, y1, z0, c, w);   // top north
                if ((f & (D | S)) != 0) line(bb, view, x0, y0, z1, x1, y0, z1, c, w);   // bottom south
                if ((f & (U | S)) != 0) line(bb, view, x0, y1, z1, x1, y1, z1, c, w);   // top south
                if ((f & (W | N)) != 0) line(bb, view, x0, y0, z0, x0, y1, z0, c, w);   // west north
                if ((f & (E | N)) != 0) line(bb, view, x1, y0, z0, x1, y1, z0, c, w);   // east north
                if ((f & (W | S)) != 0) line(bb, view, x0, y0, z1, x0, y1, z1, c, w);   // west south
                if ((f & (E | S)) != 0) line(bb, view, x1, y0, z1, x1, y1, z1, c, w);   // east south
                if ((f & (W | D)) != 0) line(bb, view, x0, y0, z0, x0, y0, z1, c, w);   // west bottom
                if ((f & (E | D)) != 0) line(bb, view, x1, y0, z0, x1, y0, z1, c, w);   // east bottom
                if ((f & (W | U)) != 0) line(bb, view, x0, y1, z0, x0, y1, z1, c, w);   // west top
                if ((f & (E | U)) != 0) line(bb, view, x1, y1, z0, x1, y1, z1, c, w);   // east top
            }
            for (WorldLines.Line l : chains) {
                if (l.onTop() != onTop) continue;
                WorldLines.forEachSegment(l, (a, b) -> line(bb, view,
                        (float) (a.x - cam.x), (float) (a.y - cam.y), (float) (a.z - cam.z),
                        (float) (b.x - cam.x), (float) (b.y - cam.y), (float) (b.z - cam.z),
                        l.argb(), l.width()));
            }
            MeshData mesh = bb.build();
            // No mesh means no vertices were written, and nothing is drawn.
            if (mesh == null) return;
            try {
                PREVIOUS.add(draw(mesh, RenderTypes.lines(), false, onTop, fr, "telrario overlay lines"));
            } finally {
                mesh.close();
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("post-shader line draw failed", t);
        } finally {
            bytes.close();
        }
    }

    /** Faces as translucent quads, rebuilt each frame. */
    private static void drawFill(WorldRender.Frame fr, List<WorldBoxes.Box> boxes, boolean onTop) {
        Vec3 cam = fr.cam();
        VertexFormat fmt = RenderTypes.debugFilledBox().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.QUADS, fmt);
            for (WorldBoxes.Box b : boxes) {
                int c = b.fillArgb();
                if (b.onTop() != onTop || (c >>> 24) == 0 || !visible(fr.frustum(), b.box())) continue;
                AABB a = b.box();
                float x0 = (float) (a.minX - cam.x), y0 = (float) (a.minY - cam.y), z0 = (float) (a.minZ - cam.z);
                float x1 = (float) (a.maxX - cam.x), y1 = (float) (a.maxY - cam.y), z1 = (float) (a.maxZ - cam.z);
                int f = b.faces();
                // A fill quad is drawn only for its own face bit.
                if ((f & N) != 0) fillQuad(bb, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, c); // north
                if ((f & S) != 0) fillQuad(bb, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, c); // south
                if ((f & D) != 0) fillQuad(bb, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, c); // bottom
                if ((f & U) != 0) fillQuad(bb, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, c); // top
                if ((f & W) != 0) fillQuad(bb, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, c); // west
                if ((f & E) != 0) fillQuad(bb, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, c); // east
            }
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                PREVIOUS.add(draw(mesh, RenderTypes.debugFilledBox(), true, onTop, fr, "telrario overlay fill"));
            } finally {
                mesh.close();
            }
        } catch (Throwable t) {
            fillFailed = true;
            TelraRioCommon.LOGGER.error("post-shader fill draw failed", t);
        } finally {
            bytes.close();
        }
    }

    /** Uploads, draws, and returns the buffer: the caller must close it once the frame is submitted. */
    private static GpuBuffer draw(MeshData mesh, RenderType type, boolean fill, boolean onTop,
            WorldRender.Frame fr, String label) {
        MeshData.DrawState ds = mesh.drawState();
        int count = ds.indexCount();
        GpuBuffer buf = RenderSystem.getDevice().createBuffer(() -> label, 32, mesh.vertexBuffer());
        try {
            drawBuffer(buf, count, ds.primitiveTopology(), type, fill, onTop, fr.view());
        } catch (Throwable t) {
            // Closed at the next capture, like a buffer that drew.
            PREVIOUS.add(buf);
            throw t;
        }
        return buf;
    }

    /** Draws a vertex buffer with sequential indices under the given model-view matrix. */
    private static void drawBuffer(GpuBuffer buf, int count, PrimitiveTopology topology, RenderType type,
            boolean fill, boolean onTop, Matrix4f modelView) {
        // Indices are generated for the topology. QUADS yields two triangles per four vertices.
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(topology);
        Matrix4fStack ms = RenderSystem.getModelViewStack();
        ms.pushMatrix();
        try {
            ms.set(modelView);
            PreparedRenderType prep = withPipeline(type.prepare(), fill, onTop);
            prep.drawFromBuffer(buf, indices.getBuffer(count), indices.type(), 0, 0, count);
        } finally {
            ms.popMatrix();
        }
    }

    /**
     * A missing frustum culls nothing.
     */
    private static boolean visible(Frustum frustum, AABB box) {
        return frustum == null || frustum.isVisible(box);
    }

    private static void fillQuad(VertexConsumer vc, float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz, int argb) {
        vc.addVertex(ax, ay, az).setColor(argb);
        vc.addVertex(bx, by, bz).setColor(argb);
        vc.addVertex(cx, cy, cz).setColor(argb);
        vc.addVertex(dx, dy, dz).setColor(argb);
    }

    /** Distance in front of the camera, in view space, that line ends are clipped to. */
    private static final float NEAR = 0.06f;

    /**
     * One segment, clipped to the part in front of the camera's near plane in view space: a vertex behind
     * the camera would otherwise come out mirrored. The ends are only measured in view space; they are
     * written in camera-relative world space.
     */
    private static void line(
            VertexConsumer vc, Matrix4f view, float ax, float ay, float az,
            float bx, float by, float bz, int argb, float width) {
        // Depth of each end in view space, taken from the view matrix's third row. The camera
        // looks down negative z, so a point is in front only when its z is below -NEAR.
        float za = view.m02() * ax + view.m12() * ay + view.m22() * az + view.m32();
        float zb = view.m02() * bx + view.m12() * by + view.m22() * bz + view.m32();
        boolean aIn = za < -NEAR;
        boolean bIn = zb < -NEAR;
        if (!aIn && !bIn) return; // wholly behind the camera
        if (!aIn || !bIn) {
            // Only reached when exactly one end is in front, so za and zb lie on opposite sides of
            // -NEAR and zb - za is never zero. For example, za = -2 and zb = 1 give t = 1.94 / 3 ≈
            // 0.647, which moves b to the point where z is -0.06.
            float t = (-NEAR - za) / (zb - za);
            float cx = ax + (bx - ax) * t;
            float cy = ay + (by - ay) * t;
            float cz = az + (bz - az) * t;
            // The end that is behind the camera is the one that gets replaced; the end in front
            // stays as it was.
            if (aIn) { bx = cx; by = cy; bz = cz; } else { ax = cx; ay = cy; az = cz; }
        }
        line(vc, ax, ay, az, bx, by, bz, argb, width);
    }

    private static void line(
            VertexConsumer vc, float ax, float ay, float az, float bx, float by, float bz, int argb, float width) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment keeps a zero normal instead of dividing by zero and producing NaN.
        if (len > 0) {
            dx /= len;
            dy /= len;
            dz /= len;
        }
        vc.addVertex(ax, ay, az).setColor(argb).setNormal(dx, dy, dz).setLineWidth(width);
        vc.addVertex(bx, by, bz).setColor(argb).setNormal(dx, dy, dz).setLineWidth(width);
    }

    // --- box batches: baked once per version, drawn per section --------------------------------

    /** A batch's built geometry, kept until its version changes. */
    private static final class Baked {
        final long version;
        final List<Sec> sections = new ArrayList<>();

        Baked(long version) {
            this.version = version;
        }
    }

    /**
     * One section of a batch: its geometry, its per-slot buffers and index counts, and how it was
     * placed this frame.
     */
    private static final class Sec {
        final BoxBatchGeometry.Section s;
        // Slots 0-3 by slot(fill, onTop); slot OCCLUDER holds the occluder mesh.
        final GpuBuffer[] buffers = new GpuBuffer[5];
        final int[] counts = new int[5];
        /**
         * SKIP until placeBatches runs, so a section that was never placed is not drawn.
         */
        BoxBatchGeometry.Place place = BoxBatchGeometry.Place.SKIP;

        Sec(BoxBatchGeometry.Section s) {
            this.s = s;
        }
    }

    private static final Map<String, Baked> BAKED = new HashMap<>();
    private static int frameDraws, frameClipped, frameClippedSegments;
    private static final int OCCLUDER = 4;

    /** The live, unmuted batches, each with current buffers; stale or removed batches are freed. */
    private static List<Baked> liveBatches() {
        // With nothing reported, a non-empty BAKED must still go through the loop below so its
        // batches get freed.
        if (!WorldBoxes.anyBatch() && BAKED.isEmpty()) return List.of();
        // Filled by the batches call. A key that is missing or false counts as not muted.
        Map<String, Boolean> muted = new HashMap<>();
        Map<String, WorldBoxes.Batch> now = WorldBoxes.batches(muted);
        // Batches that are no longer reported lose their buffers and their entry.
        BAKED.entrySet().removeIf(e -> {
            if (now.containsKey(e.getKey())) return false;
            free(e.getValue());
            return true;
        });
        List<Baked> out = new ArrayList<>();
        for (Map.Entry<String, WorldBoxes.Batch> e : now.entrySet()) {
            Baked b = BAKED.get(e.getKey());
            // A new batch or a changed version is rebaked, and the old buffers are freed first.
            if (b == null || b.version != e.getValue().version()) {
                if (b != null) free(b);
                long t = WorldRender.startTimer();
                b = bake(e.getValue());
                WorldRender.time("render.batch.bake", t);
                BAKED.put(e.getKey(), b);
            }
            // Muted batches stay baked but are not drawn.
            if (!Boolean.TRUE.equals(muted.get(e.getKey())) && !b.sections.isEmpty()) out.add(b);
        }
        return out;
    }

    /**
     * Builds one buffer per non-empty slot of each section, plus the occluder mesh when a section
     * has occluders.
     */
    private static Baked bake(WorldBoxes.Batch batch) {
        Baked out = new Baked(batch.version());
        try {
            for (BoxBatchGeometry.Section s : BoxBatchGeometry.split(batch)) {
                Sec sec = new Sec(s);
                out.sections.add(sec);
                for (int slot = 0; slot < 4; slot++) {
                    boolean fill = (slot & 1) != 0;
                    boolean onTop = slot >= 2;
                    if (s.has(fill, onTop)) {
                        // fill and onTop are fixed per slot, so the lambda captures this slot's
                        // values.
                        upload(sec, slot, fill, vc -> {
                            if (fill) BoxBatchGeometry.fill(vc, s, onTop);
                            else BoxBatchGeometry.lines(vc, s, onTop, s.ox, s.oy, s.oz, null);
                        });
                    }
                }
                if (!s.occluders.isEmpty()) {
                    upload(sec, OCCLUDER, true, vc -> BoxBatchGeometry.occluders(vc, s));
                }
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("baking a box batch failed", t);
            free(out);
            out.sections.clear();
        }
        return out;
    }

    /**
     * Builds and uploads one slot, recording its index count alongside the buffer.
     */
    private static void upload(Sec sec, int slot, boolean fill, Consumer<VertexConsumer> emit) {
        VertexFormat fmt = fill ? RenderTypes.debugFilledBox().format() : RenderTypes.lines().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes,
                    fill ? PrimitiveTopology.QUADS : PrimitiveTopology.LINES, fmt);
            emit.accept(bb);
            MeshData mesh = bb.build();
            // An empty slot keeps a null buffer and a zero count, and every draw phase skips it.
            if (mesh == null) return;
            try {
                sec.counts[slot] = mesh.drawState().indexCount();
                // Owned by the baked entry and freed with it, not parked in PREVIOUS for a frame.
                sec.buffers[slot] = RenderSystem.getDevice()
                        .createBuffer(() -> "telrario batch", 32, mesh.vertexBuffer());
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
                    try {
                        sec.buffers[i].close();
                    } catch (Exception ignored) {
                    }
                }
                // Nulled even when close throws, so a second free does nothing.
                sec.buffers[i] = null;
            }
        }
    }

    private static void placeBatches(WorldRender.Frame fr, List<Baked> batches) {
        if (batches.isEmpty()) return;
        Matrix4f view = fr.view();
        for (Baked b : batches) for (Sec sec : b.sections) {
            // Placement is redone every frame, against this frame's camera, view and frustum,
            // before any batch phase draws.
            sec.place = BoxBatchGeometry.place(sec.s, fr.cam(), view, fr.frustum());
        }
    }

    private static void drawBatches(WorldRender.Frame fr, List<Baked> batches, boolean fill, boolean onTop) {
        if (batches.isEmpty()) return;
        int slot = slot(fill, onTop);
        Vec3 cam = fr.cam();
        Matrix4f view = fr.view();
        for (Baked b : batches) for (Sec sec : b.sections) {
            if (sec.place == BoxBatchGeometry.Place.SKIP) continue;
            try {
                // Fills of a clipped section still draw from the baked buffer. Only its lines are
                // rebuilt.
                if (!fill && sec.place == BoxBatchGeometry.Place.CLIPPED) {
                    // Clipped sections rebuild their lines against the camera each frame.
                    if (sec.buffers[slot] != null) drawClipped(fr, sec, onTop);
                    continue;
                }
                if (sec.buffers[slot] == null) continue;
                // Baked geometry is relative to the section origin, so the model-view adds the
                // origin's offset from the camera. Clipped lines are written camera-relative and
                // drawn with the plain view.
                Matrix4f mv = new Matrix4f(view).translate(
                        (float) (sec.s.ox - cam.x), (float) (sec.s.oy - cam.y), (float) (sec.s.oz - cam.z));
                frameDraws++;
                drawBuffer(sec.buffers[slot], sec.counts[slot],
                        fill ? PrimitiveTopology.QUADS : PrimitiveTopology.LINES,
                        fill ? RenderTypes.debugFilledBox() : RenderTypes.lines(), fill, onTop, mv);
            } catch (Throwable t) {
                WorldRender.failed("box batch", "draw", t);
            }
        }
    }

    private static boolean occluderFailed;
    /** The occluder's pipeline, built once. */
    private static RenderPipeline occluderPipeline;

    /** Draws each placed section's occluder mesh into the depth buffer only. */
    private static void drawOccluders(WorldRender.Frame fr, List<Baked> batches) {
        if (batches.isEmpty()) return;
        RenderPipeline pipeline = null; // resolved only once someone has an occluder
        Vec3 cam = fr.cam();
        Matrix4f view = fr.view();
        for (Baked b : batches) for (Sec sec : b.sections) {
            if (sec.place == BoxBatchGeometry.Place.SKIP || sec.buffers[OCCLUDER] == null) continue;
            // The occluder pipeline is looked up only once some section has an occluder mesh. If
            // it cannot be built, no occluders are drawn this pass.
            if (pipeline == null && (pipeline = occluderPipeline()) == null) return;
            int count = sec.counts[OCCLUDER];
            frameDraws++;
            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            Matrix4fStack ms = RenderSystem.getModelViewStack();
            ms.pushMatrix();
            try {
                ms.set(new Matrix4f(view).translate(
                        (float) (sec.s.ox - cam.x), (float) (sec.s.oy - cam.y), (float) (sec.s.oz - cam.z)));
                // The filled-box type's targets and transforms, with the depth-only pipeline swapped in.
                PreparedRenderType base = RenderTypes.debugFilledBox().prepare();
                PreparedRenderType prep = new PreparedRenderType(pipeline, base.outputTarget(),
                        base.dynamicTransforms(), base.scissorState(), base.textures());
                prep.drawFromBuffer(sec.buffers[OCCLUDER], indices.getBuffer(count), indices.type(), 0, 0, count);
            } catch (Throwable t) {
                WorldRender.failed("box batch", "occluders", t);
            } finally {
                ms.popMatrix();
            }
        }
    }

    /**
     * The lines of one clipped section, rebuilt this frame against the camera, view and frustum, and
     * drawn as a one-frame buffer.
     */
    private static void drawClipped(WorldRender.Frame fr, Sec sec, boolean onTop) {
        Vec3 cam = fr.cam();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.LINES, RenderTypes.lines().format());
            int written = BoxBatchGeometry.lines(bb, sec.s, onTop, cam.x, cam.y, cam.z, fr.view(), fr.frustum());
            // Counted even when no segment was written.
            frameClipped++;
            frameClippedSegments += written;
            frameDraws++;
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                PREVIOUS.add(draw(mesh, RenderTypes.lines(), false, onTop, fr, "telrario batch lines"));
            } finally {
                mesh.close();
            }
        } finally {
            bytes.close();
        }
    }

    // --- pipelines: clones of the vanilla debug pipelines with the depth state changed -----------

    /**
     * The overlay pipelines, one per slot: clones of the vanilla filled-box and line pipelines under our
     * own location, with the depth state set per phase and the translucent lines' colour target for lines.
     */
    private static final RenderPipeline[] PIPELINES = new RenderPipeline[4];
    private static final boolean[] FAILED = new boolean[4];

    /**
     * Lines are 0, fill is 1, lines on top are 2 and fill on top is 3. The bake loop decodes slots
     * the same way, and the Sec buffers and the PIPELINES and FAILED arrays are indexed by it.
     */
    private static int slot(boolean fill, boolean onTop) {
        return (fill ? 1 : 0) + (onTop ? 2 : 0);
    }

    private static PreparedRenderType withPipeline(PreparedRenderType prepared, boolean fill, boolean onTop) {
        // Falls back to the vanilla pipeline when the clone is unavailable.
        RenderPipeline pipeline = pipeline(fill, onTop);
        // The vanilla pipeline is used as it stands if the clone failed.
        if (pipeline == null) return prepared;
        return new PreparedRenderType(pipeline, prepared.outputTarget(), prepared.dynamicTransforms(),
                prepared.scissorState(), prepared.textures());
    }

    private static RenderPipeline pipeline(boolean fill, boolean onTop) {
        int slot = slot(fill, onTop);
        // A slot is built once. After a failure it stays null and is not tried again.
        if (PIPELINES[slot] != null || FAILED[slot]) return PIPELINES[slot];
        try {
            RenderPipeline o = fill ? RenderTypes.debugFilledBox().pipeline() : RenderTypes.lines().pipeline();
            RenderPipeline.Builder b = RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("telrario_render",
                            (fill ? "fill" : "lines") + (onTop ? "_on_top" : "")))
                    .withVertexShader(o.getVertexShader())
                    .withFragmentShader(o.getFragmentShader())
                    .withVertexBinding(0, o.getVertexFormatBinding(0))
                    .withPrimitiveTopology(o.getPrimitiveTopology())
                    // Lines take the translucent lines' colour target.
                    .withColorTargetState(fill ? o.getColorTargetState()
                            : RenderPipelines.LINES_TRANSLUCENT.getColorTargetState())
                    // On-top phases never test depth; the others keep the original test, lines writing depth.
                    .withDepthStencilState(onTop ? new DepthStencilState(CompareOp.ALWAYS_PASS, false)
                            : depth(o.getDepthStencilState(), !fill))
                    .withPolygonMode(o.getPolygonMode())
                    .withCull(!fill && o.isCull());
            for (BindGroupLayout layout : o.getBindGroupLayouts()) {
                b.withBindGroupLayout(layout);
            }
            ShaderDefines defines = o.getShaderDefines();
            for (String flag : defines.flags()) b.withShaderDefine(flag);
            // For example, "3" becomes int 3 and "0.5" becomes float 0.5. A value that is neither
            // throws out of parseFloat, and the slot is marked failed.
            for (Map.Entry<String, String> e : defines.values().entrySet()) {
                // The define map is string-valued: taken as an int where it parses, else as a float.
                try {
                    b.withShaderDefine(e.getKey(), Integer.parseInt(e.getValue()));
                } catch (NumberFormatException notInt) {
                    b.withShaderDefine(e.getKey(), Float.parseFloat(e.getValue()));
                }
            }
            // Stored only after a successful build, so a failure leaves the slot null.
            RenderPipeline p = b.build();
            PIPELINES[slot] = p;
            return p;
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error(
                    "overlay {} pipeline clone failed; falling back to the vanilla pipeline", fill ? "fill" : "line", t);
            FAILED[slot] = true;
            return null;
        }
    }

    /**
     * The occluder draw's pipeline: a filled-box clone that writes depth and no colour. Returns null,
     * once and for good, if the clone fails.
     */
    private static RenderPipeline occluderPipeline() {
        // Built at most once. After a failure it returns null for good.
        if (occluderPipeline != null || occluderFailed) return occluderPipeline;
        try {
            RenderPipeline o = RenderTypes.debugFilledBox().pipeline();
            // The default target's colour, with its write mask zeroed: depth is all there is to keep.
            ColorTargetState colour = o.getColorTargetState();
            RenderPipeline.Builder b = RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("telrario_render", "occluder"))
                    .withVertexShader(o.getVertexShader())
                    .withFragmentShader(o.getFragmentShader())
                    .withVertexBinding(0, o.getVertexFormatBinding(0))
                    .withPrimitiveTopology(o.getPrimitiveTopology())
                    .withColorTargetState(new ColorTargetState(colour.blendFunction(), colour.format(), 0))
                    .withDepthStencilState(depth(o.getDepthStencilState(), true))
                    .withPolygonMode(o.getPolygonMode())
                    .withCull(true);
            for (BindGroupLayout layout : o.getBindGroupLayouts()) {
                b.withBindGroupLayout(layout);
            }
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
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("overlay occluder pipeline clone failed; occluders are left out", t);
            occluderFailed = true;
        }
        return occluderPipeline;
    }

    /** The given depth test with the given write flag. */
    private static DepthStencilState depth(DepthStencilState depth, boolean write) {
        // Debug switch: a ghostDepth property of "always" turns the depth test and writes off.
        if ("always".equals(System.getProperty("telrario.debug.ghostDepth",
                System.getProperty("buildprint.debug.ghostDepth")))) {
            return new DepthStencilState(CompareOp.ALWAYS_PASS, false);
        }
        // The compare op is kept from the original, and only the write flag changes.
        return new DepthStencilState(depth.depthTest(), write);
    }
}
