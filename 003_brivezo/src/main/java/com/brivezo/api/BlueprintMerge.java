package com.brivezo.api;

import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Applies a set of cell overrides to a schematic's non-air cells and rebuilds
 * a schematic over the bounding box of what is left.
 *
 * <p>The result records, for each override, the state that was there before.
 */
final class BlueprintMerge {

    record Result(
            Schematic schematic, int originX, int originY, int originZ, String[] previous, Map<Long, BlockStateRef> cells) {}

    private BlueprintMerge() {}

    /**
     * @param current  the schematic the edit started from, whose metadata it keeps, or null
     * @param originX  world coordinate of the schematic origin
     * @param xyz      {@code [x1,y1,z1, x2,y2,z2, ...]}, one coordinate per state
     * @param states   one block spec per coordinate, null for air
     */
    static Result apply(Schematic current, int originX, int originY, int originZ, int[] xyz, String[] states) {
        // Cells are keyed by world coordinate, so the xyz values in the edit are world coordinates
        // too.
        return apply(current, cellsOf(current, originX, originY, originZ), originX, originY, originZ, xyz, states);
    }

    /** One entry per solid block, keyed by the coordinate it would occupy at this origin. */
    static Map<Long, BlockStateRef> cellsOf(Schematic schematic, int originX, int originY, int originZ) {
        Map<Long, BlockStateRef> cells = new HashMap<>();
        if (schematic == null) {
            return cells;
        }
        SchematicBlocks b = schematic.blocks();
        // Sections are 16 blocks on each side. The loops stop at width, height and length, so edge
        // sections that are only partly inside the bounds are not read past them.
        b.forEachSection((sx, sy, sz, section) -> {
            for (int ly = 0; ly < 16; ly++) {
                int y = (sy << 4) + ly;
                if (y >= b.height) break;
                for (int lz = 0; lz < 16; lz++) {
                    int z = (sz << 4) + lz;
                    if (z >= b.length) break;
                    for (int lx = 0; lx < 16; lx++) {
                        int x = (sx << 4) + lx;
                        if (x >= b.width) break;
                        BlockStateRef ref = section.get(lx, ly, lz);
                        if (!ref.isAir()) {
                            cells.put(key(originX + x, originY + y, originZ + z), ref);
                        }
                    }
                }
            }
        });
        return cells;
    }

    static Result apply(
            Schematic current,
            Map<Long, BlockStateRef> cells,
            int originX,
            int originY,
            int originZ,
            int[] xyz,
            String[] states) {
        // Three ints per state are required; 2 states need exactly 6 ints.
        if (xyz.length != states.length * 3) throw new IllegalArgumentException("xyz must hold 3 ints per state");

        String[] previous = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            long k = key(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]);
            BlockStateRef next = states[i] == null ? BlockStateRef.AIR : BlockStateRef.parse(states[i]);
            // Air removes the cell and anything else replaces it. previous[i] is null when the
            // cell was empty. With a duplicate coordinate, a later entry sees the earlier entry's
            // edit, so its previous is that edited state.
            BlockStateRef old = next.isAir() ? cells.remove(k) : cells.put(k, next);
            previous[i] = old == null ? null : spec(old);
        }

        // Bounding box of what is left, at least one block.
        if (cells.isEmpty()) {
            // With nothing left, the result is a 1×1×1 schematic at the given origin.
            Schematic empty = new Schematic(1, 1, 1);
            copyMeta(current, empty);
            return new Result(empty, originX, originY, originZ, previous, cells);
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long k : cells.keySet()) {
            int x = x(k), y = y(k), z = z(k);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        // The box is rebuilt around what is left, so the result's origin becomes the min corner
        // and can differ from the input origin.
        Schematic out = new Schematic(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        copyMeta(current, out);
        for (Map.Entry<Long, BlockStateRef> e : cells.entrySet()) {
            long k = e.getKey();
            out.blocks().set(x(k) - minX, y(k) - minY, z(k) - minZ, e.getValue());
        }
        // The cells map passed in has been modified in place and is returned as the result's
        // cells.
        return new Result(out, minX, minY, minZ, previous, cells);
    }

    /** A block as a spec that recreates it, props sorted so one state has one spelling. */
    static String spec(BlockStateRef ref) {
        // Properties are sorted by key, so stairs with {half=top, facing=north} gives
        // "stairs[facing=north,half=top]" whatever the map order.
        if (ref.properties().isEmpty()) return ref.id();
        StringBuilder specBuilder = new StringBuilder(ref.id()).append('[');
        boolean first = true;
        for (Map.Entry<String, String> property :
                new TreeMap<>(ref.properties()).entrySet()) {
            if (!first) specBuilder.append(',');
            specBuilder.append(property.getKey()).append('=').append(property.getValue());
            first = false;
        }
        return specBuilder.append(']').toString();
    }

    /** Copies name, author, description, creation time, owner data and tags. */
    private static void copyMeta(Schematic source, Schematic target) {
        if (source == null) return;
        target.name = source.name;
        target.author = source.author;
        target.description = source.description;
        target.created = source.created;
        target.ownerData = source.ownerData;
        target.tags.addAll(source.tags);
    }

    // Packs x (26 bits), z (26 bits) and y (12 bits) into one long.
    private static long key(int x, int y, int z) {
        // Bits 38-63 hold x, 12-37 hold z and 0-11 hold y. x and z keep their value only within
        // -2^25..2^25-1, and y only within -2048..2047; anything outside wraps.
        return ((long) (x & 0x3ffffff) << 38) | ((long) (z & 0x3ffffff) << 12) | (y & 0xfff);
    }

    private static int x(long k) {
        return (int) (k >> 38);
    }

    private static int y(long k) {
        // The left shift then arithmetic right shift sign-extends, so y = -1, stored as 0xfff,
        // reads back as -1.
        return (int) ((k << 52) >> 52);
    }

    private static int z(long k) {
        return (int) ((k << 26) >> 38);
    }
}
