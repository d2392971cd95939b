/*
 * Turns the per-region boxes of a capture into a Result. assemble either composites all regions
 * into one enclosing schematic or only sizes an empty one. reassemble rebuilds a Result from an
 * earlier one with a given number of missing chunks, without reading the world.
 */
package com.brivezo.schematic.capture;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.SelectionSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Builds the result of a capture from its captured regions.
 *
 * <p>The result keeps the regions apart, with the entities taken from each, beside
 * one schematic spanning all of them, which is filled only when flattening is asked for.
 */
public final class SelectionCapture {

    private SelectionCapture() {
    }

    /**
     * complete and missingChunks both read only the size of absent, so they depend on how many
     * keys it holds, not on which keys they are.
     */
    public record Result(Schematic flatten, List<CaptureRegion> regions, BlockPos globalMin,
                         Set<Long> absent, List<Set<UUID>> taken) {

        public boolean complete() {
            return absent.isEmpty();
        }

        public int missingChunks() {
            return absent.size();
        }
    }

    /**
     * Builds the aggregate and optionally flattened blueprint from regions already captured.
     */
    static Result assemble(List<CaptureRegion> regions, BlockPos globalMin,
                           Set<Long> absent, List<Set<UUID>> taken, boolean flatten) {
        // Without flattening, the schematic only has the size of the union of the regions, and its
        // contents stay as a new Schematic leaves them.
        return new Result(flatten ? flatten(regions) : buildEnclosing(regions),
                regions, globalMin, absent, taken);
    }

    /**
     * Builds a new result from the same regions, with {@code gaps} chunks counted
     * as missing. The world is not read again.
     */
    public static Result reassemble(SelectionSet set, Result result, int gaps) {
        // The keys 0 through gaps - 1 make missingChunks() return gaps. For gaps of zero or less
        // the set is empty and complete() is true.
        Set<Long> absent = new HashSet<>();
        for (long key = 0; key < gaps; key++) {
            absent.add(key);
        }
        // The result always gets an unflattened enclosing schematic, whatever the earlier result
        // held.
        return new Result(buildEnclosing(result.regions()),
                result.regions(), result.globalMin(), absent, result.taken());
    }

    /**
     * Regions are composited in list order, so where regions overlap, a later region's blocks
     * replace earlier ones.
     */
    private static Schematic flatten(List<CaptureRegion> regions) {
        Schematic flatten = buildEnclosing(regions);
        for (CaptureRegion region : regions) {
            compositeInto(flatten, region);
        }
        return flatten;
    }

    private static Schematic buildEnclosing(List<CaptureRegion> regions) {
        int unionW = 0;
        int unionH = 0;
        int unionL = 0;
        for (CaptureRegion region : regions) {
            // Each size is the farthest extent of any region from the global minimum. Regions at
            // offset 0 with width 5 and at offset 3 with width 4 give width 7.
            unionW = Math.max(unionW, region.offX() + region.box().width());
            unionH = Math.max(unionH, region.offY() + region.box().height());
            unionL = Math.max(unionL, region.offZ() + region.box().length());
        }
        // Each size is at least 1, so an empty region list still gives a valid schematic.
        return new Schematic(Math.max(1, unionW), Math.max(1, unionH), Math.max(1, unionL));
    }

    private static void compositeInto(Schematic flatten, CaptureRegion region) {
        Schematic box = region.box();
        for (int y = 0; y < box.height(); y++) {
            for (int z = 0; z < box.length(); z++) {
                for (int x = 0; x < box.width(); x++) {
                    BlockStateRef blockState = box.blocks().get(x, y, z);
                    if (blockState.isAir()) {
                        continue;
                    }
                    // A void cell is written only where the target is still air, so it never
                    // erases a block placed by an earlier region.
                    if (blockState.isVoid() && !flatten.blocks().get(x + region.offX(), y + region.offY(), z + region.offZ()).isAir()) {
                        continue;
                    }
                    flatten.blocks().set(x + region.offX(), y + region.offY(), z + region.offZ(), blockState);
                }
            }
        }
        // Block entities and entities are shifted by the region's offset, and every one is
        // appended, so overlapping regions can add more than one at the same position.
        for (BlockEntityData blockEntity : box.blockEntities()) {
            flatten.blockEntities().add(new BlockEntityData(
                    blockEntity.x() + region.offX(),
                    blockEntity.y() + region.offY(),
                    blockEntity.z() + region.offZ(),
                    blockEntity.nbt()
            ));
        }
        for (EntityData entity : box.entities()) {
            flatten.entities().add(new EntityData(
                    entity.x() + region.offX(),
                    entity.y() + region.offY(),
                    entity.z() + region.offZ(),
                    entity.yaw(),
                    entity.pitch(),
                    entity.nbt()
            ));
        }
    }
}
