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

    /** The numbering the container is read and written with. */
    private Strategy<T> strategy;

    public PalettedContainer(T fill, Strategy<T> strategy) {
        this(fill);
        this.strategy = strategy;
    }

    /**
     * Reads the wire form: bits per cell; a palette (one id for 0 bits, a list for a local width, none for the global width);
     * then the cells packed into longs, as many as fit whole in each, with no length before them.
     */
    @SuppressWarnings("unchecked")
    public void read(net.minecraft.network.FriendlyByteBuf in) {
        int bits = in.readUnsignedByte();
        var ids = strategy.globalMap();
        if (bits == 0) {
            Arrays.fill(values, ids.byId(in.readVarInt()));
            return;
        }
        Object[] palette = null;
        if (bits <= 8) {
            palette = new Object[in.readVarInt()];
            for (int i = 0; i < palette.length; i++) palette[i] = ids.byId(in.readVarInt());
        }
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        long[] data = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < data.length; i++) data[i] = in.readLong();
        for (int i = 0; i < values.length; i++) {
            int id = (int) (data[i / perLong] >>> (i % perLong) * bits & mask);
            values[i] = palette != null ? palette[id] : ids.byId(id);
        }
    }

    /** Writes the wire form {@link #read} takes; a value the numbering lacks is written as id 0. */
    @SuppressWarnings("unchecked")
    public void write(net.minecraft.network.FriendlyByteBuf out) {
        var ids = strategy.globalMap();
        Map<Object, Integer> local = new LinkedHashMap<>();
        for (Object v : values) local.putIfAbsent(v, local.size());
        int bits = strategy.bitsFor(local.size());
        out.writeByte(bits);
        if (bits == 0) {
            out.writeVarInt(Math.max(0, ids.getId((T) values[0])));
            return;
        }
        boolean direct = bits > 8;
        if (!direct) {
            out.writeVarInt(local.size());
            for (Object v : local.keySet()) out.writeVarInt(Math.max(0, ids.getId((T) v)));
        }
        int perLong = 64 / bits;
        long[] data = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < values.length; i++) {
            long id = direct ? Math.max(0, ids.getId((T) values[i])) : local.get(values[i]);
            data[i / perLong] |= id << (i % perLong) * bits;
        }
        for (long l : data) out.writeLong(l);
    }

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
