/*
 * Keeps live block entities and entities built from the active preview schematic's stored data and
 * draws them each frame as fullbright ghosts. Each submit call first runs updateLoaded, which
 * continues loading from two cursors within a time budget, and then pushes every loaded object
 * into the collector. All state is static and keyed on the schematic and client level references,
 * so changing either one clears the lists and restarts loading from zero. complete reads the same
 * cursors to report whether loading has caught up with the schematic.
 */
package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.client.entities.BuildEntities;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The block entities and entities of the active preview schematic, loaded
 * a little at a time under a per-call time budget and submitted fullbright
 * into the given collector each frame.
 */
public final class PreviewExtras {

    /** Per-call load budget: keeps frames steady. */
    private static final long BUDGET_NANOS = 3_000_000L;
    /**
     * Packed light value with block and sky light both at maximum 15, each stored as 15 << 4 =
     * 0xF0 in its own 16-bit half.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * These two references key the loaded state; updateLoaded compares them by identity.
     */
    private static Schematic schematic;
    private static ClientLevel level;
    /**
     * Holds only block entities that had a renderer when they were loaded.
     */
    private static final List<BlockEntity> blockEntities = new ArrayList<>();
    private static final List<Entity> entities = new ArrayList<>();
    /**
     * The next schematic entry to load; it advances even past entries that are skipped or fail, so
     * those are never retried.
     */
    private static int beCursor;
    private static int entityCursor;
    /** Error quota for render failures so a broken mod cannot spam the log. */
    private static int errLog = 4;
    /**
     * How many entities/block entities were drawn in the last frame (block
     * entities that own no renderer are skipped and not counted).
     */
    public static volatile int lastDrawn;

    private PreviewExtras() {}

    /** True once every block entity and entity of the schematic is loaded. */
    public static boolean complete(final Schematic schem) {
        // With no level nothing can load, so loading is reported as finished.
        if (Minecraft.getInstance().level == null) {
            return true;
        }
        // A different schematic or level counts as incomplete until submit resets the state and
        // reloads.
        return schem == schematic
                && level == Minecraft.getInstance().level
                && beCursor >= schem.blockEntities().size()
                && entityCursor >= schem.entities().size();
    }

    /** Advances the load, then submits the loaded extras for this frame. */
    public static void submit(final Schematic schem, final Matrix4f view,
            final SubmitNodeCollector collector) {
        final Minecraft mc = Minecraft.getInstance();
        if (schem == null || mc.level == null) {
            return;
        }
        // Loading runs before drawing, so extras loaded in this call are drawn in the same frame.
        updateLoaded(schem, mc);
        // Cleared before the early returns, so a frame that draws nothing never reports the
        // previous count.
        lastDrawn = 0;
        if (blockEntities.isEmpty() && entities.isEmpty()) {
            return;
        }
        final CameraRenderState camera = new CameraRenderState();
        final PoseStack pose = new PoseStack();
        // The view matrix sits at the bottom of the stack, and block entity translations are
        // pushed and popped above it.
        pose.mulPose(view);
        int drawn = 0;

        final BlockEntityRenderDispatcher berd = mc.getBlockEntityRenderDispatcher();
        for (final BlockEntity be : blockEntities) {
            try {
                if (submitBlockEntity(berd, be, pose, collector, camera)) {
                    drawn++;
                }
            } catch (final Throwable t) {
                // Only the first four failures across both loops are logged, because the quota is
                // shared and counts down on every failure.
                if (errLog-- > 0) {
                    Buildprint.LOGGER.warn("preview block-entity render failed ({})",
                            be.getClass().getSimpleName(), t);
                }
            }
        }

        final EntityRenderDispatcher erd = mc.getEntityRenderDispatcher();
        for (final Entity e : entities) {
            try {
                final EntityRenderState state = erd.extractEntity(e, 1.0F);
                if (state == null) {
                    continue;
                }
                // Preview ghosts: fullbright, no shadow, no name tag and no
                // outline colour.
                state.lightCoords = FULL_BRIGHT;
                state.shadowPieces.clear();
                state.shadowRadius = 0;
                state.nameTag = null;
                state.outlineColor = 0;
                // Absolute world coordinates; the view matrix is already on
                // the pose.
                erd.submit(state, camera, e.getX(), e.getY(), e.getZ(),
                        pose, collector);
                // Counts only entities whose submit returned without throwing.
                drawn++;
            } catch (final Throwable t) {
                if (errLog-- > 0) {
                    Buildprint.LOGGER.warn("preview entity render failed ({})",
                            e.getClass().getSimpleName(), t);
                }
            }
        }
        // The total is written once at the end, so readers never see a partial count; during the
        // loops they see 0.
        lastDrawn = drawn;
    }

