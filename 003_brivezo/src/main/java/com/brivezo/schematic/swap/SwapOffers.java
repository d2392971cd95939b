package com.brivezo.schematic.swap;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.InfestedBlock;

/**
 * Whether a block may appear on the swap screen. Operator-only blocks are
 * offered to operators, and unobtainable blocks to creative players and
 * operators.
 */
public final class SwapOffers {

    private SwapOffers() {}

    /** Why a block is or isn't offered on the swap screen. */
    public enum Kind {
        /** On the swap screen. */
        OFFERED,
        /** The block has no item. */
        NO_ITEM,
        /** The block's item places a different block. */
        SHARES_ITEM,
        /** Operator-only blocks. */
        OPERATOR,
        /** Not obtainable in survival. */
        UNOBTAINABLE
    }

    /** Whether the block is offered to a survival, non-operator player. */
    public static boolean offered(Block block) {
        return offered(block, false, false);
    }

    /** Whether the block is offered, given creative mode and operator status. */
    public static boolean offered(Block block, boolean creative, boolean operator) {
        // The switch covers every Kind, so adding a constant fails to compile until it is handled
        // here.
        return switch (kind(block)) {
            case NO_ITEM, SHARES_ITEM -> false;
            case OPERATOR -> operator;
            case UNOBTAINABLE -> creative || operator;
            case OFFERED -> true;
        };
    }

    /** The block's kind on the swap screen. */
    public static Kind kind(Block block) {
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).toString();
        // Air, water and lava are offered before any item check.
        if (block == Blocks.AIR || block == Blocks.WATER || block == Blocks.LAVA) return Kind.OFFERED;
        Item item = block.asItem();
        if (item == Items.AIR) return Kind.NO_ITEM;
        // The item places another block, so that block holds the offer.
        if (Block.byItem(item) != block) return Kind.SHARES_ITEM;
        // Operator is tested first, so a block matching both tests counts as OPERATOR.
        if (block instanceof GameMasterBlock || OPERATOR_IDS.contains(id)) return Kind.OPERATOR;
        if (block instanceof InfestedBlock || UNOBTAINABLE_IDS.contains(id)) return Kind.UNOBTAINABLE;
        return Kind.OFFERED;
    }

    static final Set<String> OPERATOR_IDS = Set.of(
            "minecraft:barrier", "minecraft:light", "minecraft:structure_void");

    static final Set<String> UNOBTAINABLE_IDS = Set.of(
            "minecraft:bedrock",
            "minecraft:spawner",
            "minecraft:trial_spawner",
            "minecraft:vault",
            "minecraft:end_portal_frame",
            "minecraft:reinforced_deepslate",
            "minecraft:budding_amethyst",
            "minecraft:petrified_oak_slab",
            "minecraft:farmland",
            "minecraft:dirt_path",
            "minecraft:frogspawn",
            "minecraft:chorus_plant",
            "minecraft:suspicious_sand",
            "minecraft:suspicious_gravel");
}
