package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.client.PerformanceGuardian;
import com.brivezo.client.contents.ShelfItems;
import com.brivezo.client.debug.Profiler;
import com.brivezo.client.entities.BuildEntities;
import com.brivezo.client.entities.EntityStatus;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowKinds;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telrario.common.compat.Nbt;
import com.telrario.common.ghost.GhostCollectors;
import com.telrario.common.ghost.GhostSubmits;
import com.telrario.common.render.LevelFrame;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the ghosts of a schematic's block-entities and entities.
 *
 * Block-entities are rebuilt from the schematic's data, keep their
 * schematic-relative position, and are drawn at the spot the current placement
 * puts them. Everything except banners is drawn through a
 * {@link GhostCollectors} wrapper that applies the ghost opacity.
 */
public final class SchematicEntityRenderer {

    /** Time budget per frame for rebuilding block-entities. */
    private static final long RECONSTRUCT_BUDGET_NANOS = 2_000_000L;

    /** A rebuilt block-entity with its schematic-relative position. */
    private record HostedBE(BlockEntity be, int x, int y, int z) {}

    /** One build's reconstructed block-entities and what they were built against. */
    private static final class Built {
        final List<HostedBE> bes = new ArrayList<>();
        /** The placement this was rebuilt against. */
        final int ox, oy, oz;
        final com.brivezo.schematic.Placement.Rotation orot;
        final boolean oflip;
        /** Next block-entity to reconstruct, when one frame's budget ran out. */
        int beCursor;
        Built(int ox, int oy, int oz, com.brivezo.schematic.Placement.Rotation orot, boolean oflip) {
            this.ox = ox; this.oy = oy; this.oz = oz; this.orot = orot; this.oflip = oflip;
        }

        /**
         * Complete once every schematic entry has been tried, however many of them were kept.
         */
        boolean complete(com.brivezo.schematic.model.Schematic schem) {
            return beCursor >= schem.blockEntities().size();
        }
    }

    /** Rebuilt block-entities per build id. */
    private static final Map<Integer, Built> BUILT = new ConcurrentHashMap<>();

    /** Where each build stood last frame, so one that is being dragged is not
     *  re-reconstructed over and over while it moves. */
    private static final Map<Integer, int[]> LAST_ORIGIN = new ConcurrentHashMap<>();

    /** Entities drawn in the last frame. */
    public static volatile int lastEntitiesDrawn;

    /**
     * Shared by both submit methods: only the first 8 failures are logged, after which failures
     * are silent.
     */
    private static int errLog = 8;
    private SchematicEntityRenderer() {}

    /**
     * All rebuilt block-entities and cached wrappers are dropped, so the next frame rebuilds
     * everything against the reloaded resources.
     */
    public static void onResourceReload() {
        BUILT.clear();
        BuildEntities.clear();
        GhostCollectors.clearCache();
    }

