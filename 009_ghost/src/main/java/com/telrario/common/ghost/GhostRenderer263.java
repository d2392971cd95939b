/*
 * Draws blueprint ghosts in the world and in editor previews. Each frame, render collects the
 * owned ghost sources and keeps one Mesh per source id. It queues 16³ section bakes on a
 * background pipeline, installs finished bakes and uploads their vertex layers into paged GPU
 * stores. Sections not yet on the GPU are emitted through the submit collector from their CPU quad
 * lists. gpuRender and drawAfterComposite then draw the uploaded pages through an open render pass
 * with cloned pipelines, sorting cutout and translucent geometry far to near, either per section
 * on the render thread or merged per page on one sorter thread. Both draw entry points read the
 * Ghosts.frame and worldFog that render sets, so render runs first in a frame, while previews bake
 * on the calling thread into a small LRU and are emitted through a caller-given view matrix.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.render.LevelFrame;
import com.telrario.common.render.compat.IrisShim;
import com.telrario.common.render.compat.RenderPasses;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

/**
 * All state is static and shared between the world path and the preview path; the only maps in
 * this class filled from bake workers are the concurrent quad and fluid-look caches.
 */
public final class GhostRenderer263 {

    /**
     * Light coordinates given to every ghost vertex on both the submit and the baked path, instead
     * of a value read from the world.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Base count of section bakes queued per frame; render multiplies it by BakeBudget.scale(), so
     * a scale of 0.5 allows 32.
     */
    private static final int BUILD_SECTIONS_PER_FRAME = 64;
    /**
     * Base upload time per frame, 2 ms, also multiplied by the budget scale before use.
     */
    private static final long UPLOAD_BUDGET_NANOS = 2_000_000;
    /**
     * Size of one GPU vertex page given to each SectionStore: 8 << 20 is 8,388,608 bytes.
     */
    private static final long PAGE_BYTES = 8L << 20;
    /**
     * Quad count handed to DrawRuns.runs together with the skippable state when page ranges are
     * grouped into draw runs.
     */
    private static final int MIN_SKIP_QUADS = 16384;
    /**
     * Sections within 48 blocks (2304 squared) get an exact per-section distance sort; farther
     * sorted sections use octant orders or the merged page sort.
     */
    private static final double NEAR_SORT_DIST_SQ = 48.0 * 48.0;
    /**
     * Per-draw counters, zeroed at the start of drawMeshes and reported as gauges only when
     * profiling is on.
     */
    private static int statRuns, statFar, statNear, statFarSorted, statMerged, statSortBuilds, statVisible;

    /** Sort key marking an exact distance order (octant keys are 0..7). */
    private static final int SORT_EXACT = 8;
    /**
     * Upper bound on far sorted sections that take part in exact sorting each draw; farExactCut
     * turns it into a distance cut.
     */
    private static final int FAR_EXACT_MAX = 1024;
    /**
     * The squared distance from farExactCut for the current draw; collectSorted treats sections up
     * to the larger of this and NEAR_SORT_DIST_SQ as sorted candidates.
     */
    private static double farExactDistSq;
    /**
     * Squared distances of visible far sections that have a cutout or translucent range, gathered
     * in drawMeshes; the array doubles when full and farExactCut reorders it in place.
     */
    private static double[] farDist = new double[1024];
    /**
     * Number of valid entries in farDist for the current draw.
     */
    private static int farCount;

    /** The blueprints drawn this frame, in far-to-near order. */
    private static final List<Ghosts.Owned> FRAME_DRAW = new ArrayList<>();

    /**
     * One fluid look per fluid type, filled from bake workers through computeIfAbsent and cleared
     * on resource reload.
     */
    private static final Map<Fluid, FluidLooks.Look> FLUID_LOOKS = new ConcurrentHashMap<>();

    private static final boolean GPU_CACHE = true;
    /**
     * Checked by both GPU draw entry points before any other work.
     */
    private static final boolean gpuOn = true;
    /** Vertex format captured at first upload; anything else forces one rebuild. */
    private static VertexFormat bakedFormat;
    /**
     * Set by writeBaked when a bake arrives in a different vertex format; the next render closes
     * every mesh and both pipeline maps, then adopts it as bakedFormat so all geometry is rebaked
     * in one format.
     */
    private static VertexFormat pendingFormat;
    /**
     * Base number of section uploads per frame, scaled like the other budgets.
     */
    private static final int UPLOADS_PER_FRAME = 128;
    /**
     * Base cap on sections baked but not uploaded plus bakes in flight, summed over all meshes; no
     * more bakes are queued once it is reached.
     */
    private static final int MAX_AWAITING_UPLOAD = 128;

    /**
     * Cap on quads emitted through the submit path per frame; the section that would pass it and
     * every section after it are left out.
     */
    private static final int MAX_SUBMIT_QUADS = 100_000;
    /**
     * The cutout-leaves option seen last frame; a change closes every mesh so all sections rebake
     * under the new option.
     */
    private static boolean lastFancyLeaves = true;
    /**
     * The shader fog current during render, reapplied for the GPU draws and then swapped back for
     * the fog that was current at draw time.
     */
    private static GpuBufferSlice worldFog;

    /**
     * Per-thread random source for model part selection, since bakeQuads can run on several bake
     * workers at once.
     */
    private static final ThreadLocal<RandomSource> RANDOMS = ThreadLocal.withInitial(RandomSource::create);
    /**
     * Bake pool with the default thread count and a second argument of max(32, threads × 16), so 4
     * threads give 64; Section::closeBaked is handed to the pipeline as well.
     */
    private static final BakePipeline<Section> PIPELINE = new BakePipeline<>(
            BakePipeline.defaultThreads(),
            Math.max(32, BakePipeline.defaultThreads() * 16),
            Section::closeBaked);
    /**
     * Block state to its quads, bucketed by face direction with unculled quads at index 6;
     * replaced wholesale on reload, and quadsForState reads the volatile field once so it works on
     * a single map.
     */
    private static volatile Map<BlockState, BakedQuad[][]> STATE_QUADS_CACHE = new ConcurrentHashMap<>();
    /**
     * The model set the quad cache was filled from; dropIfModelsChanged compares it by identity.
     */
    private static volatile BlockStateModelSet bakedModels;
    /**
     * Live meshes keyed by ghost source id.
     */
    private static final Map<String, Mesh> MESHES = new ConcurrentHashMap<>();

    /** Floor of the draw distance under detail scaling. */
    private static final int GHOST_MIN_DIST = 48;

    /** The build render distance: the config's distance, or one chunk past the world's render distance, scaled by the detail setting. */
    private static int ghostMaxDist(Minecraft mc) {
        // A positive configured distance is used as is; zero or less falls back to the world
        // render distance.
        int asked = Ghosts.distance();
        // Render distance in chunks times 16 plus one more chunk: 12 chunks give 12 × 16 + 16 =
        // 208 blocks.
        int full = asked > 0 ? asked : mc.options.renderDistance().get() * 16 + 16;
        // The floor is GHOST_MIN_DIST unless the full distance is already smaller: full 208 at
        // scale 0.5 gives 104, at scale 0.1 gives max(48, 20) = 48, and full 32 at scale 0.5 gives
        // max(32, 16) = 32.
        return Math.max(Math.min(GHOST_MIN_DIST, full), (int) (full * Ghosts.detailScale()));
    }

    /**
     * Static-only holder; never instantiated.
     */
    private GhostRenderer263() {
    }

    /**
     * Called on resource reload and by dropIfModelsChanged; everything built from the old models
     * goes: quad cache, previews, queued bakes, meshes and fluid looks.
     */
    public static void onResourceReload() {
        STATE_QUADS_CACHE = new ConcurrentHashMap<>();
        PREVIEWS.clear();
        preview = null;
        PIPELINE.retireAll();
        MESHES.values().forEach(Mesh::close);
        MESHES.clear();
        FLUID_LOOKS.clear();
        // Keeps only pipeline sets keyed by ANY_OPACITY with no tint; every other set is rebuilt
        // on demand by ghostPipeline.
        ghostPipelines.keySet().removeIf(k -> k.opacity() != ANY_OPACITY || k.tintPercent() != 0);
        deferredPipelines.keySet().removeIf(k -> k.opacity() != ANY_OPACITY || k.tintPercent() != 0);
    }

    /** Per frame, from the world submit pass: cull and bake sections, upload them, submit what isn't on the GPU yet. */
    public static void render(LevelFrame context) {
        // Per-frame Iris bookkeeping comes before anything that can return early.
        IrisShim.beginFrame();
        // A new model set triggers the same reset as a resource reload before this frame's meshes
        // are looked up.
        dropIfModelsChanged(Minecraft.getInstance());
        List<Ghosts.Owned> frame = Ghosts.collect();
        // Published for gpuRender and drawAfterComposite, which return early on an empty frame.
        Ghosts.frame = frame;
        if (frame.isEmpty()) {
            // With no ghosts, every mesh closes except those whose owner Ghosts.muted reports as
            // muted.
            if (!MESHES.isEmpty()) {
                closeUnlessMuted(java.util.Set.of());
            }
            // Index buffers retired by earlier sorts are still closed when nothing draws.
            closeStaleIndex();
            return;
        }
        // A format change seen during an upload: all meshes and pipelines built for the old format
        // are dropped and rebuilt from scratch.
        if (pendingFormat != null) {
            MESHES.values().forEach(Mesh::close);
            MESHES.clear();
            bakedFormat = pendingFormat;
            pendingFormat = null;
            ghostPipelines.clear();
            deferredPipelines.clear();
        }
        // Read each frame so a toggle takes effect on the next render.
        boolean fancyLeaves = Minecraft.getInstance().options.cutoutLeaves().get();
        if (lastFancyLeaves != fancyLeaves) {
            MESHES.values().forEach(Mesh::close);
            MESHES.clear();
            lastFancyLeaves = fancyLeaves;
        }
        Minecraft mc = Minecraft.getInstance();
        com.mojang.blaze3d.vertex.PoseStack poseStack = context.poseStack();
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        // Without a camera nothing is baked or submitted, though Ghosts.frame is already set for
        // this frame.
        if (cameraState == null || cameraState.pos == null) {
            return;
        }
        Vec3 cam = cameraState.pos;
        // Squared once here; culling compares squared horizontal distances against it.
        int maxDist = ghostMaxDist(mc);
        double maxDistSq = (double) maxDist * maxDist;
        Frustum frustum = cameraState.cullFrustum;

        // Remember the world fog for the GPU draw, then size this frame's budgets.
        worldFog = com.mojang.blaze3d.systems.RenderSystem.getShaderFog();
        // Both the time slice and the scale come from BakeBudget each frame; the count budgets
        // truncate, so a scale of 0.3 turns 64 bakes into 19 and 128 uploads into 38.
        long bakeNanos = BakeBudget.nextFrame();
        double scale = BakeBudget.scale();
        int buildBudget = (int) (BUILD_SECTIONS_PER_FRAME * scale);
        int uploadBudget = (int) (UPLOADS_PER_FRAME * scale);
        int maxAwaiting = (int) (MAX_AWAITING_UPLOAD * scale);
        // One bake deadline shared by all meshes this frame.
        long bakeDeadline = System.nanoTime() + bakeNanos;

        boolean anySubmitWork = false;
        java.util.Set<String> live = new java.util.HashSet<>();
        // Installing finished bakes first lets this frame's awaiting count and upload pass include
        // them.
        drainBakes(); // install finished background bakes

        // Sections baked but not uploaded plus bakes still running, over all meshes, checked
        // against maxAwaiting.
        int awaiting = 0;
        long uploadDeadline = 0;
        for (Mesh m : MESHES.values()) {
            awaiting += m.awaitingUpload + m.inFlight;
        }
        // Meshes are visited in frame order, so earlier sources get first claim on the shared bake
        // and upload budgets.
        for (Ghosts.Owned owned : frame) {
            GhostSource src = owned.source();
            GhostStyle style = src.style();
            // A fully transparent source is not added to live, so its mesh is closed below unless
            // its owner is muted.
            if (style.alpha() <= 0) {
                continue;
            }
            String id = src.id();
            live.add(id);
            Mesh mesh = MESHES.get(id);
            // Any change of source version or style throws away the whole mesh and starts a fresh
            // bake of every section.
            if (mesh != null && (mesh.bakedVersion != src.version() || !mesh.style.equals(style))) {
                mesh.close();
                MESHES.remove(id);
                mesh = null;
            }
            if (mesh == null) {
                // A new mesh queues every section of the source as pending.
                mesh = MESHES.computeIfAbsent(id, k -> new Mesh(owned.owner(), src));
            }
            // The mesh keeps its baked version but reads cells, origin and generations from this
            // frame's source object.
            mesh.source = src; // fresh cells for this frame's bakes
            // Sections whose generation moved are requeued before this frame's bake budget is
            // spent.
            mesh.refreshDirty();
            // Room is the smaller of the remaining section budget and the space under the global
            // cap: budget 40 with cap 128 and 100 awaiting leaves 28.
            int bakeRoom = Math.min(buildBudget, maxAwaiting - awaiting);
            if (bakeRoom > 0) {
                int before = mesh.awaitingUpload + mesh.inFlight;
                // buildSome returns how many pending sections it took, including emptied ones that
                // queued no bake.
                buildBudget -= mesh.buildSome(mc, bakeRoom, cam, maxDistSq, bakeDeadline);
                // Only the change this mesh made is added to the shared awaiting count.
                awaiting += mesh.awaitingUpload + mesh.inFlight - before;
            }
            // Bounds follow a moved origin before uploads and culling use them.
            mesh.syncOrigin();
            if (uploadBudget > 0) {
                int before = mesh.awaitingUpload;
                // The upload deadline starts with the first mesh that reaches this point and is
                // shared by every later mesh.
                if (uploadDeadline == 0) {
                    uploadDeadline = System.nanoTime() + (long) (UPLOAD_BUDGET_NANOS * scale);
                }
                // uploadSome counts only successful uploads against the budget.
                uploadBudget -= mesh.uploadSome(uploadBudget, uploadDeadline);
                awaiting += mesh.awaitingUpload - before;
            }
            // Retired sections leave the list after uploads, so a replacement and its retired
            // predecessor settle in the same frame.
            mesh.sweepRetired();
            // Anything not yet on the GPU makes the submit path run this frame.
            if (mesh.awaitingUpload > 0 || mesh.inFlight > 0 || !mesh.pending.isEmpty() || mesh.hasFailedUploads) {
                anySubmitWork = true;
            }
        }
        // Meshes whose sources are gone this frame, or fully transparent, are closed unless muted.
        closeUnlessMuted(live);
        // Pipeline sets for opacities and tints no mesh uses are dropped once there are more than
        // eight.
        prunePipelines();

        // Health gauges: sections baked, uploaded, queued, in flight, GPU page memory.
        if (com.telrario.common.ghost.Ghosts.profiling()) {
            // Counts for the gauges only; they walk every section of every mesh.
            int secs = 0, pend = 0, up = 0;
            for (Mesh m : MESHES.values()) {
                secs += m.sections.size();
                pend += m.pending.size();
                for (Section s : m.sections) {
                    if (s.uploaded) {
                        up++;
                    }
                }
            }
            com.telrario.common.ghost.Ghosts.gauge("ghost.sectionsBaked", secs);
            com.telrario.common.ghost.Ghosts.gauge("ghost.sectionsUploaded", up);
            com.telrario.common.ghost.Ghosts.gauge("ghost.sectionsPending", pend);
            com.telrario.common.ghost.Ghosts.gauge("ghost.bakesInFlight", PIPELINE.inFlight());
            // Page memory is the capacity of every store of every mesh, reported in MiB by the
            // shift.
            long pageBytes = 0;
            for (Mesh m : MESHES.values()) {
                for (SectionStore<GpuBuffer> st : m.stores) {
                    if (st != null) {
                        pageBytes += st.capacityBytes();
                    }
                }
            }
            com.telrario.common.ghost.Ghosts.gauge("ghost.pageMB", pageBytes >> 20);
        }

        // With an Iris shader pack active nothing is submitted here.
        if (IrisShim.shadersActive() || !anySubmitWork) {
            return;
        }

        // One instance for every quad this frame, with fixed light and overlay; emitQuads changes
        // only its colour.
        QuadInstance qi = new QuadInstance();
        qi.setLightCoords(FULL_BRIGHT);
        qi.setOverlayCoords(0);
        double camX = cam.x;
        double camY = cam.y;
        double camZ = cam.z;
        SubmitNodeCollector collector = context.submits();
        // Vertices are emitted camera-relative from the sections' quad lists.
        collector.submitCustomGeometry(poseStack, RenderTypes.translucentMovingBlock(), (pose, consumer) -> {
            // Fluid faces go through sprite coordinate expanders that wrap the same consumer,
            // created once per callback.
            FluidLooks.Expanders fluidExp = new FluidLooks.Expanders(spr ->
                    new SpriteCoordinateExpander(consumer, (net.minecraft.client.renderer.texture.UvMapping) spr));
            int quads = 0;
            search:
            for (Ghosts.Owned owned : frame) {
                GhostSource src = owned.source();
                // Hidden sources still bake and upload above; only their drawing is skipped.
                if (!src.visible()) {
                    continue;
                }
                Mesh mesh = MESHES.get(src.id());
                if (mesh == null) {
                    continue;
                }
                int alpha = mesh.alpha;
                // Meshes with nothing awaiting upload, nothing pending and no failed upload are
                // drawn entirely by the GPU path.
                if (mesh.awaitingUpload == 0 && mesh.pending.isEmpty() && !mesh.hasFailedUploads) {
                    continue;
                }
                BlockPos p = src.origin();
                // The whole-blueprint cull comes first, so per-section culling runs only for
                // blueprints in range and in view.
                if (buildOutOfView(src.bounds(), cam, maxDistSq, frustum)) {
                    continue;
                }
                // Camera minus origin; emitQuads subtracts it from the origin-relative cell
                // position, so origin x 100, cell x 3 and camera x 90.5 give 3 − (90.5 − 100) =
                // 12.5, a camera-relative vertex.
                float sx = (float) (camX - p.getX());
                float sy = (float) (camY - p.getY());
                float sz = (float) (camZ - p.getZ());
                for (Section section : mesh.sections) {
                    // Uploaded sections are drawn by the GPU path, and a section that replaces an
                    // older one waits while the older copy stays in the list; culled(), reached
                    // only for the rest, also refreshes distSq.
                    if (section.uploaded || section.replaces != null || culled(section, cam, maxDistSq, frustum, p.getX(), p.getY(), p.getZ())) {
                        continue;
                    }
                    // The running total includes this section before it is emitted, so the section
                    // that crosses 100,000 quads is dropped along with everything after it.
                    quads += size(section.opaqueQuads) + size(section.cutoutQuads)
                            + size(section.transparentQuads) + size(section.fluids);
                    if (quads > MAX_SUBMIT_QUADS) {
                        break search;
                    }
                    if (section.opaqueQuads != null) {
                        emitQuads(consumer, section.opaqueQuads, sx, sy, sz, alpha, qi);
                    }
                    if (section.cutoutQuads != null) {
                        emitQuads(consumer, section.cutoutQuads, sx, sy, sz, alpha, qi);
                    }
                    if (section.transparentQuads != null) {
                        emitQuads(consumer, section.transparentQuads, sx, sy, sz, alpha, qi);
                    }
                    if (section.fluids != null) {
                        emitFluids(fluidExp, section.fluids, sx, sy, sz);
                    }
                }
            }
            // Recorded inside the callback, so the counter reflects what was actually emitted.
            DrawCounters.submitQuads += quads;
        });
    }

