/*
 * Draws ghost builds in the world from per-ghost meshes of 16-block sections. Sections are baked
 * into quad and fluid-face lists on the bake pipeline, taken in by drainBakes, uploaded into
 * per-layer pooled page stores, and drawn by drawMeshes in up to three depth phases, with cutout
 * and translucent geometry queued into SORTED and drawn back to front. Each frame render runs
 * first: it updates meshes, spends the bake and upload budgets and, while any section is not on
 * the GPU, submits those sections through the submit collector. gpuRender or drawAfterComposite
 * then draw the uploaded part, using the fog render captured. A separate preview path bakes on the
 * render thread and emits posed quads on every call; the quad cache and fluid looks are also
 * filled from bake threads, and merged sorts arrive from a sort thread through a volatile field.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.render.LevelFrame;
import com.telrario.common.render.compat.IrisShim;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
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
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Renders ghost builds. Sections are baked off the render thread, uploaded into pooled GPU
 * pages and drawn per layer, with translucent and cutout geometry sorted back to front.
 * Sections that are not on the GPU yet are drawn through the submit collector.
 */
public final class GhostRenderer262 {

    /**
     * Light coordinates put on every QuadInstance here, so ghost quads do not take world light;
     * fluid vertices write the same packed value inline.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Base number of section bakes that may be submitted per render call, scaled by
     * BakeBudget.scale() and shared by all ghosts of the frame.
     */
    private static final int BUILD_SECTIONS_PER_FRAME = 64;
    /**
     * Base upload time per frame in nanoseconds (2 ms), scaled like the other budgets; one
     * deadline covers all ghosts of a frame.
     */
    private static final long UPLOAD_BUDGET_NANOS = 2_000_000L;
    /* Size of one GPU page of section vertices. */
    private static final long PAGE_BYTES = 8L << 20;
    /**
     * Quad threshold handed to DrawRuns.runs, both for the plain layer runs and for the far sorted
     * runs.
     */
    private static final int MIN_SKIP_QUADS = 16384;
    /* Sections within this squared distance get an exact per-block sort. */
    private static final double NEAR_SORT_DIST_SQ = 48.0 * 48.0;

    /**
     * Draw counters, reset at the start of every drawMeshes call and only reported as gauges while
     * profiling is on.
     */
    private static int statRuns, statFar, statNear, statFarSorted, statMerged, statSortBuilds, statVisible;

    /* Sort key marking an exact (distance) block order. */
    private static final int SORT_EXACT = 8;
    /* Far sections up to the FAR_EXACT_MAX-th nearest are sorted exactly; see farExactCut. */
    private static final int FAR_EXACT_MAX = 1024;
    /**
     * Squared distance from farExactCut for the current draw; collectSorted groups every visible
     * section up to max(NEAR_SORT_DIST_SQ, this value) for exact sorting.
     */
    private static double farExactDistSq;
    /**
     * Scratch array of far section distances, filled in drawMeshes, doubled when full and never
     * shrunk; farExactCut reorders it in place.
     */
    private static double[] farDist = new double[FAR_EXACT_MAX];
    /**
     * Number of valid entries in farDist for the current draw.
     */
    private static int farCount;

    /**
     * Ghosts with at least one visible section in the current draw, in far-to-near order;
     * FREE_PASS is indexed in step with this list.
     */
    private static final List<Ghosts.Owned> FRAME_DRAW = new ArrayList<>();

    /**
     * Fluid looks cached per fluid type; bake threads fill it through fluidLook, so it is a
     * concurrent map. Cleared on resource reload.
     */
    private static final Map<Fluid, FluidLooks.Look> FLUID_LOOKS = new ConcurrentHashMap<>();

    private static final boolean GPU_CACHE = true;
    private static final boolean gpuOn = true;

    /**
     * Vertex format the page stores and cloned pipelines are built for. Unset until the first
     * layer upload in writeBaked; while unset ghostPipeline returns null.
     */
    private static VertexFormat bakedFormat;
    /**
     * A differing format seen by writeBaked; the next render closes every mesh, clears both
     * pipeline caches and adopts it.
     */
    private static VertexFormat pendingFormat;
    /* Per frame, shared across all ghosts. */
    private static final int UPLOADS_PER_FRAME = 128;
    /* Caps sections that are baked or baking but not uploaded yet. */
    private static final int MAX_AWAITING_UPLOAD = 128;
    private static final int MAX_SUBMIT_QUADS = 100_000;
    /**
     * Leaves option seen at the last render; a change closes all meshes so every section is baked
     * again.
     */
    private static boolean lastFancyLeaves = true;

    /**
     * Shader fog captured in render; drawMeshes swaps it in for its draws and restores whatever
     * fog it found.
     */
    private static GpuBufferSlice worldFog;

    /**
     * One RandomSource per thread for collecting model parts, since bakeQuads runs on bake threads
     * as well as the render thread.
     */
    private static final ThreadLocal<RandomSource> RANDOMS = ThreadLocal.withInitial(RandomSource::create);
    /**
     * Shared bake pool: thread count from defaultThreads, a cap of at least 32 or sixteen per
     * thread, and Section::closeBaked, which frees a section's CPU vertex buffers.
     */
    private static final BakePipeline<Section> PIPELINE = new BakePipeline<>(
            BakePipeline.defaultThreads(), Math.max(32, BakePipeline.defaultThreads() * 16),
            Section::closeBaked);
    /**
     * State to quads-by-face cache. Replaced with a new map on reload, so bake threads that
     * already read the old reference keep writing into the old map, not the new one.
     */
    private static volatile Map<BlockState, BakedQuad[][]> STATE_QUADS_CACHE = new ConcurrentHashMap<>();
    /* The model set the quad cache was baked against. */
    private static volatile BlockStateModelSet bakedModels;
    /**
     * Meshes keyed by ghost id; a mesh whose ghost left the frame is kept only while its owner is
     * muted.
     */
    private static final Map<String, Mesh> MESHES = new ConcurrentHashMap<>();

    private GhostRenderer262() {
    }

    private static final int GHOST_MIN_DIST = 48;

    /**
     * Ghost draw and bake range in blocks: the ghost distance setting when positive, else the
     * render distance in blocks plus one section, scaled by the detail setting.
     */
    private static int ghostMaxDist(Minecraft mc) {
        int asked = Ghosts.distance();
        /* 16-block sections, plus one section of slack. */
        int full = asked > 0 ? asked : mc.options.renderDistance().get() * 16 + 16;
        // Floor of GHOST_MIN_DIST unless the full range is smaller. With render distance 12 the
        // full range is 208: detail 0.5 gives 104, detail 0.1 gives 20.8, which is raised to 48.
        return Math.max(Math.min(GHOST_MIN_DIST, full), (int) (full * Ghosts.detailScale()));
    }

    /** Resource reload swaps the baked models, so drop everything keyed to them. */
    public static void onResourceReload() {
        // Bake threads read STATE_QUADS_CACHE into a local before computeIfAbsent, so swapping the
        // field keeps their late writes out of the new map.
        STATE_QUADS_CACHE = new ConcurrentHashMap<>();
        PREVIEWS.clear();
        preview = null;
        PIPELINE.retireAll();
        MESHES.values().forEach(Mesh::close);
        MESHES.clear();
        FLUID_LOOKS.clear();
        // Only the default sets survive (any opacity, no tint); all others are rebuilt on demand
        // by ghostPipeline.
        ghostPipelines.keySet().removeIf(k -> k.opacity() != -1 || k.tintPercent() != 0);
        deferredPipelines.keySet().removeIf(k -> k.opacity() != -1 || k.tintPercent() != 0);
    }

    /** Bakes and uploads ghost sections within the frame budget, and submits the sections that
     * are not on the GPU yet. */
    public static void render(LevelFrame context) {
        IrisShim.beginFrame();
        // Checked every frame, so a model set swap drops bakes made against the old models before
        // new ones are started.
        dropIfModelsChanged(Minecraft.getInstance());
        List<Ghosts.Owned> frame = Ghosts.collect();
        Ghosts.frame = frame;
        // With no ghosts, meshes of muted owners are kept and the rest closed; stale index buffers
        // are closed here too, since gpuRender returns early on an empty frame.
        if (frame.isEmpty()) {
            if (!MESHES.isEmpty()) closeUnlessMuted(Set.of());
            closeStaleIndex();
            return;
        }
        // A format mismatch seen during upload: all meshes are closed so they rebake, and all
        // pipelines are rebuilt for the new format.
        if (pendingFormat != null) {
            MESHES.values().forEach(Mesh::close);
            MESHES.clear();
            bakedFormat = pendingFormat;
            pendingFormat = null;
            ghostPipelines.clear();
            deferredPipelines.clear();
        }
        /* The leaves option changes the quads themselves, so it drops the bakes. */
        boolean fancyLeaves = Minecraft.getInstance().options.cutoutLeaves().get();
        // Comparing against the value stored last frame; the first frame with the option off also
        // drops any meshes already built.
        if (lastFancyLeaves != fancyLeaves) {
            MESHES.values().forEach(Mesh::close);
            MESHES.clear();
            lastFancyLeaves = fancyLeaves;
        }
        Minecraft mc = Minecraft.getInstance();
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        // No camera: nothing is baked or submitted this frame, though the format and leaves checks
        // above have already run.
        if (cameraState == null || cameraState.pos == null) return;
        Vec3 cam = cameraState.pos;
        int maxDist = ghostMaxDist(mc);
        double maxDistSq = (double) maxDist * maxDist;
        Frustum frustum = cameraState.cullFrustum;
        worldFog = RenderSystem.getShaderFog();
        // Budgets are truncated after scaling: a scale of 0.5 gives 32 builds, 64 uploads and 64
        // awaiting sections.
        long bakeNanos = BakeBudget.nextFrame();
        double scale = BakeBudget.scale();
        int buildBudget = (int) (BUILD_SECTIONS_PER_FRAME * scale);
        int uploadBudget = (int) (UPLOADS_PER_FRAME * scale);
        int maxAwaiting = (int) (MAX_AWAITING_UPLOAD * scale);
        long bakeDeadline = System.nanoTime() + bakeNanos;
        boolean anySubmitWork = false;
        Set<String> live = new HashSet<>();
        // Finished bakes are taken in before awaiting is counted, so sections that arrived since
        // the last frame already count as waiting for upload.
        drainBakes();
        int awaiting = 0;
        long uploadDeadline = 0L;
        // awaiting spans all meshes, so maxAwaiting caps baked-but-not-uploaded plus in-flight
        // sections for the whole frame, not per ghost.
        for (Mesh m : MESHES.values()) awaiting += m.awaitingUpload + m.inFlight;
        for (Ghosts.Owned owned : frame) {
            GhostSource src = owned.source();
            GhostStyle style = src.style();
            // A ghost with zero alpha is not added to live, so its mesh is closed below unless its
            // owner is muted.
            if (style.alpha() <= 0) continue;
            String id = src.id();
            live.add(id);
            Mesh mesh = MESHES.get(id);
            // A new source version or a different style needs a fresh mesh, because alpha, opacity
            // and depth writing are fixed when a Mesh is built.
            if (mesh != null && (mesh.bakedVersion != src.version() || !mesh.style.equals(style))) {
                mesh.close();
                MESHES.remove(id);
                mesh = null;
            }
            if (mesh == null) mesh = MESHES.computeIfAbsent(id, k -> new Mesh(owned.owner(), src));
            // The source reference is refreshed every frame even when the mesh is kept, so origin
            // and snapshots come from the current source object.
            mesh.source = src;
            mesh.refreshDirty();
            // Room is the smaller of the remaining build budget and the free awaiting slots:
            // budget 64 with 120 of 128 awaiting gives 8; zero or less skips baking for this
            // ghost.
            int bakeRoom = Math.min(buildBudget, maxAwaiting - awaiting);
            if (bakeRoom > 0) {
                int before = mesh.awaitingUpload + mesh.inFlight;
                buildBudget -= mesh.buildSome(mc, bakeRoom, cam, maxDistSq, bakeDeadline);
                // Only the change in this mesh's counters is added, since buildSome can both
                // submit bakes and drop emptied sections.
                awaiting += (mesh.awaitingUpload + mesh.inFlight) - before;
            }
            // Moves every section's world bounds when the ghost's origin changed; sections taken
            // in by drainBakes already got the origin at that point.
            mesh.syncOrigin();
            if (uploadBudget > 0) {
                int before = mesh.awaitingUpload;
                // The upload deadline starts at the first ghost that uploads and is then shared by
                // the rest of the loop.
                if (uploadDeadline == 0L) uploadDeadline = System.nanoTime() + (long) (UPLOAD_BUDGET_NANOS * scale);
                uploadBudget -= mesh.uploadSome(uploadBudget, uploadDeadline);
                awaiting += mesh.awaitingUpload - before;
            }
            // Retired sections leave the list only after uploading, so uploadSome's cursor does
            // not shift mid-scan; the sweep resets the cursor.
            mesh.sweepRetired();
            // Any section not yet on the GPU, or any failed upload, means the submit path has work
            // this frame.
            if (mesh.awaitingUpload > 0 || mesh.inFlight > 0
                    || !mesh.pending.isEmpty() || mesh.hasFailedUploads) anySubmitWork = true;
        }
        /* Meshes of ghosts gone from the frame are closed, unless their owner is muted. */
        closeUnlessMuted(live);
        prunePipelines();
        if (Ghosts.profiling()) {
            int secs = 0, pend = 0, up = 0;
            for (Mesh m : MESHES.values()) {
                secs += m.sections.size();
                pend += m.pending.size();
                for (Section s : m.sections) if (s.uploaded) up++;
            }
            Ghosts.gauge("ghost.sectionsBaked", secs);
            Ghosts.gauge("ghost.sectionsUploaded", up);
            Ghosts.gauge("ghost.sectionsPending", pend);
            Ghosts.gauge("ghost.bakesInFlight", PIPELINE.inFlight());
            long pageBytes = 0;
            for (Mesh m : MESHES.values())
                for (SectionStore<GpuBuffer> st : m.stores)
                    if (st != null) pageBytes += st.capacityBytes();
            Ghosts.gauge("ghost.pageMB", pageBytes >> 20);
        }
        // With shaders active the submit path is skipped entirely; gpuRender also draws nothing in
        // that case.
        if (IrisShim.shadersActive()) return;
        if (!anySubmitWork) return;
        QuadInstance qi = new QuadInstance();
        qi.setLightCoords(FULL_BRIGHT);
        qi.setOverlayCoords(0);
        double camX = cam.x;
        double camY = cam.y;
        double camZ = cam.z;
        SubmitNodeCollector collector = context.submits();
        // Positions are camera-relative: sx is camera minus origin, so q.wx - sx equals origin
        // plus wx minus camera.
        collector.submitCustomGeometry(context.poseStack(), RenderTypes.translucentMovingBlock(), (pose, consumer) -> {
            var fluidExp = new FluidLooks.Expanders(spr -> new SpriteCoordinateExpander(consumer, spr));
            int quads = 0;
            // The label lets the quad cap end both loops; the section that crosses
            // MAX_SUBMIT_QUADS is not emitted, so at most 100,000 quads go out.
            l2:
            for (Ghosts.Owned owned : frame) {
                GhostSource src = owned.source();
                if (!src.visible()) continue;
                Mesh mesh = MESHES.get(src.id());
                if (mesh == null) continue;
                int alpha = mesh.alpha;
                // A mesh with nothing awaiting upload, nothing pending and no failed upload has
                // nothing for this path.
                if (mesh.awaitingUpload == 0 && mesh.pending.isEmpty() && !mesh.hasFailedUploads) continue;
                BlockPos p = src.origin();
                if (buildOutOfView(src.bounds(), cam, maxDistSq, frustum)) continue;
                float sx = (float) (camX - p.getX());
                float sy = (float) (camY - p.getY());
                float sz = (float) (camZ - p.getZ());
                for (Section section : mesh.sections) {
                    // Skips uploaded sections and rebakes that replace a section, since the old
                    // one is still drawn from the GPU until its replacement uploads; culled also
                    // refreshes distSq.
                    if (section.uploaded || section.replaces != null
                            || culled(section, cam, maxDistSq, frustum,
                            p.getX(), p.getY(), p.getZ())) {
                        continue;
                    }
                    quads += size(section.opaqueQuads) + size(section.cutoutQuads)
                            + size(section.transparentQuads) + size(section.fluids);
                    if (quads > MAX_SUBMIT_QUADS) break l2;
                    if (section.opaqueQuads != null) emitQuads(consumer, section.opaqueQuads, sx, sy, sz, alpha, qi);
                    if (section.cutoutQuads != null) emitQuads(consumer, section.cutoutQuads, sx, sy, sz, alpha, qi);
                    if (section.transparentQuads != null) emitQuads(consumer, section.transparentQuads, sx, sy, sz, alpha, qi);
                    if (section.fluids != null) emitFluids(fluidExp, section.fluids, sx, sy, sz);
                }
            }
            DrawCounters.submitQuads += quads;
        });
    }