    public static void render(LevelFrame context) {
        if (SchematicManager.count() == 0) {
            // With no builds loaded, the rebuilt sets are dropped and nothing is drawn.
            if (!BUILT.isEmpty()) BUILT.clear();
            lastEntitiesDrawn = 0;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Without a level, nothing is drawn and lastEntitiesDrawn keeps last frame's count.
        if (mc.level == null) return;
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;
        Vec3 cam = cameraState.pos;
        double dist = ConfigManager.get().entityRenderDistance * PerformanceGuardian.detailScale();
        // Distances are compared squared. A distance of 48 gives 2304.
        double maxSq = dist * dist;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Frustum frustum = cameraState.cullFrustum;

        // ---- reconstruction, bounded; a build that moved rebuilds from rest
        long tRebuild = Profiler.start();
        int reconstructed = 0;
        long reconstructDeadline = System.nanoTime() + RECONSTRUCT_BUDGET_NANOS;
        Set<Integer> live = new HashSet<>();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            live.add(loaded.id());
            com.brivezo.schematic.Placement p = loaded.placement();
            // Settled since last frame? That is what makes a drag cheap, and a
            // drop correct the instant it lands.
            int[] prev = LAST_ORIGIN.put(loaded.id(), new int[] {p.originX, p.originY, p.originZ, p.rotation.ordinal(), p.flipped ? 1 : 0});
            boolean settled = prev != null
                    && prev[0] == p.originX && prev[1] == p.originY && prev[2] == p.originZ
                    && prev[3] == p.rotation.ordinal() && prev[4] == (p.flipped ? 1 : 0);
            Built b = BUILT.get(loaded.id());
            // An existing build is only rebuilt once it has stopped moving; a new
            // one is built at once.
            boolean changed = b != null && (b.ox != p.originX || b.oy != p.originY || b.oz != p.originZ
                                          || b.orot != p.rotation || b.oflip != p.flipped);
            // A new Built is made when none exists, or when the placement differs from the one it
            // was built against and has held still since last frame. During a drag the old set is
            // kept and still drawn, positioned by the current placement, instead of being thrown
            // away every frame.
            if (b == null || (changed && settled)) {
                b = new Built(p.originX, p.originY, p.originZ, p.rotation, p.flipped);
                BUILT.put(loaded.id(), b);
            }
            if (b.complete(loaded.schematic())) continue;
            // A partly built set whose placement has since moved is not continued, so one set
            // never mixes block-entities turned for two different placements.
            if (b.ox != p.originX || b.oy != p.originY || b.oz != p.originZ
                    || b.orot != p.rotation || b.oflip != p.flipped) continue;
            buildSome(loaded, b, mc, reconstructDeadline);
            reconstructed++;
        }
        // Forget builds that are no longer loaded.
        BUILT.keySet().removeIf(id -> !live.contains(id));
        LAST_ORIGIN.keySet().removeIf(id -> !live.contains(id));
        Profiler.stop("render.entities.reconstruct", tRebuild);
        Profiler.gauge("entities.reconstructedThisFrame", reconstructed);

        BlockEntityRenderDispatcher berd = mc.getBlockEntityRenderDispatcher();
        EntityRenderDispatcher erd = mc.getEntityRenderDispatcher();
        // ghostOpacity is a percentage turned into 0 to 255 and clamped. For example, 50 gives 127
        // and 120 gives 255.
        int alpha = Math.max(0, Math.min(255, (int) (ConfigManager.get().ghostOpacity / 100.0 * 255.0)));
        // The untinted collector is kept for banners.
        SubmitNodeCollector real = GhostSubmits.target(context.submits());
        SubmitNodeCollector ghost = GhostCollectors.wrap(real, alpha);
        PoseStack pose = context.poseStack();

        int builds = 0, buildsCulled = 0, beDrawn = 0, entDrawn = 0;
        long tBe = 0L, tEnt = 0L;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            Built built = BUILT.get(loaded.id());
            if (built == null) continue;
            ShowKinds show = loaded.showKinds();
            if (!show.drawsGhost()) continue;
            com.brivezo.schematic.Placement p = loaded.placement();

            // Block-entities, per build: a build out of range or off-screen is
            // skipped whole.
            if (buildOutOfRange(DiffScanner.worldBounds(loaded), cam, maxSq, frustum)) { buildsCulled++; continue; }
            builds++;
            SchematicDiff diff = DiffCache.get(loaded);
            int schemW = loaded.schematic().width(), schemL = loaded.schematic().length();
            for (HostedBE h : built.bes) {
                if (cellHidden(loaded, show, diff, h.x, h.y, h.z, h.be instanceof ShelfBlockEntity)) continue;
                // The draw scale follows the cell's status.
                float scale = BlockEntityGhostRule.scale(diff != null ? diff.status(h.x, h.y, h.z) : CellStatus.UNKNOWN);
                // A cell whose status scales to 0 is dropped, except a shelf, which may still show
                // missing items.
                if (scale == 0f && !(h.be instanceof ShelfBlockEntity)) continue;
                com.brivezo.schematic.compare.FootprintTransform.XZ fp = com.brivezo.schematic.compare.FootprintTransform.apply(p.rotation, p.flipped, schemW, schemL, h.x, h.z);
                double wx = p.originX + fp.x(), wy = p.originY + h.y, wz = p.originZ + fp.z();
                BlockEntity draw = h.be;
                // Only a shelf reaches here. If nothing is missing or the real shelf cannot be
                // read, it is skipped. Otherwise the copy is drawn at full size.
                if (scale == 0f) {
                    // A shelf that needs no ghost of its own still shows the items
                    // the real shelf is missing.
                    draw = shelfShortfall((ShelfBlockEntity) h.be, mc.level, BlockPos.containing(wx, wy, wz));
                    if (draw == null) continue;
                    scale = 1f;
                }
                // The per-block range test uses the block's centre, after the whole build passed
                // the box test.
                if (cam.distanceToSqr(wx + 0.5, wy + 0.5, wz + 0.5) > maxSq) continue;
                if (frustum != null && !frustum.isVisible(new AABB(wx, wy, wz, wx + 1, wy + 1, wz + 1))) continue;
                // Banners are drawn untinted.
                SubmitNodeCollector c = h.be instanceof BannerBlockEntity ? real : ghost;
                long t = Profiler.start();
                // Positions are passed relative to the camera.
                submitBlockEntity(berd, draw, partialTick, pose, c, cameraState, wx - cam.x, wy - cam.y, wz - cam.z, scale);
                // A start of 0 means no time was taken, so nothing is added to the total.
                if (t != 0L) tBe += System.nanoTime() - t;
                beDrawn++;
            }

            // Entities.
            for (EntityStatus.Checked c : EntityStatus.of(loaded)) {
                // A correct entity needs no ghost.
                if (c.verdict() == EntityStatus.Verdict.CORRECT) continue;
                BuildEntities.Target target = c.target();
                // Entities only draw without a material focus, and within the slice.
                if (!loaded.materialFocus().isAll() || sliceHides(loaded, (int) Math.floor(target.source().x()),
                        (int) Math.floor(target.source().y()), (int) Math.floor(target.source().z()))) continue;
                Vec3 at = target.pos();
                if (cam.distanceToSqr(at) > maxSq) continue;
                // The entity's point is grown into a 3 by 3 by 3 box, so one whose body reaches
                // into view is not culled by its centre alone.
                if (frustum != null && !frustum.isVisible(new AABB(at, at).inflate(1.5))) continue;
                long t = Profiler.start();
                // A wrong entity is drawn slightly larger.
                submitEntity(erd, target.entity(), partialTick, pose, ghost, cameraState, cam, at,
                        c.verdict() == EntityStatus.Verdict.WRONG ? 1.1f : 1.0f);
                if (t != 0L) tEnt += System.nanoTime() - t;
                entDrawn++;
            }
        }
        if (Profiler.ENABLED) {
            Profiler.record("render.entities.beSubmit", tBe);
            Profiler.record("render.entities.entitySubmit", tEnt);
            Profiler.gauge("entities.buildsDrawn", builds);
            Profiler.gauge("entities.buildsCulled", buildsCulled);
            Profiler.gauge("entities.blockEntitiesDrawn", beDrawn);
            Profiler.gauge("entities.entitiesDrawn", entDrawn);
        }
        lastEntitiesDrawn = entDrawn;
    }

    /** A build's world AABB against the draw range, so a far build spends nothing. */
    private static boolean buildOutOfRange(DiffScanner.WorldBounds wb, Vec3 cam, double maxSq,
                                           Frustum frustum) {
        // World bounds are inclusive block coordinates, so 1 is added to cover the last block. For
        // example, minX 10 and maxX 12 gives a box from 10 to 13.
        AABB box = new AABB(wb.minX(), wb.minY(), wb.minZ(),
                wb.maxX() + 1, wb.maxY() + 1, wb.maxZ() + 1);
        // Each axis gives the camera's distance to the nearest face, or 0 when the camera lies
        // within the box on that axis. A camera inside the box is never out of range.
        double dx = cam.x < box.minX ? box.minX - cam.x : (cam.x > box.maxX ? cam.x - box.maxX : 0);
        double dy = cam.y < box.minY ? box.minY - cam.y : (cam.y > box.maxY ? cam.y - box.maxY : 0);
        double dz = cam.z < box.minZ ? box.minZ - cam.z : (cam.z > box.maxZ ? cam.z - box.maxZ : 0);
        if (dx * dx + dy * dy + dz * dz > maxSq) return true;
        return frustum != null && !frustum.isVisible(box);
    }

    /** Whether the draw mode, the material filter or the slice hides this cell. */
    private static boolean cellHidden(LoadedSchematic loaded, ShowKinds show, SchematicDiff diff,
                                      int sx, int sy, int sz, boolean shelf) {
        if (diff != null) {
            CellStatus st = diff.status(sx, sy, sz);
            // A correct shelf still shows, so its contents can be checked.
            if (shelf && st == CellStatus.CORRECT) st = CellStatus.MISSING;
            if (st == CellStatus.CORRECT || !show.ghostShows(st)) return true;
        }
        if (!loaded.materialShown(loaded.schematic().blocks().get(sx, sy, sz).id())) return true;
        return sliceHides(loaded, sx, sy, sz);
    }

    /** Whether the slice hides this cell; the slice runs from sliceLevel for
     *  sliceThickness layers along its axis. */
    private static boolean sliceHides(LoadedSchematic loaded, int sx, int sy, int sz) {
        if (!loaded.sliceEnabled()) return false;
        com.brivezo.schematic.Placement p = loaded.placement();
        com.brivezo.schematic.model.SchematicBlocks b = loaded.schematic().blocks();
        com.brivezo.schematic.compare.FootprintTransform.XZ f =
                com.brivezo.schematic.compare.FootprintTransform.apply(p.rotation, p.flipped, b.width, b.length, sx, sz);
        int coord = switch (loaded.sliceAxis()) {
            case Y -> sy;
            case X -> f.x();
            case Z -> f.z();
        };
        int lo = loaded.sliceLevel(), hi = lo + loaded.sliceThickness();
        return coord < lo || coord >= hi;
    }

    /** BlockEntityRenderDispatcher.tryExtractRenderState, looked up by name in
     *  either of its two forms; null when neither exists. */
    private static final MethodHandle EXTRACT = extractHandle();

    private static MethodHandle extractHandle() {
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        try {
            return lookup.findVirtual(BlockEntityRenderDispatcher.class, "tryExtractRenderState",
                    MethodType.methodType(BlockEntityRenderState.class,
                            BlockEntity.class, float.class, ModelFeatureRenderer.CrumblingOverlay.class, boolean.class));
        } catch (ReflectiveOperationException newer) {
            try {
                // The form without the trailing boolean.
                return MethodHandles.dropArguments(lookup.findVirtual(
                        BlockEntityRenderDispatcher.class, "tryExtractRenderState",
                        MethodType.methodType(BlockEntityRenderState.class,
                                BlockEntity.class, float.class, ModelFeatureRenderer.CrumblingOverlay.class)), 4, boolean.class);
            } catch (ReflectiveOperationException e) {
                Buildprint.LOGGER.error("No block-entity render state on this Minecraft; schematic chests and signs are drawn without their contents", e);
                return null;
            }
        }
    }

    private static BlockEntityRenderState extract(BlockEntityRenderDispatcher berd,
                                                  BlockEntity be, float partialTick) throws Throwable {
        // Called with no crumbling overlay and false for the trailing flag. Without a handle, no
        // state is made and nothing is drawn.
        return EXTRACT == null ? null
                : (BlockEntityRenderState) EXTRACT.invoke(berd, be, partialTick,
                        (ModelFeatureRenderer.CrumblingOverlay) null, false);
    }

    /** The bounds of the state's shape, or null when it is empty or cannot be read. */
    private static AABB shapeBounds(BlockState state) {
        try {
            // The shape is read against an empty world at the origin, so it depends only on the
            // state itself.
            var shape = state.getShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                    net.minecraft.core.BlockPos.ZERO);
            return shape.isEmpty() ? null : shape.bounds();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void submitBlockEntity(BlockEntityRenderDispatcher berd, BlockEntity be,
                                          float partialTick, PoseStack pose, SubmitNodeCollector collector,
                                          CameraRenderState camera, double dx, double dy, double dz,
                                          float scale) {
        try {
            BlockEntityRenderState state = extract(berd, be, partialTick);
            if (state == null) return;
            pose.pushPose();
            try {
            pose.translate(dx, dy, dz);
            if (scale != 1f) {
                // Scale about a pivot within the block's shape, or the block's
                // centre when it has none.
                AABB box = shapeBounds(be.getBlockState());
                float px = box == null ? 0.5f : BlockEntityGhostRule.pivot(box.minX, box.maxX);
                float py = box == null ? 0.5f : BlockEntityGhostRule.pivot(box.minY, box.maxY);
                float pz = box == null ? 0.5f : BlockEntityGhostRule.pivot(box.minZ, box.maxZ);
                // Moving to the pivot, scaling, and moving back keeps the pivot point fixed. At
                // scale 0.8 with pivot 0.5, the point 0.5 stays put and the block shrinks toward
                // it.
                pose.translate(px, py, pz);
                pose.scale(scale, scale, scale);
                pose.translate(-px, -py, -pz);
            }
            berd.submit(state, pose, collector, camera);
            } finally {
                pose.popPose();
            }
        } catch (Throwable t) {
            if (errLog-- > 0) Buildprint.LOGGER.warn("block-entity render failed ({})", be.getClass().getSimpleName(), t);
        }
    }

    private static void submitEntity(EntityRenderDispatcher erd, net.minecraft.world.entity.Entity entity,
                                     float partialTick, PoseStack pose, SubmitNodeCollector collector,
                                     CameraRenderState camera, Vec3 cam, Vec3 at, float scale) {
        try {
            long te = Profiler.start();
            EntityRenderState state = erd.extractEntity(entity, partialTick);
            Profiler.stop("render.entities.extract", te);
            if (state == null) return;
            long ts = Profiler.start();
            double rx = at.x - cam.x, ry = at.y - cam.y, rz = at.z - cam.z;
            pose.pushPose();
            try {
            if (scale != 1f) {
                // Scale about the entity's own position.
                pose.translate(rx, ry, rz);
                pose.scale(scale, scale, scale);
                pose.translate(-rx, -ry, -rz);
            }
            erd.submit(state, camera, rx, ry, rz, pose, collector);
            } finally {
                pose.popPose();
            }
            Profiler.stop("render.entities.submitCall", ts);
        } catch (Throwable t) {
            if (errLog-- > 0) Buildprint.LOGGER.warn("entity render failed ({})", entity.getClass().getSimpleName(), t);
        }
    }

    /**
     * Copies of schematic shelves that hold only their missing items, one per
     * source shelf. Weak keys: a build that comes down takes its copies with it.
     */
    private static final Map<ShelfBlockEntity, ShelfBlockEntity> SHORTFALL = new java.util.WeakHashMap<>();

    /**
     * A copy of the wanted shelf holding only the items the real shelf is
     * missing; null when nothing is missing or the real shelf cannot be read.
     */
    private static BlockEntity shelfShortfall(ShelfBlockEntity wanted, net.minecraft.world.level.Level level,
                                              net.minecraft.core.BlockPos pos) {
        if (level == null) return null;
        String[] want = ids(wanted);
        String[] have = ShelfItems.real(level, pos);
        if (have == null) return null;
        boolean[] missing = ShelfItems.missing(want, have);
        if (!ShelfItems.any(missing)) return null;
        // One copy per source shelf is reused from frame to frame. Every slot is rewritten below,
        // so nothing from an earlier frame survives.
        ShelfBlockEntity out = SHORTFALL.computeIfAbsent(wanted, w -> {
            ShelfBlockEntity copy = new ShelfBlockEntity(w.getBlockPos(), w.getBlockState());
            copy.setLevel(w.getLevel());
            return copy;
        });
        // A slot beyond the end of missing, or not missing, is emptied. Only missing slots carry
        // the wanted item.
        for (int i = 0; i < out.getItems().size(); i++)
            out.getItems().set(i, missing.length > i && missing[i]
                    ? wanted.getItems().get(i)
                    : net.minecraft.world.item.ItemStack.EMPTY);
        return out;
    }

    private static String[] ids(ShelfBlockEntity shelf) {
        String[] out = new String[shelf.getItems().size()];
        for (int i = 0; i < out.length; i++) {
            net.minecraft.world.item.ItemStack stack = shelf.getItems().get(i);
            // Empty slots are null, so they never count as wanted items.
            out[i] = stack.isEmpty() ? null
                    : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        }
        return out;
    }

    /** Whether the tag's "id" names an entry in the registry. */
    static boolean isRegistered(net.minecraft.core.Registry<?> registry,
                                net.minecraft.nbt.CompoundTag nbt) {
        net.minecraft.resources.Identifier id =
                net.minecraft.resources.Identifier.tryParse(Nbt.getString(nbt, "id").orElse(""));
        // False when the id does not parse or names no entry.
        return id != null && registry.containsKey(id);
    }

    /**
     * The tag to load a block-entity from against the placed state: the upgraded
     * tag when its type fits the state, otherwise an upgraded copy retyped to the
     * block's own block-entity type; null when the block has none.
     */
    static net.minecraft.nbt.CompoundTag matchingNbt(net.minecraft.nbt.CompoundTag nbt,
            BlockState state, net.minecraft.core.BlockPos pos) {
        net.minecraft.resources.Identifier id =
                net.minecraft.resources.Identifier.tryParse(Nbt.getString(nbt, "id").orElse(""));
        net.minecraft.world.level.block.entity.BlockEntityType<?> type =
                id == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        // The tag's own type fits the placed state, so only the upgrade is applied.
        if (type != null && type.isValid(state))
            return com.brivezo.schematic.PotSherds.upgrade(nbt);
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock)) return null;
        net.minecraft.world.level.block.entity.BlockEntity fresh =
                ((net.minecraft.world.level.block.EntityBlock) state.getBlock())
                        .newBlockEntity(pos.immutable(), state);
        net.minecraft.resources.Identifier own = fresh == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(fresh.getType());
        if (own == null) return null;
        // Retype a copy, leaving the schematic's own tag as it is.
        net.minecraft.nbt.CompoundTag copy = com.brivezo.schematic.PotSherds.upgrade(nbt).copy();
        copy.putString("id", own.toString());
        return copy;
    }

    /** Rebuild what can be rebuilt, up to when the deadline passes. A build half
     *  built is drawn half done; the next frame carries on. */
    private static void buildSome(LoadedSchematic loaded, Built b, Minecraft mc, long deadline) {
        com.brivezo.schematic.model.Schematic schem = loaded.schematic();
        com.brivezo.schematic.Placement p = loaded.placement();
        HolderLookup.Provider lookup = mc.level.registryAccess();
        BlockEntityRenderDispatcher berd = mc.getBlockEntityRenderDispatcher();
        List<BlockEntityData> allBes = schem.blockEntities();
        while (b.beCursor < allBes.size()) {
            // The first step always runs, so every call makes progress.
            if (b.beCursor > 0 && System.nanoTime() >= deadline) return;
            // The cursor moves forward before the entry is tried, so an entry that is skipped or
            // throws is never retried for this Built.
            BlockEntityData bed = allBes.get(b.beCursor++);
            if (!isRegistered(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    bed.nbt())) continue;
            try {
                BlockStateRef ref = schem.blocks().get(bed.x(), bed.y(), bed.z());
                if (ref == null || ref.isAir()) continue;
                BlockState state = BlockStateResolver.resolve(ref);
                if (state == null || state.isAir()) continue;
                // Turn the state and move the position the way the placement does,
                // and load the block-entity from the turned state.
                net.minecraft.world.level.block.Rotation vRot = com.brivezo.schematic.compare.PlacementTransform.vanillaRotation(p.rotation);
                net.minecraft.world.level.block.Mirror vMir = com.brivezo.schematic.compare.PlacementTransform.vanillaMirror(p.flipped);
                BlockState placedState = com.brivezo.schematic.compare.PlacementTransform.turn(state, vRot, vMir);
                net.minecraft.core.BlockPos.MutableBlockPos worldPos = new net.minecraft.core.BlockPos.MutableBlockPos();
                com.brivezo.schematic.compare.PlacementTransform.worldPos(p, bed.x(), bed.y(), bed.z(),
                        schem.width(), schem.length(), worldPos);
                net.minecraft.nbt.CompoundTag nbtNow = matchingNbt(bed.nbt(), placedState, worldPos);
                if (nbtNow == null) continue;
                // Loaded at the world position and turned state of the placement this set was
                // built against.
                BlockEntity be = BlockEntity.loadStatic(worldPos.immutable(), placedState, nbtNow, lookup);
                if (be == null) continue;
                be.setLevel(mc.level);
                // Only block-entities that have a renderer are kept.
                if (berd.getRenderer(be) == null) continue;
                // The schematic-relative position is stored, not worldPos, so the draw pass can
                // place the block-entity from whatever the placement is at draw time.
                b.bes.add(new HostedBE(be, bed.x(), bed.y(), bed.z()));
            } catch (Throwable t) {
                Buildprint.LOGGER.debug("block-entity load skipped", t);
            }
        }
        // Reached only when every entry has been tried, not when the deadline cuts a call short,
        // so each complete build logs once.
        Buildprint.LOGGER.debug("Reconstructed for '{}': {}/{} block-entities (rest have no renderer / unsupported)",
                loaded.displayName(), b.bes.size(), schem.blockEntities().size());
    }
}
