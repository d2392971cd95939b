/*
 * Builds a content hash of a schematic's blocks that ignores where they sit. canonical turns each
 * blockstate into one normalized string, and of gathers every counted cell with an id for its
 * string. It then ranks the strings in sorted order and shifts the cells so the content's minimum
 * corner is zero. The cells are sorted by y, z, x and rank, and the sorted state list and cell
 * tuples are streamed into XXHash64. The result is prefixed with VERSION.
 */
package com.brivezo.marketplace;

import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.VanillaStandIns;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/** Name-based, position-relative content hash of a schematic's blocks. */
public final class BlockContentHash {

    public static final String VERSION = "v1";

    /** Blocks that count as nothing. */
    private static final Set<String> NOTHING = Set.of(
            "minecraft:air", "minecraft:cave_air",
            "minecraft:void_air", "minecraft:structure_void");

    private BlockContentHash() {}

    /** One canonical string per blockstate, or null for blocks that count as nothing. */
    static String canonical(BlockStateRef ref) {
        // Trimming, lowercasing and defaulting the namespace make "Stone" and "minecraft:stone"
        // give the same string.
        String id = ref.id().trim().toLowerCase(Locale.ROOT);
        if (id.indexOf(':') < 0) id = "minecraft:" + id;

        // The original id is kept because keepsProperty is asked about it, not about the mapped
        // id.
        String raw = id;
        String stand = VanillaStandIns.of(id);
        if (stand != null) id = stand;
        // The check runs after mapping, so an id that VanillaStandIns maps into NOTHING also
        // counts as nothing.
        if (NOTHING.contains(id)) return null;

        // TreeMap sorts the keys, so input order cannot change the result; {waterlogged=false,
        // facing=north} gives "id[facing=north,waterlogged=false]".
        Map<String, String> props = new TreeMap<>(ref.properties());
        if (stand != null) {
            // Only properties the stand-in keeps survive.
            props.keySet().removeIf(k -> !VanillaStandIns.keepsProperty(raw, k));
        }
        if (props.isEmpty()) return id;

        StringBuilder sb = new StringBuilder(id).append('[');
        boolean first = true;
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (!first) sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        return sb.append(']').toString();
    }

    /** Whole-schematic hash; null when there are no non-air blocks. */
    public static String of(Schematic schematic) {
        // canonOf caches canonical per ref. computeIfAbsent records no entry for a null result, so
        // refs that count as nothing are recomputed on each visit.
        Map<BlockStateRef, String> canonOf = new HashMap<>();
        // ids hands out first-seen indexes, and states lists the strings by those indexes.
        Map<String, Integer> ids = new HashMap<>();
        List<String> states = new ArrayList<>();

        // Non-air cells, packed as absolute (x, y, z, stateId) quads.
        int[][] buf = new int[1][1024];
        // The buffer and the counter sit in one-element arrays so the lambdas can update them. The
        // starting 1024 ints hold 256 cells, and the buffer doubles whenever the next quad would
        // not fit.
        int[] count = {0};
        schematic.blocks().forEachSection((sx, sy, sz, sec) -> {
            // The section index times 16 is the section's base, so sx=2 with lx=3 gives x=35.
            int bx = sx << 4, by = sy << 4, bz = sz << 4;
            sec.forEachNonAir((lx, ly, lz, ref) -> {
                String canon = canonOf.computeIfAbsent(ref, BlockContentHash::canonical);
                if (canon == null) return;
                Integer id = ids.get(canon);
                if (id == null) {
                    id = states.size();
                    ids.put(canon, id);
                    states.add(canon);
                }
                int at = count[0]++ * 4;
                if (at + 4 > buf[0].length) buf[0] = Arrays.copyOf(buf[0], buf[0].length * 2);
                int[] a = buf[0];
                a[at] = bx + lx; a[at + 1] = by + ly; a[at + 2] = bz + lz; a[at + 3] = id;
            });
        });
        int n = count[0];
        if (n == 0) return null;
        int[] cells = buf[0];

        // Ranks follow sorted state-string order.
        TreeSet<String> sorted = new TreeSet<>(states);
        // Ranks depend only on the set of strings, not on visit order, so the same content hashes
        // the same however the sections are walked.
        Map<String, Integer> rankOf = new HashMap<>();
        for (String s : sorted) rankOf.put(s, rankOf.size());
        int[] rank = new int[states.size()];
        for (int i = 0; i < rank.length; i++) rank[i] = rankOf.get(states.get(i));

        // Content bounds -> sort keys ((y*sz + z)*sx + x)*sr + rank.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            int x = cells[i * 4], y = cells[i * 4 + 1], z = cells[i * 4 + 2];
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
            if (z < minZ) minZ = z;
            if (z > maxZ) maxZ = z;
        }
        // Extents are inclusive, so minX=5 and maxX=7 give sx=3. sr is at least 1, so the modulo
        // steps never divide by zero.
        long sx = maxX - minX + 1L, sy = maxY - minY + 1L, sz = maxZ - minZ + 1L, sr = Math.max(1, sorted.size());