    /** Draws the uploaded ghost sections, unless a shader pack is active. */
    public static void gpuRender(LevelFrame context) {
        // Nothing is drawn while shaders are active, with no meshes, or with an empty ghost frame.
        if (IrisShim.shadersActive() || MESHES.isEmpty() || Ghosts.frame.isEmpty()) return;
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;
        int maxDist = ghostMaxDist(Minecraft.getInstance());
        drawMeshes(cameraState.pos, cameraState.viewRotationMatrix, cameraState.cullFrustum,
                (double) maxDist * maxDist, false);
    }

    /** Draws the uploaded ghost sections after the composite, with the deferred view and depth state. */
    public static void drawAfterComposite(Object pass, Vec3 cam, Matrix4fc viewRotation, Frustum frustum) {
        if (MESHES.isEmpty() || Ghosts.frame.isEmpty()) return;
        int maxDist = ghostMaxDist(Minecraft.getInstance());
        drawMeshes(cam, viewRotation, frustum, (double) maxDist * maxDist, true);
    }

    /**
     * Shared body of gpuRender and drawAfterComposite: marks visible sections, chooses the
     * exact-sort cut, sorts ghosts into depth phases, then draws layers per ghost with the
     * model-view stack set to each ghost's origin.
     */
    private static void drawMeshes(Vec3 cam, Matrix4fc viewRotation, Frustum frustum,
                                   double maxDistSq, boolean deferred) {
        Matrix4fStack ms = RenderSystem.getModelViewStack();
        ms.pushMatrix();
        GpuBufferSlice skyFog = RenderSystem.getShaderFog();
        // Uses the fog captured by render; the fog found on entry is restored in finally, even
        // after a failure.
        if (worldFog != null) RenderSystem.setShaderFog(worldFog);
        try {
            var indices = gpu().quadIndices();
            int drawCalls = 0;
            statVisible = statSortBuilds = statMerged = statFarSorted = statNear = statFar = statRuns = 0;
            // SORTED and FRAME_DRAW start empty, and index buffers dropped during the previous
            // draw are closed before any new draw can reference buffers.
            SORTED.clear();
            closeStaleIndex();
            FRAME_DRAW.clear();
            farCount = 0;
            // Ghosts are visited far to near, which fixes the order of FRAME_DRAW and therefore
            // the drawing order inside each phase.
            for (Ghosts.Owned owned : Ghosts.farToNear(cam)) {
                GhostSource src = owned.source();
                if (!src.visible()) continue;
                Mesh mesh = MESHES.get(src.id());
                if (mesh == null) continue;
                BlockPos p = src.origin();
                if (buildOutOfView(src.bounds(), cam, maxDistSq, frustum)) continue;
                boolean anyVisible = false;
                for (Section s : mesh.sections) {
                    // culled also refreshes distSq, which collectSorted, drawMerged and blockOrder
                    // read later in this draw.
                    s.visible = !culled(s, cam, maxDistSq, frustum, p.getX(), p.getY(), p.getZ());
                    anyVisible |= s.visible;
                    if (s.visible) {
                        statVisible++;
                        // Only far sections with cutout or translucent geometry compete for exact
                        // sorting; opaque-only sections never enter farDist.
                        if (s.distSq > NEAR_SORT_DIST_SQ && (s.ranges[1] != null || s.ranges[2] != null)) {
                            if (farCount == farDist.length) farDist = Arrays.copyOf(farDist, farCount * 2);
                            farDist[farCount++] = s.distSq;
                        }
                    }
                }
                if (!anyVisible) continue;
                FRAME_DRAW.add(owned);
            }
            // Example: 1500 such far sections give the 1024th smallest distSq as the cut; 1024 or
            // fewer give infinity, so all of them are sorted exactly.
            farExactDistSq = farExactCut();
            int last = FRAME_DRAW.size() - 1;
            /* Ghosts that don't write depth are drawn before the depth writers when no writer
             * can lie behind them, after them when no writer can lie in front, else in both
             * phases; judged by bounding boxes. */
            if (FREE_PASS.length < FRAME_DRAW.size()) FREE_PASS = new byte[FRAME_DRAW.size() * 2];
            for (int i = 0; i <= last; i++) {
                if (MESHES.get(FRAME_DRAW.get(i).source().id()).writesDepth) continue;
                BoundingBox tb = FRAME_DRAW.get(i).source().bounds();
                double tNear = boxNearSq(tb, cam), tFar = boxFarSq(tb, cam);
                boolean anyBehind = false, anyFront = false;
                for (int j = 0; j <= last; j++) {
                    if (!MESHES.get(FRAME_DRAW.get(j).source().id()).writesDepth) continue;
                    BoundingBox wb = FRAME_DRAW.get(j).source().bounds();
                    // A writer whose farthest corner is beyond this ghost's nearest point may lie
                    // behind it; one whose nearest point is closer than this ghost's farthest
                    // corner may lie in front.
                    if (boxFarSq(wb, cam) > tNear) anyBehind = true;
                    if (boxNearSq(wb, cam) < tFar) anyFront = true;
                }
                FREE_PASS[i] = !anyBehind ? PASS_BEFORE : !anyFront ? PASS_AFTER : PASS_BOTH;
            }
            /* phase 0: non-writers before; phase 1: depth writers; phase 2: non-writers after. */
            for (int phase = 0; phase < 3; phase++) {
                boolean writers = phase == 1;
                for (int i = 0; i <= last; i++) {
                    if (MESHES.get(FRAME_DRAW.get(i).source().id()).writesDepth != writers) continue;
                    // PASS_BOTH ghosts pass both tests, so they are drawn in phase 0 and again in
                    // phase 2.
                    if (!writers && FREE_PASS[i] == (phase == 0 ? PASS_AFTER : PASS_BEFORE)) continue;
                    Ghosts.Owned owned = FRAME_DRAW.get(i);
                    GhostSource src = owned.source();
                    Mesh mesh = MESHES.get(src.id());
                    BlockPos p = src.origin();
                    int opacity = mesh.opacity;
                    // useTint must run before the pipeline lookups below, since ghostPipeline
                    // builds its key from the tint it sets.
                    useTint(mesh.style);
                    // The model-view is the view rotation translated by origin minus camera, so
                    // baked vertices stay in ghost-local block coordinates.
                    ms.set(view(viewRotation, deferred).translate((float) (p.getX() - cam.x),
                            (float) (p.getY() - cam.y), (float) (p.getZ() - cam.z)));
                    // Camera position in ghost-local coordinates, the frame the sort centres are
                    // stored in.
                    double lcx = cam.x - p.getX(), lcy = cam.y - p.getY(), lcz = cam.z - p.getZ();
                    // Each of these falls back to the vanilla prepared render type when
                    // ghostPipeline returns null.
                    var base = withPipeline(RenderTypes.translucentMovingBlock(), Layer.TRANSLUCENT, deferred, opacity);
                    var opaque = withPipeline(RenderTypes.translucentMovingBlock(), Layer.OPAQUE, deferred, opacity);
                    var cutout = withPipeline(RenderTypes.cutoutMovingBlock(), Layer.CUTOUT, deferred, opacity);
                    var opaqueDepth = withPipeline(RenderTypes.translucentMovingBlock(), Layer.OPAQUE_DEPTH, deferred, opacity);
                    // The depth pre-pass runs only with its own pipeline, so a missing clone never
                    // falls back to a colour-writing vanilla pipeline.
                    if (writers && ghostPipeline(Layer.OPAQUE_DEPTH, deferred, opacity) != null)
                        drawCalls += drawPass(opaqueDepth, indices, 0, mesh);
                    // Only depth writers draw layer 0: other ghosts are baked with occlusion off,
                    // so layerList puts their solid quads in the blend list and layer 0 stays
                    // empty.
                    if (writers) drawCalls += drawPass(opaque, indices, 0, mesh);
                    // Layer 2 is queued before layer 1; drawSorted orders both together by
                    // distance.
                    collectSorted(base, mesh, 2, lcx, lcy, lcz);
                    collectSorted(cutout, mesh, 1, lcx, lcy, lcz);
                    // Depth writers draw their sorted queue at once, then write cutout and
                    // translucent depth, so ghosts drawn later are tested against them.
                    if (writers) {
                        drawCalls += drawSorted(indices);
                        drawCalls += drawBlendDepth(indices, mesh, opacity, deferred);
                    }
                }
                // For non-writers the queue holds every ghost of the phase, so their sorted draws
                // interleave back to front across ghosts.
                drawCalls += drawSorted(indices);
                // After the last phase, non-writers write their cutout and translucent depth, in
                // FRAME_DRAW order; writers are skipped by the test below.
                if (phase >= 2) {
                    for (int i = 0; i <= last; i++) {
                        Ghosts.Owned owned = FRAME_DRAW.get(i);
                        GhostSource src = owned.source();
                        Mesh mesh = MESHES.get(src.id());
                        if (mesh.writesDepth != writers) continue;
                        BlockPos p = src.origin();
                        ms.set(view(viewRotation, deferred).translate((float) (p.getX() - cam.x),
                                (float) (p.getY() - cam.y), (float) (p.getZ() - cam.z)));
                        useTint(mesh.style);
                        drawCalls += drawBlendDepth(indices, mesh, mesh.opacity, deferred);
                    }
                }
            }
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
            // Any failure ends the ghost draw for this frame after logging; fog and the model-view
            // stack are still restored in finally.
            TelraRioCommon.LOGGER.error("GPU draw failed", t);
        } finally {
            RenderSystem.setShaderFog(skyFog);
            ms.popMatrix();
        }
    }

    /** Quickselect for the FAR_EXACT_MAX-th smallest far distance; infinity when there are
     * no more far sections than that. */
    private static double farExactCut() {
        int n = farCount;
        if (n <= FAR_EXACT_MAX) return Double.POSITIVE_INFINITY;
        double[] a = farDist;
        // k is zero-based, so a[k] ends up as the 1024th smallest distance.
        int k = FAR_EXACT_MAX - 1, lo = 0, hi = n - 1;
        while (lo < hi) {
            double pivot = a[(lo + hi) >>> 1];
            int i = lo, j = hi;
            // Hoare partition around the middle value: afterwards a[lo..j] are at most the pivot
            // and a[i..hi] at least it, with anything between j and i equal to it.
            while (i <= j) {
                while (a[i] < pivot) i++;
                while (a[j] > pivot) j--;
                if (i <= j) {
                    double x = a[i];
                    a[i] = a[j];
                    a[j] = x;
                    i++;
                    j--;
                }
            }
            // Narrows to the side that holds k; when k lies between j and i, a[k] equals the pivot
            // and is already in place.
            if (k <= j) hi = j;
            else if (k < i) break;
            else lo = i;
        }
        return a[k];
    }

    /* One queued draw, drawn back to front by distSq. */
    private record SortedDraw(double distSq, GhostGpu.Draw prepared, GpuBuffer buf,
                              int first, int count, GpuBuffer sortedIdx, int baseVertex) {}

    /**
     * Filled by collectSorted and drawMerged, emptied by drawSorted. An entry without sortedIdx
     * uses the shared sequential indices, and its first and count are index offsets into the page.
     */
    private static final List<SortedDraw> SORTED = new ArrayList<>();
    /* Dropped index buffers, closed at the start of the next draw. */
    private static final List<GpuBuffer> STALE_INDEX = new ArrayList<>();

    /**
     * Close errors are ignored, so one failing buffer does not keep the others open; the list is
     * cleared either way.
     */
    private static void closeStaleIndex() {
        if (STALE_INDEX.isEmpty()) return;
        for (var b : STALE_INDEX) try { b.close(); } catch (Exception ignored) {}
        STALE_INDEX.clear();
    }

    /* Builds merged page sorts off the render thread. */
    private static final ExecutorService SORTER =
            Executors.newSingleThreadExecutor(r -> {
                // Daemon thread, so a queued sort does not keep the JVM running.
                var t = new Thread(r, "telrario-ghost-sort");
                t.setDaemon(true);
                return t;
            });
    /* Minimum time between two merged sort builds of one page. */
    private static final long SORT_REBUILD_NS = 100_000_000L;
    /**
     * Only the first sort failure is logged; later ones still produce empty results.
     */
    private static boolean sortFailedLogged;

    /* Relative width of a distance band in a merged sort. */
    private static final double SORT_BAND = 0.0625;

    /* Cached merged sort of one page: band draws over one index buffer. */
    private static final class PageSort {
        /**
         * Sections and their layer ranges the current buffer was built for; valid compares each
         * range by identity.
         */
        Section[] covered = new Section[0];
        SectionStore.Range<GpuBuffer>[] ranges = new SectionStore.Range[0];
        GpuBuffer idx;
        int count;
        /* distance bands, far to near */
        int[] bandFirst;
        /**
         * Index count per band, paired with bandFirst; bandDistSq holds each band's farthest
         * squared distance.
         */
        int[] bandCount;
        double[] bandDistSq;
        /**
         * Ghost-local camera the sort was built for; moving past thresholdSq from it asks for a
         * rebuild.
         */
        double camX, camY, camZ;
        double thresholdSq;
        /**
         * Set while a sort for this page is queued on SORTER, cleared when its result is taken.
         */
        boolean building;
        long lastBuild;
        /**
         * Written by the sort thread and read then cleared on the render thread.
         */
        volatile SortResult result;

        /**
         * One retired section, or one re-uploaded range (a new Range object), makes the whole
         * buffer invalid for this layer.
         */
        boolean valid(int layer) {
            if (idx == null) return false;
            for (int i = 0; i < covered.length; i++)
                if (covered[i].retired || covered[i].ranges[layer] != ranges[i]) return false;
            return true;
        }

        void drop() {
            // The buffer is not closed here but handed to STALE_INDEX, where the next
            // closeStaleIndex closes it.
            if (idx != null) { STALE_INDEX.add(idx); idx = null; }
            covered = new Section[0];
        }
    }

    /**
     * Everything a sort needs to be taken over on the render thread; indices is null when the sort
     * failed.
     */
    private record SortResult(Section[] sections, SectionStore.Range<GpuBuffer>[] ranges,
                              ByteBuffer indices, int count, int[] bandFirst, int[] bandCount,
                              double[] bandDistSq, double camX, double camY, double camZ,
                              double thresholdSq) {}

