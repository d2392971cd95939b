// Stand-in for the game's read-only item component map.
package net.minecraft.core.component;

import java.util.Set;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    /** Each component with its value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    default java.util.Iterator<TypedDataComponent<?>> iterator() {
        java.util.List<TypedDataComponent<?>> out = new java.util.ArrayList<>();
        for (DataComponentType<?> t : keySet()) out.add(new TypedDataComponent(t, get(t)));
        return out.iterator();
    }
}
