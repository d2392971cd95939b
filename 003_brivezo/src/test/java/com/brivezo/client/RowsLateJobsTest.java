/*
 * Checks, in a game started once for the class, how material rows written as strings turn back
 * into item stacks and display names, including a banner row that carries its pattern layers.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Material rows shown as items, in the started game's world. */
class RowsLateJobsTest {
    @BeforeAll
    static void start() throws Exception {
        // Every test here needs the started game, so started() runs once before any of them.
        BuildprintStartTest.started();
    }

    @Test
    void BB_J80_aBannerDesignRowGetsItsPatternedStackAndName() {
        // Two layers in a fixed order; the stack rebuilt from the row must hold an equal
        // BannerPatternLayers, so both the order and the colours have to survive the round trip.
        var layers = new BannerPatternLayers(List.of(new BannerPatternLayers.Layer("minecraft:stripe_top", DyeColor.RED),
                new BannerPatternLayers.Layer("minecraft:border", DyeColor.BLUE)));
        String row = RowItems.designRow(Items.WHITE_BANNER, layers);
        assertTrue(row != null && row.startsWith("minecraft:white_banner"), row);
        assertEquals(layers, RowItems.stack(row).get(DataComponents.BANNER_PATTERNS));
        assertTrue(RowItems.name(row).endsWith(" +1)"), RowItems.name(row));
        assertNull(RowItems.designRow(Items.WHITE_BANNER, BannerPatternLayers.EMPTY), "a plain banner is no design");
        // Plain ids still resolve: a block id gives that block's item stack, and an item that has
        // no block falls back to the item's own name.
        assertTrue(RowItems.stack("minecraft:stone").is(Items.STONE));
        assertEquals("Diamond", RowItems.name("minecraft:diamond"), "an item that is no block: its item's name");
    }
}