    /**
     * Sorts the entries of all given sections by distance to the camera and writes their
     * indices back to front into one buffer, split into distance bands.
     */
    private static SortResult mergedSort(Section[] sections, SectionStore.Range<GpuBuffer>[] ranges,
                                         SortData[] data, double lcx, double lcy, double lcz, double thresholdSq) {
        // n counts block entries and quads counts quads; the buffer takes six 4-byte indices per
        // quad.
        int n = 0;
        int quads = 0;
        for (SortData d : data) { n += d.start.length; quads += quadCount(d); }
        long[] keys = new long[n];
        int[] secOf = new int[n];
        int[] entryOf = new int[n];
        int g = 0;
        for (int i = 0; i < data.length; i++) {
            float[] c = data[i].centres;
            for (int e = 0, m = data[i].start.length; e < m; e++, g++) {
                // Distances are computed in floats from the ghost-local camera, as in blockOrder.
                float ex = (float) (c[e * 3] - lcx), ey = (float) (c[e * 3 + 1] - lcy), ez = (float) (c[e * 3 + 2] - lcz);
                /* the low key bits carry the entry */
                keys[g] = ((long) Float.floatToRawIntBits(ex * ex + ey * ey + ez * ez) << 32) | g;
                secOf[g] = i;
                entryOf[g] = e;
            }
        }
        // Ascending distance, ties broken by the global entry number g.
        Arrays.sort(keys);
        // Direct native-order memory, the form handed to createBuffer later.
        var bytes = ByteBuffer.allocateDirect(quads * 6 * 4)
                .order(ByteOrder.nativeOrder());
        var ints = bytes.asIntBuffer();
        var bands = new ArrayList<int[]>(); /* start, count */
        var bandDist = new ArrayList<Double>();
        double bandStart = -1;
        // Walks from the farthest entry to the nearest, so indices are written back to front.
        for (int k = n - 1; k >= 0; k--) {
            int i = secOf[(int) keys[k]], e = entryOf[(int) keys[k]];
            double dist = Math.sqrt(Float.intBitsToFloat((int) (keys[k] >>> 32)));
            // A band ends once the distance falls more than max(1, 6.25% of the band's start)
            // below its start: from 40 blocks the next band starts below 37.5, from 10 blocks
            // below 9.
            if (bands.isEmpty() || bandStart - dist > Math.max(1.0, bandStart * SORT_BAND)) {
                bands.add(new int[]{ints.position(), 0});
                // Each band keeps the squared distance of its farthest entry, which places it
                // among the other SortedDraws.
                bandDist.add(dist * dist);
                bandStart = dist;
            }
            var d = data[i];
            // Indices are absolute vertex numbers within the page, so band draws use base vertex
            // 0.
            int base = ranges[i].firstQuad() * 4; /* first vertex of the section in its page */
            int q = d.start[e], end = q + d.count[e];
            /* two triangles per quad */
            for (; q < end; q++) {
                // Quad q uses vertices b to b+3 as triangles (b, b+1, b+2) and (b+2, b+3, b).
                int b = base + q * 4;
                ints.put(b).put(b + 1).put(b + 2).put(b + 2).put(b + 3).put(b);
            }
            // The current band's count is refreshed after each entry; positions are counted in
            // indices.
            bands.get(bands.size() - 1)[1] = ints.position() - bands.get(bands.size() - 1)[0];
        }
        int nb = bands.size();
        int[] first = new int[nb], count = new int[nb];
        double[] distSq = new double[nb];
        for (int b = 0; b < nb; b++) {
            first[b] = bands.get(b)[0];
            count[b] = bands.get(b)[1];
            distSq[b] = bandDist.get(b);
        }
        // count is the total number of indices written across all bands.
        return new SortResult(sections, ranges, bytes, ints.position(), first, count, distSq, lcx, lcy, lcz, thresholdSq);
    }

    /* Sections of the current page that take part in the merged sort. */
    private static final List<Section> GROUP = new ArrayList<>();
    /* Quad cap per draw call on the shared index buffer. */
    private static final int QUADS_PER_DRAW = 65536;
    /**
     * Key value for layers whose alpha cutoff does not depend on opacity, so all opacities share
     * one pipeline set for them.
     */
    private static final int ANY_OPACITY = -1;

    /**
     * Takes over a finished merged sort, queues its band draws and starts a new sort when the
     * camera moved past the threshold or a grouped section is not covered yet.
     */
    private static void drawMerged(PageSort ps, int layer, SectionStore.Page<GpuBuffer> page,
                                   double lcx, double lcy, double lcz,
                                   GhostGpu.Draw prepared, List<SortedDraw> out) {
        // A finished sort is taken at most once, and building is cleared even when the result is
        // then dropped.
        SortResult r = ps.result;
        if (r != null) {
            ps.result = null;
            ps.building = false;
            /* The result only holds if no covered section was retired or re-uploaded meanwhile. */
            boolean holds = r.indices != null;
            for (int i = 0; i < r.sections.length && holds; i++)
                holds = !r.sections[i].retired && r.sections[i].ranges[layer] == r.ranges[i];
            if (holds) {
                // The previous buffer may still be referenced by queued draws, so it goes to
                // STALE_INDEX rather than being closed.
                if (ps.idx != null) STALE_INDEX.add(ps.idx);
                ps.idx = RenderSystem.getDevice()
                        .createBuffer(() -> "telrario ghost merged sort", 64, r.indices);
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
        // A held buffer stops being drawn as soon as one covered section is retired or
        // re-uploaded.
        if (ps.idx != null && !ps.valid(layer)) ps.drop();
        if (GROUP.isEmpty()) return;
        boolean need = ps.idx == null;
        double nearest = Double.MAX_VALUE;
        if (ps.idx != null) {
            double dx = ps.camX - lcx, dy = ps.camY - lcy, dz = ps.camZ - lcz;
            // Asks for a rebuild once the ghost-local camera moved more than thresholdSq, in
            // squared blocks, since the sort was made.
            need = dx * dx + dy * dy + dz * dz > ps.thresholdSq;
            // Covered sections are flagged so collectSorted draws them only through these bands;
            // collectSorted clears the flags after the page.
            for (Section s : ps.covered) s.merged = true;
            // Band draws are queued even when a rebuild is due; the older order is used until the
            // new one arrives.
            for (int b = 0; b < ps.bandFirst.length; b++)
                out.add(new SortedDraw(ps.bandDistSq[b], prepared, page.buffer(),
                        ps.bandFirst[b], ps.bandCount[b], ps.idx, 0));
            statMerged++;
        }
        for (Section s : GROUP) {
            nearest = Math.min(nearest, s.distSq);
            // A grouped section the buffer does not cover also forces a rebuild.
            if (!s.merged) need = true;
        }
        // At most one build per page at a time, and builds of one page are at least 100 ms apart.
        if (need && !ps.building && System.nanoTime() - ps.lastBuild >= SORT_REBUILD_NS) {
            int n = GROUP.size();
            // Sections, ranges and sort data are copied into arrays, so the sort thread never
            // reads GROUP, which is reused for every page.
            Section[] secs = GROUP.toArray(new Section[0]);
            SectionStore.Range<GpuBuffer>[] rs = new SectionStore.Range[n];
            SortData[] data = new SortData[n];
            for (int i = 0; i < n; i++) {
                rs[i] = secs[i].ranges[layer];
                data[i] = secs[i].sort[layer];
            }
            // Threshold grows with the nearest grouped distance: a nearest distSq of 2304 (48
            // blocks) gives 9, about 3 blocks of travel; anything under 256 gives 1.
            double thr = Math.max(1.0, nearest / 256.0);
            ps.building = true;
            ps.lastBuild = System.nanoTime();
            statSortBuilds++;
            SORTER.execute(() -> {
                SortResult res;
                try {
                    res = mergedSort(secs, rs, data, lcx, lcy, lcz, thr);
                } catch (Throwable t) {
                    if (!sortFailedLogged) {
                        sortFailedLogged = true;
                        TelraRioCommon.LOGGER.error("Ghost sort failed", t);
                    }
                    // A failed sort still yields a result, so building is cleared and the page may
                    // try again after the rebuild interval.
                    res = new SortResult(secs, rs, null, 0, null, null, null, lcx, lcy, lcz, thr);
                }
                ps.result = res;
            });
        }
    }

    /**
     * centres holds x, y, z per entry; start and count give each entry's quads in the layer's
     * vertex order.
     */
    private record SortData(float[] centres, int[] start, int[] count) {}

    /* One entry per run of consecutive quads in the same block, with the block centre. */
    private static SortData sortData(List<Quad> quads, List<FluidFace> fluids) {
        // Quads come first and fluid faces after them, the order bakeLayer writes vertices in, so
        // entry positions are quad numbers in the baked buffer.
        int nq = quads == null ? 0 : quads.size();
        int nf = fluids == null ? 0 : fluids.size();
        if (nq + nf == 0) return null;
        var centres = new ArrayList<float[]>();
        var runs = new ArrayList<int[]>();
        // NaN equals no coordinate, so the first item always opens a run.
        float lx = Float.NaN, ly = Float.NaN, lz = Float.NaN;
        for (int i = 0; i < nq + nf; i++) {
            float x, y, z;
            if (i < nq) {
                Quad q = quads.get(i);
                x = q.wx;
                y = q.wy;
                z = q.wz;
            } else {
                FluidFace f = fluids.get(i - nq);
                x = f.wx;
                y = f.wy;
                z = f.wz;
            }
            // bakeSection adds a block's quads together, so a run normally covers one block; fluid
            // faces follow all quads, so a block with both usually gets two entries.
            if (x != lx || y != ly || z != lz) {
                // The entry centre is the block position plus half a block on each axis.
                centres.add(new float[]{x + 0.5f, y + 0.5f, z + 0.5f});
                runs.add(new int[]{i, 0});
                lx = x;
                ly = y;
                lz = z;
            }
            runs.get(runs.size() - 1)[1]++;
        }
        int n = runs.size();
        float[] c = new float[n * 3];
        int[] st = new int[n];
        int[] ct = new int[n];
        for (int i = 0; i < n; i++) {
            float[] cc = centres.get(i);
            c[i * 3] = cc[0];
            c[i * 3 + 1] = cc[1];
            c[i * 3 + 2] = cc[2];
            st[i] = runs.get(i)[0];
            ct[i] = runs.get(i)[1];
        }
        return new SortData(c, st, ct);
    }

    /** Entries back to front: near sections by exact distance (reused while the camera stays
     * within a block of the cached position), others by the camera's octant. */
    private static int[] blockOrder(Section s, int layer, boolean near, double lcx, double lcy, double lcz) {
        SortData d = s.sort[layer];
        if (d == null) return null;
        int n = d.start.length;
        var keys = new long[n];
        int[] order = new int[n];
        int key;
        if (near) {
            // sortCam holds three doubles per layer.
            int o = layer * 3;
            double dx = s.sortCam[o] - lcx, dy = s.sortCam[o + 1] - lcy, dz = s.sortCam[o + 2] - lcz;
            // The cached exact order is reused while the camera moved less than one block; the NaN
            // start makes the first test fail.
            if (s.sortOrder[layer] != null && s.sortKey[layer] == SORT_EXACT
                    && dx * dx + dy * dy + dz * dz < 1.0) return s.sortOrder[layer];
            for (int i = 0; i < n; i++) {
                float ex = (float) (d.centres[i * 3] - lcx), ey = (float) (d.centres[i * 3 + 1] - lcy),
                        ez = (float) (d.centres[i * 3 + 2] - lcz);
                /* positive floats order the same by bit pattern, so the index rides along in
                 * the low bits */
                keys[i] = ((long) Float.floatToRawIntBits(ex * ex + ey * ey + ez * ez) << 32) | i;
            }
            Arrays.sort(keys); /* ascending distance; ties by index */
            // Reversed, so the farthest entry comes first.
            for (int k = 0; k < n; k++) order[k] = (int) keys[n - 1 - k]; /* back to front */
            s.sortCam[o] = lcx;
            s.sortCam[o + 1] = lcy;
            s.sortCam[o + 2] = lcz;
            key = SORT_EXACT;
        } else {
            // Far sections sort by the camera's octant around the section centre; keys 0 to 7
            // never equal SORT_EXACT.
            int sx = lcx >= s.cx ? 1 : -1, sy = lcy >= s.cy ? 1 : -1, sz = lcz >= s.cz ? 1 : -1;
            // Example: camera above and east of the centre but to its north gives bits 1 and 2,
            // key 3.
            key = (sx > 0 ? 1 : 0) | (sy > 0 ? 2 : 0) | (sz > 0 ? 4 : 0);
            if (s.sortOrder[layer] != null && s.sortKey[layer] == key) return s.sortOrder[layer];
            for (int i = 0; i < n; i++) {
                // along grows toward the camera along the octant's diagonal, so ascending order
                // runs far to near.
                float along = sx * d.centres[i * 3] + sy * d.centres[i * 3 + 1] + sz * d.centres[i * 3 + 2];
                // Centres sit on half blocks, so doubling makes them whole before rounding (3.5
                // gives 7); negative sums keep their order since the index sits in the low 32
                // bits.
                keys[i] = ((long) Math.round(along * 2f) << 32) | i;
            }
            Arrays.sort(keys); /* ascending along the axis; ties by index */
            for (int k = 0; k < n; k++) order[k] = (int) keys[k];
        }
        s.sortOrder[layer] = order;
        s.sortKey[layer] = key;
        /* the index buffer mirrors the order: invalidate the cached one */
        if (s.sortIdx[layer] != null) {
            STALE_INDEX.add(s.sortIdx[layer]);
            s.sortIdx[layer] = null;
        }
        return order;
    }

    /**
     * Writes six indices per quad, entries in the given order, vertex numbers offset by base.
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

    private static int quadCount(SortData d) {
        int quads = 0;
        for (int c : d.count) quads += c;
        return quads;
    }

    /* Index buffer of a section in block order, cached until the order changes. */
    private static GpuBuffer sortedIndices(Section s, int layer, boolean near,
                                           double lcx, double lcy, double lcz) {
        // blockOrder runs first: when it builds a new order it drops sortIdx, so a cached buffer
        // found below always matches the current order.
        int[] order = blockOrder(s, layer, near, lcx, lcy, lcz);
        if (order == null) return null;
        if (s.sortIdx[layer] != null) return s.sortIdx[layer];
        SortData d = s.sort[layer];
        var bytes = ByteBuffer.allocateDirect(quadCount(d) * 6 * 4)
                .order(ByteOrder.nativeOrder());
        // Base 0 here; the draw passes the section's first vertex as base vertex instead.
        putQuads(bytes.asIntBuffer(), d, order, 0);
        s.sortIdx[layer] = RenderSystem.getDevice().createBuffer(() -> "telrario ghost sort", 64, bytes);
        return s.sortIdx[layer];
    }

    /**
     * Queues the sorted draws of one layer: sections within the exact distance use the merged
     * page sort or their own block order; other visible sections are drawn as runs.
     */
    private static void collectSorted(GhostGpu.Draw prepared, Mesh mesh, int layer,
                                      double lcx, double lcy, double lcz) {
        SectionStore<GpuBuffer> store = mesh.stores[layer];
        if (store == null) return;
        var out = SORTED;
        // Sections up to this distance are grouped for exact sorting; with an infinite cut every
        // visible section with sort data is grouped.
        double exactDistSq = Math.max(NEAR_SORT_DIST_SQ, farExactDistSq);
        List<SectionStore.Page<GpuBuffer>> pages = store.pages();
        var sorts = mesh.pageSorts[layer];
        /* Drop the sorts of pages that are gone. */
        if (sorts.size() > pages.size()) {
            // Sorts whose page left the store are dropped once there are more sorts than pages.
            sorts.entrySet().removeIf(e -> {
                if (pages.contains(e.getKey())) return false;
                e.getValue().drop();
                return true;
            });
        }
        for (int p = pages.size() - 1; p >= 0; p--) {
            var page = pages.get(p);
            var ranges = page.ranges();
            GROUP.clear();
            for (var r : ranges) {
                Section s = (Section) r.owner();
                // Grouping needs sort data for this layer; sections without geometry in it have no
                // range here either.
                if (s.visible && s.distSq <= exactDistSq && s.sort[layer] != null) GROUP.add(s);
            }
            PageSort ps = sorts.get(page);
            // A PageSort is created only for a page with a group, but an existing one is passed on
            // even with an empty group, so a finished result can still be taken.
            if (ps == null && !GROUP.isEmpty()) sorts.put(page, ps = new PageSort());
            if (ps != null) drawMerged(ps, layer, page, lcx, lcy, lcz, prepared, out);
            statFar += DrawRuns.runs(ranges,
                    r -> {
                        Section s = (Section) r.owner();
                        // Merged or exactly sorted sections break runs; visible far sections are
                        // drawn, hidden ones are marked skippable.
                        if (s.merged || s.distSq <= exactDistSq)
                            return DrawRuns.State.BREAK;
                        return s.visible ? DrawRuns.State.DRAW : DrawRuns.State.SKIPPABLE;
                    },
                    MIN_SKIP_QUADS, true,
                    (lo, hi, firstQuad, quads) -> {
                        // A run is placed by its farthest section, so it sorts behind nearer
                        // draws.
                        double farthest = 0;
                        for (int i = lo; i <= hi; i++)
                            farthest = Math.max(farthest, ((Section) ranges.get(i).owner()).distSq);
                        // Offsets are in indices of the shared sequential buffer: firstQuad times
                        // 6 and quads times 6.
                        out.add(new SortedDraw(farthest, prepared, page.buffer(), firstQuad * 6, quads * 6, null, 0));
                    });
            // Grouped sections the merged sort does not cover get their own sorted buffer, exact
            // near and by octant farther out.
            for (Section s : GROUP) {
                if (s.merged) continue;
                var r = s.ranges[layer];
                boolean near = s.distSq <= NEAR_SORT_DIST_SQ;
                if (near) statNear++;
                else statFarSorted++;
                // Per-section sorted buffer: indices start at 0 and the section's first vertex in
                // the page is the base vertex.
                out.add(new SortedDraw(s.distSq, prepared, r.page().buffer(), 0, r.quads() * 6,
                        sortedIndices(s, layer, near, lcx, lcy, lcz), r.firstQuad() * 4));
            }
            // Clears the merged flags so the next layer or draw starts with none set.
            if (ps != null) for (Section s : ps.covered) s.merged = false;
        }
        GROUP.clear();
    }

    /** Depth-only passes for the cutout and translucent layers, when both pipelines exist. */
    private static int drawBlendDepth(RenderSystem.AutoStorageIndexBuffer indices, Mesh mesh,
                                      int opacity, boolean deferred) {
        // Both depth-only pipelines are needed; without them nothing is drawn and nothing falls
        // back.
        if (ghostPipeline(Layer.CUTOUT_DEPTH, deferred, opacity) == null
                || ghostPipeline(Layer.TRANSLUCENT_DEPTH, deferred, opacity) == null) return 0;
        var cutoutDepth = withPipeline(RenderTypes.cutoutMovingBlock(),
                Layer.CUTOUT_DEPTH, deferred, opacity);
        var translucentDepth = withPipeline(RenderTypes.translucentMovingBlock(),
                Layer.TRANSLUCENT_DEPTH, deferred, opacity);
        // Layer 1 is cutout, layer 2 translucent.
        return drawPass(cutoutDepth, indices, 1, mesh) + drawPass(translucentDepth, indices, 2, mesh);
    }

    private static int drawSorted(RenderSystem.AutoStorageIndexBuffer indices) {
        var out = SORTED;
        if (out.isEmpty()) return 0;
        // Farthest first; ArrayList.sort is stable, so equal distances keep their queue order.
        out.sort((a, b) -> Double.compare(b.distSq, a.distSq));
        for (int i = 0; i < out.size(); i++) {
            var e = out.get(i);
            // Own sorted buffers use int indices and a section base vertex; the rest go through
            // the shared sequential indices.
            if (e.sortedIdx != null)
                e.prepared.drawFromBuffer(e.buf, e.sortedIdx, IndexType.INT, e.baseVertex, e.first, e.count);
            else drawQuads(e.prepared::drawFromBuffer, indices, e.buf, e.first, e.count);
        }
        // Counts queued entries, not GPU calls: an entry over 65536 quads turns into several.
        int draws = out.size();
        out.clear();
        return draws;
    }

    private static int drawPass(GhostGpu.Draw prepared, RenderSystem.AutoStorageIndexBuffer indices,
                                int layer, Mesh mesh) {
        SectionStore<GpuBuffer> store = mesh.stores[layer];
        if (store == null) return 0;
        // One render pass per layer store, opened on the first drawn run and closed after the
        // last; a store with nothing visible opens none.
        try (var pass = new OnePass(prepared)) {
            return drawRuns(pass::drawFromBuffer, indices, store);
        }
    }

    /** One draw per run of visible sections in each page. */
    private static int drawRuns(QuadDraw draw, RenderSystem.AutoStorageIndexBuffer indices,
                                SectionStore<GpuBuffer> store) {
        int[] draws = {0};
        for (SectionStore.Page<GpuBuffer> page : store.pages()) {
            // Only visible sections are marked to draw; each run reports its first quad and quad
            // count within the page.
            statRuns += DrawRuns.runs(page.ranges(),
                    r -> ((Section) r.owner()).visible ? DrawRuns.State.DRAW : DrawRuns.State.SKIPPABLE,
                    MIN_SKIP_QUADS, false,
                    (lo, hi, firstQuad, quads) -> draws[0] += drawQuads(draw, indices,
                            page.buffer(), firstQuad * 6, quads * 6));
        }
        return draws[0];
    }

    /* Opens one render pass on the first draw and reuses it for all later draws. */
    private static final class OnePass implements AutoCloseable {
        private final GhostGpu.Draw prepared;
        private RenderPass pass;

        OnePass(GhostGpu.Draw prepared) {
            this.prepared = prepared;
        }

        void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices,
                            IndexType type, int baseVertex, int firstIndex, int indexCount) {
            // The pass is opened lazily on the first draw.
            if (pass == null) pass = prepared.open();
            gpu().drawIndexed(pass, vertices, indices, type, baseVertex, firstIndex, indexCount);
        }

        @Override
        public void close() {
            if (pass != null) pass.close();
        }
    }

    private interface QuadDraw {
        void draw(GpuBuffer vertices, GpuBuffer indices,
                  IndexType type, int baseVertex, int firstIndex, int indexCount);
    }

    /* Draws quads with the shared sequential index buffer, at most QUADS_PER_DRAW per call. */
    private static int drawQuads(QuadDraw draw, RenderSystem.AutoStorageIndexBuffer indices,
                                 GpuBuffer vertices, int firstIndex, int indexCount) {
        // Example: firstIndex 60 and indexCount 600000 mean quads 10 to 100009, drawn as 65536
        // quads at base vertex 40, then 34464 quads at base vertex 262184.
        int firstQuad = firstIndex / 6;
        int quads = indexCount / 6;
        int draws = 0;
        if (quads == 0) return 0;
        // One index buffer, sized for the largest chunk, serves every chunk, since each chunk
        // restarts at index 0 and moves the base vertex instead.
        var idx = indices.getBuffer(Math.min(quads, QUADS_PER_DRAW) * 6);
        for (int q = 0; q < quads; q += QUADS_PER_DRAW) {
            int n = Math.min(QUADS_PER_DRAW, quads - q);
            draw.draw(vertices, idx, indices.type(), (firstQuad + q) * 4, 0, n * 6);
            draws++;
        }
        return draws;
    }

    /**
     * Ordinals index PipelineSet arrays; the first three also match layers 0, 1 and 2 of stores,
     * ranges and sort data.
     */
    private enum Layer {
        OPAQUE, CUTOUT, TRANSLUCENT,
        /* Depth-only twins: colour writes off. */
        OPAQUE_DEPTH, CUTOUT_DEPTH, TRANSLUCENT_DEPTH;

        boolean depthOnly() {
            return this == OPAQUE_DEPTH || this == CUTOUT_DEPTH || this == TRANSLUCENT_DEPTH;
        }

        /* Layers whose alpha cutoff is scaled by the ghost's opacity. */
        boolean scaledAlphaTest() {
            return this == CUTOUT || depthOnly();
        }
    }

    /**
     * The cutout flag makes Gpu262.draw swap the first texture's sampler for one without mipmaps.
     */
    private static GhostGpu.Draw withPipeline(RenderType type, Layer layer, boolean deferred, int opacity) {
        return gpu().draw(type, ghostPipeline(layer, deferred, opacity),
                layer == Layer.CUTOUT || layer == Layer.CUTOUT_DEPTH);
    }

    /* The version's GPU forms: 26.2's unless GhostRenderer261 set 26.1's before the first draw. */
    static volatile GhostGpu gpu;

    /**
     * Defaults lazily; a value set before the first call is kept.
     */
    private static GhostGpu gpu() {
        if (gpu == null) gpu = new Gpu262();
        return gpu;
    }

    /** The sampler with the same address modes and filters and its last option, mipmaps, off. */
    static GpuSampler withoutMipmaps(GpuSampler sm) {
        return RenderSystem.getSamplerCache().getSampler(sm.getAddressModeU(),
                sm.getAddressModeV(), sm.getMinFilter(), sm.getMagFilter(), false);
    }

    /**
     * The output colour override, when set, wins over the target's own colour view.
     */
    static GpuTextureView colourView(RenderTarget target) {
        return RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
    }

    /* No depth view when the target has no depth. */
    static GpuTextureView depthView(RenderTarget target) {
        // The output depth override is used only when the target has depth.
        return target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null
                ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView()) : null;
    }

