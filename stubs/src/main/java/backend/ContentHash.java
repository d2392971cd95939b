// Part of the backend stand-in: the content hash the marketplace keeps for a published file, worked out from the file
// itself (a .litematic: its regions' blocks), in the form BuildPrint's duplicate lookup sends ("v1:" and 16 hex digits).
package backend;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

final class ContentHash {
    private static final Set<String> NOTHING = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air", "minecraft:structure_void");

    private ContentHash() {}

    /** The file's hash, or null when it is no readable litematic or holds no blocks. */
    static String of(byte[] file) {
        try {
            CompoundTag regions = NbtIo.readCompressed(new ByteArrayInputStream(file), NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Regions");
            // Each cell once ("x,y,z" to its state; a later region's block wins), as the mod reads the file.
            Map<List<Integer>, String> cells = new TreeMap<>(Comparator.<List<Integer>>comparingInt(c -> c.get(1))
                .thenComparingInt(c -> c.get(2)).thenComparingInt(c -> c.get(0)));
            for (String name : regions.keySet()) {
                CompoundTag r = regions.getCompoundOrEmpty(name), pos = r.getCompoundOrEmpty("Position"), size = r.getCompoundOrEmpty("Size");
                int sx = size.getIntOr("x", 0), sy = size.getIntOr("y", 0), sz = size.getIntOr("z", 0);
                int minX = pos.getIntOr("x", 0) + Math.min(0, sx + 1), minY = pos.getIntOr("y", 0) + Math.min(0, sy + 1), minZ = pos.getIntOr("z", 0) + Math.min(0, sz + 1);
                int ax = Math.abs(sx), ay = Math.abs(sy), az = Math.abs(sz);
                ListTag palette = r.getListOrEmpty("BlockStatePalette");
                long[] states = r.getLongArray("BlockStates").orElse(new long[0]);
                if (ax * ay * az == 0 || palette.isEmpty() || states.length == 0) continue;
                int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
                for (int i = 0; i < ax * ay * az; i++) {
                    long bit = (long) i * bits;
                    int at = (int) (bit >> 6), shift = (int) (bit & 63);
                    long v = states[at] >>> shift;
                    if (shift + bits > 64) v |= states[at + 1] << (64 - shift);
                    String state = canonical(palette.get((int) (v & ((1L << bits) - 1))));
                    if (state != null) cells.put(List.of(minX + i % ax, minY + i / (ax * az), minZ + i / ax % az), state);
                }
            }
            if (cells.isEmpty()) return null;
            int lowX = Integer.MAX_VALUE, lowY = Integer.MAX_VALUE, lowZ = Integer.MAX_VALUE;
            for (List<Integer> c : cells.keySet()) {
                lowX = Math.min(lowX, c.get(0));
                lowY = Math.min(lowY, c.get(1));
                lowZ = Math.min(lowZ, c.get(2));
            }
            List<String> sorted = new ArrayList<>(new TreeSet<>(cells.values()));
            try (StreamingXXHash64 h = XXHashFactory.fastestJavaInstance().newStreamingHash64(0L)) {
                update(h, "vsbh1\n".getBytes(StandardCharsets.UTF_8));
                update(h, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sorted.size()).array());
                for (String s : sorted) update(h, (s + "\n").getBytes(StandardCharsets.UTF_8));
                ByteBuffer b = ByteBuffer.allocate(4 + 16 * cells.size()).order(ByteOrder.LITTLE_ENDIAN).putInt(cells.size());
                // Cells in y, z, x order, each relative to the blocks' lowest corner, with its state's rank.
                for (Map.Entry<List<Integer>, String> c : cells.entrySet()) {
                    b.putInt(c.getKey().get(0) - lowX).putInt(c.getKey().get(1) - lowY).putInt(c.getKey().get(2) - lowZ).putInt(sorted.indexOf(c.getValue()));
                }
                update(h, b.array());
                return "v1:" + String.format("%016x", h.getValue());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** "namespace:id[key=value,…]" with the keys sorted, or null for a cell that counts as nothing. */
    private static String canonical(Tag entry) {
        CompoundTag e = entry.asCompound().orElseGet(CompoundTag::new);
        String id = e.getStringOr("Name", "minecraft:air").trim().toLowerCase(Locale.ROOT);
        if (id.indexOf(':') < 0) id = "minecraft:" + id;
        if (NOTHING.contains(id)) return null;
        CompoundTag props = e.getCompoundOrEmpty("Properties");
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String k : props.keySet()) sorted.put(k, props.getStringOr(k, ""));
        if (sorted.isEmpty()) return id;
        StringBuilder s = new StringBuilder(id).append('[');
        sorted.forEach((k, v) -> s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
        return s.append(']').toString();
    }

    private static void update(StreamingXXHash64 h, byte[] b) {
        h.update(b, 0, b.length);
    }
}
