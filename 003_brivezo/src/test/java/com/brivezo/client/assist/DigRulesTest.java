/*
 * Checks the string rules the excavator uses to keep blocks by id: a never-dig list, a precious
 * set and ore detection.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class DigRulesTest {

    @Test
    @DisplayName("BA-J47: the excavator keeps listed, precious and ore blocks by id")
    void keptBlocks() {
        // The entry " Stone " is padded and capitalised yet matches minecraft:stone, while
        // other:stone and minecraft:stone_bricks do not, so a bare name takes the minecraft
        // namespace and matching is by whole id.
        List<String> never = List.of(" Stone ", "create:andesite_casing");
        assertTrue(DigRules.listed("minecraft:stone", never));
        assertTrue(DigRules.listed("create:andesite_casing", never));
        assertFalse(DigRules.listed("minecraft:stone_bricks", never));
        assertFalse(DigRules.listed("other:stone", never));

        assertTrue(DigRules.precious("minecraft:diamond_block"));
        assertFalse(DigRules.precious("minecraft:dirt"));

        assertTrue(DigRules.ore("minecraft:deepslate_iron_ore", false));
        assertTrue(DigRules.ore("mymod:tin_ore", false));
        assertTrue(DigRules.ore("minecraft:ancient_debris", true));
        assertFalse(DigRules.ore("minecraft:ore_lamp", false));
    }
}