    /** 26.2's forms: primitive topologies, vertex bindings, bind group layouts and prepared render types. */
    private static final class Gpu262 implements GhostGpu {
        @Override
        public BufferBuilder quads(ByteBufferBuilder bytes, VertexFormat format) {
            return new BufferBuilder(bytes, PrimitiveTopology.QUADS, format);
        }

        @Override
        public RenderSystem.AutoStorageIndexBuffer quadIndices() {
            return RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        }

        @Override
        public RenderPipeline.Builder layout(RenderPipeline.Builder b, RenderPipeline o, VertexFormat format) {
            // Binding 0 takes the baked vertex format; topology and bind group layouts are copied
            // from the vanilla pipeline.
            b.withVertexBinding(0, format).withPrimitiveTopology(o.getPrimitiveTopology());
            for (var layout : o.getBindGroupLayouts()) b.withBindGroupLayout(layout);
            return b;
        }

        @Override
        public ColorTargetState noColour(ColorTargetState colour) {
            // Keeps blend and format, with a write mask of 0.
            return new ColorTargetState(colour.blendFunction(), colour.format(), 0);
        }

        @Override
        public DepthStencilState depth(RenderPipeline pipeline) {
            return pipeline.getDepthStencilState();
        }

        @Override
        public GhostGpu.Draw draw(RenderType type, RenderPipeline pipeline, boolean cutout) {
            PreparedRenderType prepared = type.prepare();
            // No ghost pipeline: the vanilla prepared type is used unchanged.
            if (pipeline == null) return new Prepared(prepared);
            // Keeps the vanilla output target, transforms and scissor, swapping only the pipeline
            // and, for cutout layers, the textures.
            return new Prepared(new PreparedRenderType(pipeline, prepared.outputTarget(), prepared.dynamicTransforms(),
                    prepared.scissorState(), cutout ? cutoutTextures(prepared) : prepared.textures()));
        }

        /* Cutout layers get their first texture's sampler again from the sampler cache, with the
         * last option off. */
        private static List<PreparedRenderType.Texture> cutoutTextures(PreparedRenderType prepared) {
            var out = new ArrayList<PreparedRenderType.Texture>(prepared.textures().size());
            boolean first = true;
            for (var t : prepared.textures()) {
                // Only the first texture is considered; when it has no sampler, no texture is
                // changed.
                if (first && t.sampler() != null) {
                    out.add(new PreparedRenderType.Texture(t.name(), t.textureView(), withoutMipmaps(t.sampler())));
                } else out.add(t);
                first = false;
            }
            return out;
        }

        @Override
        public void drawIndexed(RenderPass pass, GpuBuffer vertices, GpuBuffer indices, IndexType type,
                                int baseVertex, int firstIndex, int indexCount) {
            // The whole page is bound as vertex buffer; baseVertex picks out the section or run.
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices, type);
            // One instance, starting at firstIndex with the given base vertex.
            pass.drawIndexed(indexCount, 1, firstIndex, baseVertex, 0);
        }

        private record Prepared(PreparedRenderType prepared) implements GhostGpu.Draw {
            @Override
            public void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices, IndexType type,
                                       int baseVertex, int firstIndex, int indexCount) {
                prepared.drawFromBuffer(vertices, indices, type, baseVertex, firstIndex, indexCount);
            }

