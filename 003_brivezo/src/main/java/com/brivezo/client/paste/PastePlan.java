package com.brivezo.client.paste;

import com.brivezo.client.contents.ContainerTargets;
import com.brivezo.client.entities.EntityStatus;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.MaterialFocus;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.capture.KineticReset;
import com.brivezo.schematic.compare.ContainerContents;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.edit.EditPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Builds {@link EditPlan}s for pasting a blueprint's blocks, entities and
 * container contents within the staged view's slice and material focus.
 * Block entities travel stripped of their bookkeeping keys and world
 * position. Cells whose state the client registry cannot resolve are
 * counted, not skipped in silence, and exposed as
 * {@link EditPlan#unknownBlocks()}.
 */
public final class PastePlan {

    private PastePlan() {
    }

    /** Builds the block plan without entities. */
    public static EditPlan build(LoadedSchematic loaded, View view, boolean placeAir) {
        return build(loaded, view, placeAir, List.of());
    }

    /**
     * Builds the plan. {@code placeAir} is honored only under an all-materials
     * focus; under a material focus air cells are excluded.
     * {@code entities} are added to the plan after the blocks.
     */
    public static EditPlan build(LoadedSchematic loaded, View view, boolean placeAir, List<CompoundTag> entities) {
        // Blocks are walked in world space and mapped back into the blueprint, so rotation and
        // flip never change which world cells are visited.
        Schematic schematic = loaded.schematic();
        Rotation vRot = PlacementTransform.vanillaRotation(view.rotation());
        Mirror vMir = PlacementTransform.vanillaMirror(view.flipped());
        // An inclusive world box, since the section loops below compare with <=.
        DiffScanner.WorldBounds bounds = new DiffScanner.WorldBounds(
                view.originX(), view.originY(), view.originZ(), view.maxX(), view.maxY(), view.maxZ());

        // Keyed by blueprint-local packed position. If two entries share a position, the later one
        // wins.
        Map<Long, CompoundTag> beByLocal = new HashMap<>();
        for (BlockEntityData be : schematic.blockEntities()) {
            beByLocal.put(BlockPos.asLong(be.x(), be.y(), be.z()), be.nbt());
        }

        EditPlan.Builder plan = EditPlan.builder().dimension(loaded.dimension()).mayUpload(true);
        // Resolution runs once per distinct state ref, and the UNKNOWN decision is cached along
        // with it.
        Map<BlockStateRef, BlockState> resolved = new HashMap<>();
        int unknown = 0;
        int w = schematic.width();
        int l = schematic.length();
        int h = schematic.height();
        // Walk the world bounds section by section (16-block cubes), clipped to the bounds.
        for (int sy = bounds.minY() >> 4; sy <= bounds.maxY() >> 4; sy++) {
            for (int sz = bounds.minZ() >> 4; sz <= bounds.maxZ() >> 4; sz++) {
                for (int sx = bounds.minX() >> 4; sx <= bounds.maxX() >> 4; sx++) {
                    // Each section is clipped to the bounds. For example, minY 5 and maxY 40 give
                    // sections 0..2, and rows 5..15, 16..31 and 32..40.
                    int y0 = Math.max(bounds.minY(), sy << 4);
                    int y1 = Math.min(bounds.maxY(), (sy << 4) + 15);
                    int z0 = Math.max(bounds.minZ(), sz << 4);
                    int z1 = Math.min(bounds.maxZ(), (sz << 4) + 15);
                    int x0 = Math.max(bounds.minX(), sx << 4);
                    int x1 = Math.min(bounds.maxX(), (sx << 4) + 15);
                    for (int wy = y0; wy <= y1; wy++) {
                        // The height offset needs no rotation, so rows outside the blueprint's
                        // height are dropped before the inner loops.
                        int ly = wy - view.originY();
                        if (ly < 0 || ly >= h) {
                            continue;
                        }
                        for (int wz = z0; wz <= z1; wz++) {
                            for (int wx = x0; wx <= x1; wx++) {
                                // px and pz are placement-local footprint coordinates. The slice
                                // is tested on these, before the inverse transform.
                                int px = wx - view.originX();
                                int pz = wz - view.originZ();
                                if (!view.inSlice(px, ly, pz)) {
                                    continue;
                                }
                                // The inverse rotation and flip map the footprint cell back to
                                // blueprint-local x/z. Cells in the bounds that fall outside the
                                // blueprint map out of range and are skipped.
                                FootprintTransform.XZ local = FootprintTransform.inverse(view.rotation(),
                                        view.flipped(), w, l, px, pz);
                                if (local.x() < 0 || local.x() >= w || local.z() < 0 || local.z() >= l) {
                                    continue;
                                }
                                BlockStateRef ref = schematic.blocks().get(local.x(), ly, local.z());
                                // Void cells and cells marked loose are never placed, whatever
                                // placeAir or the focus says.
                                if (ref.isVoid() || schematic.loose(local.x(), ly, local.z())) {
                                    continue;
                                }
                                // Air counts only when placeAir is set and the focus is all
                                // materials. Other cells are kept only if the focus shows their
                                // id.
                                boolean wanted = ref.isAir()
                                        ? placeAir && view.focus().isAll()
                                        : view.focus().shows(ref.id());
                                if (!wanted) {
                                    continue;
                                }
                                BlockState state = resolved.computeIfAbsent(ref, r -> {
                                    BlockState st = r.isAir()
                                            ? Blocks.AIR.defaultBlockState()
                                            : PlacementTransform.expectedBlockState(r, vRot, vMir);
                                    // A blueprint cell that names a block but resolves to the
                                    // empty state is a registry gap, not intended air — the
                                    // UNKNOWN sentinel routes it to unknownBlocks.
                                    return !r.isAir() && st.isAir() ? UNKNOWN : persistentLeaves(st);
                                });
                                // This is an identity comparison, which works because the cache
                                // returns the sentinel instance itself.
                                if (state == UNKNOWN) {
                                    unknown++;
                                } else {
                                    // Air cells never carry a block entity, even if one is
                                    // recorded at that position.
                                    CompoundTag nbt = ref.isAir() ? null
                                            : beByLocal.get(BlockPos.asLong(local.x(), ly, local.z()));
                                    // The position is the world cell. The block entity goes in as
                                    // a stripped copy, so the blueprint's tag is left unchanged.
                                    plan.add(BlockPos.asLong(wx, wy, wz), state, nbt == null ? null : stripped(nbt));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Entities are added only after every block, so they come after the blocks in the plan.
        for (CompoundTag e : entities) {
            plan.addEntity(e);
        }
        // Unresolvable cells are reported as a count and never placed.
        return plan.unknownBlocks(unknown).build();
    }

    /**
     * Marks leaves as persistent so pasted leaves do not decay. Non-leaf
     * states and leaves that already carry {@code persistent=true} pass
     * through unchanged.
     */
    static BlockState persistentLeaves(BlockState state) {
        // The property check comes first because getValue needs the state to have that property.
        if (state.hasProperty(BlockStateProperties.PERSISTENT)
                && !state.getValue(BlockStateProperties.PERSISTENT)) {
            return state.setValue(BlockStateProperties.PERSISTENT, true);
        }
        return state;
    }

    /**
     * The blueprint's entities still to be placed: those checked as
     * {@code MISSING} or {@code UNKNOWN}, allowed by the plan, inside the
     * slice, and only under an all-materials focus.
     */
    public static List<CompoundTag> entities(LoadedSchematic loaded, View view) {
        Minecraft mc = Minecraft.getInstance();
        // Without a client level there is nothing to save entities against, so nothing is
        // returned.
        if (mc.level == null) {
            return List.of();
        }
        List<CompoundTag> out = new ArrayList<>();
        for (EntityStatus.Checked c : EntityStatus.of(loaded)) {
            if (c.verdict() != EntityStatus.Verdict.MISSING
                    && c.verdict() != EntityStatus.Verdict.UNKNOWN) {
                continue;
            }
            Entity entity = c.target().entity();
            // The namespaced entity type id, as checked by EditPlan.entityAllowed.
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            if (!EditPlan.entityAllowed(id)) {
                continue;
            }
            BlockPos at = c.target().blockPos();
            // The target's world position, less the origin, is used directly as its
            // placement-local position. Under a material focus no entities are placed at all.
            if (!view.inSlice(at.getX() - view.originX(), at.getY() - view.originY(), at.getZ() - view.originZ())
                    || !view.focus().isAll()) {
                continue;
            }
            TagValueOutput output = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, mc.level.registryAccess());
            // Entities that decline to save are left out.
            if (!entity.saveAsPassenger(output)) {
                continue;
            }
            out.add(output.buildResult());
        }
        return out;
    }

    /** The resolve-miss sentinel for states the client registry cannot resolve. */
    private static final BlockState UNKNOWN = Blocks.STRUCTURE_VOID.defaultBlockState();

    /**
     * A contents-only plan: each loaded container cell in the view whose world
     * block matches the blueprint's block, and whose recorded contents are not
     * empty, gets its recorded items written. Shelves are re-authored the same
     * way in a second pass.
     */
    public static EditPlan containers(LoadedSchematic loaded, View view, ClientLevel level) {
        Schematic schematic = loaded.schematic();
        RegistryAccess registries = level.registryAccess();
        Map<Long, CompoundTag> beByLocal = new HashMap<>();
        for (BlockEntityData be : schematic.blockEntities()) {
            beByLocal.put(BlockPos.asLong(be.x(), be.y(), be.z()), be.nbt());
        }
        // The blueprint's own dimension is used if set, otherwise the dimension of the level being
        // edited.
        String dim = loaded.dimension() != null
                ? loaded.dimension() : level.dimension().identifier().toString();
        EditPlan.Builder plan = EditPlan.builder().dimension(dim).contentsOnly(true);
        // Container cells are blueprint-local {x, y, z}. The forward transform gives their
        // footprint position in the placement.
        for (int[] cell : ContainerTargets.containerCells(schematic)) {
            FootprintTransform.XZ footprint = FootprintTransform.apply(view.rotation(), view.flipped(),
                    schematic.width(), schematic.length(), cell[0], cell[2]);
            if (!view.inSlice(footprint.x(), cell[1], footprint.z())) {
                continue;
            }
            BlockPos p = new BlockPos(view.originX() + footprint.x(), view.originY() + cell[1],
                    view.originZ() + footprint.z());
            // Cells in unloaded chunks are skipped, since their world block cannot be compared.
            if (!level.isLoaded(p)) {
                continue;
            }
            String id = schematic.blocks().get(cell[0], cell[1], cell[2]).id();
            if (!view.focus().shows(id)) {
                continue;
            }
            ContainerContents.Layout layout = ContainerContents.layoutOf(id);
            BlockState world = level.getBlockState(p);
            if (layout == null || !BuiltInRegistries.BLOCK.getKey(world.getBlock()).toString().equals(id)) {
                // no known layout, or a different block in the world: leave the cell alone
                continue;
            }
            CompoundTag source = beByLocal.get(BlockPos.asLong(cell[0], cell[1], cell[2]));
            // A container cell with no recorded block entity has no contents to write.
            if (source == null) {
                continue;
            }
            List<ItemStackWithSlot> items = ContainerContents.items(source, registries, layout.size());
            if (items.isEmpty()) {
                continue;
            }
            // Slots the blueprint does not list stay empty, so the written data describes the
            // whole container.
            NonNullList<ItemStack> list = NonNullList.withSize(layout.size(), ItemStack.EMPTY);
            for (ItemStackWithSlot e : items) {
                // Copies keep the blueprint's stacks from being shared with the plan.
                list.set(e.slot(), e.stack().copy());
            }
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
            // With true, the item list is written even when every slot is empty.
            ContainerHelper.saveAllItems(out, list, true);
            CompoundTag data = out.buildResult();
            if (source.contains("disabled_slots")) {
                // the item save does not include the disabled-slot mask, so carry the blueprint's over
                data.put("disabled_slots", source.get("disabled_slots").copy());
            }
            // The current world state is passed back as is, so only the contents change and the
            // block does not.
            plan.add(p.asLong(), world, data);
        }
        // Shelves: re-author their recorded items onto matching shelf blocks.
        for (BlockEntityData be : schematic.blockEntities()) {
            // Entries outside the blueprint's dimensions are skipped before the block lookup.
            if (be.x() < 0 || be.y() < 0 || be.z() < 0
                    || be.x() >= schematic.width() || be.y() >= schematic.height() || be.z() >= schematic.length()) {
                continue;
            }
            String id = schematic.blocks().get(be.x(), be.y(), be.z()).id();
            if (!ContainerContents.isShelf(id) || !view.focus().shows(id)) {
                continue;
            }
            FootprintTransform.XZ footprint = FootprintTransform.apply(view.rotation(), view.flipped(),
                    schematic.width(), schematic.length(), be.x(), be.z());
            if (!view.inSlice(footprint.x(), be.y(), footprint.z())) {
                continue;
            }
            BlockPos p = new BlockPos(view.originX() + footprint.x(), view.originY() + be.y(),
                    view.originZ() + footprint.z());
            if (!level.isLoaded(p)) {
                continue;
            }
            BlockState world = level.getBlockState(p);
            if (!BuiltInRegistries.BLOCK.getKey(world.getBlock()).toString().equals(id)) {
                continue;
            }
            // a shelf holds three items
            int size = 3;
            List<ItemStackWithSlot> items = ContainerContents.items(be.nbt(), registries, size);
            if (items.isEmpty()) {
                continue;
            }
            NonNullList<ItemStack> list = NonNullList.withSize(size, ItemStack.EMPTY);
            for (ItemStackWithSlot e : items) {
                list.set(e.slot(), e.stack().copy());
            }
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
            ContainerHelper.saveAllItems(out, list, true);
            CompoundTag data = out.buildResult();
            // the item save does not include the alignment flag, so carry the blueprint's over
            if (be.nbt().contains("align_items_to_bottom")) {
                data.put("align_items_to_bottom", be.nbt().get("align_items_to_bottom").copy());
            }
            plan.add(p.asLong(), world, data);
        }
        return plan.build();
    }

    /** The blueprint's block entity without its id and position bookkeeping, with kinetic state reset. */
    private static CompoundTag stripped(CompoundTag nbt) {
        // Work on a copy so the blueprint's own tag keeps every key.
        CompoundTag copy = nbt.copy();
        // The id and coordinates are dropped because the plan supplies the block and world
        // position itself.
        copy.remove("id");
        copy.remove("x");
        copy.remove("y");
        copy.remove("z");
        copy.remove("keepPacked");
        // Kinetic fields are reset on the copy only.
        KineticReset.reset(copy);
        return copy;
    }

    /**
     * The staged view of a blueprint: its placement, slice and material focus.
     */
    public record View(
            int originX, int originY, int originZ,
            int maxX, int maxY, int maxZ,
            Placement.Rotation rotation, boolean flipped,
            boolean slice, SliceAxis axis, int sliceLo, int sliceHi,
            MaterialFocus focus) {

        public static View of(LoadedSchematic loaded) {
            Placement p = loaded.placement();
            DiffScanner.WorldBounds b = DiffScanner.worldBounds(loaded);
            // sliceHi is exclusive. For example, level 4 with thickness 2 covers coordinates 4 and
            // 5.
            int lo = loaded.sliceLevel();
            return new View(p.originX, p.originY, p.originZ,
                    b.maxX(), b.maxY(), b.maxZ(),
                    p.rotation, p.flipped,
                    loaded.sliceEnabled(), loaded.sliceAxis(), lo, lo + loaded.sliceThickness(),
                    loaded.materialFocus());
        }

        /** Whether a placement-local position lies in the half-open slice range on the slice axis. */
        boolean inSlice(int px, int ly, int pz) {
            if (!slice) {
                return true;
            }
            int coord = switch (axis) {
                case Y -> ly;
                case X -> px;
                case Z -> pz;
            };
            // When the slice is disabled, every position counts as inside.
            return coord >= sliceLo && coord < sliceHi;
        }
    }
}
