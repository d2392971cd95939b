package com.brivezo.client.assist;

import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Same-item "click up" placements: count properties (candles, pickles, ...)
 * and double slabs are reached by using the block's own item again on the
 * placed block.
 */
final class StackClicks {

    private StackClicks() {
    }

    /** Integer properties whose increase is a same-item "click up". */
    private static final Set<String> COUNTS = Set.of(
            "candles", "pickles", "layers", "flower_amount", "segment_amount", "eggs");

    static boolean isCount(Property<?> p) {
        return p instanceof IntegerProperty && COUNTS.contains(p.getName());
    }

    /**
     * The item a click-up would hold for this desired state over this placed
     * one, or null when no click-up reaches it: same block, own item, and
     * either a count the placed block under-fills or a desired double slab
     * over a single half.
     */
    static Item item(BlockState placed, BlockState desired) {
        if (placed.getBlock() != desired.getBlock()) {
            return null;
        }
        Item own = desired.getBlock().asItem();
        if (own == Items.AIR) {
            return null;
        }
        for (Property<?> p : desired.getProperties()) {
            if (!isCount(p) || !placed.hasProperty(p)) {
                continue;
            }
            IntegerProperty prop = (IntegerProperty) p;
            if ((int) desired.getValue(prop) > (int) placed.getValue(prop)) {
                return own;
            }
        }
        if (desired.getBlock() instanceof SlabBlock
                && desired.hasProperty(SlabBlock.TYPE)
                && desired.getValue(SlabBlock.TYPE) == SlabType.DOUBLE
                && placed.getValue(SlabBlock.TYPE) != SlabType.DOUBLE) {
            return own;
        }
        return null;
    }
}
