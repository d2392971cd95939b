/*
 * Draws overlay geometry into the main render target each frame: outlined and filled boxes,
 * polylines, glow fills and pre-baked box batches. capture snapshots the camera into the static
 * frame, captureProjection adds the projection and, without a shader pack, draws glows at once;
 * drawAfterWorld or drawAfterLevel then run drawPass, which builds meshes, uploads them to GPU
 * buffers and issues render passes through cloned pipelines. capture has to run first in a frame,
 * since every later hook reads frame and returns when it is null. Per-frame buffers collect in
 * PREVIOUS and are closed at the next capture, while batch buffers live in BAKED until their batch
 * changes or disappears. Under a shader pack the pack's depth is first copied into the main depth
 * texture, so the overlay depth-tests against the shaded world.
 */
package com.telrario.common.render;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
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
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Draws the world overlay (boxes, lines, glows and box batches) around the level render, both
 * with and without a shader pack.
 */
public final class WorldOverlay261 {
    private WorldOverlay261() {
    }

    /**
     * Camera state captured for the frame, plus the projection grabbed once the level is drawn.
     */
    private static final class Captured {
        final Vec3 cam;
        final Matrix4f viewRotation;
        final Frustum frustum;
        final boolean shaders;
        /**
         * Null until captureProjection runs; drawAfterWorld and drawAfterLevel do nothing while it
         * stays null.
         */
        GpuBufferSlice projection;
        ProjectionType projectionType;
        /**
         * Set by drawAfterWorld so that drawAfterLevel doesn't draw the batches a second time in
         * the same frame.
         */
        boolean batchesDrawn;
        /**
         * True once captureProjection has drawn the glows, or found none to draw; drawGlows then
         * skips them.
         */
        boolean glowsDrawn;

        Captured(Vec3 cam, Matrix4f viewRotation, Frustum frustum, boolean shaders) {
            this.cam = cam;
            this.viewRotation = viewRotation;
            this.frustum = frustum;
            this.shaders = shaders;
        }
    }

    /**
     * The current frame's snapshot. It is null outside a captured frame, and drawAfterLevel clears
     * it, so each frame is drawn once.
     */
    private static Captured frame;
    /**
     * Keeps the post-composite target log to a single line per run.
     */
    private static boolean logged;
    /**
     * Only the first glow failure is logged; later failures set it again without logging.
     */
    private static boolean glowFailed;
    /** Set when a drawFill call fails; cleared by drawGlowsIn before its fills. */
    private static boolean fillFailed;
    /**
     * Once set, the GL depth copy is never attempted again.
     */
    private static boolean glCopyFailed;
    /** Scratch framebuffer for the shader path's depth copy; created on first use, GL only. */
    private static int copyFbo;

    /**
     * Starts a frame by freeing last frame's buffers, then snapshotting the camera. With no shader
     * pack and no batches, glows or baked batches, frame stays null and every later hook returns
     * at once; a non-empty BAKED keeps the frame alive so liveBatches can still free batches that
     * vanished. The view rotation is copied into a new matrix, so later changes to the camera
     * state don't reach it.
     */
    public static void capture(LevelFrame context) {
        frame = null;
        closePrevious();
        boolean shaders = IrisShim.shadersActive();
        if (!shaders && !WorldBoxes.anyBatch() && !WorldBoxes.anyGlow() && BAKED.isEmpty()) {
            return;
        }
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        // Without a camera position nothing can be placed, so the frame is left uncaptured.
        if (cameraState == null || cameraState.pos == null) {
            return;
        }
        frame = new Captured(cameraState.pos, new Matrix4f(cameraState.viewRotationMatrix), cameraState.cullFrustum, shaders);
    }

    /**
     * Captures the projection the frame drew with. Without a shader pack the glows are drawn here
     * right away.
     */
    public static void captureProjection() {
        Captured captured = frame;
        if (captured == null) return;
        // Holds whatever projection RenderSystem has at this call; later draws install it around
        // their own passes and restore the previous one.
        captured.projection = RenderSystem.getProjectionMatrixBuffer();
        captured.projectionType = RenderSystem.getProjectionType();
        // Without a shader pack the glows go in now, under the projection just read, so no backup
        // is needed. A false result (a failed fill) leaves glowsDrawn unset and drawGlows tries
        // again later in the frame.
        if (!captured.shaders && !captured.glowsDrawn && WorldBoxes.anyGlow()) {
            captured.glowsDrawn = drawGlowsIn(captured);
        }
    }

    /**
     * Draws the overlay after the level: the shared pass under a shader pack, or the batches if
     * {@link #drawAfterWorld} did not draw them.
     */
    public static void drawAfterLevel() {
        Captured captured = frame;
        // Cleared first so that a second call in the same frame finds nothing to draw.
        frame = null;
        if (captured == null || captured.projection == null) return;
        // Under a shader pack everything is drawn here, after the composite: post draws, boxes,
        // lines and batches. Without one, only the batches that drawAfterWorld didn't already
        // draw.
        if (captured.shaders) {
            drawPass(captured, true);
            drawGlows(captured);
        } else if (!captured.batchesDrawn) {
            drawPass(captured, false);
            drawGlows(captured);
        }
    }

    public static void keepWorldDepth() {
    }

    /** Draws the batches after the world when no shader pack is running. */
    public static void drawAfterWorld() {
        Captured captured = frame;
        if (captured != null && !captured.shaders && captured.projection != null) {
            // Marked before drawing, so drawAfterLevel skips the batches even if drawPass fails.
            captured.batchesDrawn = true;
            drawPass(captured, false);
            drawGlows(captured);
        }
    }