    /** The GPU draw of the uploaded meshes, through the world pass's open render pass. */
    public static void gpuRender(LevelFrame context) {
        // With an Iris shader pack active, this draw is skipped entirely.
        if (IrisShim.shadersActive()) {
            return;
        }
        // Nothing to draw before the first mesh exists or on a frame render found empty.
        if (!gpuOn || MESHES.isEmpty() || Ghosts.frame.isEmpty()) {
            return;
        }
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) {
            return;
        }
        int maxDist = ghostMaxDist(Minecraft.getInstance());
        // The world pass's render pass, stored by RenderPasses; without one there is nowhere to
        // draw.
        RenderPass pass = (RenderPass) RenderPasses.get();
        if (pass == null) {
            return;
        }
        // Non-deferred: depth state taken from the template and an unscaled view matrix.
        drawMeshes(cameraState.pos, cameraState.viewRotationMatrix, cameraState.cullFrustum,
                (double) maxDist * maxDist, pass, false);
    }

    /**
     * Entry for drawing after compositing with a caller's camera and matrices; the pass arrives
     * untyped and must be a RenderPass.
     */
    public static void drawAfterComposite(Object pass, Vec3 cam, org.joml.Matrix4fc viewRotation, net.minecraft.client.renderer.culling.Frustum frustum) {
        if (!gpuOn || MESHES.isEmpty() || Ghosts.frame.isEmpty() || !(pass instanceof com.mojang.renderpearl.api.commands.RenderPass rp)) {
            return;
        }
        int maxDist = ghostMaxDist(Minecraft.getInstance());
        // Deferred: pipelines from the deferred map, depth state from biased, and the view scaled
        // by view().
        drawMeshes(cam, viewRotation, frustum, (double) maxDist * maxDist, rp, true);
    }

    /**
     * Three passes over the visible blueprints ordered far to near: see-through blueprints that
     * should land before the depth writers, then the depth writers with their opaque, sorted and
     * depth-only layers, then see-through blueprints that should land after them.
     */
    private static void drawMeshes(Vec3 cam, org.joml.Matrix4fc viewRotation, net.minecraft.client.renderer.culling.Frustum frustum, double maxDistSq, com.mojang.renderpearl.api.commands.RenderPass pass, boolean deferred) {
        // The model-view matrix is overwritten for each blueprint below; push and pop keep the
        // caller's matrix.
        var ms = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        ms.pushMatrix();
        // Fog switches to the world fog captured in render and is restored in finally, even when a
        // draw throws.
        GpuBufferSlice skyFog = com.mojang.blaze3d.systems.RenderSystem.getShaderFog();
        if (worldFog != null) {
            com.mojang.blaze3d.systems.RenderSystem.setShaderFog(worldFog);
        }
        try {
            // The shared sequential quad index buffer.
            final com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer indices =
                    com.mojang.blaze3d.systems.RenderSystem.getSequentialBuffer(
                            com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS);
            // Counts actual draw calls, including the extra calls drawQuads makes for very large
            // runs.
            int drawCalls = 0;
            // SORTED is emptied of anything left by an earlier draw, and sort index buffers
            // retired since then are closed now.
            statVisible = statSortBuilds = statMerged = statFarSorted = statNear = statFar = statRuns = 0; SORTED.clear(); closeStaleIndex();
            // Visible blueprints, far to near, and the distances of their far sorted sections.
            FRAME_DRAW.clear();
            farCount = 0;
            // Sources come far to near, so within each pass farther blueprints draw first.
            for (Ghosts.Owned owned : Ghosts.farToNear(cam)) {
                GhostSource src = owned.source();
                if (!src.visible()) {
                    continue;
                }
                Mesh mesh = MESHES.get(src.id());
                if (mesh == null) {
                    continue;
                }
                BlockPos p = src.origin();
                if (buildOutOfView(src.bounds(), cam, maxDistSq, frustum)) {
                    continue;
                }
                // Marks each section's visibility and distance for this draw; visible sections
                // beyond 48 blocks with a cutout or translucent range feed farDist for the
                // exact-sort cut.
                boolean anyVisible = false; for (Section s : mesh.sections) { s.visible = !culled(s, cam, maxDistSq, frustum, p.getX(), p.getY(), p.getZ()); anyVisible |= s.visible; if (s.visible) { statVisible++; if (s.distSq > NEAR_SORT_DIST_SQ && (s.ranges[1] != null || s.ranges[2] != null)) { if (farCount == farDist.length) farDist = java.util.Arrays.copyOf(farDist, farCount * 2); farDist[farCount++] = s.distSq; } } }
                // A blueprint with no visible section takes no part in any pass.
                if (!anyVisible) {
                    continue;
                }
                FRAME_DRAW.add(owned);
            }
            // Must follow the loop, since the cut is taken over every far distance collected
            // above.
            farExactDistSq = farExactCut();
            // Index of the last drawn blueprint; the passes index FRAME_DRAW and FREE_PASS
            // together.
            final int last = FRAME_DRAW.size() - 1;
            // Per see-through blueprint: drawn before the depth writers, after them, or in both passes.
            if (FREE_PASS.length < FRAME_DRAW.size()) FREE_PASS = new byte[FRAME_DRAW.size() * 2];
            // Classifies each see-through blueprint against every depth writer by comparing box
            // distances.
            for (int i = 0; i <= last; i++) {
                if (MESHES.get(FRAME_DRAW.get(i).source().id()).writesDepth) continue;
                net.minecraft.world.level.levelgen.structure.BoundingBox tb = FRAME_DRAW.get(i).source().bounds();
                double tNear = boxNearSq(tb, cam), tFar = boxFarSq(tb, cam);
                boolean anyBehind = false, anyFront = false;
                for (int j = 0; j <= last; j++) {
                    if (!MESHES.get(FRAME_DRAW.get(j).source().id()).writesDepth) continue;
                    net.minecraft.world.level.levelgen.structure.BoundingBox wb = FRAME_DRAW.get(j).source().bounds();
                    // A writer whose farthest point lies beyond this blueprint's nearest point
                    // reaches behind it.
                    if (boxFarSq(wb, cam) > tNear) anyBehind = true;
                    // A writer whose nearest point is closer than this blueprint's farthest point
                    // reaches in front of it.
                    if (boxNearSq(wb, cam) < tFar) anyFront = true;
                }
                // Writers at 10–20 blocks and a see-through box at 30–40: none behind, so
                // PASS_BEFORE; a box at 5–8 has 20 > 5 behind but not 10 < 8 in front, so
                // PASS_AFTER; overlap both ways gives PASS_BOTH, drawn in passes 0 and 2.
                FREE_PASS[i] = !anyBehind ? PASS_BEFORE : !anyFront ? PASS_AFTER : PASS_BOTH;
            }
            // Passes 0 and 2 draw see-through blueprints, pass 1 the depth writers.
            for (int passIndex = 0; passIndex < 3; passIndex++) {
                boolean writers = passIndex == 1;
                for (int i = 0; i <= last; i++) {
                    if (MESHES.get(FRAME_DRAW.get(i).source().id()).writesDepth != writers) continue;
                    // A PASS_BOTH blueprint gets past this test in both see-through passes.
                    if (!writers && FREE_PASS[i] == (passIndex == 0 ? PASS_AFTER : PASS_BEFORE)) continue;
                    Ghosts.Owned owned = FRAME_DRAW.get(i);
                    GhostSource src = owned.source();
                    Mesh mesh = MESHES.get(src.id());
                    BlockPos p = src.origin();
                    int opacity = mesh.opacity;
                    // Must precede withPipeline, because ghostPipeline keys on the tint fields
                    // that useTint sets.
                    useTint(mesh.style);
                    // Page geometry is origin-relative, so each blueprint gets the view matrix
                    // translated by origin minus camera.
                    ms.set(view(viewRotation, deferred).translate((float) (p.getX() - cam.x), (float) (p.getY() - cam.y), (float) (p.getZ() - cam.z)));
                    // camera in blueprint-local coordinates
                    double lcx = cam.x - p.getX(), lcy = cam.y - p.getY(), lcz = cam.z - p.getZ();
                    // Four render types per blueprint; each falls back to the vanilla prepared
                    // type when its ghost pipeline is unavailable.
                    PreparedRenderType base = withPipeline(
                            RenderTypes.translucentMovingBlock().prepare(), Layer.TRANSLUCENT, deferred, opacity);
                    PreparedRenderType opaque = withPipeline(
                            RenderTypes.translucentMovingBlock().prepare(), Layer.OPAQUE, deferred, opacity);
                    PreparedRenderType cutout = withPipeline(
                            RenderTypes.cutoutMovingBlock().prepare(), Layer.CUTOUT, deferred, opacity);
                    PreparedRenderType opaqueDepth = withPipeline(
                            RenderTypes.translucentMovingBlock().prepare(), Layer.OPAQUE_DEPTH, deferred, opacity);
                    // The opaque depth pre-pass runs only when its ghost pipeline exists, since
                    // the vanilla fallback would write colour.
                    if (writers && ghostPipeline(Layer.OPAQUE_DEPTH, deferred, opacity) != null) drawCalls += drawPass(opaqueDepth, indices, 0, mesh, pass);
                    if (writers) {
                        drawCalls += drawPass(opaque, indices, 0, mesh, pass); // opaque first: depth before blends
                    }
                    // Cutout and translucent draws are collected into SORTED rather than drawn
                    // here.
                    collectSorted(base, mesh, 2, lcx, lcy, lcz); // translucent quads and fluids
                    collectSorted(cutout, mesh, 1, lcx, lcy, lcz);
                    if (writers) {
                        // Depth writers flush their own sorted draws before their depth-only
                        // copies, so later blueprints test against them.
                        drawCalls += drawSorted(indices, pass);
                        // Depth-only copies of the cutout and translucent geometry follow the
                        // colour draws.
                        drawCalls += drawBlendDepth(indices, mesh, opacity, deferred, pass);
                    }
                }
                // In see-through passes the sorted draws of every blueprint are sorted together
                // here, so quads of different blueprints interleave by distance.
                drawCalls += drawSorted(indices, pass); // flush what this pass collected
                // Only in pass 2: depth-only copies for every see-through blueprint, whatever its
                // FREE_PASS, after all colour draws.
                if (passIndex >= 2) {
                    for (int i = 0; i <= last; i++) {
                        Ghosts.Owned owned = FRAME_DRAW.get(i);
                        GhostSource src = owned.source();
                        Mesh mesh = MESHES.get(src.id());
                        if (mesh.writesDepth != writers) continue;
                        BlockPos p = src.origin();
                        // The model-view matrix and tint are set again because the colour loop
                        // left them at the last blueprint's values.
                        ms.set(view(viewRotation, deferred).translate((float) (p.getX() - cam.x), (float) (p.getY() - cam.y), (float) (p.getZ() - cam.z)));
                        useTint(mesh.style);
                        drawCalls += drawBlendDepth(indices, mesh, mesh.opacity, deferred, pass);
                    }
                }
            }
            // Ghost draw calls go into the shared counter on every draw; the gauges only when
            // profiling.
            DrawCounters.ghost += drawCalls;
            if (Ghosts.profiling()) {
                Ghosts.gauge("ghost.drawCalls", drawCalls);
                Ghosts.gauge("ghost.draws.runs", statRuns);
                Ghosts.gauge("ghost.draws.sortedFar", statFar);
                Ghosts.gauge("ghost.draws.sortedNear", statNear);
                Ghosts.gauge("ghost.draws.sortedFarExact", statFarSorted);
                Ghosts.gauge("ghost.draws.sortedMerged", statMerged);
                Ghosts.gauge("ghost.sort.builds", statSortBuilds);
                Ghosts.gauge("ghost.sectionsVisible", statVisible);
            }
        } catch (Throwable t) {
            // Any failure ends this draw and is logged; finally still restores fog and matrix.
            TelraRioCommon.LOGGER.error("GPU draw failed", t);
        } finally {
            com.mojang.blaze3d.systems.RenderSystem.setShaderFog(skyFog);
            ms.popMatrix();
        }
    }

    /** The FAR_EXACT_MAX-th smallest far distance (quickselect): only that many far sections get exact sorts. */
    private static double farExactCut() {
        // Quickselect over farDist with Hoare-style partitioning; it reorders the array in place,
        // which is refilled on each draw.
        int n = farCount;
        // With 1024 or fewer far sections, every one qualifies.
        if (n <= FAR_EXACT_MAX) return Double.POSITIVE_INFINITY;
        double[] a = farDist;
        // k = 1023 is the rank sought; the loop narrows [lo, hi] to the part holding it.
        int k = FAR_EXACT_MAX - 1, lo = 0, hi = n - 1;
        while (lo < hi) {
            // The pivot is the middle element; values equal to it may end up on either side.
            double pivot = a[(lo + hi) >>> 1];
            int i = lo, j = hi;
            while (i <= j) {
                while (a[i] < pivot) i++;
                while (a[j] > pivot) j--;
                // Swap and step both pointers, so each sweep ends with j < i.
                if (i <= j) { double x = a[i]; a[i] = a[j]; a[j] = x; i++; j--; }
            }
            // Rank k lies in the left part, in the right part, or between j and i, where every
            // value equals the pivot and a[k] is already in place.
            if (k <= j) hi = j;
            else if (k >= i) lo = i;
            else break;
        }
        // With 2000 far distances this returns the 1024th smallest; sections farther out keep
        // octant or page-order drawing.
        return a[k];
    }

    /** One sorted draw of a page sub-range or, with sortedIdx set, of a sorted index buffer. */
    private record SortedDraw(double distSq, PreparedRenderType prepared, GpuBuffer buf, int first, int count, GpuBuffer sortedIdx, int baseVertex) {}
    /**
     * Sorted draws gathered across collectSorted calls until drawSorted sorts and flushes them.
     */
    private static final List<SortedDraw> SORTED = new ArrayList<>();

    /** Retired sort index buffers, closed at the start of the next draw. */
    private static final List<GpuBuffer> STALE_INDEX = new ArrayList<>();

    /**
     * Closes retired sort index buffers on the render thread; close failures are ignored so one
     * buffer's failure leaves none of the rest open.
     */
    private static void closeStaleIndex() {
        if (STALE_INDEX.isEmpty()) return;
        for (GpuBuffer b : STALE_INDEX) { try { b.close(); } catch (Exception ignored) {} }
        STALE_INDEX.clear();
    }

    // --- Page-merged sort ---
    private static final java.util.concurrent.ExecutorService SORTER = java.util.concurrent.Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "telrario-ghost-sort"); t.setDaemon(true); return t; });

    /** Minimum time between merged-sort rebuilds of one page. */
    private static final long SORT_REBUILD_NS = 100_000_000L;
    /**
     * Set from the sorter thread, so a failing sort is logged only once.
     */
    private static boolean sortFailedLogged;
    /** Band width as a fraction of the band's start distance (at least one block). */
    private static final double SORT_BAND = 0.0625;

    /** Per page and layer: one merged sorted index buffer covering the page's sorted sections. */
    private static final class PageSort {
        /**
         * The sections the installed sort covers, matched index for index with ranges.
         */
        Section[] covered = new Section[0];
        /**
         * Each covered section's range at sort time; valid() compares them by identity to catch
         * reallocation.
         */
        SectionStore.Range<GpuBuffer>[] ranges = new SectionStore.Range[0];
        /**
         * Merged index buffer on the GPU; its indices are absolute vertex numbers in the page, so
         * draws use base vertex 0.
         */
        GpuBuffer idx;
        /**
         * Number of ints in the merged index buffer.
         */
        int count;
        /** Contiguous runs in the merged order: [bandFirst, bandFirst+bandCount) index ranges. */
        int[] bandFirst, bandCount;
        double[] bandDistSq;
        /**
         * Camera position the installed sort used, and the squared travel that triggers a new one.
         */
        double camX, camY, camZ, thresholdSq;
        /**
         * True from submission to the sorter until drawMerged takes the result, so each page has
         * at most one sort queued.
         */
        boolean building;
        /**
         * System.nanoTime of the last submission, for the 100 ms rebuild spacing.
         */
        long lastBuild;
        /**
         * Written by the sorter thread and taken by the render thread in drawMerged; volatile
         * makes the finished arrays visible across threads.
         */
        volatile SortResult result;

        /** True while every covered section still holds the range it was sorted with. */
        boolean valid(int layer) {
            // No installed buffer means nothing to check.
            if (idx == null) return false;
            for (int i = 0; i < covered.length; i++) {
                // A retired section, or one moved to another range, makes the whole merged order
                // stale.
                if (covered[i].retired || covered[i].ranges[layer] != ranges[i]) return false;
            }
            return true;
        }

        void drop() {
            // The buffer closes later through STALE_INDEX; the band arrays are only read while idx
            // is set.
            if (idx != null) { STALE_INDEX.add(idx); idx = null; }
            covered = new Section[0];
        }
    }

    /**
     * Carries the sort back from the sorter thread with the inputs it was built for, so drawMerged
     * can check they still hold.
     */
    private record SortResult(Section[] sections, SectionStore.Range<GpuBuffer>[] ranges, ByteBuffer indices, int count, int[] bandFirst, int[] bandCount, double[] bandDistSq, double camX, double camY, double camZ, double thresholdSq) {}

    /** All the sections' entries sorted together by camera distance, far to near, and cut into distance bands. */
    private static SortResult mergedSort(Section[] sections, SectionStore.Range<GpuBuffer>[] ranges, SortData[] data, double lcx, double lcy, double lcz, double thresholdSq) {
        // n counts runs of quads sharing a cell across all sections; quads sizes the index buffer.
        int n = 0, quads = 0;
        for (SortData d : data) { n += d.start.length; quads += quadCount(d); }
        // Keys: distance squared float bits in the high half, entry id in the low half.
        long[] keys = new long[n];
        // Maps each global entry id back to its section and run.
        int[] secOf = new int[n], entryOf = new int[n];
        int g = 0;
        for (int i = 0; i < data.length; i++) {
            float[] c = data[i].centres;
            for (int e = 0, m = data[i].start.length; e < m; e++, g++) {
                float x = (float) (c[e * 3] - lcx), y = (float) (c[e * 3 + 1] - lcy), z = (float) (c[e * 3 + 2] - lcz);
                // Squared distances are never negative, and the bits of non-negative floats order
                // like the floats, so sorting the longs orders by distance, then by entry id.
                keys[g] = ((long) Float.floatToRawIntBits(x * x + y * y + z * z) << 32) | g;
                secOf[g] = i;
                entryOf[g] = e;
            }
        }
        // Ascending, so the loop below walks it from the end to emit farthest first.
        Arrays.sort(keys);
        // Far to near, so nearer quads blend over farther ones.
        ByteBuffer bytes = ByteBuffer.allocateDirect(quads * 6 * Integer.BYTES).order(ByteOrder.nativeOrder());
        // Six int indices per quad, so quads × 6 × 4 bytes.
        IntBuffer ints = bytes.asIntBuffer();
        // Each band records its first int position and its length in the index buffer.
        java.util.ArrayList<int[]> bands = new java.util.ArrayList<>(); // [firstElem, count]
        java.util.ArrayList<Double> bandDist = new java.util.ArrayList<>();
        // bandStart is the distance of the band's farthest entry.
        double bandStart = -1;
        for (int k = n - 1; k >= 0; k--) {
            // The low 32 bits hold the global entry id.
            int gi = (int) keys[k], i = secOf[gi], e = entryOf[gi];
            // Distances are compared in blocks for banding.
            double dist = Math.sqrt(Float.intBitsToFloat((int) (keys[k] >>> 32)));
            // A new band starts once the distance falls more than max(1, 6.25% of the band start)
            // below it: a band starting at 80 blocks runs to 75, one starting at 8 runs one block
            // to 7.
            if (bands.isEmpty() || bandStart - dist > Math.max(1.0, bandStart * SORT_BAND)) {
                bands.add(new int[]{ints.position(), 0});
                // The band's sort distance is its farthest entry's, squared to match
                // Section.distSq.
                bandDist.add(dist * dist);
                bandStart = dist;
            }
            SortData d = data[i];
            // The range's first vertex in the page plus four vertices per quad: a range at quad
            // 1000 with a run starting at quad 5 begins at vertex 4020.
            int base = ranges[i].firstQuad() * 4, q = d.start[e], end = q + d.count[e];
            for (; q < end; q++) {
                int b = base + q * 4;
                // Two triangles per quad, corners 0-1-2 and 2-3-0.
                ints.put(b).put(b + 1).put(b + 2).put(b + 2).put(b + 3).put(b);
            }
            // The current band grows by what this entry wrote.
            bands.get(bands.size() - 1)[1] = ints.position() - bands.get(bands.size() - 1)[0];
        }
        int nb = bands.size();
        int[] first = new int[nb], count = new int[nb];
        double[] distSq = new double[nb];
        for (int b = 0; b < nb; b++) { first[b] = bands.get(b)[0]; count[b] = bands.get(b)[1]; distSq[b] = bandDist.get(b); }
        // The camera and threshold travel with the result so drawMerged can tell when the sort is
        // out of date.
        return new SortResult(sections, ranges, bytes, ints.position(), first, count, distSq, lcx, lcy, lcz, thresholdSq);
    }


    /** Scratch list for one page pass; collect empties it each use. */
    private static final List<Section> GROUP = new ArrayList<>();

    /**
     * Largest quad count per draw call: 65,536 quads need 393,216 indices.
     */
    private static final int QUADS_PER_DRAW = 65536;

    /**
     * Key value for layers whose alpha cutout is not scaled, so all opacities share one pipeline
     * for them.
     */
    private static final int ANY_OPACITY = -1; // pipeline-key opacity of layers whose alpha test isn't scaled

    /** Installs a finished background sort, draws the page's merged bands, and queues a rebuild when the camera moved or sections changed. */
    private static void drawMerged(PageSort ps, int layer, SectionStore.Page<GpuBuffer> page, double lcx, double lcy, double lcz, PreparedRenderType prepared, List<SortedDraw> out) {
        // Taking the result hands the sorter's work to this thread; null means none finished since
        // the last look.
        SortResult r = ps.result;
        if (r != null) {
            ps.result = null;
            ps.building = false;
            // A failed sort arrives with null indices and is discarded; building is cleared either
            // way so a new one can start.
            boolean holds = r.indices != null;
            // Sections retired or reallocated while the sort ran would leave its indices pointing
            // at vertices they no longer own.
            for (int i = 0; i < r.sections.length && holds; i++) {
                holds = !r.sections[i].retired && r.sections[i].ranges[layer] == r.ranges[i];
            }
            if (holds) {
                if (ps.idx != null) STALE_INDEX.add(ps.idx);
                // The previous buffer is closed later through STALE_INDEX, not now.
                ps.idx = RenderSystem.getDevice().createBuffer(() -> "telrario ghost merged sort", 64, r.indices);
                ps.count = r.count;
                ps.bandFirst = r.bandFirst;
                ps.bandCount = r.bandCount;
                ps.bandDistSq = r.bandDistSq;
                ps.covered = r.sections;
                ps.ranges = r.ranges;
                ps.camX = r.camX;
                ps.camY = r.camY;
                ps.camZ = r.camZ;
                ps.thresholdSq = r.thresholdSq;
            }
        }
        // An installed sort is dropped as soon as any covered section changes.
        if (ps.idx != null && !ps.valid(layer)) ps.drop();
        // No candidate section in this page: nothing to draw or sort.
        if (GROUP.isEmpty()) return;
        boolean need = ps.idx == null;
        double nearest = Double.MAX_VALUE;
        if (ps.idx != null) {
            double dx = ps.camX - lcx, dy = ps.camY - lcy, dz = ps.camZ - lcz;
            // A re-sort is wanted once the camera has moved farther than the threshold since this
            // sort was taken.
            need = dx * dx + dy * dy + dz * dz > ps.thresholdSq;
            // Marks covered sections so collectSorted leaves them out of far runs and per-section
            // sorts this frame.
            for (Section s : ps.covered) s.merged = true;
            // Each band is a separate sorted draw at its own distance, so it interleaves with
            // other draws in drawSorted.
            for (int b = 0; b < ps.bandFirst.length; b++) {
                out.add(new SortedDraw(ps.bandDistSq[b], prepared, page.buffer(), ps.bandFirst[b], ps.bandCount[b], ps.idx, 0));
            }
            statMerged++;
        }
        for (Section s : GROUP) {
            nearest = Math.min(nearest, s.distSq);
            // A candidate the installed sort doesn't include forces a rebuild, while the covered
            // ones keep drawing from the old sort meanwhile.
            if (!s.merged) need = true; // a section the current sort doesn't cover
        }
        // At most one build per page in flight, and at most one every 100 ms (SORT_REBUILD_NS).
        if (need && !ps.building && System.nanoTime() - ps.lastBuild >= SORT_REBUILD_NS) {
            int n = GROUP.size();
            Section[] secs = GROUP.toArray(new Section[0]);
            @SuppressWarnings("unchecked")
            SectionStore.Range<GpuBuffer>[] rs = new SectionStore.Range[n];
            SortData[] data = new SortData[n];
            for (int i = 0; i < n; i++) {
                rs[i] = secs[i].ranges[layer];
                data[i] = secs[i].sort[layer];
            }
            // The threshold scales with the nearest section's squared distance: at 80 blocks it is
            // 6400 / 256 = 25, so the camera may move 5 blocks; at 16 blocks or less it is one
            // block.
            double thr = Math.max(1.0, nearest / 256.0); // camera travel that triggers a re-sort
            ps.building = true;
            ps.lastBuild = System.nanoTime();
            statSortBuilds++;
            // Runs on the single telrario-ghost-sort daemon thread with arrays built just above
            // for this task.
            SORTER.execute(() -> {
                SortResult res;
                try {
                    res = mergedSort(secs, rs, data, lcx, lcy, lcz, thr);
                } catch (Throwable t) {
                    if (!sortFailedLogged) {
                        sortFailedLogged = true;
                        TelraRioCommon.LOGGER.error("Ghost sort failed", t);
                    }
                    // A failed sort still reports back so building clears; the next attempt waits
                    // out the rebuild interval.
                    res = new SortResult(secs, rs, null, 0, null, null, null, lcx, lcy, lcz, thr);
                }
                // Published through the volatile field for the next drawMerged.
                ps.result = res;
            });
        }
    }

    /**
     * Adapter between the run and chunk helpers and a prepared type's drawFromBuffer.
     */
    private interface QuadDraw {
        void draw(GpuBuffer vertices, GpuBuffer indices, IndexType type, int baseVertex, int firstIndex, int indexCount);
    }

    /**
     * Per layer of a section: one entry per run of consecutive quads sharing a cell, holding the
     * cell centre, the run's first quad and its length.
     */
    private record SortData(float[] centres, int[] start, int[] count) {}

    /**
     * Entry order matches bakeLayer's vertex order, quads first and then fluid faces, one quad
     * each, so a run's start is its quad index within the layer's range.
     */
    private static SortData sortData(List<Quad> quads, List<FluidFace> fluids) {
        int nq = quads == null ? 0 : quads.size(), nf = fluids == null ? 0 : fluids.size();
        // An empty layer gets no sort data and is never sorted.
        if (nq + nf == 0) return null;
        List<float[]> centres = new ArrayList<>();
        List<int[]> runs = new ArrayList<>(); // {start, count}
        // NaN never equals anything, so the first entry always starts a run.
        float lx = Float.NaN, ly = 0, lz = 0;
        for (int i = 0; i < nq + nf; i++) {
            float x, y, z;
            if (i < nq) { Quad q = quads.get(i); x = q.wx; y = q.wy; z = q.wz; }
            else { FluidFace f = fluids.get(i - nq); x = f.wx; y = f.wy; z = f.wz; }
            // Consecutive entries of the same cell join one run; the same cell appearing again
            // later starts another.
            if (x != lx || y != ly || z != lz) { centres.add(new float[]{x + 0.5f, y + 0.5f, z + 0.5f}); runs.add(new int[]{i, 0}); lx = x; ly = y; lz = z; }
            runs.get(runs.size() - 1)[1]++;
        }
        int n = runs.size();
        float[] c = new float[n * 3];
        int[] st = new int[n], ct = new int[n];
        for (int i = 0; i < n; i++) {
            float[] cc = centres.get(i);
            c[i * 3] = cc[0]; c[i * 3 + 1] = cc[1]; c[i * 3 + 2] = cc[2];
            st[i] = runs.get(i)[0]; ct[i] = runs.get(i)[1];
        }
        return new SortData(c, st, ct);
    }

    /** Block order for a section: exact distance order when near, one order per camera octant when far. */
    private static int[] blockOrder(Section s, int layer, boolean near, double lcx, double lcy, double lcz) {
        // A layer without sort data has no order.
        SortData d = s.sort[layer];
        if (d == null) return null;
        int n = d.start.length;
        long[] keys = new long[n];
        int key;
        int[] order = new int[n];
        if (near) {
            // reuse the exact order until the camera moves a block
            int o = layer * 3; // sortCam is a flat 3-double per layer
            // sortCam is NaN for a fresh section, so this distance test fails and the first query
            // sorts.
            double dx = s.sortCam[o] - lcx, dy = s.sortCam[o + 1] - lcy, dz = s.sortCam[o + 2] - lcz;
            // An exact order taken within one block of the current camera is reused, and so is its
            // index buffer.
            if (s.sortOrder[layer] != null && s.sortKey[layer] == SORT_EXACT && dx * dx + dy * dy + dz * dz < 1.0) return s.sortOrder[layer];
            for (int i = 0; i < n; i++) {
                float x = (float) (d.centres[i * 3] - lcx), y = (float) (d.centres[i * 3 + 1] - lcy), z = (float) (d.centres[i * 3 + 2] - lcz);
                // Same key packing as mergedSort: distance bits high, entry index low.
                keys[i] = ((long) Float.floatToRawIntBits(x * x + y * y + z * z) << 32) | i;
            }
            Arrays.sort(keys);
            // Reversed so the farthest entry comes first.
            for (int k = 0; k < n; k++) order[k] = (int) keys[n - 1 - k]; // far first
            s.sortCam[o] = lcx; s.sortCam[o + 1] = lcy; s.sortCam[o + 2] = lcz;
            key = SORT_EXACT;
        } else {
            // Which side of the section centre the camera is on, per axis.
            int sx = lcx >= s.cx ? 1 : -1, sy = lcy >= s.cy ? 1 : -1, sz = lcz >= s.cz ? 1 : -1;
            // Octant key 0..7 with x in bit 0, y in bit 1 and z in bit 2; a camera above, east and
            // south of the centre gives 7.
            key = (sx > 0 ? 1 : 0) | (sy > 0 ? 2 : 0) | (sz > 0 ? 4 : 0);
            // Within an octant the order depends only on the key, so it is reused until the camera
            // crosses a centre plane.
            if (s.sortOrder[layer] != null && s.sortKey[layer] == key) return s.sortOrder[layer];
            for (int i = 0; i < n; i++) {
                // Projection onto the diagonal toward the camera's octant; a larger value lies
                // nearer the camera.
                float along = sx * d.centres[i * 3] + sy * d.centres[i * 3 + 1] + sz * d.centres[i * 3 + 2];
                // Half-block quantization: along values 3.1 and 3.2 both round to 6 and tie, and
                // the entry index then decides.
                keys[i] = ((long) Math.round(along * 2f) << 32) | i; // coarse-quantize so adjacent blocks tie, index breaks ties
            }
            Arrays.sort(keys);
            // Ascending projection puts the farthest entry first.
            for (int k = 0; k < n; k++) order[k] = (int) keys[k]; // far first
        }
        s.sortOrder[layer] = order;
        s.sortKey[layer] = key;
        // The order changed, so the cached index buffer no longer matches and is retired.
        if (s.sortIdx[layer] != null) { STALE_INDEX.add(s.sortIdx[layer]); s.sortIdx[layer] = null; } // the index buffer no longer matches the order
        return order;
    }

    /**
     * Writes six indices per quad in the given entry order; base shifts them by a vertex offset, 0
     * for per-section buffers.
     */
    private static void putQuads(IntBuffer ints, SortData d, int[] order, int base) {
        for (int e : order) {
            int q = d.start[e], end = q + d.count[e];
            for (; q < end; q++) {
                int b = base + q * 4;
                ints.put(b).put(b + 1).put(b + 2).put(b + 2).put(b + 3).put(b);
            }
        }
    }

    /**
     * Total quads over all runs.
     */
    private static int quadCount(SortData d) {
        int quads = 0; for (int c : d.count) quads += c; return quads;
    }

    /** The section's sorted index buffer for the layer, rebuilt when its block order changes. */
    private static GpuBuffer sortedIndices(Section s, int layer, boolean near, double lcx, double lcy, double lcz) {
        // blockOrder clears sortIdx whenever it computes a new order, so a non-null buffer below
        // still matches the returned order.
        int[] order = blockOrder(s, layer, near, lcx, lcy, lcz);
        if (order == null) return null;
        if (s.sortIdx[layer] != null) return s.sortIdx[layer]; // still matches the current order
        SortData d = s.sort[layer];
        // Indices start at vertex 0 of the section; the draw passes the range's first vertex as
        // base vertex.
        ByteBuffer bytes = ByteBuffer.allocateDirect(quadCount(d) * 6 * Integer.BYTES).order(ByteOrder.nativeOrder());
        putQuads(bytes.asIntBuffer(), d, order, 0);
        s.sortIdx[layer] = com.mojang.blaze3d.systems.RenderSystem.getDevice().createBuffer(() -> "telrario ghost sort", 64, bytes);
        return s.sortIdx[layer];
    }

    /** Gathers the layer's sorted draws: far runs by page, merged page sorts, and per-section sorts. */
    private static void collectSorted(PreparedRenderType prepared, Mesh mesh, int layer, double lcx, double lcy, double lcz) {
        // Called for layer 2, translucent with fluids, and layer 1, cutout.
        SectionStore<GpuBuffer> store = mesh.stores[layer];
        if (store == null) return;
        List<SortedDraw> out = SORTED;
        // Sorted candidates reach at least 48 blocks, and every visible section when 1024 or fewer
        // far sections were counted.
        double exactDistSq = Math.max(NEAR_SORT_DIST_SQ, farExactDistSq);
        List<SectionStore.Page<GpuBuffer>> pages = store.pages();
        // drop the sorts of pages the store no longer has
        Map<SectionStore.Page<GpuBuffer>, PageSort> sorts = mesh.pageSorts[layer];
        // A map larger than the page list still holds sorts of freed pages; those are dropped and
        // their buffers retired.
        if (sorts.size() > pages.size()) {
            sorts.entrySet().removeIf(e -> { if (pages.contains(e.getKey())) return false; e.getValue().drop(); return true; });
        }
        // Pages are visited from last to first.
        for (int p = pages.size() - 1; p >= 0; p--) {
            SectionStore.Page<GpuBuffer> page = pages.get(p);
            List<SectionStore.Range<GpuBuffer>> ranges = page.ranges();
            GROUP.clear();
            for (SectionStore.Range<GpuBuffer> r : ranges) {
                Section s = (Section) r.owner();
                // Candidates: visible, within the exact distance and with sort data for this
                // layer.
                if (s.visible && s.distSq <= exactDistSq && s.sort[layer] != null) GROUP.add(s);
            }
            PageSort ps = sorts.get(page);
            // A page gets a PageSort the first time it has a candidate and keeps it afterwards.
            if (ps == null && !GROUP.isEmpty()) sorts.put(page, ps = new PageSort());
            // Installs finished sorts, emits merged bands, marks covered sections merged and may
            // queue a rebuild.
            if (ps != null) drawMerged(ps, layer, page, lcx, lcy, lcz, prepared, out);
            // The rest of the page draws in unsorted runs: merged or near sections break a run,
            // visible ones draw and hidden ones may be skipped over; each run is one sorted draw
            // at its farthest section's distance.
            statFar += DrawRuns.runs(ranges,
                    r -> { Section s = (Section) r.owner(); return s.merged || s.distSq <= exactDistSq ? DrawRuns.State.BREAK : (s.visible ? DrawRuns.State.DRAW : DrawRuns.State.SKIPPABLE); },
                    MIN_SKIP_QUADS, true,
                    (lo, hi, firstQuad, quads) -> {
                        double farthest = 0;
                        for (int i = lo; i <= hi; i++) {
                            farthest = Math.max(farthest, ((Section) ranges.get(i).owner()).distSq);
                        }
                        // Page-order draw: quad offsets become index offsets into the shared
                        // sequential buffer.
                        out.add(new SortedDraw(farthest, prepared, page.buffer(), firstQuad * 6, quads * 6, null, 0));
                    });
            // Candidates the merged sort doesn't yet cover get their own sorted index buffer.
            for (Section s : GROUP) {
                if (s.merged) continue;
                SectionStore.Range<GpuBuffer> r = s.ranges[layer];
                // Within 48 blocks the order is exact; beyond, the octant order is used.
                boolean near = s.distSq <= NEAR_SORT_DIST_SQ;
                if (near) statNear++; else statFarSorted++;
                // Per-section buffers are zero-based, so the range's first vertex goes in as base
                // vertex.
                out.add(new SortedDraw(s.distSq, prepared, r.page().buffer(), 0, r.quads() * 6, sortedIndices(s, layer, near, lcx, lcy, lcz), r.firstQuad() * 4));
            }
            // Clearing the marks keeps them from carrying into the next layer or frame.
            if (ps != null) for (Section s : ps.covered) s.merged = false;
        }
        GROUP.clear();
    }

    private static int drawBlendDepth(com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer indices, Mesh mesh, int opacity, boolean deferred, com.mojang.renderpearl.api.commands.RenderPass pass) {
        // Both depth-only pipelines must exist; otherwise no depth copy is drawn at all.
        if (ghostPipeline(Layer.CUTOUT_DEPTH, deferred, opacity) == null || ghostPipeline(Layer.TRANSLUCENT_DEPTH, deferred, opacity) == null) return 0;
        // depth-only copies of the cutout and translucent layers
        PreparedRenderType cutoutDepth = withPipeline(RenderTypes.cutoutMovingBlock().prepare(), Layer.CUTOUT_DEPTH, deferred, opacity);
        PreparedRenderType translucentDepth = withPipeline(RenderTypes.translucentMovingBlock().prepare(), Layer.TRANSLUCENT_DEPTH, deferred, opacity);
        // Layers 1 and 2 in page order without sorting, since no colour is written.
        return drawPass(cutoutDepth, indices, 1, mesh, pass) + drawPass(translucentDepth, indices, 2, mesh, pass);
    }

    /** Draws the collected sorted draws farthest first, then clears them. */
    private static int drawSorted(com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer indices, com.mojang.renderpearl.api.commands.RenderPass pass) {
        List<SortedDraw> out = SORTED;
        if (out.isEmpty()) return 0;
        // Stable descending sort: farthest first, and draws at equal distance keep their
        // collection order.
        out.sort((a, b) -> Double.compare(b.distSq, a.distSq));
        for (int i = 0; i < out.size(); i++) {
            SortedDraw e = out.get(i);
            if (e.sortedIdx != null) {
                // Merged or per-section sorted indices over the page's vertex buffer.
                e.prepared.drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(e.buf, e.sortedIdx, IndexType.INT, e.baseVertex, e.first, e.count, PrimitiveTopology.QUADS), pass); // sorted indices, shared vertex page
            } else {
                // Page-order runs use the shared sequential index buffer.
                drawQuads(quadDraw(e.prepared, pass), indices, e.buf, e.first, e.count);
            }
        }
        int draws = out.size();
        out.clear();
        return draws;
    }

    private static int drawPass(PreparedRenderType prepared, com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer indices, int layer, Mesh mesh, com.mojang.renderpearl.api.commands.RenderPass pass) {
        // A layer without a store has never uploaded geometry.
        SectionStore<GpuBuffer> store = mesh.stores[layer];
        if (store == null) {
            return 0;
        }
        return drawRuns(quadDraw(prepared, pass), indices, store);
    }

    private static int drawRuns(QuadDraw draw, com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer indices, SectionStore<GpuBuffer> store) {
        // One-element array so the run callback can add to it.
        int[] draws = {0};
        for (SectionStore.Page<GpuBuffer> page : store.pages()) {
            // Visible sections draw; invisible ones are skippable inside runs.
            statRuns += DrawRuns.runs(
                    page.ranges(),
                    r -> ((Section) r.owner()).visible ? DrawRuns.State.DRAW : DrawRuns.State.SKIPPABLE,
                    MIN_SKIP_QUADS, false,
                    (lo, hi, firstQuad, quads) -> draws[0] += drawQuads(draw, indices, page.buffer(), firstQuad * 6, quads * 6));
        }
        return draws[0];
    }

    private static int drawQuads(QuadDraw draw, com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer indices, GpuBuffer vertices, int firstIndex, int indexCount) {
        // Offsets arrive as index counts, six per quad.
        int firstQuad = firstIndex / 6, quads = indexCount / 6, draws = 0;
        if (quads == 0) return 0;
        // Requesting at most one chunk's worth keeps the request at or below QUADS_PER_DRAW quads.
        GpuBuffer idx = indices.getBuffer(Math.min(quads, QUADS_PER_DRAW) * 6); // the shared index buffer only grows to what it's asked for
        // Each chunk starts at index 0 with its first vertex passed as base vertex: 150,000 quads
        // draw as 65,536, 65,536 and 18,928.
        for (int q = 0; q < quads; q += QUADS_PER_DRAW) {
            int n = Math.min(QUADS_PER_DRAW, quads - q);
            draw.draw(vertices, idx, indices.type(), (firstQuad + q) * 4, 0, n * 6);
            draws++;
        }
        return draws;
    }

    /**
     * Wraps the prepared type and pass so the helpers only pass buffers and offsets.
     */
    private static QuadDraw quadDraw(PreparedRenderType prepared, com.mojang.renderpearl.api.commands.RenderPass pass) {
        return (vertices, indices, type, baseVertex, firstIndex, indexCount) ->
                prepared.drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(vertices, indices, type, baseVertex, firstIndex, indexCount, PrimitiveTopology.QUADS), pass);
    }

    // --- Ghost pipelines ---

    /** One pass's draw config: which pipeline, and whether the ghost opacity scales the shader's cutout threshold. */
    private enum Layer {
        /**
         * Colour layers; their ordinals also index PipelineSet arrays.
         */
        OPAQUE, CUTOUT, TRANSLUCENT,
        /** Depth-only layers: depth writes, colour writes masked. */
        OPAQUE_DEPTH, CUTOUT_DEPTH, TRANSLUCENT_DEPTH;

        /**
         * Depth-only layers mask colour writes and take no tint.
         */
        boolean depthOnly() { return this == OPAQUE_DEPTH || this == CUTOUT_DEPTH || this == TRANSLUCENT_DEPTH; }
        /** Cutout and depth-only layers scale the alpha cutout threshold by the ghost opacity. */
        boolean scaledAlphaTest() { return this == CUTOUT || depthOnly(); }
    }

    /** The prepared render type with the ghost pipeline swapped in, or unchanged if there is none. */
    private static PreparedRenderType withPipeline(
            PreparedRenderType prepared, Layer layer, boolean deferred, int opacity) {
        // Without a ghost pipeline (not built, failed, or no baked format yet) the vanilla
        // prepared type is used as is.
        com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline = ghostPipeline(layer, deferred, opacity);
        if (pipeline == null) return prepared;
        // Same name, OIT set, transforms and scissor; only the pipeline and, for cutout layers,
        // one sampler change.
        return new PreparedRenderType(prepared.name(), pipeline,
                prepared.oitPipelineSet(), prepared.dynamicTransforms(), prepared.scissorState(),
                textures(prepared, layer));
    }

    private static List<PreparedRenderType.Texture> textures(
            PreparedRenderType prepared, Layer layer) {
        // Only cutout layers change their textures.
        if (layer != Layer.CUTOUT && layer != Layer.CUTOUT_DEPTH) {
            return prepared.textures();
        }
        List<PreparedRenderType.Texture> out = new ArrayList<>(prepared.textures().size());
        boolean first = true;
        for (PreparedRenderType.Texture t : prepared.textures()) {
            // The first texture with a sampler gets one from the sampler cache with the same
            // address modes and filters and a final false argument; all others pass through.
            if (first && t.sampler() != null) {
                com.mojang.renderpearl.api.textures.GpuSampler sm = t.sampler();
                out.add(new PreparedRenderType.Texture(t.name(),
                        t.textureView(), RenderSystem.getSamplerCache().getSampler(
                        sm.getAddressModeU(), sm.getAddressModeV(), sm.getMinFilter(), sm.getMagFilter(), false)));
            } else {
                out.add(t);
            }
            first = false;
        }
        return out;
    }

    /** Ghost pipelines per layer, and which layers failed to build. */
    private static final class PipelineSet {
        /**
         * Built pipelines by Layer ordinal, created lazily.
         */
        final com.mojang.renderpearl.api.pipeline.RenderPipeline[] pipelines = new com.mojang.renderpearl.api.pipeline.RenderPipeline[Layer.values().length];
        /**
         * Layers whose build threw; they are not retried for this key.
         */
        final boolean[] failed = new boolean[Layer.values().length];
    }

    /**
     * Fragment shader used only by tinted pipelines.
     */
    private static final Identifier GHOST_SHADER = Identifier.fromNamespaceAndPath("telrario_ghost", "core/ghost");
    /**
     * Vertex shader used by every ghost pipeline.
     */
    private static final Identifier GHOST_VERTEX = Identifier.fromNamespaceAndPath("telrario_ghost", "core/ghost");

    // One pipeline set per distinct opacity and tint; pruned when no mesh uses them.
    private record PipelineKey(int opacity, int tintRgb, int tintPercent) {}
    /**
     * Pipeline sets for non-deferred draws; cleared on a format change and pruned when large.
     */
    private static final Map<PipelineKey, PipelineSet> ghostPipelines = new HashMap<>();
    /**
     * The same for deferred draws, which differ in depth state.
     */
    private static final Map<PipelineKey, PipelineSet> deferredPipelines = new HashMap<>();

    /** Current draw's tint (style-derived; the shader lerps toward it by percent). */
    private static int drawTintRgb;
    /**
     * Tint strength as a whole percent, 0..100.
     */
    private static int drawTintPercent;

    /** Sets the current draw's tint from the style. */
    private static void useTint(GhostStyle style) {
        // Alpha bits are dropped.
        drawTintRgb = style.tintRgb() & 0xFFFFFF;
        // Clamped to 0..1 and rounded: 0.374 gives 37, 1.5 gives 100.
        drawTintPercent = Math.round(Math.max(0f, Math.min(1f, style.tintStrength())) * 100f);
    }

    /** Drops pipelines for opacities and tints no mesh uses any more. */
    private static void prunePipelines() {
        // Eight or fewer sets are kept without scanning meshes.
        if (ghostPipelines.size() + deferredPipelines.size() <= 8) {
            return; // small sets cost nothing; don't walk the meshes every frame
        }
        // ANY_OPACITY and the untinted key always count as in use.
        java.util.Set<Integer> opacities = new java.util.HashSet<>();
        java.util.Set<Integer> tints = new java.util.HashSet<>();
        opacities.add(ANY_OPACITY);
        tints.add(0);
        for (Mesh m : MESHES.values()) {
            opacities.add(m.opacity);
            useTint(m.style);
            // A tint is encoded as percent << 24 | rgb, 0 when untinted: green 0x00FF00 at 50% is
            // 0x3200FF00; useTint overwrites the draw tint fields here, and drawMeshes sets them
            // again per blueprint before use.
            tints.add(drawTintPercent == 0 ? 0 : drawTintRgb | drawTintPercent << 24);
        }
        // A key is dropped when its opacity or its encoded tint matches no mesh.
        java.util.function.Predicate<PipelineKey> unused = k -> !opacities.contains(k.opacity())
                || !tints.contains(k.tintPercent() == 0 ? 0 : k.tintRgb() | k.tintPercent() << 24);
        ghostPipelines.keySet().removeIf(unused);
        deferredPipelines.keySet().removeIf(unused);
    }

    private static com.mojang.renderpearl.api.pipeline.RenderPipeline ghostPipeline(Layer layer, boolean deferred, int opacity) {
        // Depth-only layers key as untinted.
        int tintPercent = layer.depthOnly() ? 0 : drawTintPercent; // depth-only layers render colourless
        // Non-tinting draws share one pipeline regardless of the stored colour.
        PipelineKey key = new PipelineKey(
                layer.scaledAlphaTest() ? opacity : ANY_OPACITY,
                tintPercent == 0 ? 0 : drawTintRgb,
                tintPercent);
        // The set is created on first use even if the build below fails.
        PipelineSet set = (deferred ? deferredPipelines : ghostPipelines)
                .computeIfAbsent(key, k -> new PipelineSet());
        com.mojang.renderpearl.api.pipeline.RenderPipeline[] pipelines = set.pipelines;
        int i = layer.ordinal();
        // Returns what exists, or null when the build already failed or no vertex format has been
        // captured yet.
        if (pipelines[i] != null || set.failed[i] || bakedFormat == null) {
            return pipelines[i];
        }
        try {
            // Cutout layers clone the cutout pipeline, all others the translucent one.
            com.mojang.renderpearl.api.pipeline.RenderPipeline template = switch (layer) {
                case CUTOUT, CUTOUT_DEPTH -> RenderTypes.cutoutMovingBlock().pipeline();
                default -> RenderTypes.translucentMovingBlock().pipeline();
            };
            // The depth test comes from the template; depth write is decided below.
            com.mojang.renderpearl.api.pipeline.DepthStencilState depth = template.getDepthStencilState();
            // Cutout layers take the translucent blend; depth-only layers write no colour.
            com.mojang.renderpearl.api.pipeline.RenderPipeline colourFrom = layer == Layer.CUTOUT || layer == Layer.CUTOUT_DEPTH
                    ? RenderTypes.translucentMovingBlock().pipeline() : template;
            com.mojang.renderpearl.api.pipeline.ColorTargetState colour =
                    (com.mojang.renderpearl.api.pipeline.ColorTargetState) colourFrom.getColorTargetStates().getFirst();
            // Keeps blend and format but a write mask of 0, so no colour channel is written.
            if (layer.depthOnly()) {
                colour = new com.mojang.renderpearl.api.pipeline.ColorTargetState(colour.blendFunction(), colour.format(), 0);
            }
            // Only the opaque colour layer and the depth-only layers write depth.
            boolean write = layer == Layer.OPAQUE || layer.depthOnly();
            // Deferred draws take their depth state from biased, which a debug property can turn
            // into always-pass.
            com.mojang.renderpearl.api.pipeline.DepthStencilState ds = deferred
                    ? biased(depth, write)
                    : new com.mojang.renderpearl.api.pipeline.DepthStencilState(depth.depthTest(), write);
            // The location names the layer, so each layer's pipeline has its own identifier.
            com.mojang.renderpearl.api.pipeline.RenderPipeline.Builder b =
                    com.mojang.renderpearl.api.pipeline.RenderPipeline.builder()
                            .withLocation(Identifier.fromNamespaceAndPath("telrario_ghost",
                                    layer.name().toLowerCase(java.util.Locale.ROOT)))
                            .withVertexShader(GHOST_VERTEX)
                            .withFragmentShader(key.tintPercent() > 0 ? GHOST_SHADER
                                    : (Identifier) template.getShaders().get(com.mojang.renderpearl.api.pipeline.ShaderType.FRAGMENT))
                            .withVertexBinding(0, bakedFormat)
                            .withPrimitiveTopology(template.getPrimitiveTopology())
                            .withColorTargetState(colour)
                            .withDepthStencilState(ds)
                            .withPolygonMode(template.getPolygonMode())
                            .withCull(template.isCull());
            // Bind group layouts, flags and defines are copied from the template.
            for (var layout : template.getBindGroupLayouts()) {
                b.withBindGroupLayout(layout);
            }
            var defines = template.getShaderDefines();
            for (String flag : defines.flags()) {
                b.withShaderDefine(flag);
            }
            for (var e : defines.values().entrySet()) {
                // The cutout threshold scales with opacity: base 0.1 for cutout layers or the
                // template's value otherwise, times max(1, opacity) / 100; opacity 50 gives 0.05,
                // opacity 0 gives 0.001.
                if (layer.scaledAlphaTest() && e.getKey().equals("ALPHA_CUTOUT")) {
                    float base = layer == Layer.CUTOUT || layer == Layer.CUTOUT_DEPTH ? 0.1f : Float.parseFloat(e.getValue());
                    b.withShaderDefine("ALPHA_CUTOUT", base * Math.max(1, opacity) / 100f);
                } else {
                    // Other valued defines keep their type: integers as int, anything else parsed
                    // as float.
                    try {
                        b.withShaderDefine(e.getKey(), Integer.parseInt(e.getValue()));
                    } catch (NumberFormatException notInt) {
                        b.withShaderDefine(e.getKey(), Float.parseFloat(e.getValue()));
                    }
                }
            }
            // The tint goes in as 0..1 channels plus luma and amount defines for the ghost shader.
            if (key.tintPercent() > 0) {
                float r = ((key.tintRgb() >> 16) & 0xFF) / 255f;
                float g = ((key.tintRgb() >> 8) & 0xFF) / 255f;
                float bl = (key.tintRgb() & 0xFF) / 255f;
                b.withShaderDefine("GHOST_TINT_R", r);
                b.withShaderDefine("GHOST_TINT_G", g);
                b.withShaderDefine("GHOST_TINT_B", bl);
                // Weighted luma with a floor of 0.05: pure blue gives 0.114, black gives 0.05.
                b.withShaderDefine("GHOST_TINT_LUMA", Math.max(0.05f, 0.299f * r + 0.587f * g + 0.114f * bl));
                b.withShaderDefine("GHOST_TINT_AMOUNT", key.tintPercent() / 100f);
            }
            // Built once per key and layer, then reused.
            pipelines[i] = b.build();
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("ghost {} pipeline clone failed; falling back to the vanilla pipeline", layer, t);
            set.failed[i] = true; // logged once, not retried for this key
        }
        return pipelines[i];
    }

    /** The view matrix for a ghost draw; deferred draws scale it slightly toward the eye. */
    private static org.joml.Matrix4f view(org.joml.Matrix4fc viewRotation, boolean deferred) {
        // Non-deferred draws copy the rotation unchanged.
        if (!deferred) {
            return new org.joml.Matrix4f(viewRotation);
        }
        // Scale times rotation multiplies every view-space coordinate by 0.996.
        return new org.joml.Matrix4f().scale(0.996f).mul(viewRotation);
    }

    /** Depth state for deferred draws; a debug property makes ghosts draw over everything. */
    private static com.mojang.renderpearl.api.pipeline.DepthStencilState biased(com.mojang.renderpearl.api.pipeline.DepthStencilState depth, boolean write) {
        // telrario.debug.ghostDepth is read first; the buildprint property only when it is absent.
        if ("always".equals(System.getProperty("telrario.debug.ghostDepth",
                System.getProperty("buildprint.debug.ghostDepth")))) {
            // Always-pass with no depth write.
            return new com.mojang.renderpearl.api.pipeline.DepthStencilState(com.mojang.renderpearl.api.pipeline.CompareOp.ALWAYS_PASS, false);
        }
        return new com.mojang.renderpearl.api.pipeline.DepthStencilState(depth.depthTest(), write);
    }

    /** True if the section can't matter for this frame. Sets section.distSq as a side effect, used by the sorted draws. */
    private static boolean culled(Section s, Vec3 cam, double maxDistSq, net.minecraft.client.renderer.culling.Frustum frustum, int ox, int oy, int oz) {
        // Horizontal distance alone culls: far-up/far-below sections sit near in XZ.
        double dx = s.cx + ox - cam.x;
        // distSq is full 3D and is set even for sections culled below.
        double dy = s.cy + oy - cam.y;
        double dz = s.cz + oz - cam.z;
        s.distSq = dx * dx + dy * dy + dz * dz;
        if (dx * dx + dz * dz > maxDistSq) {
            return true;
        }
        // A null frustum culls nothing.
        return frustum != null && !frustum.isVisible(s.worldBounds);
    }

    /** Per see-through blueprint this frame: whether it draws before the depth writers, after them, or both. */
    private static byte[] FREE_PASS = new byte[64];
    /**
     * Values stored in FREE_PASS; the zero default is PASS_BOTH.
     */
    private static final byte PASS_BOTH = 0, PASS_BEFORE = 1, PASS_AFTER = 2;

    /** Most preview sections baked per render call. */
    private static final int PREVIEW_BAKE_PER_RENDER = 64;

    /** Time budget for one call's preview baking; at least one section always bakes. */
    private static final long PREVIEW_BAKE_BUDGET_NANOS = 6_000_000;

    /** Editor previews baked, LRU: reopening one reuses its sections; the cap bounds memory. */
    private static final int PREVIEWS_KEPT = 8;

    /** Nearest point-to-box distance, squared. */
    private static double boxNearSq(net.minecraft.world.level.levelgen.structure.BoundingBox wb, Vec3 cam) {
        // BoundingBox max is the last block, so the solid box ends at max + 1: camera x 5 and box
        // x 0..3 give dx 1.
        double dx = cam.x < wb.minX() ? wb.minX() - cam.x : cam.x > wb.maxX() + 1 ? cam.x - (wb.maxX() + 1) : 0;
        double dy = cam.y < wb.minY() ? wb.minY() - cam.y : cam.y > wb.maxY() + 1 ? cam.y - (wb.maxY() + 1) : 0;
        double dz = cam.z < wb.minZ() ? wb.minZ() - cam.z : cam.z > wb.maxZ() + 1 ? cam.z - (wb.maxZ() + 1) : 0;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Farthest point-to-box distance, squared. */
    private static double boxFarSq(net.minecraft.world.level.levelgen.structure.BoundingBox wb, Vec3 cam) {
        // Farthest face per axis: camera x 5 and box x 0..3 (solid 0 to 4) give dx 5.
        double dx = Math.max(Math.abs(cam.x - wb.minX()), Math.abs(cam.x - (wb.maxX() + 1)));
        double dy = Math.max(Math.abs(cam.y - wb.minY()), Math.abs(cam.y - (wb.maxY() + 1)));
        double dz = Math.max(Math.abs(cam.z - wb.minZ()), Math.abs(cam.z - (wb.maxZ() + 1)));
        return dx * dx + dy * dy + dz * dz;
    }

    /** Whether a blueprint's box is past the horizontal draw distance or outside the frustum. */
    private static boolean buildOutOfView(net.minecraft.world.level.levelgen.structure.BoundingBox wb, Vec3 cam, double maxDistSq, net.minecraft.client.renderer.culling.Frustum frustum) {
        // Block box turned into a solid AABB one past the last block.
        AABB box = new AABB(wb.minX(), wb.minY(), wb.minZ(), wb.maxX() + 1, wb.maxY() + 1, wb.maxZ() + 1);
        // Horizontal gap only, zero inside the box, as in culled.
        double dx = (cam.x < box.minX ? box.minX - cam.x : cam.x > box.maxX ? cam.x - box.maxX : 0);
        double dz = (cam.z < box.minZ ? box.minZ - cam.z : cam.z > box.maxZ ? cam.z - box.maxZ : 0);
        if (dx * dx + dz * dz > maxDistSq) {
            return true;
        }
        // A null frustum keeps the box in view.
        return frustum != null && !frustum.isVisible(box);
    }

    // --- Mesh: a blueprint's baked sections, placed by origin+view ---

    /** Squared distance from the camera to a pending section's placed centre, or infinity past the horizontal draw distance. */
    private static double sectionDistSq(int[] sec, BlockPos p, int width, int length, Rotation vRot, Mirror vMir, Vec3 cam, double maxDistSq) {
        // Section centre in blueprint cells: section (1, 0, 2) centres at (24, 8, 40).
        double csx = (sec[0] << 4) + 8, csy = (sec[1] << 4) + 8, csz = (sec[2] << 4) + 8;
        double mx = csx, mz = csz;
        // Mirrored and then rotated like bakeSection's cells, but on continuous coordinates, so
        // width − x instead of width − 1 − x.
        if (vMir == Mirror.LEFT_RIGHT) mz = length - csz; else if (vMir == Mirror.FRONT_BACK) mx = width - csx;
        double px, pz;
        // CLOCKWISE_90 with length 48 maps centre (24, 40) to (48 − 40, 24) = (8, 24).
        switch (vRot) {
            case CLOCKWISE_90 -> { px = length - mz; pz = mx; }
            case CLOCKWISE_180 -> { px = width - mx; pz = length - mz; }
            case COUNTERCLOCKWISE_90 -> { px = mz; pz = width - mx; }
            default -> { px = mx; pz = mz; }
        }
        double dx = p.getX() + px - cam.x;
        double dy = p.getY() + csy - cam.y;
        double dz = p.getZ() + pz - cam.z;
        // Horizontal range only; those sections rank last and stop buildSome.
        if ((dx * dx + dz * dz) > maxDistSq) {
            return Double.POSITIVE_INFINITY;
        }
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Null lists count as empty.
     */
    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }

    // --- Submit ---

    private static void emitQuads(VertexConsumer consumer, List<Quad> quads, float ox, float oy, float oz, int alpha, QuadInstance qi) {
        for (int i = 0; i < quads.size(); i++) {
            Quad q = quads.get(i);
            // Alpha in the top byte, the baked rgb below, the same colour on all four corners.
            qi.setColor((alpha << 24) | q.rgb);
            // Offsets are subtracted: zero for bakes, camera minus origin on the submit path.
            emitStretched(consumer, q, q.wx - ox, q.wy - oy, q.wz - oz, qi);
        }
    }

    /** Emits a quad at (x, y, z), its cell stretched outward on every side by that side's grow amount. */
    private static void emitStretched(VertexConsumer consumer, Quad q, float x, float y, float z, QuadInstance qi) {
        // A grow bit gives WRONG_GROW_SIDE on that side, otherwise GHOST_INFLATE.
        float down = growSide(q.grow, Direction.DOWN);
        float up = growSide(q.grow, Direction.UP);
        float north = growSide(q.grow, Direction.NORTH), south = growSide(q.grow, Direction.SOUTH);
        float west = growSide(q.grow, Direction.WEST), east = growSide(q.grow, Direction.EAST);
        // An ungrown quad has 0.0015 on every side, so scale 1.003; corner x 0 moves to −0.0015
        // and x 1 to 1.0015.
        float sx = 1f + west + east, sy = 1f + down + up, sz = 1f + north + south;
        BakedQuad quad = q.quad;
        Vector3fc n = quad.direction().getUnitVec3f();
        // The material's light emission is folded into each vertex's light.
        int emission = quad.materialInfo().lightEmission();
        for (int v = 0; v < 4; v++) {
            Vector3fc pos = quad.position(v);
            long uv = quad.packedUV(v);
            // Scale, then shift by the low side's growth, so both sides of the cell move outward.
            consumer.addVertex(x + pos.x() * sx - west, y + pos.y() * sy - down, z + pos.z() * sz - north, qi.getColor(v),
                    net.minecraft.client.model.geom.builders.UVPair.unpackU(uv), net.minecraft.client.model.geom.builders.UVPair.unpackV(uv),
                    qi.overlayCoords(), qi.getLightCoordsWithEmission(v, emission), n.x(), n.y(), n.z());
        }
    }

    private static void emitFluids(FluidLooks.Expanders exp, List<FluidFace> fluids,
                                   float ox, float oy, float oz) {
        for (int i = 0; i < fluids.size(); i++) {
            FluidFace f = fluids.get(i);
            FluidShape.Face q = f.face;
            // Flowing faces use the flowing sprite, others the still one.
            SpriteCoordinateExpander e = exp.of(q.flowing() ? f.look.flowing() : f.look.still());
            if (e == null) continue; // no expander for this sprite
            int color = f.look.color();
            float[] v = q.v();
            // v holds four vertices of five floats each: x, y, z, u, v.
            for (int k = 0; k < 20; k += 5) {
                e.addVertex(f.wx + v[k] - ox, f.wy + v[k + 1] - oy, f.wz + v[k + 2] - oz,
                        color, v[k + 3], v[k + 4], OverlayTexture.NO_OVERLAY, FULL_BRIGHT, q.nx(), q.ny(), q.nz());
            }
        }
    }

    private static FluidLooks.Look fluidLook(Minecraft mc, BlockState state) {
        FluidState fluid = state.getFluidState();
        // One look per fluid type, built the first time a cell of that fluid bakes.
        return FLUID_LOOKS.computeIfAbsent(fluid.getType(), type -> {
            net.minecraft.client.renderer.block.FluidModel model =
                    mc.getModelManager().getFluidStateModelSet().get(fluid);
            BlockState block = fluid.createLegacyBlock();
            BlockTintSource tintSource = model.tintSource();
            // Fluids without a tint source are white; the tint call goes through GhostTint.safe.
            int tint = tintSource == null ? 0xFFFFFF : GhostTint.safe(
                    () -> tintSource.color(block));
            return FluidLooks.look(block.getBlock(), model.stillMaterial().sprite(),
                    model.flowingMaterial().sprite(), tint,
                    model.layer() == net.minecraft.client.renderer.chunk.ChunkSectionLayer.TRANSLUCENT);
        });
    }

    private static final class Preview {
        /**
         * Baked preview sections, appended as they complete; all-air sections are not added.
         */
        final List<Section> sections = new ArrayList<>();
        /**
         * Section coordinates still to bake, taken from the end.
         */
        final List<int[]> pending = new ArrayList<>();
        /**
         * Pending count at creation, for previewProgress.
         */
        int total;
        /**
         * minX, minY, minZ, maxX, maxY, maxZ of the source box, or null.
         */
        float[] bounds;
        GhostStyle style;
        long version;
        /**
         * Light computation for the preview; baking waits until it is done, and it is cleared once
         * baking finishes.
         */
        java.util.concurrent.CompletableFuture<PreviewLight> light;
    }

    /**
     * Access-ordered map: get and put move a preview to the end, and a ninth entry evicts the
     * least recently used one.
     */
    private static final Map<GhostSource, Preview> PREVIEWS = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<GhostSource, Preview> eldest) {
            return size() > PREVIEWS_KEPT;
        }
    };
    /**
     * Source of the current preview; bakePreviewSome snapshots cells and style from it.
     */
    private static GhostSource previewSource;
    private static Preview preview;
    /**
     * Bake failures are logged only once.
     */
    private static boolean loggedBakeFailure;

    // --- Preview: baked on demand, emitted through a given view matrix ---

    /** Submits the source's preview, baking more of it on each call. */
    public static void submitPreview(
            GhostSource source,
            net.minecraft.client.renderer.SubmitNodeCollector collector,
            int alpha,
            org.joml.Matrix4f view
    ) {
        // Preview without blending: opaque and cutout quads use the cutout type.
        submitPreview(source, collector, alpha, view, false);
    }

    /** With blend, opaque and cutout quads draw translucently. */
    public static void submitPreview(
            GhostSource source,
            net.minecraft.client.renderer.SubmitNodeCollector collector,
            int alpha,
            org.joml.Matrix4f view,
            boolean blend
    ) {
        Minecraft mc = Minecraft.getInstance();
        // Picks or builds the preview for this source; a changed style or version starts a fresh
        // one.
        preparePreview(source);
        // Up to 64 sections or 6 ms per call, with at least one section whenever baking can run.
        bakePreviewSome(mc, PREVIEW_BAKE_PER_RENDER, System.nanoTime() + PREVIEW_BAKE_BUDGET_NANOS);
        // A null source draws nothing.
        List<Section> sections = preview == null ? List.of() : preview.sections;
        QuadInstance qi = new QuadInstance();
        qi.setLightCoords(FULL_BRIGHT);
        qi.setOverlayCoords(0);
        // One pose stack whose pose is overwritten for each quad; the collector gets its own empty
        // stack.
        PoseStack ps = new PoseStack();
        // Opaque and cutout quads; blend switches them to the translucent type.
        collector.submitCustomGeometry(new PoseStack(), blend ? RenderTypes.translucentMovingBlock() : RenderTypes.cutoutMovingBlock(), (p, consumer) -> {
            for (Section s : sections) {
                emitPosedQuads(consumer, ps, view, s.opaqueQuads, s.opaqueLight, alpha, qi);
                emitPosedQuads(consumer, ps, view, s.cutoutQuads, s.cutoutLight, alpha, qi);
            }
        });
        // Transparent quads and fluids always use the translucent type.
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.translucentMovingBlock(), (p, consumer) -> {
            FluidLooks.Expanders fluidExp = new FluidLooks.Expanders(spr ->
                    new SpriteCoordinateExpander(consumer, (net.minecraft.client.renderer.texture.UvMapping) spr));
            for (Section s : sections) {
                emitPosedQuads(consumer, ps, view, s.transparentQuads, s.transparentLight, alpha, qi);
                if (s.fluids != null) {
                    emitFluidsPosed(fluidExp, s.fluids, view);
                }
            }
        });
    }

    /** Whether the mesh is fully baked and uploaded: nothing pending, in flight, awaiting upload or being rebaked. */
    public static boolean ready(String id) {
        Mesh m = MESHES.get(id);
        return m != null && m.pending.isEmpty() && m.inFlight == 0 && m.awaitingUpload == 0 && m.stale.isEmpty();
    }

    public static boolean previewComplete(GhostSource source) {
        Preview p = source == null ? null : PREVIEWS.get(source);
        // A preview with no baked section counts as incomplete even when nothing is pending.
        return p != null && p.pending.isEmpty() && !p.sections.isEmpty();
    }

    public static float previewProgress(GhostSource source) {
        Preview p = source == null ? null : PREVIEWS.get(source);
        // −1 while the preview's light is still being computed.
        if (p == null || p.light != null && !p.light.isDone()) {
            return -1f;
        }
        // A source with no sections reports done.
        if (p.pending.isEmpty() || p.total == 0) {
            return 1f;
        }
        // 30 of 120 sections still pending gives 0.75.
        return 1f - (float) p.pending.size() / p.total;
    }

    private static void emitPosedQuads(VertexConsumer consumer, PoseStack ps, org.joml.Matrix4f view, List<Quad> quads, int[] light, int alpha, QuadInstance qi) {
        if (quads == null) return;
        // The shared pose is rewritten for each quad as the view times a translation to the cell.
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < quads.size(); i++) {
            Quad q = quads.get(i);
            m.set(view).translate(q.wx, q.wy, q.wz);
            qi.setColor((alpha << 24) | q.rgb);
            // With light, each corner gets its own colour scaled by its packed light byte.
            if (light != null) {
                for (int v = 0; v < 4; v++) {
                    // Byte v of the packed corner lights: corner 2 reads bits 16..23.
                    qi.setColor(v, (alpha << 24) | PreviewLight.scale(q.rgb, light[i] >>> (v * 8) & 0xFF));
                }
            }
            // putBakedQuad places the quad through the pose set above.
            consumer.putBakedQuad(ps.last(), q.quad, qi);
        }
    }

    private static void emitFluidsPosed(FluidLooks.Expanders exp, List<FluidFace> fluids,
                                        org.joml.Matrix4f view) {
        // Scratch vectors reused across faces.
        org.joml.Vector3f tp = new org.joml.Vector3f(), tn = new org.joml.Vector3f();
        for (int i = 0; i < fluids.size(); i++) {
            FluidFace f = fluids.get(i);
            FluidShape.Face q = f.face;
            SpriteCoordinateExpander e = exp.of(q.flowing() ? f.look.flowing() : f.look.still());
            if (e == null) continue;
            int color = f.look.color();
            // The normal is transformed as a direction and renormalized.
            view.transformDirection(q.nx(), q.ny(), q.nz(), tn).normalize();
            float[] v = q.v();
            for (int k = 0; k < 20; k += 5) {
                // Positions are transformed on the CPU, since fluid faces bypass the pose.
                view.transformPosition(f.wx + v[k], f.wy + v[k + 1], f.wz + v[k + 2], tp);
                e.addVertex(tp.x, tp.y, tp.z, color, v[k + 3], v[k + 4],
                        OverlayTexture.NO_OVERLAY, FULL_BRIGHT, tn.x, tn.y, tn.z);
            }
        }
    }

    private static void preparePreview(GhostSource source) {
        // Models may have changed since the last render, which resets previews too.
        dropIfModelsChanged(Minecraft.getInstance());
        // Stored even when null, so bakePreviewSome follows the current source.
        previewSource = source;
        if (source == null) {
            preview = null;
            return;
        }
        GhostStyle style = source.style();
        long version = source.version();
        Preview p = PREVIEWS.get(source);
        // Styles are compared with equals, versions by value.
        if (p == null || !java.util.Objects.equals(p.style, style) || p.version != version) {
            Preview fresh = new Preview();
            fresh.style = style;
            fresh.version = version;
            BoundingBox bb = source.bounds();
            fresh.bounds = bb == null ? null
                    : new float[]{bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ()};
            // Every section the source reports becomes pending.
            source.forEachSection((sx, sy, sz) -> fresh.pending.add(new int[]{sx, sy, sz}));
            fresh.total = fresh.pending.size();
            // Light starts computing now; baking waits for it.
            fresh.light = PreviewLights.start(source);
            // Put also refreshes the LRU order and may evict the oldest preview.
            PREVIEWS.put(source, fresh);
            p = fresh;
        }
        preview = p;
    }

    private static void bakePreviewSome(Minecraft mc, int budget, long deadline) {
        Preview p = preview;
        if (p == null || p.pending.isEmpty()) {
            return;
        }
        // Nothing bakes until light is ready, so the first sections already get corner light.
        if (p.light != null && !p.light.isDone()) {
            return;
        }
        // When the resolved light is null, sections bake without per-corner light.
        PreviewLight light = PreviewLights.result(p.light);
        for (int n = 0; n < budget && !p.pending.isEmpty(); n++) {
            // The first section always bakes, even past the deadline.
            if (n > 0 && System.nanoTime() >= deadline) {
                break;
            }
            // Taken from the end of the list, so removal does not shift entries.
            int[] c = p.pending.remove(p.pending.size() - 1);
            // A null snapshot means the section has nothing to bake.
            GhostCells cells = previewSource.snapshot(c[0], c[1], c[2]);
            if (cells == null) {
                continue;
            }
            GhostStyle style = previewSource.style();
            // Previews bake unplaced, with generation 0 and forceOcclude on: faces hidden by
            // neighbours are culled and solid quads stay opaque.
            Section sec = bakeSection(mc, cells, c[0], c[1], c[2], 0, Rotation.NONE, Mirror.NONE,
                    style.tintRgb(), style.tintStrength(), style.shading(), true, true, true);
            if (sec != null) {
                // Corner light is packed per quad for each layer list.
                if (light != null) {
                    sec.opaqueLight = previewLight(light, sec.opaqueQuads);
                    sec.cutoutLight = previewLight(light, sec.cutoutQuads);
                    sec.transparentLight = previewLight(light, sec.transparentQuads);
                }
                p.sections.add(sec);
            }
        }
        if (p.pending.isEmpty()) {
            // Releases the light future once every section has baked.
            p.light = null;
        }
    }

    private static int[] previewLight(PreviewLight light, List<Quad> quads) {
        if (quads == null) {
            return null;
        }
        int[] out = new int[quads.size()];
        for (int i = 0; i < out.length; i++) {
            Quad q = quads.get(i);
            Direction d = q.quad.direction();
            int packed = 0;
            for (int v = 0; v < 4; v++) {
                Vector3fc pos = q.quad.position(v);
                // Each corner's light byte comes from light.corner with the cell, the face step
                // and the corner position, shifted into byte v.
                packed |= light.corner((int) q.wx, (int) q.wy, (int) q.wz, d.getStepX(), d.getStepY(),
                        d.getStepZ(), pos.x(), pos.y(), pos.z()) << (v * 8);
            }
            out[i] = packed;
        }
        return out;
    }

    /** The preview's box, for the icon's framing. */
    public static float[] previewBounds(GhostSource source) {
        // Prepares the preview if needed, which also starts its light computation.
        preparePreview(source);
        return preview == null ? null : preview.bounds;
    }

    // --- Async bake: section scans + meshing on a small pool, GPU writes on the client thread ---

    private record BakeKey(Mesh mesh, int sx, int sy, int sz) {}

    private static void drainBakes() {
        // Runs on the render thread for each finished bake.
        PIPELINE.drain(r -> {
            BakeKey k = (BakeKey) r.key();
            Mesh mesh = k.mesh;
            // One fewer bake in flight, whatever the outcome.
            mesh.inFlight--;
            if (r.failed()) {
                if (!loggedBakeFailure) {
                    loggedBakeFailure = true;
                    TelraRioCommon.LOGGER.error("Baking a ghost section failed; it stays blank", r.error());
                }
                // On failure the old section stays drawn and can be requeued when the source
                // generation next changes.
                Section old = mesh.stale.remove(Mesh.key(k.sx, k.sy, k.sz));
                if (old != null) {
                    old.rebaking = false;
                }
                return;
            }
            // A null value means the section turned out to be all air.
            Section s = r.value();
            if (s == null) {
                // The section is now empty: the old version simply vanishes.
                Section old = mesh.stale.remove(Mesh.key(k.sx, k.sy, k.sz));
                if (old != null) {
                    // The old copy retires now, along with anything it was replacing.
                    mesh.retire(old);
                }
                return;
            }
            // If the generation moved while the bake ran, the result is discarded and the section
            // requeued.
            if (bakeGeneration(mesh.source, k.sx, k.sy, k.sz) != s.bakedDiffGen) {
                s.closeBaked();
                mesh.pending.add(new int[]{k.sx, k.sy, k.sz}); // raced an edit: re-bake
                return;
            }
            // Geometry is origin-relative; only the bounds move.
            BlockPos p = mesh.source.origin();
            s.applyOrigin(p.getX(), p.getY(), p.getZ());
            // The old copy keeps drawing until this one uploads, then uploadSome retires it.
            s.replaces = mesh.stale.remove(Mesh.key(k.sx, k.sy, k.sz));
            mesh.sections.add(s);
            // Counted down by uploadSome, or by retire if the section retires first.
            mesh.awaitingUpload++;
        });
    }

    private static final class Mesh {
        final String owner;
        GhostSource source; // swapped each frame; a version change rebuilds the mesh
        final long bakedVersion;
        final GhostStyle style; // style baked with; a change rebuilds the mesh
        /**
         * Alpha and opacity are copied from the style at creation; a style change rebuilds the
         * mesh.
         */
        final int alpha;
        final int opacity;
        final boolean writesDepth; // whether its silhouette fills the depth buffer
        // Sections go pending -> baked -> uploaded; replaced or emptied ones are retired and swept.
        final List<Section> sections = new ArrayList<>();
        final List<int[]> pending = new ArrayList<>();
        /**
         * Position in sections where uploadSome resumes; reset to 0 when retired sections are
         * swept.
         */
        int uploadCursor;
        /**
         * An impossible origin, so the first syncOrigin always applies bounds.
         */
        int ox = Integer.MIN_VALUE, oy = Integer.MIN_VALUE, oz = Integer.MIN_VALUE;
        /**
         * Forces the first refreshDirty to compare generations.
         */
        long lastDiffGen = Long.MIN_VALUE;
        final Map<Long, Section> stale = new HashMap<>(); // old section per key while its rebake is in flight
        boolean anyRetired;
        // GPU page storage and merged page sorts, per layer.
        @SuppressWarnings("unchecked")
        final SectionStore<GpuBuffer>[] stores = new SectionStore[3];
        /**
         * One map per layer from page to its merged sort.
         */
        final java.util.Map<SectionStore.Page<GpuBuffer>, PageSort>[] pageSorts = new java.util.Map[]{new java.util.HashMap(), new java.util.HashMap(), new java.util.HashMap()};
        /**
         * Sections installed but neither uploaded nor failed.
         */
        int awaitingUpload;
        /**
         * Bakes submitted and not yet drained.
         */
        int inFlight;
        /**
         * Version tag for this mesh's bakes in the pipeline; close retires it.
         */
        final long bakeVersion = PIPELINE.newVersion();
        /**
         * Once true, the mesh stays on the submit path for its failed sections.
         */
        boolean hasFailedUploads;

        Mesh(String owner, GhostSource source) {
            this.owner = owner;
            this.source = source;
            this.bakedVersion = source.version();
            this.style = source.style();
            this.alpha = style.alpha();
            this.opacity = style.opacity();
            // Only opaque styles with occlusion culling fill depth; they draw in the middle pass.
            this.writesDepth = style.occlusionCulling() && !style.seeThrough();
            // Every section starts pending.
            source.forEachSection((sx, sy, sz) -> pending.add(new int[]{sx, sy, sz}));
        }

        /** Snapshots and queues bakes of the nearest pending sections, within the budget, the deadline and the pipeline's room. */
        int buildSome(net.minecraft.client.Minecraft mc, int budget, net.minecraft.world.phys.Vec3 cam, double maxDistSq, long deadline) {
            if (pending.isEmpty()) {
                return 0;
            }
            GhostSource src = source;
            BlockPos p = src.origin();
            int width = src.width(), length = src.length();
            Rotation vRot = src.rotation();
            Mirror vMir = src.mirror();
            int alpha = this.alpha;
            final int tintRgb = style.tintRgb();
            // World bakes pass zero tint strength, so quadColor never tints them on the CPU; their
            // tint comes from the ghost pipeline keyed through useTint.
            final float tintStrength = 0f;
            // Quarter turns swap width and length on the ground.
            boolean swap = vRot == Rotation.CLOCKWISE_90 || vRot == Rotation.COUNTERCLOCKWISE_90;
            double bMinX = p.getX(), bMinY = p.getY(), bMinZ = p.getZ();
            // Placed blueprint box: origin plus the swapped footprint; height is not affected.
            double bMaxX = p.getX() + (swap ? length : width), bMaxY = p.getY() + src.height(), bMaxZ = p.getZ() + (swap ? width : length);
            // Horizontal gap from camera to box, zero inside it.
            double gx = cam.x < bMinX ? bMinX - cam.x : cam.x > bMaxX ? cam.x - bMaxX : 0;
            double gz = cam.z < bMinZ ? bMinZ - cam.z : cam.z > bMaxZ ? cam.z - bMaxZ : 0;
            if ((gx * gx + gz * gz) > maxDistSq) {
                return 0; // out of draw range
            }
            // Distance per pending section, infinite when out of range.
            int size = pending.size();
            double[] keys = new double[size];
            double nearest = Double.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                keys[i] = sectionDistSq(pending.get(i), p, width, length, vRot, vMir, cam, maxDistSq);
                nearest = Math.min(nearest, keys[i]);
            }
            // Every pending section is out of range.
            if (nearest == Double.POSITIVE_INFINITY) {
                return 0;
            }
            // Face culling: opaque ghosts skip faces a neighbour fully hides.
            boolean shade = style.shading();
            // The same rule as writesDepth.
            boolean occlusionCulling = style.occlusionCulling() && !style.seeThrough();
            boolean faceCulling = src.faceCulling();
            int n = 0;
            // Stops at the budget, when nothing is left, or when the pipeline takes no more.
            while (n < budget && size > 0 && PIPELINE.canSubmit()) {
                // Linear scan for the nearest remaining section on every pick.
                int best = 0;
                for (int i = 1; i < size; i++) {
                    if (keys[i] < keys[best]) {
                        best = i;
                    }
                }
                // Only out-of-range sections remain.
                if (keys[best] == Double.POSITIVE_INFINITY) {
                    break;
                }
                int[] c = pending.get(best);
                int last = size - 1;
                // Swap-remove: the last entry moves into the taken slot, and its key with it.
                pending.set(best, pending.get(last));
                keys[best] = keys[last];
                pending.remove(last);
                size--;
                n++;
                // Cells are captured here and passed into the bake task.
                GhostCells cells = src.snapshot(c[0], c[1], c[2]);
                if (cells == null) {
                    // An emptied section that had an older copy retires it now.
                    Section old = stale.remove(key(c[0], c[1], c[2])); // emptied
                    if (old != null) {
                        retire(old);
                    }
                    continue;
                }
                // Taken before submission, so drainBakes can detect edits that land during the
                // bake.
                long diffGen = bakeGeneration(src, c[0], c[1], c[2]);
                final int sx = c[0], sy = c[1], sz = c[2];
                // The task bakes and, when non-empty, prepares vertex buffers and sort data on the
                // worker.
                boolean queued = PIPELINE.submit(new BakeKey(this, sx, sy, sz), bakeVersion, () -> {
                    Section baked = bakeSection(mc, cells, sx, sy, sz, diffGen, vRot, vMir, tintRgb, tintStrength, shade, occlusionCulling, faceCulling, false);
                    if (baked != null) {
                        baked.prepare(alpha);
                    }
                    return baked;
                });
                // A refused submit puts the section back and ends this call.
                if (!queued) {
                    pending.add(c); // not queued: retry next frame
                    break;
                }
                // Counted down in drainBakes.
                inFlight++;
                // The deadline is checked after a submit, so each call that gets this far queues
                // at least one bake.
                if (System.nanoTime() >= deadline) {
                    break;
                }
            }
            return n;
        }

        /** Queues re-bakes for sections an edit touched; their old geometry shows until each replacement uploads. */
        void refreshDirty() {
            // The source generation moves on edits; no change means no section can be dirty.
            long generation = source.generation();
            if (generation == lastDiffGen) {
                return;
            }
            lastDiffGen = generation;
            // Sections already being rebaked or retired are skipped.
            for (Section s : sections) {
                if (s.rebaking || s.retired) {
                    continue;
                }
                // The neighbour term also catches edits releasing only a covered face, whose own generation isn't bumped.
                if (bakeGeneration(source, s.secX, s.secY, s.secZ) != s.bakedDiffGen) {
                    s.rebaking = true; // the old geometry shows until replaces retires it
                    // The old copy is kept under its key so the bake result can take its place.
                    stale.put(key(s.secX, s.secY, s.secZ), s);
                    // Queued again like a new section.
                    pending.add(new int[]{s.secX, s.secY, s.secZ});
                }
            }
        }

        static long key(int x, int y, int z) {
            // 21 bits per axis, negatives wrapping into the mask: (1, 2, 3) gives 1 << 42 | 2 <<
            // 21 | 3.
            return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
        }

        void retire(Section old) {
            // Retiring twice does nothing.
            if (old.retired) {
                return;
            }
            if (old.replaces != null) { // retire the section it was replacing too
                Section older = old.replaces;
                old.replaces = null;
                retire(older);
            }
            // Hidden at once; removed from the list at the next sweep.
            old.retired = true;
            old.visible = false;
            if (!old.uploaded && !old.uploadFailed) {
                awaitingUpload--; // skipped by the upload loop, never counted down
            }
            // Frees page ranges, retires sort buffers and closes CPU bakes.
            freeGpu(old);
            anyRetired = true;
        }

        void sweepRetired() {
            if (!anyRetired) {
                return;
            }
            anyRetired = false;
            // Removes every retired section in one pass.
            sections.removeIf(x -> x.retired);
            uploadCursor = 0; // indices are remapped
        }

        /** Moves section bounds if the blueprint moved; geometry is origin-relative. */
        void syncOrigin() {
            // Origin compared per axis.
            BlockPos p = source.origin();
            if (p.getX() == ox && p.getY() == oy && p.getZ() == oz) {
                return;
            }
            ox = p.getX();
            oy = p.getY();
            oz = p.getZ();
            for (Section s : sections) {
                s.applyOrigin(ox, oy, oz);
            }
        }

        /** Uploads a time-bounded and count-bounded batch. */
        int uploadSome(int budget, long deadline) {
            int done = 0;
            // The cursor persists across frames, so each frame continues where the last stopped.
            while (uploadCursor < sections.size() && done < budget) {
                Section s = sections.get(uploadCursor++);
                if (s.uploaded || s.uploadFailed || s.retired) {
                    continue;
                }
                // A failure still consumes the section but not the budget.
                if (uploadSection(this, s, alpha)) {
                    done++;
                }
                if (s.uploadFailed) {
                    hasFailedUploads = true;
                }
                // Counted down for failures too; a failed section stays on the submit path.
                awaitingUpload--;
                if (s.replaces != null) { // swap complete: this frame shows only the new copy
                    Section old = s.replaces;
                    s.replaces = null;
                    retire(old);
                }
                if (System.nanoTime() >= deadline) {
                    break;
                }
            }
            return done;
        }

        SectionStore<GpuBuffer> store(int layer) {
            SectionStore<GpuBuffer> s = stores[layer];
            if (s == null) {
                // Created on first use with quads of vertex size × 4 bytes; writeBaked sets
                // bakedFormat before it asks for a store.
                s = stores[layer] = new SectionStore<>(
                        PAGES, PAGE_BYTES,
                        bakedFormat.getVertexSize() * 4);
            }
            return s;
        }

        void freeGpu(Section s) {
            for (int layer = 0; layer < 3; layer++) {
                if (s.ranges[layer] != null && stores[layer] != null) {
                    stores[layer].free(s.ranges[layer]);
                }
                s.ranges[layer] = null;
            }
            // Sort buffers and CPU bakes go too.
            s.freeSort();
            s.closeBaked();
        }

        void close() {
            // Queued or running bakes of this mesh are retired through its version.
            PIPELINE.retire(bakeVersion);
            inFlight = 0;
            for (Section s : sections) {
                s.freeSort();
                s.closeBaked();
            }
            // Page sorts are dropped and each store is closed whole, without freeing section
            // ranges one by one.
            for (int layer = 0; layer < 3; layer++) {
                for (PageSort ps : pageSorts[layer].values()) {
                    ps.drop();
                }
                pageSorts[layer].clear();
                if (stores[layer] != null) {
                    stores[layer].close();
                }
                stores[layer] = null;
            }
        }
    }

    /** Morton code of three 21-bit coordinates. */
    private static long morton(int x, int y, int z) {
        // Interleaves bits: x takes bit 0 of each three-bit group, y bit 1, z bit 2.
        return spread(x) | (spread(y) << 1) | (spread(z) << 2);
    }

    private static long spread(int v) {
        // Only the low 21 bits; each shift-and-mask step moves them farther apart until two zero
        // bits separate each one.
        long b = v & 0x1FFFFFL;
        b = (b | b << 32) & 0x1F00000000FFFFL;
        b = (b | b << 16) & 0x1F0000FF0000FFL;
        b = (b | b << 8) & 0x100F00F00F00F00FL;
        b = (b | b << 4) & 0x10C30C30C30C30C3L;
        b = (b | b << 2) & 0x1249249249249249L;
        return b;
    }

    private static final SectionStore.Pages<GpuBuffer> PAGES = new SectionStore.Pages<>() {
        // Each page is one device buffer of the requested size, with the usage flags given here.
        @Override public GpuBuffer create(long bytes) {
            return com.mojang.blaze3d.systems.RenderSystem.getDevice().createBuffer(
                    () -> "telrario ghost page",
                    40,
                    bytes);
        }

        // Close failures are ignored.
        @Override public void close(GpuBuffer page) {
            try {
                page.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void clear(GpuBuffer page, long offset, long bytes) {
            // Zeroes a page range by repeated writes from ZEROS, at most 1 MiB each: 2.5 MiB takes
            // three writes.
            com.mojang.renderpearl.api.commands.CommandEncoder encoder = com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder();
            for (long at = 0; at < bytes; at += ZEROS.capacity()) {
                int n = (int) Math.min(ZEROS.capacity(), bytes - at);
                encoder.writeToBuffer(page.slice(offset + at, n), ZEROS.slice(0, n));
            }
        }
    };
    /**
     * 1 << 20 bytes; allocateDirect fills it with zeros.
     */
    private static final java.nio.ByteBuffer ZEROS = java.nio.ByteBuffer.allocateDirect(1 << 20);

    /** Outward stretch of each side of a quad's cell. */
    private static final float GHOST_INFLATE = 0.0015f;
    /** Stretch of the sides a grown cell's grow mask marks. */
    private static final float WRONG_GROW_SIDE = 0.05f;
    /** The grown-cell bit of a bake's grow mask; the six side bits sit below it. */
    private static final int GROW_FLAG = 0x40;
    /** Inset of fluid faces in blocks that aren't liquid blocks. */
    private static final float FLUID_INSET = 0.0015f;

    /** Writes a section's baked layers into the GPU pages; on failure the section stays on the submit path. */
    private static boolean uploadSection(Mesh mesh, Section s, int alpha) {
        // Any failure leaves the section uploadFailed with its ranges freed.
        try {
            // Bake workers normally prepare sections; any section that arrives unprepared is
            // prepared here.
            if (!s.prepared) {
                s.prepare(alpha);
            }
            // Layers 0 opaque, 1 cutout, 2 translucent with fluids.
            for (int layer = 0; layer < 3; layer++) {
                Baked b = s.baked[layer];
                if (b == null) {
                    continue;
                }
                try {
                    // A format mismatch returns null and leaves the layer without a range;
                    // pendingFormat then rebuilds everything on the next render.
                    s.ranges[layer] = writeBaked(mesh, s, layer, b);
                } finally {
                    // The CPU bake is closed whether or not the write succeeded.
                    b.close();
                    s.baked[layer] = null;
                }
            }
            // From here on the section is drawn only from its ranges.
            s.uploaded = true;
            // The GPU copy replaces the CPU lists.
            s.opaqueQuads = null;
            s.cutoutQuads = null;
            s.transparentQuads = null;
            s.fluids = null;
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("Section GPU upload failed; keeping it on the submit path", t);
            mesh.freeGpu(s); // a half-written buffer must not reach the draw path
            s.uploadFailed = true;
            return false;
        }
        return true;
    }

    /** A layer's CPU-built vertices and the buffer that owns them. */
    private static final class Baked implements AutoCloseable {
        /**
         * Owns the native memory that MeshData's vertices live in.
         */
        final ByteBufferBuilder bytes;
        final MeshData data;

        Baked(ByteBufferBuilder bytes, MeshData data) {
            this.bytes = bytes;
            this.data = data;
        }

        /**
         * Both closes are attempted, and their failures ignored.
         */
        @Override
        public void close() {
            try {
                data.close();
            } catch (Exception ignored) {
            }
            try {
                bytes.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds one layer's vertices on the CPU; null when it has neither quads nor fluids, or when
     * nothing was built.
     */
    private static Baked bakeLayer(List<Quad> quads, List<FluidFace> fluids, int alpha) {
        boolean hasQuads = quads != null && !quads.isEmpty();
        boolean hasFluids = fluids != null && !fluids.isEmpty();
        if (!hasQuads && !hasFluids) {
            return null;
        }
        // BLOCK_2 is requested; writeBaked records the format the built data actually reports.
        VertexFormat fmt = DefaultVertexFormat.BLOCK_2;
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = IrisShim.plainFormat(
                    () -> new BufferBuilder(bytes, PrimitiveTopology.QUADS, fmt));
            QuadInstance qi = new QuadInstance();
            qi.setLightCoords(FULL_BRIGHT);
            qi.setOverlayCoords(0);
            if (hasQuads) {
                // Zero offsets keep vertices origin-relative.
                emitQuads(bb, quads, 0f, 0f, 0f, alpha, qi);
            }
            if (hasFluids) {
                FluidLooks.Expanders fluidExp = new FluidLooks.Expanders(spr ->
                        new SpriteCoordinateExpander(bb, (net.minecraft.client.renderer.texture.UvMapping) spr));
                emitFluids(fluidExp, fluids, 0f, 0f, 0f);
            }
            // A null build means nothing was written; the bytes are closed then.
            MeshData data = bb.build();
            if (data == null) {
                bytes.close();
                return null;
            }
            return new Baked(bytes, data);
        } catch (Throwable t) {
            bytes.close(); // owned from allocation until a successful return
            throw t;
        }
    }

    /** Writes a bake into a page range of the layer's store; null only on a vertex-format mismatch. */
    private static SectionStore.Range<GpuBuffer> writeBaked(Mesh mesh, Section owner, int layer, Baked b) {
        // Formats are compared by identity.
        VertexFormat got = b.data.drawState().format();
        if (bakedFormat == null) {
            // The first upload fixes the format used by stores and pipelines.
            bakedFormat = got;
        } else if (got != bakedFormat) {
            pendingFormat = got;
            return null;
        }
        // Six indices per quad: 36 indices means 6 quads.
        int quadCount = b.data.drawState().indexCount() / 6; // sequential indices: 6 per quad
        java.nio.ByteBuffer vertices = b.data.vertexBuffer();
        SectionStore<GpuBuffer> store = mesh.store(layer);
        // The store lays out quadBytes per quad, so a size mismatch throws before any bytes are
        // written.
        if (vertices.remaining() != (long) quadCount * store.quadBytes()) {
            throw new IllegalStateException(vertices.remaining() + " bytes of vertices for " + quadCount + " quads");
        }
        // The store picks page and offset; the range records the owning section for draw runs.
        SectionStore.Range<GpuBuffer> range = store.allocate(quadCount, owner);
        // Vertex bytes are copied into the range's slice of the page.
        com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder().writeToBuffer(
                range.page().buffer().slice(range.offset(), range.bytes()), vertices);
        return range;
    }

    /** One baked 16³ section: its quads and fluid faces in blueprint-placed coordinates, and its GPU and sort state. */
    private static final class Section {
        final int secX, secY, secZ; // section coords in the blueprint
        final long bakedDiffGen; // the generation it was baked against
        final double cx, cy, cz; // mean block position (distance sorting)
        final net.minecraft.world.phys.AABB localBounds; // blueprint-local, for recomputing worldBounds cheaply
        net.minecraft.world.phys.AABB worldBounds; // localBounds moved to placed-world space (frustum culling)
        List<Quad> opaqueQuads, cutoutQuads, transparentQuads; // nulled once uploaded
        int[] opaqueLight, cutoutLight, transparentLight; // per quad: four packed corner lights (previews)
        List<FluidFace> fluids; // nulled once uploaded
        /**
         * Page range per layer, null until uploaded and again after freeing.
         */
        final SectionStore.Range<GpuBuffer>[] ranges = new SectionStore.Range[3];
        /**
         * CPU-built layers held between prepare and upload.
         */
        final Baked[] baked = new Baked[3];
        boolean rebaking;      // a replacement bake is queued or in flight
        Section replaces;      // the old section this one retires once uploaded
        boolean retired;       // superseded or emptied: swept from the list
        boolean prepared;      // layers built into vertex buffers
        boolean uploaded;      // written to GPU pages
        boolean uploadFailed;  // upload failed: drawn on the submit path
        boolean visible;
        boolean merged; // drawn by the page merged sort this frame (own sort skipped)
        /**
         * Squared camera distance, refreshed by culled() each frame.
         */
        double distSq;
        /**
         * Per-layer run data built in prepare.
         */
        final SortData[] sort = new SortData[3];
        final GpuBuffer[] sortIdx = new GpuBuffer[3]; // sorted indices, rebuilt when the order changes
        /**
         * Last computed block order per layer.
         */
        final int[][] sortOrder = new int[3][];
        /** Camera (sort) position per layer: flat [x,y,z] x layer. */
        final double[] sortCam = new double[9];
        final int[] sortKey = new int[3]; // octant key 0..7 per layer, SORT_EXACT for the exact order

        Section(int secX, int secY, int secZ, long bakedDiffGen, double cx, double cy, double cz, net.minecraft.world.phys.AABB bounds,
                List<Quad> opaqueQuads, List<Quad> cutoutQuads, List<Quad> transparentQuads, List<FluidFace> fluids) {
            java.util.Arrays.fill(sortCam, Double.NaN); // fresh caches sort on the first query
            this.secX = secX;
            this.secY = secY;
            this.secZ = secZ;
            this.bakedDiffGen = bakedDiffGen;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.localBounds = bounds;
            // Until applyOrigin runs, worldBounds equals the local bounds.
            this.worldBounds = bounds;
            this.opaqueQuads = opaqueQuads;
            this.cutoutQuads = cutoutQuads;
            this.transparentQuads = transparentQuads;
            this.fluids = fluids;
        }

        void applyOrigin(int ox, int oy, int oz) {
            // Called on install and whenever the origin moves.
            worldBounds = localBounds.move(ox, oy, oz);
        }

        void freeSort() {
            for (int i = 0; i < 3; i++) {
                if (sortIdx[i] != null) {
                    // Queued for closing by closeStaleIndex.
                    STALE_INDEX.add(sortIdx[i]);
                    sortIdx[i] = null;
                }
            }
        }

        void prepare(int alpha) {
            // Opaque, cutout, and translucent plus fluids, with sort data built from the same
            // lists.
            baked[0] = bakeLayer(opaqueQuads, null, alpha);
            baked[1] = bakeLayer(cutoutQuads, null, alpha);
            baked[2] = bakeLayer(transparentQuads, fluids, alpha);
            sort[0] = sortData(opaqueQuads, null);
            sort[1] = sortData(cutoutQuads, null);
            sort[2] = sortData(transparentQuads, fluids);
            prepared = true;
        }

        void closeBaked() {
            for (int i = 0; i < 3; i++) {
                if (baked[i] != null) {
                    baked[i].close();
                    baked[i] = null;
                }
            }
        }
    }

    /** One quad to emit: its cell position, model quad, colour and grow mask. */
    private record Quad(float wx, float wy, float wz, BakedQuad quad, int rgb, int grow) {}

    /** Stretch of one side: WRONG_GROW_SIDE when the grow mask marks it, else GHOST_INFLATE. */
    private static float growSide(int grow, Direction side) {
        // DOWN is bit 0: set gives 0.05, unset gives 0.0015.
        return (grow & (1 << side.ordinal())) != 0 ? WRONG_GROW_SIDE : GHOST_INFLATE;
    }

    /** A fluid face at its cell position, ready to emit. */
    private record FluidFace(float wx, float wy, float wz, FluidShape.Face face, FluidLooks.Look look) {}

    /** Sides whose neighbour is not another grown cell inside the blueprint. */
    private static int freeSides(GhostCells cells, int sx, int sy, int sz, int w, int h, int l) {
        // A side is free unless the neighbour lies inside and is a drawn grown cell, flags & 3 ==
        // 2 meaning bit 1 set and bit 0 clear.
        int free = 0;
        for (Direction dir : Direction.values()) {
            int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
            boolean shown = nx >= 0 && nx < w && ny >= 0 && ny < h && nz >= 0 && nz < l
                    && (cells.flags(nx, ny, nz) & 3) == 2;
            // Bits follow Direction ordinals, in blueprint space.
            if (!shown) free |= 1 << dir.ordinal();
        }
        return free;
    }

    /** A section's bake generation, folding in its six neighbours': an edit releasing a neighbour's covered face changes this section's quads without bumping its own generation. */
    private static long bakeGeneration(GhostSource source, int secX, int secY, int secZ) {
        // A section and its six neighbours; the largest generation wins.
        long gen = source.sectionGeneration(secX, secY, secZ);
        for (Direction d : Direction.values()) {
            gen = Math.max(gen, source.sectionGeneration(secX + d.getStepX(), secY + d.getStepY(), secZ + d.getStepZ()));
        }
        return gen;
    }

    /** Bakes one 16³ section, placed by the view mirror and rotation. Returns null when the section holds no blocks. */
    private static Section bakeSection(Minecraft mc, GhostCells cells, int secX, int secY, int secZ, long diffGen, Rotation vRot, Mirror vMir, int tintRgb, float tintStrength, boolean shade, boolean occlusionCulling, boolean faceCulling, boolean forceOcclude) {
        // Faces against full neighbours are culled when face culling or forceOcclude is on.
        boolean occlude = forceOcclude || faceCulling;
        // Without occlusion culling, solid quads go to the blend list too.
        boolean blendSolid = !forceOcclude && !occlusionCulling; // without occlusion culling solid quads blend too
        int width = cells.width(), height = cells.height(), length = cells.length();
        List<Quad> opaqueOut = new ArrayList<>();
        List<Quad> cutoutOut = new ArrayList<>();
        List<Quad> transparentOut = new ArrayList<>();
        List<FluidFace> fluidsOut = new ArrayList<>();
        double sumX = 0, sumY = 0, sumZ = 0;
        int count = 0;
        boolean hasBlocks = false;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        // Cells are mirrored and rotated only when the view transforms.
        boolean transformed = vRot != Rotation.NONE || vMir != Mirror.NONE;
        // First cell of the section: section 2 starts at cell 32.
        int ox = secX << 4, oy = secY << 4, oz = secZ << 4;
        for (int ly = 0; ly < 16; ly++) {
            int sy = oy + ly;
            // Edge sections stop at the blueprint's height, length and width.
            if (sy >= height) {
                break;
            }
            for (int lz = 0; lz < 16; lz++) {
                int sz = oz + lz;
                if (sz >= length) {
                    break;
                }
                for (int lx = 0; lx < 16; lx++) {
                    int sx = ox + lx;
                    if (sx >= width) {
                        break;
                    }
                    BlockState state = cells.state(sx, sy, sz);
                    if (state == null) {
                        continue;
                    }
                    hasBlocks = true;
                    // Cells mirror then rotate in integer coordinates: width 10, length 6 and
                    // CLOCKWISE_90 send cell x 2, z 1 to x 6 − 1 − 1 = 4, z 2.
                    int px = sx, pz = sz; // the cell as placed: mirrored, then rotated
                    if (transformed) {
                        int mx = sx, mz = sz;
                        if (vMir == Mirror.LEFT_RIGHT) {
                            mz = length - 1 - sz;
                        } else if (vMir == Mirror.FRONT_BACK) {
                            mx = width - 1 - sx;
                        }
                        switch (vRot) {
                            case CLOCKWISE_90 -> {
                                px = length - 1 - mz;
                                pz = mx;
                            }
                            case CLOCKWISE_180 -> {
                                px = width - 1 - mx;
                                pz = length - 1 - mz;
                            }
                            case COUNTERCLOCKWISE_90 -> {
                                px = mz;
                                pz = width - 1 - mx;
                            }
                            default -> {
                                px = mx;
                                pz = mz;
                            }
                        }
                    }
                    // Bit 0 marks a cell that is not drawn, bit 1 a grown cell.
                    int flags = cells.flags(sx, sy, sz);
                    if ((flags & 1) != 0) {
                        continue; // cell not drawn
                    }
                    boolean grown = (flags & 2) != 0; // grown cell: its free sides stretch further
                    // The block is mirrored and rotated to match its placed cell.
                    BlockState placedState = transformed ? state.mirror(vMir).rotate(vRot) : state; // the drawn block
                    BakedQuad[][] quads = quadsForState(mc, placedState);
                    float wx = px, wy = sy, wz = pz; // placed cell position
                    // grow is the mask emitStretched reads; free holds the blueprint-space free
                    // sides.
                    int grow = 0, free = 0;
                    if (grown) {
                        free = freeSides(cells, sx, sy, sz, width, height, length);
                        grow = GROW_FLAG; // side bits are in placed directions
                        for (Direction dir : Direction.values()) {
                            if ((free & (1 << dir.ordinal())) != 0) {
                                // Free sides are turned into placed directions, as the faces are.
                                grow |= 1 << (transformed ? vRot.rotate(vMir.mirror(dir)) : dir).ordinal();
                            }
                        }
                    }
                    // Unculled quads are always kept.
                    for (BakedQuad q : quads[6]) {
                        layerList(q, opaqueOut, cutoutOut, blendSolid).add(new Quad(wx, wy, wz, q, quadColor(mc, placedState, q, shade, tintRgb, tintStrength), grow));
                    }
                    for (Direction dir : Direction.values()) {
                        // The model is looked up by placed face, while neighbour tests use the
                        // unplaced direction in blueprint cells.
                        Direction placedDir = transformed ? vRot.rotate(vMir.mirror(dir)) : dir;
                        BakedQuad[] faceQuads = quads[placedDir.ordinal()];
                        if (faceQuads.length == 0) {
                            continue;
                        }
                        int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
                        if (grown) {
                            // A covered face between grown cells is kept only when the two cells'
                            // free sides differ on the four sides around it.
                            if ((free & (1 << dir.ordinal())) == 0 && occludes(state, dir, cells, nx, ny, nz)) {
                                // keep the face when the two cells' free sides differ across it
                                int nFree = freeSides(cells, nx, ny, nz, width, height, length);
                                // Every side but the face's axis: for UP, the four horizontal
                                // sides.
                                int across = 0x3F & ~(1 << dir.ordinal()) & ~(1 << dir.getOpposite().ordinal());
                                if (((free ^ nFree) & across) == 0) continue;
                            }
                        } else if (occlude && occludes(state, dir, cells, nx, ny, nz)) {
                            continue;
                        }
                        // Same-block skips, such as glass against glass, also hide the face.
                        if (skipsAgainstNeighbour(state, dir, cells, nx, ny, nz)) {
                            continue;
                        }
                        for (BakedQuad q : faceQuads) {
                            layerList(q, opaqueOut, cutoutOut, blendSolid).add(new Quad(wx, wy, wz, q, quadColor(mc, placedState, q, shade, tintRgb, tintStrength), grow));
                        }
                    }
                    if (!state.getFluidState().isEmpty()) {
                        FluidLooks.Look look = fluidLook(mc, state);
                        // Fluids in blocks that are not liquid blocks are inset by FLUID_INSET.
                        boolean inset = !(state.getBlock() instanceof LiquidBlock);
                        // Probe of heights around the cell, relative to this fluid's own liquid
                        // block.
                        FluidShape.Probe probe = fluidProbe(cells, sx, sy, sz, liquid(state));
                        float[] corners = FluidShape.corners(probe);
                        // Sides whose faces show, as Direction bits.
                        int mask = fluidFaces(cells, sx, sy, sz, corners);
                        if (mask != 0) {
                            // Placed east and south are passed to FluidShape.faces as the placed
                            // axes.
                            Direction east = transformed ? vRot.rotate(vMir.mirror(Direction.EAST)) : Direction.EAST;
                            Direction south = transformed ? vRot.rotate(vMir.mirror(Direction.SOUTH)) : Direction.SOUTH;
                            // Flow is computed only when the top face (UP, bit 1) shows.
                            float[] flow = (mask & 2) != 0 ? FluidShape.flow(probe) : new float[2]; // top face shown
                            for (FluidShape.Face face : FluidShape.faces(corners, flow, mask, inset ? FLUID_INSET : 0f,
                                    east.getStepX(), east.getStepZ(), south.getStepX(), south.getStepZ())) {
                                fluidsOut.add(new FluidFace(wx, wy, wz, face, look));
                            }
                        }
                    }
                    // Bounds and mean cover every drawn cell with a block, including cells whose
                    // faces were all culled.
                    minX = Math.min(minX, wx);
                    minY = Math.min(minY, wy);
                    minZ = Math.min(minZ, wz);
                    maxX = Math.max(maxX, wx);
                    maxY = Math.max(maxY, wy);
                    maxZ = Math.max(maxZ, wz);
                    sumX += wx;
                    sumY += wy;
                    sumZ += wz;
                    count++;
                }
            }
        }
        // No geometry even though cells may hold blocks.
        if (opaqueOut.isEmpty() && cutoutOut.isEmpty() && transparentOut.isEmpty() && fluidsOut.isEmpty()) {
            if (!hasBlocks) {
                return null; // entirely air: nothing there
            }
            // A section that culled to nothing is kept, so it can replace the old version.
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(ox, oy, oz, ox + 16, oy + 16, oz + 16);
            // Kept with a full-section box and centre, so it can replace and retire an older
            // version.
            return new Section(secX, secY, secZ, diffGen, ox + 8, oy + 8, oz + 8, box, null, null, null, null);
        }
        // Cell positions are lower corners, so the box ends one block past the last cell.
        net.minecraft.world.phys.AABB bounds = new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        // Distance sorting uses the mean cell corner.
        return new Section(secX, secY, secZ, diffGen, sumX / count, sumY / count, sumZ / count, bounds, opaqueOut, cutoutOut, transparentOut, fluidsOut);
    }

    private static List<Quad> layerList(BakedQuad q, List<Quad> opaque, List<Quad> blend, boolean blendSolid) {
        // Solid quads stay opaque unless blendSolid; quads of every other layer go to the blend
        // list.
        if (!blendSolid && q.materialInfo().layer() == ChunkSectionLayer.SOLID) return opaque;
        return blend; // everything else blends
    }

    /** Whether the block hides its face against the neighbour, as skipRendering decides. */
    private static boolean skipsAgainstNeighbour(BlockState state, Direction dir, GhostCells cells, int x, int y, int z) {
        // Empty cells and cells outside the blueprint hide no faces.
        BlockState neighbour = cells.state(x, y, z);
        if (neighbour == null) {
            return false; // nothing there
        }
        return state.skipRendering(neighbour, dir);
    }

    /** Whether the neighbour's face fully covers this block's face on that side. */
    private static boolean occludes(BlockState state, Direction dir, GhostCells cells, int x, int y, int z) {
        // Only cells inside the blueprint count as neighbours.
        BlockState neighbour = cells.state(x, y, z);
        if (neighbour == null) return false;
        if (!neighbour.canOcclude()) return false; // leaves etc.: never a full face we must hide
        // A full flat face hides whatever overlaps it entirely, for any shape on our face.
        VoxelShape theirs = neighbour.getFaceOcclusionShape(dir.getOpposite());
        if (theirs == Shapes.block()) return true;
        // With a partial neighbour face, our face must lie entirely inside theirs.
        VoxelShape mine = state.getFaceOcclusionShape(dir);
        if (mine.isEmpty()) return false;
        // ONLY_FIRST keeps the part of ours outside theirs; empty means fully covered.
        return !Shapes.joinIsNotEmpty(mine, theirs, BooleanOp.ONLY_FIRST); // ours ⊆ theirs
    }

    /** Whether the neighbour hides a fluid face on that side. */
    private static boolean occludesFluid(Direction dir, GhostCells cells, int x, int y, int z) {
        BlockState neighbour = cells.state(x, y, z);
        if (neighbour == null) return false; // the blueprint boundary shows
        // Any fluid in the neighbour hides the face.
        if (!neighbour.getFluidState().isEmpty()) return true; // another liquid's surface owns the face
        if (!neighbour.canOcclude()) return false;
        VoxelShape theirs = neighbour.getFaceOcclusionShape(dir.getOpposite());
        if (theirs == Shapes.block()) return true;
        // Full-face test: nothing of the full block face lies outside theirs.
        return !Shapes.joinIsNotEmpty(Shapes.block(), theirs, BooleanOp.ONLY_FIRST); // a full face occludes
    }

    /**
     * Bitmask of fluid faces that show, by Direction ordinal.
     */
    private static int fluidFaces(GhostCells cells, int sx, int sy, int sz, float[] corners) {
        int mask = 0;
        for (Direction dir : Direction.values()) {
            int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
            if (dir == Direction.UP) {
                // The top shows unless fluid is above, or the surface is full height and covered.
                BlockState above = cells.state(nx, ny, nz);
                if (above != null && !above.getFluidState().isEmpty()) continue;
                // The lowest of the four corner heights.
                float low = Math.min(Math.min(corners[0], corners[1]), Math.min(corners[2], corners[3]));
                // A full-height surface under a covering block hides its top; a lower surface
                // stays visible beneath it.
                if (low >= 1f && occludesFluid(dir, cells, nx, ny, nz)) continue;
            } else if (occludesFluid(dir, cells, nx, ny, nz)) {
                continue;
            }
            // The face shows.
            mask |= 1 << dir.ordinal();
        }
        return mask;
    }

    /** The liquid block a cell's fluid belongs to, for the probe's same-liquid tests. */
    private static Block liquid(BlockState state) {
        // Compared by identity in the probe.
        return state.getFluidState().createLegacyBlock().getBlock();
    }

    private static FluidShape.Probe fluidProbe(GhostCells cells, int sx, int sy, int sz, Block type) {
        return new FluidShape.Probe() {
            // Same liquid gives its own height, or 1 with the same liquid above; other blocks give
            // −1 when solid, and air or outside gives 0.
            @Override public float height(int dx, int dy, int dz) {
                BlockState s = cells.state(sx + dx, sy + dy, sz + dz);
                if (s == null) return 0f;
                if (liquid(s) == type) {
                    BlockState above = cells.state(sx + dx, sy + dy + 1, sz + dz);
                    return above != null && liquid(above) == type ? 1f : s.getFluidState().getOwnHeight();
                }
                return s.isSolid() ? -1f : 0f;
            }
            // Own fluid height, −1 for another liquid's fluid, 0 without fluid.
            @Override public float own(int dx, int dy, int dz) {
                BlockState s = cells.state(sx + dx, sy + dy, sz + dz);
                return s == null || s.getFluidState().isEmpty() ? 0f
                        : (liquid(s) == type ? s.getFluidState().getOwnHeight() : -1f);
            }
            // Outside the blueprint is not solid.
            @Override public boolean solid(int dx, int dy, int dz) {
                BlockState s = cells.state(sx + dx, sy + dy, sz + dz);
                return s != null && s.isSolid();
            }
        };
    }

    /** The quad's colour: block tint, then ghost tint, then face shade. */
    private static int quadColor(Minecraft mc, BlockState state, BakedQuad quad, boolean shade, int tintRgb, float tintStrength) {
        // White for untinted quads.
        int rgb = tintFor(mc, state, quad);
        if (tintStrength > 0f) {
            rgb = ghostTint(rgb, tintRgb, tintStrength);
        }
        // The face shade multiplies last.
        return shade ? shadeRgb(rgb, quad.direction()) : rgb;
    }

    /** Scales each channel toward the tint colour by amount, the tint raised to the power 1 + amount. */
    private static int ghostTint(int rgb, int tintRgb, float amount) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The exponent 1 + amount darkens mid tint channels more as amount grows.
        float deep = 1f + amount;
        float fr = 1f + ((float) Math.pow(((tintRgb >> 16) & 0xFF) / 255f, deep) - 1f) * amount;
        float fg = 1f + ((float) Math.pow(((tintRgb >> 8) & 0xFF) / 255f, deep) - 1f) * amount;
        float fb = 1f + ((float) Math.pow((tintRgb & 0xFF) / 255f, deep) - 1f) * amount;
        // Channel 200 with tint channel 128 at amount 0.5: 0.502^1.5 ≈ 0.356, factor 1 − 0.644 ×
        // 0.5 ≈ 0.678, result 136.
        return (Math.round(r * fr) << 16) | (Math.round(g * fg) << 8) | Math.round(b * fb);
    }

    private static float shadeFactor(Direction d) {
        // Directionless quads keep full brightness.
        if (d == null) {
            return 1.0f;
        }
        return switch (d) {
            case UP -> 1.0f;
            case DOWN -> 0.5f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }

    private static int shadeRgb(int rgb, Direction d) {
        float f = shadeFactor(d);
        // A west face at 0.6 turns 200 into 120.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    private static int tintFor(Minecraft mc, BlockState state, BakedQuad quad) {
        BakedQuad.MaterialInfo info = quad.materialInfo();
        // Untinted quads skip the tint lookup.
        if (!info.isTinted()) {
            return 0xFFFFFF;
        }
        // Tint source by state and the quad's tint index; none gives white.
        BlockTintSource src = mc.getBlockColors().getTintSource(state, info.tintIndex());
        if (src == null) {
            return 0xFFFFFF;
        }
        // Tint sources may throw; GhostTint.safe guards the call.
        return GhostTint.safe(() -> src.color(state));
    }

    private static void dropIfModelsChanged(Minecraft mc) {
        BlockStateModelSet models =
                mc.getModelManager().getBlockStateModelSet();
        // Identity compare; the same models need nothing.
        if (models == bakedModels) return;
        // The first model set seen is recorded without a reset.
        if (bakedModels != null) onResourceReload();
        bakedModels = models;
    }

    private static BakedQuad[][] quadsForState(Minecraft mc, BlockState state) {
        Map<BlockState, BakedQuad[][]> cache = STATE_QUADS_CACHE; // local ref: a reload swap can't mix versions within one read
        BlockStateModelSet models =
                mc.getModelManager().getBlockStateModelSet();
        if (models != bakedModels) return bakeQuads(models, state); // models changed, cache not yet dropped: don't cache
        // computeIfAbsent: guards against two pool workers resolving the same state
        return cache.computeIfAbsent(state, s -> bakeQuads(models, s));
    }

    private static BakedQuad[][] bakeQuads(
            BlockStateModelSet models, BlockState state) {
        net.minecraft.client.renderer.block.dispatch.BlockStateModel model = models.get(state);
        List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts = new ArrayList<>();
        // Parts are chosen with this thread's random source.
        model.collectParts(RANDOMS.get(), parts);
        @SuppressWarnings("unchecked")
        List<BakedQuad>[] buckets = new List[7]; // 6 face directions + the null direction
        for (int i = 0; i < 7; i++) {
            buckets[i] = new ArrayList<>();
        }
        // Quads are bucketed by Direction ordinal.
        for (var part : parts) {
            for (Direction dir : Direction.values()) {
                buckets[dir.ordinal()].addAll(part.getQuads(dir));
            }
            // Unculled quads go into index 6.
            buckets[6].addAll(part.getQuads(null));
        }
        BakedQuad[][] arr = new BakedQuad[7][];
        for (int i = 0; i < 7; i++) {
            arr[i] = buckets[i].toArray(new BakedQuad[0]);
        }
        return arr;
    }

    /** Closes meshes no longer in the frame, unless their owner is muted. */
    private static void closeUnlessMuted(java.util.Set<String> live) {
        // Muted lookups are cached per owner for this pass.
        java.util.Map<String, Boolean> muted = new java.util.HashMap<>();
        MESHES.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            // Muted owners keep their meshes.
            if (muted.computeIfAbsent(e.getValue().owner, Ghosts::muted)) return false;
            e.getValue().close();
            return true;
        });
    }
}
