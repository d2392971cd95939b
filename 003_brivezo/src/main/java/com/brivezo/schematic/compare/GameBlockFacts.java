package com.brivezo.schematic.compare;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * {@link BlockFacts} answered from the live registries, cached per block id.
 *
 * <p><b>placedFrom</b> is the id of the block's item when that differs from
 * the block id, otherwise null (also for unknown ids, air and blocks without
 * an item).
 *
 * <p><b>partOfAnother</b> is true for {@code PistonHeadBlock} and
 * {@code MovingPistonBlock}.
 *
 * <p><b>isBed</b> is true when the block's default state has the
 * {@code BED_PART} property.
 */
public final class GameBlockFacts implements BlockFacts {

    private GameBlockFacts() {}

    /** Installs an instance as the current {@link BlockFacts}. */
    public static void install() {
        Current.set(new GameBlockFacts());
    }

    private record Facts(String placedFrom, boolean part, boolean bed) {}

    private static final Facts NOTHING = new Facts(null, false, false);

    private final Map<String, Facts> known = new ConcurrentHashMap<>();

    private Facts facts(String blockId) {
        // Each id is read from the registries once. Unknown ids are cached too, as NOTHING, and
        // the concurrent map allows lookups from several threads.
        return known.computeIfAbsent(blockId, GameBlockFacts::read);
    }

    private static Facts read(String blockId) {
        Identifier id = Identifier.tryParse(blockId);
        if (id == null) return NOTHING;
        Optional<Block> found = BuiltInRegistries.BLOCK.getOptional(id);
        // Unparsable ids, unregistered ids and air all answer false, false and null.
        if (found.isEmpty() || found.get() == Blocks.AIR) return NOTHING;
        Block block = found.get();
        boolean part = block instanceof PistonHeadBlock
                || block instanceof MovingPistonBlock;
        Item item = block.asItem();
        String from = null;
        // Blocks without an item yield AIR from asItem, which leaves placedFrom null.
        if (item != Items.AIR) {
            String itemId = BuiltInRegistries.ITEM.getKey(item).toString();
            if (!itemId.equals(blockId)) from = itemId;
        }
        // Only the default state is inspected, so a block counts as a bed whatever its current
        // properties.
        boolean bed = block.defaultBlockState().hasProperty((Property) BlockStateProperties.BED_PART);
        return new Facts(from, part, bed);
    }

    @Override
    public String placedFrom(String blockId) {
        return facts(blockId).placedFrom();
    }

    @Override
    public boolean partOfAnother(String blockId) {
        return facts(blockId).part();
    }

    @Override
    public boolean isBed(String blockId) {
        return facts(blockId).bed();
    }
}
