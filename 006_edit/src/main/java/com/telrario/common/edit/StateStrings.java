/*
 * Renders a block state as command text: the block's registry key, then bracketed, comma-joined
 * property=value pairs only when the state has properties.
 */
package com.telrario.common.edit;

import java.util.StringJoiner;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block state as commands take it: {@code namespace:block[property=value,…]}, the brackets only when it has properties. */
public final class StateStrings {

    private StateStrings() {
    }

    public static String of(BlockState state) {
        StringBuilder out = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        StringJoiner props = new StringJoiner(",", "[", "]");
        state.getValues().forEach(v -> props.add(v.property().getName() + "=" + name(v)));
        // An empty StringJoiner with a prefix and suffix still yields "[]", so this check keeps a
        // crafting table plain.
        if (!state.getProperties().isEmpty()) out.append(props);
        return out.toString();
    }

    /**
     * Binding T lets getName take the value at its own type, which a wildcard Property.Value<?>
     * would not allow.
     */
    private static <T extends Comparable<T>> String name(Property.Value<T> v) {
        return v.property().getName(v.value());
    }
}
