package com.brivezo.schematic.capture;

import com.brivezo.schematic.model.BlockStateRef;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Converts live Minecraft block states into the block model.
 *
 * <p>{@link #toRef(BlockState)} reads the block's identifier and its properties, sorted by name.
 */
public final class WorldBlockStateReader {

    /**
     * Conversions already made, one per block state, so each state is read only once.
     */
    private static final Map<BlockState, BlockStateRef> REFS = new ConcurrentHashMap<>();

    private WorldBlockStateReader() {
    }

    public static BlockStateRef toRef(BlockState state) {
        // Called from the save thread, so the map is concurrent. It is never cleared and holds one
        // entry per distinct state seen.
        return REFS.computeIfAbsent(state, WorldBlockStateReader::read);
    }

    private static BlockStateRef read(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Sorted by name so the same state always gives its properties in the same order.
        TreeMap<String, String> props = new TreeMap<>();
        state.getValues().forEach(v -> {
            Property<?> p = v.property();
            props.put(p.getName(), v.valueName());
        });
        return new BlockStateRef(id.toString(), props);
    }
}