            @Override
            public RenderPass open() {
                var target = prepared.outputTarget().getRenderTarget();
                // Empty clear values: the pass draws over what the target already holds.
                RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                        .createRenderPass(() -> "telrario ghost", colourView(target), Optional.empty(),
                                depthView(target), OptionalDouble.empty());
                pass.setPipeline(prepared.pipeline());
                ScissorState scissor = prepared.scissorState();
                if (scissor.enabled()) pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
                for (var t : prepared.textures()) pass.bindTexture(t.name(), t.textureView(), t.sampler());
                return pass;
            }
        }
    }

    private static final class PipelineSet {
        /**
         * One slot per Layer; failed marks a clone that threw, so it is not tried again until the
         * set is dropped.
         */
        final RenderPipeline[] pipelines = new RenderPipeline[Layer.values().length];
        final boolean[] failed = new boolean[Layer.values().length];
    }

    private static final Identifier GHOST_SHADER =
            Identifier.fromNamespaceAndPath("telrario_ghost", "core/ghost_262");
    private static final Identifier GHOST_VERTEX =
            Identifier.fromNamespaceAndPath("telrario_ghost", "core/ghost_262");

    /* Pipelines are cached per opacity and tint. */
    private record PipelineKey(int opacity, int tintRgb, int tintPercent) {}
    /**
     * Separate caches for normal and deferred draws, since deferred pipelines take their depth
     * state from biased.
     */
    private static final Map<PipelineKey, PipelineSet> ghostPipelines = new HashMap<>();
    private static final Map<PipelineKey, PipelineSet> deferredPipelines = new HashMap<>();

    /* Tint of the ghost being drawn, set by useTint. */
    private static int drawTintRgb;
    /**
     * Tint strength as a whole percent, 0 to 100; 0 means untinted.
     */
    private static int drawTintPercent;

    /**
     * Fraction by which deferred draws scale the view toward the eye.
     */
    private static final float EYE_PULL = 0.004f;

    private static void useTint(GhostStyle style) {
        drawTintRgb = style.tintRgb() & 0xFFFFFF;
        // Strength is clamped to 0..1 and rounded to a percent: 0.333 becomes 33, 1.7 becomes 100.
        drawTintPercent = Math.round(Math.max(0f, Math.min(1f, style.tintStrength())) * 100f);
    }

    /** Once more than eight pipeline sets are cached, drops those whose opacity or tint no
     * mesh uses any more. */
    private static void prunePipelines() {
        // Nothing is pruned while at most eight sets are cached across both maps.
        if (ghostPipelines.size() + deferredPipelines.size() <= 8) return;
        Set<Integer> opacities = new HashSet<>();
        Set<Integer> tints = new HashSet<>();
        // The default key values are always kept.
        opacities.add(ANY_OPACITY);
        tints.add(0);
        for (Mesh m : MESHES.values()) {
            opacities.add(m.opacity);
            // useTint is borrowed here to encode each mesh's tint; drawMeshes calls it again
            // before every pipeline lookup.
            useTint(m.style);
            // Encoding: rgb with the percent in the top byte, or 0 when untinted, the same form
            // the predicate builds from a key.
            tints.add(drawTintPercent == 0 ? 0 : drawTintRgb | (drawTintPercent << 24));
        }
        Predicate<PipelineKey> unused = k -> !opacities.contains(k.opacity())
                || !tints.contains(k.tintPercent() == 0 ? 0 : k.tintRgb() | (k.tintPercent() << 24));
        ghostPipelines.keySet().removeIf(unused);
        deferredPipelines.keySet().removeIf(unused);
    }

    /** Clones the vanilla moving-block pipeline for a layer with the baked vertex format, the
     * layer's depth writes, an opacity-scaled alpha cutoff and the current tint. Null when the
     * clone failed or no format is known yet. */
    private static RenderPipeline ghostPipeline(Layer layer, boolean deferred, int opacity) {
        // Depth-only layers write no colour, so they always use the untinted key.
        int tintPercent = layer.depthOnly() ? 0 : drawTintPercent;
        // Layers without a scaled alpha test share the ANY_OPACITY key; the rgb is zeroed when
        // untinted so all untinted keys match.
        PipelineKey key = new PipelineKey(layer.scaledAlphaTest() ? opacity : ANY_OPACITY,
                tintPercent == 0 ? 0 : drawTintRgb, tintPercent);
        PipelineSet set = (deferred ? deferredPipelines : ghostPipelines)
                .computeIfAbsent(key, k -> new PipelineSet());
        RenderPipeline[] pipelines = set.pipelines;
        int i = layer.ordinal();
        // Returns the cached pipeline, null after a failed clone, or null while no baked format is
        // known; callers then fall back or skip.
        if (pipelines[i] != null || set.failed[i] || bakedFormat == null) return pipelines[i];
        try {
            var o = switch (layer) {
                case CUTOUT, CUTOUT_DEPTH -> RenderTypes.cutoutMovingBlock().pipeline();
                default -> RenderTypes.translucentMovingBlock().pipeline();
            };
            DepthStencilState depth = gpu().depth(o);
            /* Cutout layers take their colour target from the translucent pipeline. */
            var colourFrom = layer == Layer.CUTOUT || layer == Layer.CUTOUT_DEPTH
                    ? RenderTypes.translucentMovingBlock().pipeline()
                    : o;
            // For depth-only layers the colour target keeps its format and blend but writes
            // nothing.
            ColorTargetState colour = colourFrom.getColorTargetState();
            if (layer.depthOnly()) colour = gpu().noColour(colour);
            // Opaque and the depth-only layers write depth; cutout and translucent colour passes
            // only test it.
            boolean write = layer == Layer.OPAQUE || layer.depthOnly();
            // Deferred pipelines take their depth state from biased, which a debug property can
            // switch to always-pass.
            DepthStencilState ds = deferred ? biased(depth, write) : new DepthStencilState(depth.depthTest(), write);
            // The ghost vertex shader is always used; the ghost fragment shader only for tinted
            // sets, untinted ones keep the vanilla fragment shader.
            var b = gpu().layout(RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("telrario_ghost",
                            layer.name().toLowerCase(Locale.ROOT)))
                    .withVertexShader(GHOST_VERTEX)
                    .withFragmentShader(key.tintPercent() > 0 ? GHOST_SHADER : o.getFragmentShader()), o, bakedFormat)
                    .withColorTargetState(colour)
                    .withDepthStencilState(ds)
                    .withPolygonMode(o.getPolygonMode())
                    .withCull(o.isCull());
            var defines = o.getShaderDefines();
            for (String flag : defines.flags()) b.withShaderDefine(flag);
            for (var e : defines.values().entrySet()) {
                // Cutout and depth layers get ALPHA_CUTOUT scaled by opacity: base 0.1 for cutout
                // layers, the vanilla value otherwise. Opacity 50 on cutout gives 0.1 * 50 / 100 =
                // 0.05; opacity 0 counts as 1.
                if (layer.scaledAlphaTest() && e.getKey().equals("ALPHA_CUTOUT")) {
                    float base = layer != Layer.CUTOUT && layer != Layer.CUTOUT_DEPTH
                            ? Float.parseFloat(e.getValue()) : 0.1f;
                    b.withShaderDefine("ALPHA_CUTOUT", base * Math.max(1, opacity) / 100f);
                } else try {
                    b.withShaderDefine(e.getKey(), Integer.parseInt(e.getValue()));
                } catch (NumberFormatException notInt) {
                    b.withShaderDefine(e.getKey(), Float.parseFloat(e.getValue()));
                }
            }
            if (key.tintPercent() > 0) {
                float r = ((key.tintRgb() >> 16) & 0xFF) / 255f, g = ((key.tintRgb() >> 8) & 0xFF) / 255f,
                        bl = (key.tintRgb() & 0xFF) / 255f;
                b.withShaderDefine("GHOST_TINT_R", r);
                b.withShaderDefine("GHOST_TINT_G", g);
                b.withShaderDefine("GHOST_TINT_B", bl);
                // Luma uses the Rec. 601 weights with a floor of 0.05: pure red gives 0.299, black
                // gives 0.05.
                b.withShaderDefine("GHOST_TINT_LUMA", Math.max(0.05f, 0.299f * r + 0.587f * g + 0.114f * bl));
                b.withShaderDefine("GHOST_TINT_AMOUNT", key.tintPercent() / 100f);
            }
            pipelines[i] = b.build();
        } catch (Throwable t) {
            // The failure is remembered in the set, and null is returned for this layer from now
            // on.
            TelraRioCommon.LOGGER.error("ghost {} pipeline clone failed; falling back to the vanilla pipeline", layer, t);
            set.failed[i] = true;
        }
        return pipelines[i];
    }

    /** Deferred draws scale the view by 1 - EYE_PULL, pulling the ghost slightly toward the eye. */
    private static Matrix4f view(Matrix4fc viewRotation, boolean deferred) {
        if (!deferred) return new Matrix4f(viewRotation);
        // Scaling view space by 0.996 moves a point 100 blocks ahead to 99.6 blocks.
        return new Matrix4f().scale(1 - EYE_PULL).mul(viewRotation);
    }

    /** Depth state of deferred draws; the debug property value "always" turns the depth test off. */
    private static DepthStencilState biased(DepthStencilState depth, boolean write) {
        // The current property is read first, the older name only as its default.
        if ("always".equals(System.getProperty("telrario.debug.ghostDepth",
                /* older property name */
                System.getProperty("buildprint.debug.ghostDepth"))))
            return new DepthStencilState(CompareOp.ALWAYS_PASS, false);
        return new DepthStencilState(depth.depthTest(), write);
    }

    /* Also stores the section's squared distance to the camera; the range test is horizontal. */
    private static boolean culled(Section s, Vec3 cam, double maxDistSq, Frustum frustum,
                                  int ox, int oy, int oz) {
        // Section centre plus ghost origin, minus camera.
        double dx = s.cx + ox - cam.x, dy = s.cy + oy - cam.y, dz = s.cz + oz - cam.z;
        s.distSq = dx * dx + dy * dy + dz * dz;
        // Range uses only x and z; height never culls a section.
        if (dx * dx + dz * dz > maxDistSq) return true;
        return frustum != null && !frustum.isVisible(s.worldBounds);
    }

    /* Per drawn ghost: which phases a ghost that doesn't write depth is drawn in. */
    private static byte[] FREE_PASS = new byte[64];
    /**
     * Phase choices stored in FREE_PASS for ghosts that do not write depth.
     */
    private static final byte PASS_BOTH = 0;
    private static final byte PASS_BEFORE = 1;
    private static final byte PASS_AFTER = 2;
    /**
     * Most preview sections baked per call, with a 6 ms deadline checked after the first.
     */
    private static final int PREVIEW_BAKE_PER_RENDER = 64;
    private static final long PREVIEW_BAKE_BUDGET_NANOS = 6_000_000L;

    /* Squared distance from the camera to the nearest point of a block box. */
    private static double boxNearSq(BoundingBox wb, Vec3 cam) {
        // BoundingBox maxima are inclusive block coordinates, so +1 gives the far face; an axis
        // inside the box adds 0. Box x 0..9 with camera x 12.5 gives dx 2.5.
        double dx = cam.x < wb.minX() ? wb.minX() - cam.x : cam.x > wb.maxX() + 1 ? cam.x - (wb.maxX() + 1) : 0.0;
        double dy = cam.y < wb.minY() ? wb.minY() - cam.y : cam.y > wb.maxY() + 1 ? cam.y - (wb.maxY() + 1) : 0.0;
        double dz = cam.z < wb.minZ() ? wb.minZ() - cam.z : cam.z > wb.maxZ() + 1 ? cam.z - (wb.maxZ() + 1) : 0.0;
        return dx * dx + dy * dy + dz * dz;
    }

    /* Squared distance from the camera to the farthest corner of a block box. */
    private static double boxFarSq(BoundingBox wb, Vec3 cam) {
        // Larger distance to either face per axis: box x 0..9 with camera x 12.5 gives 12.5.
        double dx = Math.max(Math.abs(cam.x - wb.minX()), Math.abs(cam.x - (wb.maxX() + 1)));
        double dy = Math.max(Math.abs(cam.y - wb.minY()), Math.abs(cam.y - (wb.maxY() + 1)));
        double dz = Math.max(Math.abs(cam.z - wb.minZ()), Math.abs(cam.z - (wb.maxZ() + 1)));
        return dx * dx + dy * dy + dz * dz;
    }

    /* True when the whole box is beyond the horizontal range or outside the frustum. */
    private static boolean buildOutOfView(BoundingBox wb, Vec3 cam, double maxDistSq, Frustum frustum) {
        AABB box = new AABB(wb.minX(), wb.minY(), wb.minZ(), wb.maxX() + 1, wb.maxY() + 1, wb.maxZ() + 1);
        // Height is not tested, matching the horizontal range used for sections.
        double dx = cam.x < box.minX ? box.minX - cam.x : cam.x > box.maxX ? cam.x - box.maxX : 0.0;
        double dz = cam.z < box.minZ ? box.minZ - cam.z : cam.z > box.maxZ ? cam.z - box.maxZ : 0.0;
        if (dx * dx + dz * dz > maxDistSq) return true;
        return frustum != null && !frustum.isVisible(box);
    }

    /* Squared distance from the camera to a pending section's centre, after the ghost's mirror
     * and rotation; infinity when it is beyond the horizontal range. */
    private static double sectionDistSq(int[] sec, BlockPos p, int width, int length, Rotation vRot, Mirror vMir,
                                        Vec3 cam, double maxDistSq) {
        // Section centre: index times 16 plus 8 on each axis.
        double csx = (sec[0] << 4) + 8.0, csy = (sec[1] << 4) + 8.0, csz = (sec[2] << 4) + 8.0;
        double mx = csx, mz = csz;
        // Centres are continuous, so mirroring uses width or length without the -1 that cells need
        // in bakeSection: width 40 with FRONT_BACK turns x centre 8 into 32.
        if (vMir == Mirror.LEFT_RIGHT) mz = length - csz;
        else if (vMir == Mirror.FRONT_BACK) mx = width - csx;
        double px, pz;
        // Maps like bakeSection's rotation: CLOCKWISE_90 with length 40 turns z centre 8 into x
        // 32.
        switch (vRot) {
            case CLOCKWISE_90 -> {
                px = length - mz;
                pz = mx;
            }
            case CLOCKWISE_180 -> {
                px = width - mx;
                pz = length - mz;
            }
            case COUNTERCLOCKWISE_90 -> {
                px = mz;
                pz = width - mx;
            }
            default -> {
                px = mx;
                pz = mz;
            }
        }
        double dx = p.getX() + px - cam.x, dy = p.getY() + csy - cam.y, dz = p.getZ() + pz - cam.z;
        // Beyond horizontal range gives infinity, which buildSome never picks.
        if (dx * dx + dz * dz > maxDistSq) return Double.POSITIVE_INFINITY;
        return dx * dx + dy * dy + dz * dz;
    }

    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }

    private static void emitQuads(VertexConsumer consumer, List<Quad> quads,
                                  float ox, float oy, float oz, int alpha, QuadInstance qi) {
        for (int i = 0; i < quads.size(); i++) {
            Quad q = quads.get(i);
            // Alpha in the top byte over the quad's baked rgb.
            qi.setColor(alpha << 24 | q.rgb);
            emitStretched(consumer, q, q.wx - ox, q.wy - oy, q.wz - oz, qi);
        }
    }

    /* Every side is pushed out by GHOST_INFLATE, or by WRONG_GROW_SIDE when its grow bit is set. */
    private static final float GHOST_INFLATE = 0.0015f;
    private static final float WRONG_GROW_SIDE = 0.05f;
    /* Marks a quad of a grown cell. */
    private static final int GROW_FLAG = 0x40;
    /* Inset of fluid faces in blocks that aren't liquid blocks. */
    private static final float FLUID_INSET = 0.0015f;

    private static void emitStretched(VertexConsumer consumer, Quad q, float x, float y, float z, QuadInstance qi) {
        float down = growSide(q.grow, Direction.DOWN);
        float up = growSide(q.grow, Direction.UP);
        float north = growSide(q.grow, Direction.NORTH);
        float south = growSide(q.grow, Direction.SOUTH);
        float west = growSide(q.grow, Direction.WEST);
        float east = growSide(q.grow, Direction.EAST);
        // Each axis is scaled so the unit block spans from -low to 1+high: with 0.0015 on both
        // sides x=0 goes to -0.0015 and x=1 to 1.0015; a grown west side starts at -0.05.
        float sx = 1 + west + east;
        float sy = 1 + down + up;
        float sz = 1 + north + south;
        BakedQuad quad = q.quad;
        Vector3fc n = quad.direction().getUnitVec3f();
        int emission = quad.materialInfo().lightEmission();
        for (int v = 0; v < 4; v++) {
            Vector3fc pos = quad.position(v);
            long uv = quad.packedUV(v);
            // Only positions are changed; UVs, normal and emission come from the baked quad,
            // colour and light from qi.
            consumer.addVertex(x + pos.x() * sx - west, y + pos.y() * sy - down, z + pos.z() * sz - north,
                    qi.getColor(v), UVPair.unpackU(uv), UVPair.unpackV(uv), qi.overlayCoords(),
                    qi.getLightCoordsWithEmission(v, emission), n.x(), n.y(), n.z());
        }
    }

    private static float growSide(int grow, Direction side) {
        // Bit n is set for the direction with ordinal n; GROW_FLAG sits above the six direction
        // bits.
        return (grow & (1 << side.ordinal())) != 0 ? WRONG_GROW_SIDE : GHOST_INFLATE;
    }

    private static void emitFluids(FluidLooks.Expanders exp, List<FluidFace> fluids,
                                   float ox, float oy, float oz) {
        for (int i = 0; i < fluids.size(); i++) {
            FluidFace f = fluids.get(i);
            FluidShape.Face q = f.face;
            var e = exp.of(q.flowing() ? f.look.flowing() : f.look.still());
            // A sprite without an expander is skipped.
            if (e == null) continue;
            int color = f.look.color();
            float[] v = q.v();
            /* five floats per vertex: x, y, z, u, v */
            for (int k = 0; k < 20; k += 5) {
                // Fluid vertices bypass QuadInstance: no overlay and fixed full-bright light.
                e.addVertex(f.wx + v[k] - ox, f.wy + v[k + 1] - oy, f.wz + v[k + 2] - oz,
                        color, v[k + 3], v[k + 4], OverlayTexture.NO_OVERLAY, 0xF000F0,
                        q.nx(), q.ny(), q.nz());
            }
        }
    }

    private static FluidLooks.Look fluidLook(Minecraft mc, BlockState state) {
        FluidState fluid = state.getFluidState();
        // Looks are per fluid type, so the first state of a type that is seen fixes its tint.
        return FLUID_LOOKS.computeIfAbsent(fluid.getType(), type -> {
            FluidModel model = mc.getModelManager().getFluidStateModelSet().get(fluid);
            BlockState block = fluid.createLegacyBlock();
            BlockTintSource tintSource = model.tintSource();
            // Without a tint source the fluid is left white.
            int tint = tintSource == null ? 0xFFFFFF
                    : GhostTint.safe(() -> tintSource.color(block));
            return FluidLooks.look(block.getBlock(), model.stillMaterial().sprite(),
                    model.flowingMaterial().sprite(), tint,
                    model.layer() == ChunkSectionLayer.TRANSLUCENT);
        });
    }

    /* -- Preview: baked on the render thread and submitted every frame. -- */

    private static final class Preview {
        /**
         * Sections baked so far, emitted on every preview call.
         */
        final List<Section> sections = new ArrayList<>();
        final List<int[]> pending = new ArrayList<>();
        /**
         * Section count at creation; the progress denominator.
         */
        int total;
        float[] bounds;
        GhostStyle style;
        long version;
        /* Preview light, computed before the sections are baked. */
        CompletableFuture<PreviewLight> light;
    }

    /* Recently used previews, least recently used evicted past the cap. */
    private static final int PREVIEWS_KEPT = 8;
    /**
     * Access-ordered map: get and put refresh an entry, and the ninth distinct source evicts the
     * least recently used.
     */
    private static final Map<GhostSource, Preview> PREVIEWS = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<GhostSource, Preview> e) {
            return size() > PREVIEWS_KEPT;
        }
    };

    /**
     * Source of the current preview; bakePreviewSome reads snapshots and style from it.
     */
    private static GhostSource previewSource;
    private static Preview preview;
    /**
     * Only the first bake failure is logged.
     */
    private static boolean loggedBakeFailure;

    /** Submits the preview of a ghost with the cutout render type. */
    public static void submitPreview(GhostSource source, SubmitNodeCollector collector, int alpha, Matrix4f view) {
        submitPreview(source, collector, alpha, view, false);
    }

    /** Submits the preview of a ghost; {@code blend} draws opaque and cutout quads translucent. */
    public static void submitPreview(GhostSource source, SubmitNodeCollector collector, int alpha,
                                     Matrix4f view, boolean blend) {
        // Each geometry gets a fresh identity PoseStack; the view matrix is applied per quad
        // instead.
        preview(source, alpha, view, blend, (type, geometry) -> collector.submitCustomGeometry(new PoseStack(), type,
                (p, consumer) -> geometry.accept(consumer)));
    }

    /** Bakes more of the preview, then hands out its geometry by render type: the opaque and cutout
     * quads, then the translucent quads and fluids. */
    static void preview(GhostSource source, int alpha, Matrix4f view, boolean blend,
                        BiConsumer<RenderType, Consumer<VertexConsumer>> out) {
        Minecraft mc = Minecraft.getInstance();
        // Selects or creates the preview, bakes a bounded amount, then draws whatever is baked so
        // far.
        preparePreview(source);
        bakePreviewSome(mc, PREVIEW_BAKE_PER_RENDER, System.nanoTime() + PREVIEW_BAKE_BUDGET_NANOS);
        List<Section> sections = preview == null ? List.of() : preview.sections;
        QuadInstance qi = new QuadInstance();
        qi.setLightCoords(FULL_BRIGHT);
        qi.setOverlayCoords(0);
        var ps = new PoseStack();
        // blend routes opaque and cutout quads through the translucent type.
        out.accept(blend ? RenderTypes.translucentMovingBlock() : RenderTypes.cutoutMovingBlock(), consumer -> {
            for (Section s : sections) {
                // Light arrays run parallel to the quad lists, or are null without preview light.
                emitPosedQuads(consumer, ps, view, s.opaqueQuads, s.opaqueLight, alpha, qi);
                emitPosedQuads(consumer, ps, view, s.cutoutQuads, s.cutoutLight, alpha, qi);
            }
        });
        out.accept(RenderTypes.translucentMovingBlock(), consumer -> {
            var fluidExp = new FluidLooks.Expanders(spr -> new SpriteCoordinateExpander(consumer, spr));
            for (Section s : sections) {
                emitPosedQuads(consumer, ps, view, s.transparentQuads, s.transparentLight, alpha, qi);
                if (s.fluids != null) emitFluidsPosed(fluidExp, s.fluids, view);
            }
        });
    }

    /** The ghost's mesh is fully baked and uploaded. */
    public static boolean ready(String id) {
        Mesh m = MESHES.get(id);
        // Also needs no stale section left, so a running rebake counts as not ready.
        return m != null && m.pending.isEmpty() && m.inFlight == 0
                && m.awaitingUpload == 0 && m.stale.isEmpty();
    }

    /** The preview has no pending sections left and baked at least one. */
    public static boolean previewComplete(GhostSource source) {
        Preview p = source == null ? null : PREVIEWS.get(source);
        // Sources with no sections give no preview, so an empty source never reports complete.
        return p != null && p.pending.isEmpty() && !p.sections.isEmpty();
    }

    /** Baked fraction of the preview, or -1 when it is untracked or its light is still
     * being computed. */
    public static float previewProgress(GhostSource source) {
        Preview p = source == null ? null : PREVIEWS.get(source);
        if (p == null || p.light != null && !p.light.isDone()) return -1f;
        if (p.pending.isEmpty() || p.total == 0) return 1f;
        // Example: 40 sections with 10 pending gives 0.75.
        return 1f - (float) p.pending.size() / p.total;
    }

    private static void emitPosedQuads(VertexConsumer consumer, PoseStack ps, Matrix4f view,
                                       List<Quad> quads, int[] light, int alpha, QuadInstance qi) {
        if (quads == null) return;
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < quads.size(); i++) {
            Quad q = quads.get(i);
            // The pose is rewritten per quad: view translated to the quad's block.
            m.set(view).translate(q.wx, q.wy, q.wz);
            qi.setColor(alpha << 24 | q.rgb);
            // Each vertex takes its light byte from previewLight to scale the rgb; alpha is
            // unchanged.
            if (light != null) {
                /* one light byte per vertex */
                for (int v = 0; v < 4; v++)
                    qi.setColor(v, alpha << 24 | PreviewLight.scale(q.rgb, light[i] >>> (v * 8) & 0xFF));
            }
            consumer.putBakedQuad(ps.last(), q.quad, qi);
        }
    }

    private static void emitFluidsPosed(FluidLooks.Expanders exp, List<FluidFace> fluids, Matrix4f view) {
        Vector3f tp = new Vector3f(), tn = new Vector3f();
        for (int i = 0; i < fluids.size(); i++) {
            FluidFace f = fluids.get(i);
            FluidShape.Face q = f.face;
            var e = exp.of(q.flowing() ? f.look.flowing() : f.look.still());
            if (e == null) continue;
            int color = f.look.color();
            // Fluid vertices go straight to the expander, so position and normal are transformed
            // here by view.
            view.transformDirection(q.nx(), q.ny(), q.nz(), tn).normalize();
            float[] v = q.v();
            for (int k = 0; k < 20; k += 5) {
                view.transformPosition(f.wx + v[k], f.wy + v[k + 1], f.wz + v[k + 2], tp);
                e.addVertex(tp.x, tp.y, tp.z, color, v[k + 3], v[k + 4],
                        OverlayTexture.NO_OVERLAY, 0xF000F0, tn.x, tn.y, tn.z);
            }
        }
    }

    private static void preparePreview(GhostSource source) {
        dropIfModelsChanged(Minecraft.getInstance());
        previewSource = source;
        if (source == null) {
            preview = null;
            return;
        }
        GhostStyle style = source.style();
        long version = source.version();
        Preview p = PREVIEWS.get(source);
        // A new style or version replaces the preview; otherwise the cached one keeps its baked
        // sections.
        if (p == null || !Objects.equals(p.style, style) || p.version != version) {
            Preview fresh = new Preview();
            fresh.style = style;
            fresh.version = version;
            BoundingBox bb = source.bounds();
            fresh.bounds = bb == null ? null
                    : new float[]{bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ()};
            // Every section of the source starts pending; total fixes the progress denominator.
            source.forEachSection((sx, sy, sz) -> fresh.pending.add(new int[]{sx, sy, sz}));
            fresh.total = fresh.pending.size();
            // Light computation starts at creation; baking waits for it.
            fresh.light = PreviewLights.start(source);
            PREVIEWS.put(source, fresh);
            p = fresh;
        }
        preview = p;
    }

    private static void bakePreviewSome(Minecraft mc, int budget, long deadline) {
        Preview p = preview;
        if (p == null || p.pending.isEmpty()) return;
        /* Baking waits for the preview light. */
        if (p.light != null && !p.light.isDone()) return;
        PreviewLight light = PreviewLights.result(p.light);
        // The first section ignores the deadline, so each call bakes at least one; sections come
        // from the end of pending.
        for (int n = 0; n < budget && !p.pending.isEmpty() && (n == 0 || System.nanoTime() < deadline); n++) {
            int[] c = p.pending.remove(p.pending.size() - 1);
            GhostCells cells = previewSource.snapshot(c[0], c[1], c[2]);
            if (cells == null) continue;
            GhostStyle style = previewSource.style();
            // Preview bakes use no rotation or mirror, generation 0, occlusion and face culling
            // forced on, and the ghost tint on the CPU.
            Section sec = bakeSection(mc, cells, c[0], c[1], c[2], 0L, Rotation.NONE, Mirror.NONE,
                    style.tintRgb(), style.tintStrength(), style.shading(), true, true, true);
            if (sec != null) {
                if (light != null) {
                    sec.opaqueLight = previewLight(light, sec.opaqueQuads);
                    sec.cutoutLight = previewLight(light, sec.cutoutQuads);
                    sec.transparentLight = previewLight(light, sec.transparentQuads);
                }
                p.sections.add(sec);
            }
        }
        // Dropping the finished future lets previewProgress report progress without it.
        if (p.pending.isEmpty()) {
            p.light = null;
        }
    }

    /** Light of each quad corner, packed one byte per corner. */
    private static int[] previewLight(PreviewLight light, List<Quad> quads) {
        if (quads == null) return null;
        int[] out = new int[quads.size()];
        for (int i = 0; i < out.length; i++) {
            Quad q = quads.get(i);
            Direction d = q.quad.direction();
            int packed = 0;
            for (int v = 0; v < 4; v++) {
                Vector3fc pos = q.quad.position(v);
                // Each corner's light byte goes into byte v of the int.
                packed |= light.corner((int) q.wx, (int) q.wy, (int) q.wz,
                        d.getStepX(), d.getStepY(), d.getStepZ(),
                        pos.x(), pos.y(), pos.z()) << (v * 8);
            }
            out[i] = packed;
        }
        return out;
    }

    /** Bounds of the preview's source, or null without a source or bounds. */
    public static float[] previewBounds(GhostSource source) {
        preparePreview(source);
        // preparePreview runs first, so the bounds belong to this source.
        return preview == null ? null : preview.bounds;
    }

    /* -- GPU cache: baked sections in pooled pages, rebaked when their cells change. -- */

    private record BakeKey(Mesh mesh, int sx, int sy, int sz) {}

    /** Takes finished bakes in. A rebake replaces its old section once it is uploaded; a bake
     * that is stale already is queued again. */
    private static void drainBakes() {
        PIPELINE.drain(r -> {
            BakeKey k = (BakeKey) r.key();
            Mesh mesh = k.mesh;
            // Every result, failed or not, ends one in-flight bake.
            mesh.inFlight--;
            if (r.failed()) {
                if (!loggedBakeFailure) {
                    loggedBakeFailure = true;
                    TelraRioCommon.LOGGER.error("Baking a ghost section failed; it stays blank", r.error());
                }
                // The old section stays drawn; clearing rebaking lets a later generation change
                // queue it again.
                Section old = mesh.stale.remove(Mesh.key(k.sx, k.sy, k.sz));
                if (old != null) old.rebaking = false;
                return;
            }
            Section s = r.value();
            if (s == null) { /* section went empty */
                Section old = mesh.stale.remove(Mesh.key(k.sx, k.sy, k.sz));
                if (old != null) mesh.retire(old);
                return;
            }
            // Cells changed after the snapshot: the result is dropped and the section queued
            // again, leaving any stale section in place.
            if (bakeGeneration(mesh.source, k.sx, k.sy, k.sz) != s.bakedDiffGen) {
                s.closeBaked();
                mesh.pending.add(new int[]{k.sx, k.sy, k.sz});
                return;
            }
            BlockPos p = mesh.source.origin();
            s.applyOrigin(p.getX(), p.getY(), p.getZ());
            // The replaced section stays drawn until this one uploads.
            s.replaces = mesh.stale.remove(Mesh.key(k.sx, k.sy, k.sz));
            mesh.sections.add(s);
            // Counts toward the awaiting cap until uploadSome reaches it.
            mesh.awaitingUpload++;
        });
    }

    /** Baked sections and GPU stores of one ghost. */
    private static final class Mesh {
        /**
         * Owner whose muted state keeps this mesh alive after its ghost leaves the frame.
         */
        final String owner;
        GhostSource source;
        /**
         * Source version at construction; render builds a new mesh when it differs.
         */
        final long bakedVersion;
        final GhostStyle style;
        /**
         * Fixed from the style at construction; a style change builds a new mesh.
         */
        final int alpha;
        final int opacity;
        /**
         * Selects the depth phase in drawMeshes.
         */
        final boolean writesDepth;
        final List<Section> sections = new ArrayList<>();
        /* Sections still to bake, as local section coordinates. */
        final List<int[]> pending = new ArrayList<>();
        /**
         * Index into sections where uploadSome resumes; reset when retired sections are removed.
         */
        int uploadCursor;
        /**
         * MIN_VALUE forces the first syncOrigin to apply the origin.
         */
        int ox = Integer.MIN_VALUE, oy = Integer.MIN_VALUE, oz = Integer.MIN_VALUE;
        /**
         * Source generation seen by the last refreshDirty.
         */
        long lastDiffGen = Long.MIN_VALUE;
        /** key -> section being rebaked, kept until its replacement is uploaded. */
        final Map<Long, Section> stale = new HashMap<>();
        /**
         * Set by retire; the next sweepRetired removes retired sections.
         */
        boolean anyRetired;
        /**
         * Per-layer page stores, created on the first upload to a layer.
         */
        final SectionStore<GpuBuffer>[] stores = new SectionStore[3];
        /**
         * Merged sorts per page, one map per layer.
         */
        final Map<SectionStore.Page<GpuBuffer>, PageSort>[] pageSorts = new Map[]{
                new HashMap<>(), new HashMap<>(), new HashMap<>()};
        int awaitingUpload;
        int inFlight;
        /**
         * Tag for this mesh's bakes in the pipeline; close retires it.
         */
        final long bakeVersion = PIPELINE.newVersion();
        /**
         * Once set, the submit path stays on for this mesh.
         */
        boolean hasFailedUploads;

        Mesh(String owner, GhostSource source) {
            this.owner = owner;
            this.source = source;
            this.bakedVersion = source.version();
            this.style = source.style();
            this.alpha = style.alpha();
            this.opacity = style.opacity();
            // Same test as the occlusion flag buildSome passes to the bake, so writers and
            // opaque-layer meshes coincide.
            this.writesDepth = style.occlusionCulling() && !style.seeThrough();
            // Every section of the source starts pending.
            source.forEachSection((sx, sy, sz) -> pending.add(new int[]{sx, sy, sz}));
        }

        /* Submits bakes of the pending sections nearest to the camera; returns how many were taken. */
        int buildSome(Minecraft mc, int budget, Vec3 cam, double maxDistSq, long deadline) {
            if (pending.isEmpty()) return 0;
            GhostSource src = source;
            BlockPos p = src.origin();
            int width = src.width(), length = src.length();
            Rotation vRot = src.rotation();
            Mirror vMir = src.mirror();
            int alpha = this.alpha;
            int tintRgb = style.tintRgb();
            // CPU tint stays off for GPU bakes; the pipeline's tint defines carry the ghost tint.
            float tintStrength = 0f;
            // Quarter turns swap the footprint's x and z extents.
            boolean swap = vRot == Rotation.CLOCKWISE_90 || vRot == Rotation.COUNTERCLOCKWISE_90;
            double bMinX = p.getX(), bMinY = p.getY(), bMinZ = p.getZ(),
                    bMaxX = p.getX() + (swap ? length : width), bMaxY = p.getY() + src.height(),
                    bMaxZ = p.getZ() + (swap ? width : length);
            double gx = cam.x < bMinX ? bMinX - cam.x : cam.x > bMaxX ? cam.x - bMaxX : 0;
            double gz = cam.z < bMinZ ? bMinZ - cam.z : cam.z > bMaxZ ? cam.z - bMaxZ : 0;
            // The whole footprint is beyond horizontal range: nothing is submitted.
            if (gx * gx + gz * gz > maxDistSq) return 0;
            int size = pending.size();
            double[] keys = new double[size];
            double nearest = Double.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                keys[i] = sectionDistSq(pending.get(i), p, width, length, vRot, vMir, cam, maxDistSq);
                nearest = Math.min(nearest, keys[i]);
            }
            // Every pending section is out of range.
            if (nearest == Double.POSITIVE_INFINITY) return 0;
            boolean shade = style.shading();
            // Passed as bakeSection's occlusion flag, so non-writers get no opaque layer.
            boolean occlusion = style.occlusionCulling() && !style.seeThrough();
            boolean faceCulling = src.faceCulling();
            int n = 0;
            while (n < budget && size > 0 && PIPELINE.canSubmit()) {
                int best = 0;
                // Linear pick of the nearest remaining section each round.
                for (int i = 1; i < size; i++) if (keys[i] < keys[best]) best = i;
                if (keys[best] == Double.POSITIVE_INFINITY) break;
                int[] c = pending.get(best);
                /* swap-remove */
                int last = size - 1;
                // Moves the last entry into the hole, keeping keys aligned with pending.
                pending.set(best, pending.get(last));
                keys[best] = keys[last];
                pending.remove(last);
                size--;
                n++;
                GhostCells cells = src.snapshot(c[0], c[1], c[2]);
                if (cells == null) { /* emptied: a stale section must not persist */
                    Section old = stale.remove(key(c[0], c[1], c[2]));
                    if (old != null) retire(old);
                    continue;
                }
                /* The generation is read with the snapshot, so the bake is stamped with it. */
                long diffGen = bakeGeneration(src, c[0], c[1], c[2]);
                int sx = c[0], sy = c[1], sz = c[2];
                // The bake uses the snapshot and generation taken here, and prepare builds its
                // vertex buffers on the bake thread.
                boolean queued = PIPELINE.submit(new BakeKey(this, sx, sy, sz), bakeVersion, () -> {
                    Section baked = bakeSection(mc, cells, sx, sy, sz, diffGen, vRot, vMir,
                            tintRgb, tintStrength, shade, occlusion, faceCulling, false);
                    if (baked != null) baked.prepare(alpha);
                    return baked;
                });
                // Refused: the section goes back to pending and this round ends.
                if (!queued) {
                    pending.add(c);
                    break;
                }
                inFlight++;
                // Deadline is checked after a submission, so at least one bake goes out per call.
                if (System.nanoTime() >= deadline) break;
            }
            // Emptied sections count too, so they use up build budget.
            return n;
        }

        /** When the source's generation changed, queues rebakes of the sections whose
         * generation differs from the one they were baked with. */
        void refreshDirty() {
            long g = source.generation();
            if (g == lastDiffGen) return;
            lastDiffGen = g;
            for (Section s : sections) {
                // Sections already rebaking or retired are skipped, so each is queued at most once
                // per rebake.
                if (!s.rebaking && !s.retired
                        && bakeGeneration(source, s.secX, s.secY, s.secZ) != s.bakedDiffGen) {
                    s.rebaking = true;
                    stale.put(key(s.secX, s.secY, s.secZ), s);
                    pending.add(new int[]{s.secX, s.secY, s.secZ});
                }
            }
        }

        static long key(int x, int y, int z) {
            // 21 bits per axis: key(1, 2, 3) is (1 << 42) | (2 << 21) | 3; negative values wrap
            // into their 21-bit pattern.
            return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
        }

        void retire(Section old) {
            if (old.retired) return;
            if (old.replaces != null) { /* retire the section it was replacing too */
                Section older = old.replaces;
                old.replaces = null;
                retire(older);
            }
            old.retired = true;
            old.visible = false;
            // A section not yet uploaded and not failed was counted as awaiting upload.
            if (!old.uploaded && !old.uploadFailed) awaitingUpload--;
            freeGpu(old);
            anyRetired = true;
        }

        void sweepRetired() {
            if (!anyRetired) return;
            anyRetired = false;
            sections.removeIf(x -> x.retired);
            // Removing entries shifts indices, so the scan starts over.
            uploadCursor = 0;
        }

        void syncOrigin() {
            BlockPos p = source.origin();
            // Unchanged origin: no section bounds are touched.
            if (p.getX() == ox && p.getY() == oy && p.getZ() == oz) return;
            ox = p.getX();
            oy = p.getY();
            oz = p.getZ();
            for (Section s : sections) s.applyOrigin(ox, oy, oz);
        }

        int uploadSome(int budget, long deadline) {
            int done = 0;
            // Sections appended by drainBakes land after the cursor, so they are reached later.
            while (uploadCursor < sections.size() && done < budget) {
                Section s = sections.get(uploadCursor++);
                if (s.uploaded || s.uploadFailed || s.retired) continue;
                // done counts successful uploads only; a failed one still stops awaiting upload.
                if (uploadSection(this, s, alpha)) done++;
                if (s.uploadFailed) hasFailedUploads = true;
                awaitingUpload--;
                // Even after a failed upload the old section is retired; the new one is then drawn
                // by the submit path.
                if (s.replaces != null) {
                    Section old = s.replaces;
                    s.replaces = null;
                    retire(old);
                }
                if (System.nanoTime() >= deadline) break;
            }
            return done;
        }

        SectionStore<GpuBuffer> store(int layer) {
            SectionStore<GpuBuffer> s = stores[layer];
            // Quad bytes are four vertices of bakedFormat, so the format must be known; writeBaked
            // sets it before calling.
            if (s == null) s = stores[layer] = new SectionStore<>(PAGES,
                    PAGE_BYTES, bakedFormat.getVertexSize() * 4);
            return s;
        }

        void freeGpu(Section s) {
            for (int layer = 0; layer < 3; layer++) {
                // Frees each layer's range, then sort buffers and CPU vertex buffers.
                if (s.ranges[layer] != null && stores[layer] != null) stores[layer].free(s.ranges[layer]);
                s.ranges[layer] = null;
            }
            s.freeSort();
            s.closeBaked();
        }

        void close() {
            // inFlight is zeroed because results of retired bakes are not counted back in.
            PIPELINE.retire(bakeVersion);
            inFlight = 0;
            for (Section s : sections) {
                s.freeSort();
                s.closeBaked();
            }
            for (int layer = 0; layer < 3; layer++) {
                for (PageSort ps : pageSorts[layer].values()) ps.drop();
                pageSorts[layer].clear();
                if (stores[layer] != null) stores[layer].close();
                stores[layer] = null;
            }
        }
    }

    /** Interleaves the low 21 bits of x, y and z. */
    private static long morton(int x, int y, int z) {
        return spread(x) | spread(y) << 1 | spread(z) << 2;
    }

    private static long spread(int v) {
        long b = v & 0x1FFFFF;
        b = (b | b << 32) & 0x001F00000000FFFFL;
        b = (b | b << 16) & 0x001F0000FF0000FFL;
        b = (b | b << 8) & 0x100F00F00F00F00FL;
        b = (b | b << 4) & 0x10C30C30C30C30C3L;
        b = (b | b << 2) & 0x1249249249249249L;
        return b;
    }

    private static final SectionStore.Pages<GpuBuffer> PAGES = new SectionStore.Pages<>() {
        @Override
        public GpuBuffer create(long bytes) {
            // Page buffer of the requested byte size.
            return RenderSystem.getDevice().createBuffer(() -> "telrario ghost page", 40, bytes);
        }

        @Override
        public void close(GpuBuffer page) {
            try { page.close(); } catch (Exception ignored) {}
        }

        @Override
        public void clear(GpuBuffer page, long offset, long bytes) {
            /* Zeroes the range in chunks of the ZEROS buffer. */
            var encoder = RenderSystem.getDevice().createCommandEncoder();
            for (long at = 0; at < bytes; at += ZEROS.capacity()) {
                // A 2.5 MiB clear is written as slices of 1, 1 and 0.5 MiB from ZEROS.
                int n = (int) Math.min(ZEROS.capacity(), bytes - at);
                encoder.writeToBuffer(page.slice(offset + at, n), ZEROS.slice(0, n));
            }
        }
    };

    /**
     * 1 MiB of zeros; direct buffers start zero-filled.
     */
    private static final ByteBuffer ZEROS = ByteBuffer.allocateDirect(1 << 20);

    /** Uploads the baked layers of a section. A failure frees its GPU data and keeps it on the
     * submit path. */
    private static boolean uploadSection(Mesh mesh, Section s, int alpha) {
        try {
            // Sections from bake threads are prepared already; this covers any that are not.
            if (!s.prepared) s.prepare(alpha);
            for (int layer = 0; layer < 3; layer++) {
                Baked b = s.baked[layer];
                if (b == null) continue;
                try {
                    // A null range, from a format mismatch, leaves that layer undrawn until the
                    // rebake; the Baked is closed either way.
                    s.ranges[layer] = writeBaked(mesh, s, layer, b);
                } finally {
                    b.close();
                    s.baked[layer] = null;
                }
            }
            s.uploaded = true;
            // CPU quads are released after upload, which is why the submit path skips uploaded
            // sections.
            s.opaqueQuads = null;
            s.cutoutQuads = null;
            s.transparentQuads = null;
            s.fluids = null;
            return true;
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("Section GPU upload failed; keeping it on the submit path", t);
            // Ranges already written are freed, and uploadFailed keeps the section out of later
            // uploads.
            mesh.freeGpu(s);
            s.uploadFailed = true;
            return false;
        }
    }

    /** A layer's vertices built on the CPU, waiting for upload. */
    private static final class Baked implements AutoCloseable {
        final ByteBufferBuilder bytes;
        final MeshData data;

        Baked(ByteBufferBuilder bytes, MeshData data) {
            this.bytes = bytes;
            this.data = data;
        }

        @Override
        public void close() {
            try { data.close(); } catch (Exception ignored) {}
            try { bytes.close(); } catch (Exception ignored) {}
        }
    }

    /** Builds the vertices of one layer; null when it is empty. */
    private static Baked bakeLayer(List<Quad> quads, List<FluidFace> fluids, int alpha) {
        boolean hasQuads = quads != null && !quads.isEmpty();
        boolean hasFluids = fluids != null && !fluids.isEmpty();
        if (!hasQuads && !hasFluids) return null;
        // Always the block vertex format; IrisShim.plainFormat wraps the builder creation.
        VertexFormat fmt = DefaultVertexFormat.BLOCK;
        var bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = IrisShim.plainFormat(() -> gpu().quads(bytes, fmt));
            QuadInstance qi = new QuadInstance();
            qi.setLightCoords(FULL_BRIGHT);
            qi.setOverlayCoords(0);
            // Zero offsets: vertices stay in ghost-local block coordinates, and the model-view
            // translation places them.
            if (hasQuads) emitQuads(bb, quads, 0, 0, 0, alpha, qi);
            if (hasFluids) {
                var exp = new FluidLooks.Expanders(spr -> new SpriteCoordinateExpander(bb, spr));
                emitFluids(exp, fluids, 0, 0, 0);
            }
            MeshData data = bb.build();
            // build returns null when nothing was written.
            if (data == null) {
                bytes.close();
                return null;
            }
            return new Baked(bytes, data);
        } catch (Throwable t) {
            bytes.close();
            throw t;
        }
    }

    /** Uploads a baked layer. Null when its vertex format differs from the baked one, which
     * then makes the next frame rebake everything. */
    private static SectionStore.Range<GpuBuffer> writeBaked(Mesh mesh, Section owner, int layer, Baked b) {
        VertexFormat got = b.data.drawState().format();
        // The first upload fixes bakedFormat; formats are compared by identity.
        if (bakedFormat == null) bakedFormat = got;
        else if (got != bakedFormat) {
            pendingFormat = got;
            return null;
        }
        // Six indices per quad.
        int quadCount = b.data.drawState().indexCount() / 6;
        ByteBuffer vertices = b.data.vertexBuffer();
        SectionStore<GpuBuffer> store = mesh.store(layer);
        // Each quad must take exactly quadBytes, or ranges in the page would not line up.
        if (vertices.remaining() != (long) quadCount * store.quadBytes())
            throw new IllegalStateException(vertices.remaining() + " bytes of vertices for " + quadCount + " quads");
        // Reserves room for the quads in a page, tagged with the section as owner.
        var range = store.allocate(quadCount, owner);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(
                range.page().buffer().slice(range.offset(), range.bytes()), vertices);
        return range;
    }

    /** One 16³ section of a ghost. */
    private static final class Section {
        /**
         * Section index within the ghost, in 16-block steps.
         */
        final int secX, secY, secZ; /* local section coordinates */
        /** Generation of the cells this section was baked from. */
        final long bakedDiffGen;
        /**
         * Mean block position of the drawn blocks, ghost-local; used for distance and octant
         * sorting.
         */
        final double cx, cy, cz;
        /**
         * Bounds relative to the ghost origin; worldBounds is this moved by the origin.
         */
        final AABB localBounds;
        AABB worldBounds;
        /**
         * Released after upload; kept for the submit path until then.
         */
        List<Quad> opaqueQuads, cutoutQuads, transparentQuads;
        /**
         * Preview only: one light byte per vertex for each quad.
         */
        int[] opaqueLight, cutoutLight, transparentLight;
        List<FluidFace> fluids;
        final SectionStore.Range<GpuBuffer>[] ranges = new SectionStore.Range[3]; /* indexed by layer */
        final Baked[] baked = new Baked[3];
        /**
         * Set while a rebake of this section is queued; the section stays in stale meanwhile.
         */
        boolean rebaking;
        /**
         * The older section this one takes over from once uploaded.
         */
        Section replaces; /* section this one replaces once uploaded */
        boolean retired;
        boolean prepared;
        boolean uploaded;
        boolean uploadFailed;
        boolean visible;
        /**
         * Set while a merged page sort covers this section in the current layer.
         */
        boolean merged;
        /**
         * Squared camera distance, refreshed by culled every draw.
         */
        double distSq;
        /**
         * Sort entries per layer, null when the layer is empty.
         */
        final SortData[] sort = new SortData[3];
        /**
         * Cached sorted index buffer per layer, dropped when the order changes.
         */
        final GpuBuffer[] sortIdx = new GpuBuffer[3];
        /* Cached back-to-front entry order per layer, and the camera it was computed for. */
        final int[][] sortOrder = new int[3][];
        /**
         * Camera for each layer's cached order, three doubles per layer.
         */
        final double[] sortCam = new double[9];
        /* SORT_EXACT for a distance order, else the octant bits of the camera. */
        final int[] sortKey = new int[3];

        Section(int secX, int secY, int secZ, long bakedDiffGen, double cx, double cy, double cz,
                AABB bounds, List<Quad> opaqueQuads, List<Quad> cutoutQuads,
                List<Quad> transparentQuads, List<FluidFace> fluids) {
            // NaN makes the first distance test in blockOrder fail.
            Arrays.fill(sortCam, Double.NaN);
            this.secX = secX;
            this.secY = secY;
            this.secZ = secZ;
            this.bakedDiffGen = bakedDiffGen;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.localBounds = bounds;
            this.worldBounds = bounds;
            this.opaqueQuads = opaqueQuads;
            this.cutoutQuads = cutoutQuads;
            this.transparentQuads = transparentQuads;
            this.fluids = fluids;
        }

        void applyOrigin(int ox, int oy, int oz) {
            // World bounds for frustum tests, recomputed whenever the origin moves.
            worldBounds = localBounds.move(ox, oy, oz);
        }

        void freeSort() {
            for (int i = 0; i < 3; i++)
                if (sortIdx[i] != null) {
                    STALE_INDEX.add(sortIdx[i]);
                    sortIdx[i] = null;
                }
        }

        /** Builds the three layers' vertices and sort data on the CPU. */
        void prepare(int alpha) {
            // Runs on a bake thread for GPU meshes; sort data follows the same quad then fluid
            // order as the vertices.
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

    /** A model quad placed in a block, with its colour and grow bits. */
    private record Quad(float wx, float wy, float wz, BakedQuad quad, int rgb, int grow) {}

    /**
     * A fluid face placed in a block, with its look.
     */
    private record FluidFace(float wx, float wy, float wz, FluidShape.Face face, FluidLooks.Look look) {}

    /** Bit per direction whose neighbour is outside the grid or not a drawn grown cell. */
    private static int freeSides(GhostCells cells, int sx, int sy, int sz, int w, int h, int l) {
        int free = 0;
        for (Direction dir : Direction.values()) {
            int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
            // A neighbour counts as shown only when its low two flag bits are exactly 2: grown and
            // drawn.
            boolean shown = nx >= 0 && nx < w && ny >= 0 && ny < h && nz >= 0 && nz < l
                    && (cells.flags(nx, ny, nz) & 3) == 2;
            if (!shown) free |= 1 << dir.ordinal();
        }
        return free;
    }

    /** Newest generation of the section and its six face neighbours. */
    private static long bakeGeneration(GhostSource source, int secX, int secY, int secZ) {
        // Neighbour generations count because face culling and fluid shapes read neighbouring
        // cells.
        long gen = source.sectionGeneration(secX, secY, secZ);
        for (Direction d : Direction.values())
            gen = Math.max(gen, source.sectionGeneration(
                    secX + d.getStepX(), secY + d.getStepY(), secZ + d.getStepZ()));
        return gen;
    }

    /** Bakes the quads and fluid faces of one section, placed by the ghost's mirror and
     * rotation. Null when the section has no blocks. */
    private static Section bakeSection(Minecraft mc, GhostCells cells, int secX, int secY, int secZ,
                                       long diffGen, Rotation vRot, Mirror vMir, int tintRgb,
                                       float tintStrength, boolean shade, boolean occlusionCulling,
                                       boolean faceCulling, boolean forceOcclude) {
        // Preview bakes force culling and an opaque layer; GPU bakes take face culling from the
        // source and blend solid quads when occlusion is off.
        boolean occlude = forceOcclude || faceCulling;
        // With occlusion off every quad goes to the cutout list, so no opaque layer is built.
        boolean blendSolid = !forceOcclude && !occlusionCulling;
        int width = cells.width(), height = cells.height(), length = cells.length();
        var opaqueOut = new ArrayList<Quad>();
        var cutoutOut = new ArrayList<Quad>();
        var transparentOut = new ArrayList<Quad>();
        var fluidsOut = new ArrayList<FluidFace>();
        double sumX = 0, sumY = 0, sumZ = 0;
        int count = 0;
        boolean hasBlocks = false;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        /* Mirror is applied before rotation. */
        boolean transformed = vRot != Rotation.NONE || vMir != Mirror.NONE;
        // First cell of the section in each axis.
        int ox = secX << 4, oy = secY << 4, oz = secZ << 4;
        for (int ly = 0; ly < 16; ly++) {
            int sy = oy + ly;
            // Cells past the ghost's extent end the loop on that axis.
            if (sy >= height) break;
            for (int lz = 0; lz < 16; lz++) {
                int sz = oz + lz;
                if (sz >= length) break;
                for (int lx = 0; lx < 16; lx++) {
                    int sx = ox + lx;
                    if (sx >= width) break;
                    BlockState state = cells.state(sx, sy, sz);
                    if (state == null) continue;
                    hasBlocks = true;
                    int px = sx, pz = sz;
                    if (transformed) {
                        int mx = sx, mz = sz;
                        // Example: width 10 with FRONT_BACK turns sx 2 into mx 7.
                        if (vMir == Mirror.LEFT_RIGHT) mz = length - 1 - sz;
                        else if (vMir == Mirror.FRONT_BACK) mx = width - 1 - sx;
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
                    int flags = cells.flags(sx, sy, sz);
                    /* flag bit 1: the cell is not drawn */
                    if ((flags & 1) != 0) continue;
                    /* flag bit 2: a grown cell, whose free sides are stretched */
                    boolean grown = (flags & 2) != 0;
                    // Quads come from the placed state, while neighbour tests below use the source
                    // state in source space.
                    BlockState placedState = transformed ? state.mirror(vMir).rotate(vRot) : state;
                    BakedQuad[][] quads = quadsForState(mc, placedState);
                    float wx = px, wy = sy, wz = pz;
                    int grow = 0, free = 0;
                    if (grown) {
                        // Free sides are found in source space, before rotation.
                        free = freeSides(cells, sx, sy, sz, width, height, length);
                        grow = GROW_FLAG;
                        /* The free sides are found in source space; the grow bits are placed. */
                        for (Direction dir : Direction.values())
                            if ((free & (1 << dir.ordinal())) != 0)
                                grow |= 1 << (transformed ? vRot.rotate(vMir.mirror(dir)) : dir).ordinal();
                    }
                    // Unculled quads are always added.
                    for (BakedQuad q : quads[6])
                        layerList(q, opaqueOut, cutoutOut, blendSolid).add(
                                new Quad(wx, wy, wz, q, quadColor(mc, placedState, q, shade, tintRgb, tintStrength), grow));
                    for (Direction dir : Direction.values()) {
                        // The face is tested in source space, its quads taken from the placed
                        // direction.
                        Direction placedDir = transformed ? vRot.rotate(vMir.mirror(dir)) : dir;
                        var faceQuads = quads[placedDir.ordinal()];
                        if (faceQuads.length == 0) continue;
                        int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
                        if (grown) {
                            /* A grown face against an occluding neighbour is dropped only when
                             * both cells have the same free sides across it. */
                            if ((free & (1 << dir.ordinal())) == 0 && occludes(state, dir, cells, nx, ny, nz)) {
                                // Neighbour's free sides, compared across the shared face.
                                int nFree = freeSides(cells, nx, ny, nz, width, height, length);
                                // For UP, across keeps the four horizontal bits; the face drops
                                // when both cells have the same free horizontal sides.
                                int across = 0x3F & ~(1 << dir.ordinal()) & ~(1 << dir.getOpposite().ordinal());
                                if (((free ^ nFree) & across) == 0) continue;
                            }
                        } else if (occlude && occludes(state, dir, cells, nx, ny, nz))
                            continue;
                        // Both grown and plain faces go through the state's own neighbour skip
                        // test.
                        if (!skipsAgainstNeighbour(state, dir, cells, nx, ny, nz)) {
                            for (BakedQuad q : faceQuads)
                                layerList(q, opaqueOut, cutoutOut, blendSolid).add(
                                        new Quad(wx, wy, wz, q, quadColor(mc, placedState, q, shade, tintRgb, tintStrength), grow));
                        }
                    }
                    if (!state.getFluidState().isEmpty()) {
                        var look = fluidLook(mc, state);
                        /* Fluids in blocks other than liquid blocks are inset slightly. */
                        boolean inset = !(state.getBlock() instanceof LiquidBlock);
                        // Probe samples neighbour cells of the same liquid for heights and flow.
                        var probe = fluidProbe(cells, sx, sy, sz, liquid(state));
                        var corners = FluidShape.corners(probe);
                        int mask = fluidFaces(cells, sx, sy, sz, corners);
                        if (mask != 0) {
                            // Placed east and south orient the fluid faces and flow to the
                            // rotation and mirror.
                            Direction east = transformed ? vRot.rotate(vMir.mirror(Direction.EAST)) : Direction.EAST;
                            Direction south = transformed ? vRot.rotate(vMir.mirror(Direction.SOUTH)) : Direction.SOUTH;
                            /* The flow is only needed when the top face is drawn. */
                            float[] flow = (mask & (1 << Direction.UP.ordinal())) != 0 ? FluidShape.flow(probe) : new float[2];
                            for (FluidShape.Face face : FluidShape.faces(corners, flow, mask,
                                    inset ? FLUID_INSET : 0, east.getStepX(), east.getStepZ(),
                                    south.getStepX(), south.getStepZ()))
                                fluidsOut.add(new FluidFace(wx, wy, wz, face, look));
                        }
                    }
                    // Bounds and centre count every drawn block, even one whose faces were all
                    // culled.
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
        if (opaqueOut.isEmpty() && cutoutOut.isEmpty() && transparentOut.isEmpty() && fluidsOut.isEmpty()) {
            // No blocks at all: null, which drainBakes treats as an emptied section.
            if (!hasBlocks) return null;
            /* Blocks but nothing drawn: an empty section covering the whole section box. */
            AABB box = new AABB(ox, oy, oz, ox + 16, oy + 16, oz + 16);
            return new Section(secX, secY, secZ, diffGen, ox + 8, oy + 8, oz + 8, box, null, null, null, null);
        }
        // +1 on the maxima covers the whole last block.
        AABB bounds = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        return new Section(secX, secY, secZ, diffGen, sumX / count, sumY / count, sumZ / count, bounds,
                opaqueOut, cutoutOut, transparentOut, fluidsOut);
    }

    /** Solid-layer quads go to the opaque list unless solid quads blend; all others to the
     * blend list. */
    private static List<Quad> layerList(BakedQuad q, List<Quad> opaque,
                                        List<Quad> blend, boolean blendSolid) {
        if (!blendSolid && q.materialInfo().layer() == ChunkSectionLayer.SOLID)
            return opaque;
        return blend;
    }

    private static boolean skipsAgainstNeighbour(BlockState state, Direction dir,
                                                 GhostCells cells, int x, int y, int z) {
        // A missing neighbour never skips a face.
        BlockState neighbour = cells.state(x, y, z);
        return neighbour != null && state.skipRendering(neighbour, dir);
    }

    /** True when the neighbour's face shape covers this block's face in direction dir. */
    private static boolean occludes(BlockState state, Direction dir, GhostCells cells, int x, int y, int z) {
        BlockState neighbour = cells.state(x, y, z);
        if (neighbour == null) return false;
        if (!neighbour.canOcclude()) return false;
        VoxelShape theirs = neighbour.getFaceOcclusionShape(dir.getOpposite());
        // Fast path: a full-block face shape, by identity, covers anything.
        if (theirs == Shapes.block()) return true;
        VoxelShape mine = state.getFaceOcclusionShape(dir);
        if (mine.isEmpty()) return false;
        // Occludes when no part of this face lies outside the neighbour's face.
        return !Shapes.joinIsNotEmpty(mine, theirs, BooleanOp.ONLY_FIRST);
    }

    /** Like occludes against a full face, but any neighbour with a fluid occludes. */
    private static boolean occludesFluid(Direction dir, GhostCells cells, int x, int y, int z) {
        BlockState neighbour = cells.state(x, y, z);
        if (neighbour == null) return false;
        // Any neighbour with a fluid hides the face.
        if (!neighbour.getFluidState().isEmpty()) return true;
        if (!neighbour.canOcclude()) return false;
        VoxelShape theirs = neighbour.getFaceOcclusionShape(dir.getOpposite());
        if (theirs == Shapes.block()) return true;
        return !Shapes.joinIsNotEmpty(Shapes.block(), theirs, BooleanOp.ONLY_FIRST);
    }

    /** Bit per direction whose fluid face is drawn. The top is hidden under a fluid, or when
     * the surface is full height and the block above occludes it. */
    private static int fluidFaces(GhostCells cells, int sx, int sy, int sz, float[] corners) {
        int mask = 0;
        for (Direction dir : Direction.values()) {
            int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
            if (dir == Direction.UP) {
                BlockState above = cells.state(nx, ny, nz);
                if (above != null && !above.getFluidState().isEmpty()) continue;
                // corners holds four surface heights; all at 1 means a full-height surface.
                float low = Math.min(Math.min(corners[0], corners[1]), Math.min(corners[2], corners[3]));
                if (low >= 1f && occludesFluid(dir, cells, nx, ny, nz)) continue;
            } else if (occludesFluid(dir, cells, nx, ny, nz)) continue;
            mask |= 1 << dir.ordinal();
        }
        return mask;
    }

    private static Block liquid(BlockState state) {
        return state.getFluidState().createLegacyBlock().getBlock();
    }

    /** FluidShape samples around a snapshot cell. */
    private static FluidShape.Probe fluidProbe(GhostCells cells, int sx, int sy, int sz, Block type) {
        return new FluidShape.Probe() {
            @Override
            public float height(int dx, int dy, int dz) {
                BlockState s = cells.state(sx + dx, sy + dy, sz + dz);
                if (s == null) return 0;
                if (liquid(s) == type) {
                    BlockState above = cells.state(sx + dx, sy + dy + 1, sz + dz);
                    // Same liquid above makes the sample full height.
                    return above != null && liquid(above) == type ? 1f : s.getFluidState().getOwnHeight();
                }
                // A solid block of another kind gives -1, anything else 0.
                return s.isSolid() ? -1f : 0f;
            }

            @Override
            public float own(int dx, int dy, int dz) {
                BlockState s = cells.state(sx + dx, sy + dy, sz + dz);
                if (s == null || s.getFluidState().isEmpty()) return 0f;
                // A different fluid gives -1.
                return liquid(s) == type ? s.getFluidState().getOwnHeight() : -1f;
            }

            @Override
            public boolean solid(int dx, int dy, int dz) {
                BlockState s = cells.state(sx + dx, sy + dy, sz + dz);
                return s != null && s.isSolid();
            }
        };
    }

    /** Block tint, then the ghost tint, then directional shading when enabled. */
    private static int quadColor(Minecraft mc, BlockState state, BakedQuad quad, boolean shade,
                                 int tintRgb, float tintStrength) {
        int rgb = tintFor(mc, state, quad);
        // Ghost tint applies only with positive strength; GPU bakes pass 0.
        if (tintStrength > 0) rgb = ghostTint(rgb, tintRgb, tintStrength);
        return shade ? shadeRgb(rgb, quad.direction()) : rgb;
    }

    /** Scales each channel toward the tint colour raised to 1 + amount. */
    private static int ghostTint(int rgb, int tintRgb, float amount) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        float deep = 1f + amount;
        // Factor is 1 + (t^(1+a) - 1) * a: a tint channel of 0 with strength 0.5 gives 0.5, a
        // channel of 255 gives 1.
        float fr = 1f + ((float) Math.pow(((tintRgb >> 16) & 0xFF) / 255f, deep) - 1f) * amount;
        float fg = 1f + ((float) Math.pow(((tintRgb >> 8) & 0xFF) / 255f, deep) - 1f) * amount;
        float fb = 1f + ((float) Math.pow((tintRgb & 0xFF) / 255f, deep) - 1f) * amount;
        return Math.round(r * fr) << 16 | Math.round(g * fg) << 8 | Math.round(b * fb);
    }

    private static float shadeFactor(Direction d) {
        if (d == null) return 1f;
        return switch (d) {
            case UP -> 1.0F;
            case DOWN -> 0.5F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    private static int shadeRgb(int rgb, Direction d) {
        float f = shadeFactor(d);
        // Example: channel 200 on a west or east face becomes 120.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((rgb & 0xFF) * f));
        return r << 16 | g << 8 | b;
    }

    private static int tintFor(Minecraft mc, BlockState state, BakedQuad quad) {
        BakedQuad.MaterialInfo info = quad.materialInfo();
        // Untinted quads stay white.
        if (!info.isTinted()) return 0xFFFFFF;
        BlockTintSource src = mc.getBlockColors().getTintSource(state, info.tintIndex());
        if (src == null) return 0xFFFFFF;
        return GhostTint.safe(() -> src.color(state));
    }

    private static void dropIfModelsChanged(Minecraft mc) {
        BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
        if (models == bakedModels) return;
        // The first call only records the set; later changes reset everything keyed to models.
        if (bakedModels != null) onResourceReload();
        bakedModels = models;
    }

    /** Quads of a state by face (index 6: unculled), cached while the model set is unchanged. */
    private static BakedQuad[][] quadsForState(Minecraft mc, BlockState state) {
        Map<BlockState, BakedQuad[][]> cache = STATE_QUADS_CACHE;
        BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
        // During a swap, quads are baked without caching, so the cache holds only the current set.
        if (models != bakedModels) return bakeQuads(models, state);
        return cache.computeIfAbsent(state, s -> bakeQuads(models, s));
    }

    private static BakedQuad[][] bakeQuads(BlockStateModelSet models, BlockState state) {
        var model = models.get(state);
        var parts = new ArrayList<BlockStateModelPart>();
        // Parts are collected with this thread's random source.
        model.collectParts(RANDOMS.get(), parts);
        @SuppressWarnings("unchecked")
        var buckets = (List<BakedQuad>[]) new List[7];
        for (int i = 0; i < 7; i++) buckets[i] = new ArrayList<>();
        for (var part : parts) {
            for (Direction dir : Direction.values()) buckets[dir.ordinal()].addAll(part.getQuads(dir));
            // Index 6 holds the quads with no cull face.
            buckets[6].addAll(part.getQuads(null));
        }
        BakedQuad[][] arr = new BakedQuad[7][];
        for (int i = 0; i < 7; i++) arr[i] = buckets[i].toArray(new BakedQuad[0]);
        return arr;
    }

    /**
     * Closes the meshes whose ghost is not in {@code live}, except those whose owner is muted.
     * The muted check is cached per owner.
     */
    private static void closeUnlessMuted(Set<String> live) {
        var muted = new HashMap<String, Boolean>();
        MESHES.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            // The muted answer is cached per owner for this call.
            if (muted.computeIfAbsent(e.getValue().owner, Ghosts::muted)) return false;
            e.getValue().close();
            return true;
        });
    }

}
