package com.brivezo.schematic.capture;

import java.util.Set;

import net.minecraft.world.level.block.Block;

/**
 * Options for a saved blueprint: whether mobs are included, and which blocks
 * are left out.
 */
public record SaveOptions(boolean mobs, Set<Block> leftOut) {

    public static final SaveOptions DEFAULT = new SaveOptions(false, Set.of());

    public SaveOptions {
        // Copying makes leftOut unmodifiable. A null set or null element throws here.
        leftOut = Set.copyOf(leftOut);
    }
}