    private static boolean drawGlowsIn(Captured captured) {
        List<WorldBoxes.Box> glows = WorldBoxes.glowing();
        // With neither glow fills nor depth cores there is nothing to do, and true lets the caller
        // record the glows as drawn.
        if (glows.isEmpty() && WorldBoxes.glowDepths().isEmpty()) return true;
        try {
            WorldRender.Frame frame = new WorldRender.Frame(null, captured.cam, captured.viewRotation, captured.frustum);
            // Reset here so the result reflects only the two fills below; drawFill sets it when it
            // throws.
            fillFailed = false;
            // Depth-tested glow fills go first, then the on-top ones.
            drawFill(frame, glows, false);
            drawFill(frame, glows, true);
            // Glow depth is written only on this path; drawGlows never writes it.
            drawGlowDepth(frame);
            return !fillFailed;
        } catch (Throwable t) {
            if (!glowFailed) TelraRioCommon.LOGGER.error("glow draw failed", t);
            glowFailed = true;
            return false;
        }
    }

    private static void drawGlows(Captured captured) {
        if (captured.glowsDrawn) return;
        List<WorldBoxes.Box> glows = WorldBoxes.glowing();
        if (glows.isEmpty()) return;
        try {
            // Backs up the current projection and installs the captured one; the finally restores
            // it even when a fill throws.
            RenderSystem.backupProjectionMatrix();
            try {
                RenderSystem.setProjectionMatrix(captured.projection, captured.projectionType);
                // Under a shader pack the pack's depth is copied into the main depth first, so
                // glow fills test against the shaded world.
                if (captured.shaders) copyIrisDepthToMain();
                WorldRender.Frame frame = new WorldRender.Frame(null, captured.cam, captured.viewRotation, captured.frustum);
                drawFill(frame, glows, false);
                drawFill(frame, glows, true);
            } finally {
                RenderSystem.restoreProjectionMatrix();
            }
        } catch (Throwable t) {
            if (!glowFailed) TelraRioCommon.LOGGER.error("glow draw failed", t);
            glowFailed = true;
        }
    }