        int[] rx = new int[n], ry = new int[n], rz = new int[n], rr = new int[n];
        // When the product of extents and ranks stays below 2^62, each cell packs into a single
        // long that sorts in y, z, x, rank order.
        if (fits(sx, sy, sz, sr)) {
            long[] keys = new long[n];
            for (int i = 0; i < n; i++) {
                // For example, with sx=3, sz=2 and sr=2, the relative cell x=1, y=0, z=1, rank=1
                // packs to ((0*2+1)*3+1)*2+1 = 9.
                keys[i] = (((long) (cells[i * 4 + 1] - minY) * sz + (cells[i * 4 + 2] - minZ)) * sx
                        + (cells[i * 4] - minX)) * sr + rank[cells[i * 4 + 3]];
            }
            Arrays.sort(keys);
            for (int k = 0; k < n; k++) {
                long v = keys[k];
                // Unpacking reverses the packing: 9 gives rank 1, then 4 gives x 1, then 1 gives z
                // 1 and y 0.
                rr[k] = (int) (v % sr); v /= sr;
                rx[k] = (int) (v % sx); v /= sx;
                rz[k] = (int) (v % sz);
                ry[k] = (int) (v / sz);
            }
        } else {
            // Extent too large for packed keys: lexicographic sort, same key order, no overflow.
            Integer[] idx = new Integer[n];
            for (int i = 0; i < n; i++) idx[i] = i;
            int fMinX = minX, fMinY = minY, fMinZ = minZ;
            // The comparator uses absolute coordinates; subtracting the same minimum keeps the
            // order, so it matches the packed path.
            Arrays.sort(idx, (p, q) -> {
                int c = Integer.compare(cells[p * 4 + 1], cells[q * 4 + 1]);
                if (c == 0) c = Integer.compare(cells[p * 4 + 2], cells[q * 4 + 2]);
                if (c == 0) c = Integer.compare(cells[p * 4], cells[q * 4]);
                if (c == 0) c = Integer.compare(rank[cells[p * 4 + 3]], rank[cells[q * 4 + 3]]);
                return c;
            });
            for (int k = 0; k < n; k++) {
                int i = idx[k];
                rx[k] = cells[i * 4] - fMinX;
                ry[k] = cells[i * 4 + 1] - fMinY;
                rz[k] = cells[i * 4 + 2] - fMinZ;
                rr[k] = rank[cells[i * 4 + 3]];
            }
        }

        try (StreamingXXHash64 h = XXHashFactory.fastestJavaInstance().newStreamingHash64(0L)) {
            // The hash input is the header, then the state count and each state with a newline,
            // then the cell count and 16 little-endian bytes per cell.
            update(h, "vsbh1\n".getBytes(StandardCharsets.UTF_8));
            update(h, le(sorted.size()));
            for (String s : sorted) update(h, (s + "\n").getBytes(StandardCharsets.UTF_8));
            update(h, le(n));
            // 65536 bytes is a whole number of 16-byte cells, so the buffer fills exactly and is
            // flushed each time. The remainder is flushed after the loop.
            ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
            for (int k = 0; k < n; k++) {
                b.putInt(rx[k]).putInt(ry[k]).putInt(rz[k]).putInt(rr[k]);
                if (b.remaining() == 0) {
                    h.update(b.array(), 0, b.position());
                    b.clear();
                }
            }
            if (b.position() > 0) h.update(b.array(), 0, b.position());
            String hex = Long.toHexString(h.getValue());
            // toHexString drops leading zeros, so the value is padded to 16 digits; 0xABC becomes
            // "v1:0000000000000abc".
            return VERSION + ":" + "0".repeat(16 - hex.length()) + hex;
        }
    }

    private static boolean fits(long sx, long sy, long sz, long sr) {
        try {
            // multiplyExact throws on overflow, and that is treated as not fitting.
            return Math.multiplyExact(Math.multiplyExact(Math.multiplyExact(sx, sy), sz), sr) < (1L << 62) - 1;
        } catch (ArithmeticException over) {
            return false;
        }
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static void update(StreamingXXHash64 h, byte[] b) {
        h.update(b, 0, b.length);
    }
}
