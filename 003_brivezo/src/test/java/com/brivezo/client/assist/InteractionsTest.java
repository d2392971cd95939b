/*
 * Checks which clicked blocks take a right click for themselves, so that placing against them
 * needs sneaking: a lever, an oak door and a crafting table do, while an iron door, stone and an
 * iron trapdoor do not.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class InteractionsTest {

    @Test
    @DisplayName("BA-J27: a placement against a block that takes the click must sneak")
    void supportsThatTakeTheClick() {
        Level level = new Level(false);
        BlockPos pos = new BlockPos(0, 64, 0);
        assertTrue(Interactions.consumesUse(level, pos, Blocks.LEVER.defaultBlockState()));
        assertTrue(Interactions.consumesUse(level, pos, Blocks.OAK_DOOR.defaultBlockState()));
        assertTrue(Interactions.consumesUse(level, pos, Blocks.CRAFTING_TABLE.defaultBlockState()));
        assertFalse(Interactions.consumesUse(level, pos, Blocks.IRON_DOOR.defaultBlockState()));
        assertFalse(Interactions.consumesUse(level, pos, Blocks.STONE.defaultBlockState()));
        // mayConsumeUse works on the block alone, without a state or a position.
        assertFalse(Interactions.mayConsumeUse(Blocks.IRON_TRAPDOOR));
    }
}