    /**
     * Extracts and submits one block entity at its block position, with its
     * light forced to fullbright. False when it has no renderer.
     */
    private static boolean submitBlockEntity(final BlockEntityRenderDispatcher berd,
            final BlockEntity be, final PoseStack pose, final SubmitNodeCollector collector,
            final CameraRenderState camera) {
        final BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer =
                berd.getRenderer(be);
        if (renderer == null) {
            return false;
        }
        final BlockPos at = be.getBlockPos();
        final BlockEntityRenderState state = renderer.createRenderState();
        // Extraction uses the block's centre as the camera position.
        renderer.extractRenderState(be, state, 1.0F, Vec3.atCenterOf(at), null);
        // Set after extraction so the fullbright value replaces whatever light the extraction
        // wrote.
        state.lightCoords = FULL_BRIGHT;
        // The finally block pops even if submit throws; otherwise the translation would stay on
        // the shared pose and shift every later object.
        pose.pushPose();
        try {
            pose.translate(at.getX(), at.getY(), at.getZ());
            berd.submit(state, pose, collector, camera);
        } finally {
            pose.popPose();
        }
        return true;
    }

    private static void updateLoaded(final Schematic schem, final Minecraft mc) {
        // Identity check: a new schematic object with the same contents still causes a full
        // reload.
        if (schem != schematic || mc.level != level) {
            schematic = schem;
            level = mc.level;
            blockEntities.clear();
            entities.clear();
            beCursor = 0;
            entityCursor = 0;
        }
        final long deadline = System.nanoTime() + BUDGET_NANOS;
        final BlockEntityRenderDispatcher berd = mc.getBlockEntityRenderDispatcher();
        final List<BlockEntityData> bes = schem.blockEntities();
        // Shared by both loops, so each call loads at least one pending item even when the budget
        // is already spent, and loading always moves forward.
        boolean first = true;
        while (beCursor < bes.size()) {
            if (!first && System.nanoTime() >= deadline) {
                return;
            }
            first = false;
            // The cursor moves before the load, so a failing entry is skipped for good.
            final BlockEntity be = blockEntity(schem, bes.get(beCursor++), mc);
            if (be != null && berd.getRenderer(be) != null) {
                blockEntities.add(be);
            }
        }
        final List<EntityData> ents = schem.entities();
        while (entityCursor < ents.size()) {
            if (!first && System.nanoTime() >= deadline) {
                return;
            }
            first = false;
            try {
                // The cursor is post-incremented before the call, so an entity whose load throws
                // is not retried.
                final Entity e = BuildEntities.local(ents.get(entityCursor++), mc.level);
                if (e != null) {
                    entities.add(e);
                }
            } catch (final Throwable t) {
                Buildprint.LOGGER.debug("preview entity load skipped", t);
            }
        }
    }

    /** Loads one block entity for rendering, or null when it cannot be. */
    private static BlockEntity blockEntity(final Schematic schem, final BlockEntityData data,
            final Minecraft mc) {
        // Skip block entity types the registry does not know.
        if (!SchematicEntityRenderer.isRegistered(
                BuiltInRegistries.BLOCK_ENTITY_TYPE, data.nbt())) {
            return null;
        }
        try {
            // A block entity is only loaded where the schematic has a non-air block at its
            // position.
            final BlockStateRef ref = schem.blocks().get(data.x(), data.y(), data.z());
            if (ref == null || ref.isAir()) {
                return null;
            }
            final BlockState state = BlockStateResolver.resolve(ref);
            if (state == null || state.isAir()) {
                return null;
            }
            final BlockPos pos = new BlockPos(data.x(), data.y(), data.z());
            // A null result means the stored data does not fit the resolved block, so the entry is
            // skipped.
            final CompoundTag nbt = SchematicEntityRenderer.matchingNbt(data.nbt(), state, pos);
            if (nbt == null) {
                return null;
            }
            final BlockEntity be =
                    BlockEntity.loadStatic(pos, state, nbt, mc.level.registryAccess());
            if (be == null) {
                return null;
            }
            be.setLevel(mc.level); // renderers may read from the level
            return be;
        } catch (final Throwable t) {
            // Load failures are logged at debug level and do not use the render error quota.
            Buildprint.LOGGER.debug("preview block-entity load skipped", t);
            return null;
        }
    }
}