    /**
     * Writes depth only for the glow cores, so later overlay draws are hidden behind them.
     */
    private static void drawGlowDepth(WorldRender.Frame frame) {
        List<AABB> cores = WorldBoxes.glowDepths();
        if (cores.isEmpty()) return;
        RenderPipeline pipeline = occluderPipeline(); // clone of the fill pipeline, color writes off
        if (pipeline == null) return;
        Vec3 cam = frame.cam();
        // 1024 bytes is only the initial capacity; the builder grows as faces are added.
        ByteBufferBuilder bytes = new ByteBufferBuilder(1024);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, RenderTypes.debugFilledBox().format());
            for (AABB box : cores) {
                // Cores outside the frustum add no vertices; if none remain, build returns null
                // and no draw is issued.
                if (!visible(frame.frustum(), box)) continue;
                // Corners are made camera-relative in double before narrowing to float, which
                // keeps precision far from the world origin.
                float x0 = (float) (box.minX - cam.x);
                float y0 = (float) (box.minY - cam.y);
                float z0 = (float) (box.minZ - cam.z);
                float x1 = (float) (box.maxX - cam.x);
                float y1 = (float) (box.maxY - cam.y);
                float z1 = (float) (box.maxZ - cam.z);
                int argb = 0xFFFFFFFF; // only depth is wanted
                // Six quads, one per face, with the same corner order drawFill uses for each face.
                fillQuad(bb, x0,y0,z0, x0,y1,z0, x1,y1,z0, x1,y0,z0, argb);
                fillQuad(bb, x0,y0,z1, x1,y0,z1, x1,y1,z1, x0,y1,z1, argb);
                fillQuad(bb, x0,y0,z0, x1,y0,z0, x1,y0,z1, x0,y0,z1, argb);
                fillQuad(bb, x0,y1,z0, x0,y1,z1, x1,y1,z1, x1,y1,z0, argb);
                fillQuad(bb, x0,y0,z0, x0,y0,z1, x0,y1,z1, x0,y1,z0, argb);
                fillQuad(bb, x1,y0,z0, x1,y1,z0, x1,y1,z1, x1,y0,z1, argb);
            }
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                int count = mesh.drawState().indexCount();
                GpuBuffer buf = RenderSystem.getDevice()
                        .createBuffer(() -> "telrario glow depth", GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
                // The buffer joins PREVIOUS before drawing, so it is closed at the next capture
                // even if the draw throws.
                PREVIOUS.add(buf); // closed when the next frame is captured
                // The frame's view is the model-view because the vertices are already
                // camera-relative.
                drawWith(pipeline, buf, count, VertexFormat.Mode.QUADS, frame.view());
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
     * shared selects the full post-composite draw of post draws, boxes, lines and batches;
     * otherwise only batches are drawn. Returns early, touching no GL state, when every list is
     * empty.
     */
    private static void drawPass(Captured captured, boolean shared) {
        List<WorldRender.PostDraw> post = shared ? WorldRender.activePostDraws() : List.of();
        List<WorldBoxes.Box> boxes = shared ? WorldBoxes.visible() : List.of();
        List<WorldLines.Line> lines = shared && WorldLines.any() ? WorldLines.visible() : List.of();
        // Runs in both modes, so calling drawPass also rebakes changed batches and frees removed
        // ones.
        List<Baked> batches = liveBatches();
        if (post.isEmpty() && boxes.isEmpty() && lines.isEmpty() && batches.isEmpty()) return;

        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        if (shared && !logged) {
            logged = true;
            TelraRioCommon.LOGGER.info("drawing after the shader composite (target {}x{}, depth {})",
                    target.width, target.height,
                    target.getDepthTexture() == null ? "none" : target.getDepthTexture().getFormat());
        }

        try {
            RenderSystem.backupProjectionMatrix();
            try {
                RenderSystem.setProjectionMatrix(captured.projection, captured.projectionType);
                // Runs in both modes; it copies only when IrisShim offers a host copy or a
                // GpuTexture depth source.
                copyIrisDepthToMain();

                WorldRender.Frame frame = new WorldRender.Frame(null, captured.cam, captured.viewRotation, captured.frustum);
                // Every post draw is prepared before any of them draws. Each call's failure is
                // reported on its own, so one broken draw doesn't stop the rest.
                for (WorldRender.PostDraw draw : post) {
                    try { draw.prepare(frame); } catch (Throwable t) { WorldRender.failed("post-composite", "prepare", t); }
                }
                for (WorldRender.PostDraw draw : post) {
                    try { draw.draw(frame); } catch (Throwable t) { WorldRender.failed("post-composite", "draw", t); }
                }
                long tBatches = WorldRender.startTimer();
                // Per-frame counters, incremented by drawBatches, drawOccluders and drawClipped
                // and reported below.
                frameClippedSegments = 0; frameClipped = 0; frameDraws = 0;
                // Places every section before any slot is drawn, because drawBatches and
                // drawOccluders both read sec.place.
                placeBatches(frame, batches);
                // depth-tested fills and lines first, with the occluders before the batch lines,
                // then everything drawn on top
                drawFill(frame, boxes, false);
                drawBatches(frame, batches, true, false);
                drawLines(frame, boxes, lines, false);
                drawOccluders(frame, batches);
                drawBatches(frame, batches, false, false);
                drawFill(frame, boxes, true);
                drawBatches(frame, batches, true, true);
                drawLines(frame, boxes, lines, true);
                drawBatches(frame, batches, false, true);
                // Reported only when startTimer returned a non-zero start and there were batches
                // to draw.
                if (tBatches != 0L && !batches.isEmpty()) {
                    WorldRender.time("render.batch.draw", tBatches);
                    WorldRender.gauge("batch.draws", frameDraws);
                    WorldRender.gauge("batch.clipped", frameClipped);
                    WorldRender.gauge("batch.clippedSegments", frameClippedSegments);
                }
            } finally {
                RenderSystem.restoreProjectionMatrix();
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error(shared ? "post-shader draw failed" : "box batch draw failed", t);
        }
    }

    private static void copyIrisDepthToMain() {
        // When the host performs the depth copy itself, delegate to it and skip the GL copy.
        if (IrisShim.hostDraws()) {
            IrisShim.hostDepthToMain();
            return;
        }
        Object tex = IrisShim.irisDepthBeforeTranslucents();
        if (!(tex instanceof GpuTexture src) || glCopyFailed) return;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        GpuTexture dst = main.getDepthTexture();
        if (dst == null) return;
        // Copies only the overlapping area. For example, a 1920x1080 source into a 1280x720 target
        // copies 1280x720 pixels.
        int w = Math.min(src.getWidth(0), dst.getWidth(0));
        int h = Math.min(src.getHeight(0), dst.getHeight(0));
        glCopyDepth(src, dst, w, h);
    }

    /**
     * Copies the shader pack's depth into the main depth texture through a scratch read
     * framebuffer and glCopyTexSubImage2D, restoring the previous bindings afterwards.
     *
     * @return whether the copy happened
     */
    private static boolean glCopyDepth(Object src, Object dst, int w, int h) {
        try {
            int from = glId(src);
            int to = glId(dst);
            // The scratch framebuffer is generated once and reused on every later copy.
            if (copyFbo == 0) copyFbo = GL30.glGenFramebuffers();
            // The current read framebuffer and 2D texture bindings are saved, so that the copy can
            // put them back.
            int readBefore = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int texBefore = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            // A format name containing STENCIL means packed depth-stencil, which is attached as
            // depth-stencil rather than as depth alone.
            boolean stencil = ((GpuTexture) src).getFormat().name().contains("STENCIL");
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copyFbo);
            GlStateManager._glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER,
                    stencil ? GL30.GL_DEPTH_STENCIL_ATTACHMENT : GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, from, 0);
            // glCopyTexSubImage2D writes into the texture bound to GL_TEXTURE_2D, so the target is
            // bound first.
            GlStateManager._bindTexture(to);
            // Level 0, written at offset (0,0) and read from (0,0) of the read framebuffer, w by h
            // pixels.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);
            GlStateManager._bindTexture(texBefore);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readBefore);
            return true;
        } catch (Throwable t) {
            // Warned once; glCopyFailed then blocks every later attempt.
            if (!glCopyFailed) {
                TelraRioCommon.LOGGER.warn("Couldn't copy the shader pack's depth (OpenGL only); "
                        + "the draw after its composite tests against the main depth", t);
            }
            glCopyFailed = true;
            return false;
        }
    }

    /** The texture's GL id, read through an accessor found by name. */
    private static int glId(Object texture) throws Exception {
        // Tries each accessor name in order and returns the first one found. getMethod only finds
        // public methods, inherited ones included.
        for (String name : new String[]{"iris$getGlId", "glId"}) {
            try {
                Method accessor = texture.getClass().getMethod(name);
                accessor.setAccessible(true);
                return (Integer) accessor.invoke(texture);
            } catch (NoSuchMethodException ignored) {
            }
        }
        // Neither name exists, so the caller's catch treats the copy as failed.
        throw new NoSuchMethodException(texture.getClass().getName() + " has no GL id accessor");
    }

    /**
     * GPU buffers drawn this frame, closed when the next frame is captured.
     */
    private static final List<GpuBuffer> PREVIOUS = new ArrayList<>();

    /** Face bits of {@code WorldBoxes.Box.faces()}. */
    private static final int DOWN = 1, UP = 2, NORTH = 4, SOUTH = 8, WEST = 16, EAST = 32;
    /** View-space distance of the plane lines are clipped against. */
    private static final float NEAR = 0.06f;

    /**
     * Each close is attempted even if an earlier one throws, and the list is then emptied.
     */
    private static void closePrevious() {
        for (GpuBuffer b : PREVIOUS) try { b.close(); } catch (Exception ignored) {}
        PREVIOUS.clear();
    }

    /**
     * Builds one LINES mesh from the box outlines and line segments whose onTop matches, then
     * draws it with that layer's line pipeline. Boxes whose outline alpha is zero are skipped; for
     * example, argb 0x00FF0000 gives argb >>> 24 == 0.
     */
    private static void drawLines(WorldRender.Frame frame, List<WorldBoxes.Box> boxes, List<WorldLines.Line> lines, boolean onTop) {
        Vec3 cam = frame.cam();
        Matrix4f view = frame.view();
        VertexFormat fmt = RenderTypes.lines().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, VertexFormat.Mode.LINES, fmt);
            for (WorldBoxes.Box box : boxes) {
                int argb = box.outlineArgb();
                if (box.onTop() != onTop || argb >>> 24 == 0) continue;
                if (!visible(frame.frustum(), box.box())) continue;
                AABB a = box.box();
                float x0 = (float) (a.minX - cam.x);
                float y0 = (float) (a.minY - cam.y);
                float z0 = (float) (a.minZ - cam.z);
                float x1 = (float) (a.maxX - cam.x);
                float y1 = (float) (a.maxY - cam.y);
                float z1 = (float) (a.maxZ - cam.z);
                float width = box.width();
                // faces holds the DOWN to EAST bits. For example, faces == UP (2) passes only the
                // four edges whose test includes UP, which are the y1 edges.
                int faces = box.faces();
                // an edge is drawn when either face it borders is shown
                if ((faces & (DOWN | NORTH)) != 0) line(bb, view, x0,y0,z0, x1,y0,z0, argb, width);
                if ((faces & (UP   | NORTH)) != 0) line(bb, view, x0,y1,z0, x1,y1,z0, argb, width);
                if ((faces & (DOWN | SOUTH)) != 0) line(bb, view, x0,y0,z1, x1,y0,z1, argb, width);
                if ((faces & (UP   | SOUTH)) != 0) line(bb, view, x0,y1,z1, x1,y1,z1, argb, width);
                if ((faces & (NORTH| WEST)) != 0) line(bb, view, x0,y0,z0, x0,y1,z0, argb, width);
                if ((faces & (NORTH| EAST)) != 0) line(bb, view, x1,y0,z0, x1,y1,z0, argb, width);
                if ((faces & (SOUTH| WEST)) != 0) line(bb, view, x0,y0,z1, x0,y1,z1, argb, width);
                if ((faces & (SOUTH| EAST)) != 0) line(bb, view, x1,y0,z1, x1,y1,z1, argb, width);
                if ((faces & (DOWN | WEST)) != 0) line(bb, view, x0,y0,z0, x0,y0,z1, argb, width);
                if ((faces & (DOWN | EAST)) != 0) line(bb, view, x1,y0,z0, x1,y0,z1, argb, width);
                if ((faces & (UP   | WEST)) != 0) line(bb, view, x0,y1,z0, x0,y1,z1, argb, width);
                if ((faces & (UP   | EAST)) != 0) line(bb, view, x1,y1,z0, x1,y1,z1, argb, width);
            }
            for (WorldLines.Line lineSpec : lines) {
                if (lineSpec.onTop() != onTop) continue;
                // forEachSegment yields world-space points; they are shifted camera-relative here
                // and near-clipped like the box edges.
                WorldLines.forEachSegment(lineSpec, (from, to) -> line(bb, view,
                        (float) (from.x - cam.x), (float) (from.y - cam.y), (float) (from.z - cam.z),
                        (float) (to.x - cam.x), (float) (to.y - cam.y), (float) (to.z - cam.z),
                        lineSpec.argb(), lineSpec.width()));
            }
            MeshData mesh = bb.build();
            // build returns null when nothing was added, so an empty layer issues no draw.
            if (mesh == null) return;
            try {
                // draw returns the uploaded buffer, which goes into PREVIOUS to be closed at the
                // next capture.
                PREVIOUS.add(draw(mesh, RenderTypes.lines(), false, onTop, frame, "telrario overlay lines"));
            } finally {
                mesh.close();
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("post-shader line draw failed", t);
        } finally {
            bytes.close();
        }
    }

    /**
     * Builds one QUADS mesh of the shown faces of each box in the onTop layer with non-zero fill
     * alpha, and draws it with the fill pipeline. Any failure is logged and flagged in fillFailed
     * rather than thrown.
     */
    private static void drawFill(WorldRender.Frame frame, List<WorldBoxes.Box> boxes, boolean onTop) {
        Vec3 cam = frame.cam();
        VertexFormat fmt = RenderTypes.debugFilledBox().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, fmt);
            for (WorldBoxes.Box box : boxes) {
                int argb = box.fillArgb();
                if (box.onTop() != onTop || argb >>> 24 == 0) continue;
                if (!visible(frame.frustum(), box.box())) continue;
                AABB a = box.box();
                float x0 = (float) (a.minX - cam.x);
                float y0 = (float) (a.minY - cam.y);
                float z0 = (float) (a.minZ - cam.z);
                float x1 = (float) (a.maxX - cam.x);
                float y1 = (float) (a.maxY - cam.y);
                float z1 = (float) (a.maxZ - cam.z);
                int faces = box.faces();
                // A face adds one quad only if its bit is set; for example, faces == DOWN | UP (3)
                // gives two quads.
                if ((faces & NORTH) != 0) fillQuad(bb, x0,y0,z0, x0,y1,z0, x1,y1,z0, x1,y0,z0, argb);
                if ((faces & SOUTH) != 0) fillQuad(bb, x0,y0,z1, x1,y0,z1, x1,y1,z1, x0,y1,z1, argb);
                if ((faces & DOWN)  != 0) fillQuad(bb, x0,y0,z0, x1,y0,z0, x1,y0,z1, x0,y0,z1, argb);
                if ((faces & UP)    != 0) fillQuad(bb, x0,y1,z0, x0,y1,z1, x1,y1,z1, x1,y1,z0, argb);
                if ((faces & WEST)  != 0) fillQuad(bb, x0,y0,z0, x0,y0,z1, x0,y1,z1, x0,y1,z0, argb);
                if ((faces & EAST)  != 0) fillQuad(bb, x1,y0,z0, x1,y1,z0, x1,y1,z1, x1,y0,z1, argb);
            }
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                PREVIOUS.add(draw(mesh, RenderTypes.debugFilledBox(), true, onTop, frame, "telrario overlay fill"));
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

    /**
     * Uploads the mesh's vertices to a new GPU buffer, draws it and returns the buffer; after
     * success the caller is responsible for closing it.
     */
    private static GpuBuffer draw(MeshData mesh, RenderType type, boolean fill, boolean onTop, WorldRender.Frame frame, String label) {
        MeshData.DrawState drawState = mesh.drawState();
        int count = drawState.indexCount();
        GpuBuffer buf = RenderSystem.getDevice()
                .createBuffer(() -> label, GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
        try {
            drawBuffer(buf, count, drawState.mode(), type, fill, onTop, frame.view());
        } catch (Throwable t) {
            // Closed at the next capture, like a buffer that drew.
            PREVIOUS.add(buf);
            throw t;
        }
        return buf;
    }

    /**
     * Uses the cloned pipeline for this fill/onTop pair. When that clone failed it is null, and
     * the render type's own pipeline draws instead, without the on-top depth settings.
     */
    private static void drawBuffer(GpuBuffer buf, int count, VertexFormat.Mode mode, RenderType type, boolean fill, boolean onTop, Matrix4f modelView) {
        RenderPipeline pipeline = pipeline(fill, onTop);
        drawWith(pipeline != null ? pipeline : type.pipeline(), buf, count, mode, modelView);
    }

    /**
     * Issues one indexed draw into the main target. The indices come from the shared sequential
     * buffer for the mode, sized to count, so the vertex buffer carries no indices of its own.
     */
    private static void drawWith(RenderPipeline pipeline, GpuBuffer buf, int count, VertexFormat.Mode mode, Matrix4f modelView) {
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(mode);
        // The transform uniform carries modelView, a white colour modulator, a zero model offset
        // and an identity texture matrix.
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                modelView, new Vector4f(1f, 1f, 1f, 1f), new Vector3f(), new Matrix4f());
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        // output overrides take precedence over the main target's own views
        GpuTextureView colour = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        // Depth is attached only when the main target uses depth.
        GpuTextureView depth = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
                : null;
        // No clear colour or depth is given, so the pass draws over what is already in the target.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "telrario overlay", colour, OptionalInt.empty(), depth, OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setVertexBuffer(0, buf);
            pass.setIndexBuffer(indices.getBuffer(count), indices.type());
            pass.drawIndexed(0, 0, count, 1);
        }
    }

    private static boolean visible(Frustum frustum, AABB box) {
        // A null frustum counts every box as visible.
        return frustum == null || frustum.isVisible(box);
    }

    /**
     * Adds four corners in the given order, all with one colour; in QUADS mode each group of four
     * forms one quad.
     */
    private static void fillQuad(VertexConsumer vc,
                                 float ax, float ay, float az, float bx, float by, float bz,
                                 float cx, float cy, float cz, float dx, float dy, float dz, int argb) {
        vc.addVertex(ax, ay, az).setColor(argb);
        vc.addVertex(bx, by, bz).setColor(argb);
        vc.addVertex(cx, cy, cz).setColor(argb);
        vc.addVertex(dx, dy, dz).setColor(argb);
    }

    /**
     * Keeps only the part of the segment in front of the near plane at view z = -NEAR. For
     * example, za = -1 and zb = 1: a is in and b isn't, t = (-0.06 + 1) / 2 = 0.47, and b moves to
     * a + 0.47(b - a), whose view z is -0.06.
     */
    private static void line(VertexConsumer vc, Matrix4f view,
                             float ax, float ay, float az, float bx, float by, float bz, int argb, float width) {
        // view-space z of each end; the segment is clipped against the near plane
        float za = view.m02() * ax + view.m12() * ay + view.m22() * az + view.m32();
        float zb = view.m02() * bx + view.m12() * by + view.m22() * bz + view.m32();
        // View space looks down -z, so a point is in front of the plane when its z is below -NEAR.
        boolean aIn = za < -NEAR;
        boolean bIn = zb < -NEAR;
        // Both ends are at or behind the plane, so nothing is drawn.
        if (!aIn && !bIn) return;
        // Exactly one end is in front, so the ends lie on opposite sides and zb - za can't be
        // zero.
        if (!aIn || !bIn) {
            float t = (-NEAR - za) / (zb - za);
            float cx = ax + (bx - ax) * t;
            float cy = ay + (by - ay) * t;
            float cz = az + (bz - az) * t;
            if (aIn) { bx = cx; by = cy; bz = cz; } else { ax = cx; ay = cy; az = cz; }
        }
        line(vc, ax, ay, az, bx, by, bz, argb, width);
    }

    /**
     * Writes a two-vertex line whose normal is the unit direction from a to b. A zero-length
     * segment keeps a zero normal instead of dividing by zero.
     */
    private static void line(VertexConsumer vc, float ax, float ay, float az, float bx, float by, float bz, int argb, float width) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > 0f) {
            dx /= len;
            dy /= len;
            dz /= len;
        }
        vc.addVertex(ax, ay, az).setColor(argb).setNormal(dx, dy, dz).setLineWidth(width);
        vc.addVertex(bx, by, bz).setColor(argb).setNormal(dx, dy, dz).setLineWidth(width);
    }

    // ---- batched boxes --------------------------------------------------------------------

    /** One batch baked into section meshes, tagged with the batch version it was baked from. */
    private static final class Baked {
        /**
         * Compared with the live batch's version; a mismatch triggers a rebake.
         */
        final long version;
        /**
         * Left empty after a failed bake, which keeps the batch out of liveBatches' result.
         */
        final List<Sec> sections = new ArrayList<>();

        Baked(long version) {
            this.version = version;
        }
    }

    /** One section's GPU buffers: slots 0-3 by {@link #slot}, slot 4 the occluders. */
    private static final class Sec {
        final BoxBatchGeometry.Section section;
        /**
         * A slot stays null when the section has nothing for it or its mesh came out empty; counts
         * holds each slot's index count.
         */
        final GpuBuffer[] buffers = new GpuBuffer[5];
        final int[] counts = new int[5];
        /**
         * Recomputed every drawn frame by placeBatches; stays SKIP until then.
         */
        BoxBatchGeometry.Place place = BoxBatchGeometry.Place.SKIP;

        Sec(BoxBatchGeometry.Section section) {
            this.section = section;
        }
    }

    /**
     * Baked batches, kept across frames under the keys WorldBoxes.batches uses.
     */
    private static final Map<String, Baked> BAKED = new HashMap<>();
    /**
     * Reset in drawPass each frame and reported there as gauges.
     */
    private static int frameDraws;
    private static int frameClipped;
    private static int frameClippedSegments;
    private static final int OCCLUDER = 4;

    /**
     * Syncs BAKED with WorldBoxes.batches: entries whose key is gone are freed and removed, and
     * missing or out-of-date ones are rebaked. The result lists the baked, unmuted batches that
     * have sections. Muted batches stay baked, so unmuting them needs no rebake.
     */
    private static List<Baked> liveBatches() {
        if (!WorldBoxes.anyBatch() && BAKED.isEmpty()) return List.of();
        // Filled by WorldBoxes.batches; a TRUE value mutes that key.
        Map<String, Boolean> muted = new HashMap<>();
        Map<String, WorldBoxes.Batch> now = WorldBoxes.batches(muted);
        BAKED.entrySet().removeIf(entry -> {
            if (now.containsKey(entry.getKey())) return false;
            free(entry.getValue());
            return true;
        });
        List<Baked> out = new ArrayList<>();
        for (Map.Entry<String, WorldBoxes.Batch> e : now.entrySet()) {
            Baked baked = BAKED.get(e.getKey());
            if (baked == null || baked.version != e.getValue().version()) {
                if (baked != null) free(baked);
                long t = WorldRender.startTimer();
                baked = bake(e.getValue());
                WorldRender.time("render.batch.bake", t);
                BAKED.put(e.getKey(), baked);
            }
            if (Boolean.TRUE.equals(muted.get(e.getKey()))) continue;
            if (!baked.sections.isEmpty()) out.add(baked);
        }
        return out;
    }

    /**
     * Splits the batch into sections and uploads up to four slot meshes per section, plus an
     * occluder mesh. In a slot number bit 0 means fill and bit 1 means onTop, so slot 1 is
     * depth-tested fill and slot 2 is on-top lines.
     */
    private static Baked bake(WorldBoxes.Batch batch) {
        Baked out = new Baked(batch.version());
        try {
            for (BoxBatchGeometry.Section section : BoxBatchGeometry.split(batch)) {
                Sec sec = new Sec(section);
                out.sections.add(sec);
                for (int slot = 0; slot < 4; slot++) {
                    boolean fill = (slot & 1) != 0;
                    boolean onTop = slot >= 2;
                    if (!section.has(fill, onTop)) continue;
                    // Lines are emitted against the section origin passed here, which is why
                    // drawBatches translates the view by origin minus camera.
                    upload(sec, slot, fill, vc -> {
                        if (fill) BoxBatchGeometry.fill(vc, section, onTop);
                        else BoxBatchGeometry.lines(vc, section, onTop, section.ox, section.oy, section.oz, null);
                    });
                }
                if (!section.occluders.isEmpty()) {
                    upload(sec, OCCLUDER, true, vc -> BoxBatchGeometry.occluders(vc, section));
                }
            }
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("baking a box batch failed", t);
            // On any failure, every buffer made so far is freed and the sections are cleared. The
            // empty Baked still holds the version, so it isn't baked again until the batch
            // changes.
            free(out);
            out.sections.clear();
        }
        return out;
    }

    /** Builds one slot's mesh and uploads it to its own GPU buffer, kept until the batch changes. */
    private static void upload(Sec sec, int slot, boolean fill, Consumer<VertexConsumer> emit) {
        VertexFormat fmt = fill ? RenderTypes.debugFilledBox().format() : RenderTypes.lines().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes,
                    fill ? VertexFormat.Mode.QUADS : VertexFormat.Mode.LINES, fmt);
            emit.accept(bb);
            MeshData mesh = bb.build();
            // An empty mesh leaves the slot's buffer null, and drawing then skips that slot.
            if (mesh == null) return;
            try {
                sec.counts[slot] = mesh.drawState().indexCount();
                sec.buffers[slot] = RenderSystem.getDevice()
                        .createBuffer(() -> "telrario batch", GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
            } finally {
                mesh.close();
            }
        } finally {
            bytes.close();
        }
    }

    /**
     * Closes every slot's buffer, ignoring close failures, and nulls it so a second free does
     * nothing.
     */
    private static void free(Baked baked) {
        for (Sec sec : baked.sections) {
            for (int i = 0; i < sec.buffers.length; i++) {
                if (sec.buffers[i] != null) try { sec.buffers[i].close(); } catch (Exception ignored) {}
                sec.buffers[i] = null;
            }
        }
    }

    private static void placeBatches(WorldRender.Frame frame, List<Baked> batches) {
        if (batches.isEmpty()) return;
        Matrix4f view = frame.view();
        for (Baked baked : batches) {
            for (Sec sec : baked.sections) {
                // place sets whether a section draws from its baked buffers, has its lines rebuilt
                // each frame (CLIPPED), or is skipped (SKIP).
                sec.place = BoxBatchGeometry.place(sec.section, frame.cam(), view, frame.frustum());
            }
        }
    }

    /**
     * Draws one slot of every placed section. Line slots of CLIPPED sections are rebuilt by
     * drawClipped; fills and other sections reuse the baked buffer under a view moved to the
     * section origin. A failure in one section is reported, and the remaining sections still draw.
     */
    private static void drawBatches(WorldRender.Frame frame, List<Baked> batches, boolean fill, boolean onTop) {
        if (batches.isEmpty()) return;
        int slot = slot(fill, onTop);
        Vec3 cam = frame.cam();
        Matrix4f view = frame.view();
        for (Baked baked : batches) {
            for (Sec sec : baked.sections) {
                if (sec.place == BoxBatchGeometry.Place.SKIP) continue;
                try {
                    if (!fill && sec.place == BoxBatchGeometry.Place.CLIPPED) {
                        if (sec.buffers[slot] != null) drawClipped(frame, sec, onTop);
                        continue;
                    }
                    if (sec.buffers[slot] == null) continue;
                    // For example, origin (100, 64, -20) with the camera at (98.5, 70, -20)
                    // translates by (1.5, -6, 0).
                    Matrix4f mv = new Matrix4f(view).translate(
                            (float) (sec.section.ox - cam.x),
                            (float) (sec.section.oy - cam.y),
                            (float) (sec.section.oz - cam.z));
                    frameDraws++;
                    drawBuffer(sec.buffers[slot], sec.counts[slot],
                            fill ? VertexFormat.Mode.QUADS : VertexFormat.Mode.LINES,
                            fill ? RenderTypes.debugFilledBox() : RenderTypes.lines(),
                            fill, onTop, mv);
                } catch (Throwable t) {
                    WorldRender.failed("box batch", "draw", t);
                }
            }
        }
    }

    /**
     * Writes depth for each placed section's occluder mesh. The pipeline is fetched only once a
     * section needs it; if it can't be built, every occluder is skipped for this call.
     */
    private static void drawOccluders(WorldRender.Frame frame, List<Baked> batches) {
        if (batches.isEmpty()) return;
        RenderPipeline pipeline = null;
        Vec3 cam = frame.cam();
        Matrix4f view = frame.view();
        for (Baked baked : batches) {
            for (Sec sec : baked.sections) {
                if (sec.place == BoxBatchGeometry.Place.SKIP || sec.buffers[OCCLUDER] == null) continue;
                if (pipeline == null && (pipeline = occluderPipeline()) == null) return;
                int count = sec.counts[OCCLUDER];
                frameDraws++;
                try {
                    Matrix4f mv = new Matrix4f(view).translate(
                            (float) (sec.section.ox - cam.x),
                            (float) (sec.section.oy - cam.y),
                            (float) (sec.section.oz - cam.z));
                    drawWith(pipeline, sec.buffers[OCCLUDER], count, VertexFormat.Mode.QUADS, mv);
                } catch (Throwable t) {
                    WorldRender.failed("box batch", "occluders", t);
                }
            }
        }
    }

    /**
     * Rebuilds the section's lines around the camera position, passing the view and frustum for
     * clipping, and draws them from a per-frame buffer kept in PREVIOUS. written is the segment
     * count the builder returns.
     */
    private static void drawClipped(WorldRender.Frame frame, Sec sec, boolean onTop) {
        Vec3 cam = frame.cam();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, VertexFormat.Mode.LINES, RenderTypes.lines().format());
            int written = BoxBatchGeometry.lines(bb, sec.section, onTop, cam.x, cam.y, cam.z,
                    frame.view(), frame.frustum());
            frameClipped++;
            frameClippedSegments += written;
            frameDraws++;
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                PREVIOUS.add(draw(mesh, RenderTypes.lines(), false, onTop, frame, "telrario batch lines"));
            } finally {
                mesh.close();
            }
        } finally {
            bytes.close();
        }
    }

    // ---- pipeline clone -------------------------------------------------------------------

    /** Cloned fill/line pipelines, indexed by {@link #slot}. */
    private static final RenderPipeline[] PIPELINES = new RenderPipeline[4];
    /**
     * Set when a slot's clone fails, so the clone isn't retried and the render type's own pipeline
     * is used.
     */
    private static final boolean[] FAILED = new boolean[4];
    /** The occluder pipeline: fill shaders, no color writes. */
    private static RenderPipeline occluderPipeline;
    /**
     * Set when the occluder clone fails, so the clone isn't retried.
     */
    private static boolean occluderFailed;

    /**
     * slot(false,false)=0 is lines, slot(true,false)=1 is fill, slot(false,true)=2 is lines on
     * top, and slot(true,true)=3 is fill on top.
     */
    private static int slot(boolean fill, boolean onTop) {
        return (fill ? 1 : 0) + (onTop ? 2 : 0);
    }

    /**
     * Builds and caches one slot's pipeline from the render type's own pipeline. On-top pipelines
     * always pass depth and never write it; depth-tested fills keep the base test without writing,
     * and depth-tested lines write depth. After a failure it returns null.
     */
    private static RenderPipeline pipeline(boolean fill, boolean onTop) {
        int slot = slot(fill, onTop);
        if (PIPELINES[slot] != null || FAILED[slot]) return PIPELINES[slot];
        try {
            RenderPipeline base = fill
                    ? RenderTypes.debugFilledBox().pipeline()
                    : RenderTypes.lines().pipeline();
            RenderPipeline.Builder builder = RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("telrario_render",
                            (fill ? "fill" : "lines") + (onTop ? "_on_top" : "")))
                    .withVertexShader(base.getVertexShader())
                    .withFragmentShader(base.getFragmentShader())
                    .withVertexFormat(base.getVertexFormat(), base.getVertexFormatMode())
                    .withColorTargetState(fill ? base.getColorTargetState() : RenderPipelines.LINES_TRANSLUCENT.getColorTargetState())
                    .withDepthStencilState(onTop
                            ? new DepthStencilState(CompareOp.ALWAYS_PASS, false)
                            : depth(base.getDepthStencilState(), !fill))
                    .withPolygonMode(base.getPolygonMode())
                    .withCull(!fill && base.isCull());
            copyBindings(base, builder);
            ShaderDefines defines = base.getShaderDefines();
            // Defines are copied: flags as they are, values as int when they parse as one,
            // otherwise as float. For example, "4" becomes 4 and "0.5" becomes 0.5f; a value that
            // parses as neither throws and fails the clone.
            for (String flag : defines.flags()) builder.withShaderDefine(flag);
            for (Map.Entry<String, String> e : defines.values().entrySet()) {
                try {
                    builder.withShaderDefine(e.getKey(), Integer.parseInt(e.getValue()));
                } catch (NumberFormatException notInt) {
                    builder.withShaderDefine(e.getKey(), Float.parseFloat(e.getValue()));
                }
            }
            PIPELINES[slot] = builder.build();
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("overlay {} pipeline clone failed; falling back to the vanilla pipeline",
                    fill ? "fill" : "line", t);
            FAILED[slot] = true;
        }
        return PIPELINES[slot];
    }

    /**
     * The same clone as the fill pipeline, but its colour target has a write mask of 0, depth is
     * written under the base test, and back faces are culled.
     */
    private static RenderPipeline occluderPipeline() {
        if (occluderPipeline != null || occluderFailed) return occluderPipeline;
        try {
            RenderPipeline base = RenderTypes.debugFilledBox().pipeline();
            ColorTargetState colour = base.getColorTargetState();
            RenderPipeline.Builder builder = RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("telrario_render", "occluder"))
                    .withVertexShader(base.getVertexShader())
                    .withFragmentShader(base.getFragmentShader())
                    .withVertexFormat(base.getVertexFormat(), base.getVertexFormatMode())
                    .withColorTargetState(new ColorTargetState(colour.blendFunction(), 0))
                    .withDepthStencilState(depth(base.getDepthStencilState(), true))
                    .withPolygonMode(base.getPolygonMode())
                    .withCull(true);
            copyBindings(base, builder);
            ShaderDefines defines = base.getShaderDefines();
            for (String flag : defines.flags()) builder.withShaderDefine(flag);
            for (Map.Entry<String, String> e : defines.values().entrySet()) {
                try {
                    builder.withShaderDefine(e.getKey(), Integer.parseInt(e.getValue()));
                } catch (NumberFormatException notInt) {
                    builder.withShaderDefine(e.getKey(), Float.parseFloat(e.getValue()));
                }
            }
            occluderPipeline = builder.build();
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("overlay occluder pipeline clone failed; occluders are left out", t);
            occluderFailed = true;
        }
        return occluderPipeline;
    }

    /** Copies base's samplers and uniforms, 26.1's pipeline bindings; the ghost renderer's 26.1 clones use it too. */
    public static void copyBindings(RenderPipeline base, RenderPipeline.Builder builder) {
        for (String sampler : base.getSamplers()) builder.withSampler(sampler);
        // A uniform with a texture format is declared again with that format; the rest by name and
        // type only.
        for (RenderPipeline.UniformDescription uniform : base.getUniforms()) {
            if (uniform.textureFormat() != null) {
                builder.withUniform(uniform.name(), uniform.type(), uniform.textureFormat());
            } else {
                builder.withUniform(uniform.name(), uniform.type());
            }
        }
    }

    /**
     * Keeps the base depth test and chooses whether to write; a null base means
     * DepthStencilState.DEFAULT. The first property wins, and the second is read only when the
     * first is unset; "always" turns off both the test and the write.
     */
    private static DepthStencilState depth(DepthStencilState depth, boolean write) {
        if (depth == null) depth = DepthStencilState.DEFAULT;
        // debug switch: draw without depth testing
        if ("always".equals(System.getProperty("telrario.debug.ghostDepth",
                System.getProperty("buildprint.debug.ghostDepth")))) {
            return new DepthStencilState(CompareOp.ALWAYS_PASS, false);
        }
        return new DepthStencilState(depth.depthTest(), write);
    }
}
