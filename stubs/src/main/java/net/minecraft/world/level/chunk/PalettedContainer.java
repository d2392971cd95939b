// Stand-in for the game's 16x16x16 value store of a chunk section (index y << 8 | z << 4 | x).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PalettedContainer<T> {
    private final Object[] values;

    public PalettedContainer(T fill) {
        values = new Object[4096];
        Arrays.fill(values, fill);
    }

    private PalettedContainer(Object[] values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) values[y << 8 | z << 4 | x]; }

    public void set(int x, int y, int z, T value) { values[y << 8 | z << 4 | x] = value; }

    /** Each distinct value once, with how many cells hold it. */
    @SuppressWarnings("unchecked")
    public void count(CountConsumer<T> consumer) {
        Map<Object, Integer> counts = new LinkedHashMap<>();
        for (Object v : values) counts.merge(v, 1, Integer::sum);
        counts.forEach((v, n) -> consumer.accept((T) v, n));
    }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(values.clone()); }

    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }
}
