package com.brivezo.client.render;

import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.VanillaStandIns;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Builds a live {@link BlockState} from a {@link BlockStateRef},
 * applying each recorded {@code key=value} property by its string
 * value. Unknown properties or values are skipped.
 */
public final class BlockStateResolver {
    /**
     * Keyed by the reference itself, so a hit needs equal references. Entries are never removed,
     * so every distinct reference resolved stays here.
     */
    private static final Map<BlockStateRef, BlockState> CACHE = new ConcurrentHashMap<>();

    private BlockStateResolver() {}

    /**
     * Resolves a state reference, caching the result so repeated
     * references skip the property walk.
     */
    public static BlockState resolve(BlockStateRef ref) {
        return CACHE.computeIfAbsent(ref, BlockStateResolver::resolveUncached);
    }

    private static BlockState resolveUncached(BlockStateRef ref) {
        // A malformed id parses to null and ends as air below.
        Identifier id = Identifier.tryParse(ref.id());
        // A schematic can name a block this game has never had; show
        // a close stand-in rather than losing the cell.
        if (id != null && !BuiltInRegistries.BLOCK.containsKey(id)) {
            String standIn = VanillaStandIns.of(ref.id());
            if (standIn != null) id = Identifier.tryParse(standIn);
        }
        Block block = id == null ? Blocks.AIR
                : BuiltInRegistries.BLOCK.getValue(id);

        BlockState state = block.defaultBlockState();
        StateDefinition<Block, BlockState> definition = block.getStateDefinition();
        for (Map.Entry<String, String> entry : ref.properties().entrySet()) {
            Property<?> property = definition.getProperty(entry.getKey());
            if (property != null) {
                state = applyValue(state, property, entry.getValue());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState applyValue(
            BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        // A value the property cannot parse leaves the state as it was, matching the skip for
        // unknown property names.
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }
}
