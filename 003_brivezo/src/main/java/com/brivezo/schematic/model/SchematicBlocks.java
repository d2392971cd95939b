/*
 * Stores a fixed-size sparse block grid as 16×16×16 PalettedSections in a map keyed by packed
 * section coordinates, and a section that was never stored reads as air. get and set bounds-check
 * global coordinates, then split them into a section key and local offsets with >> 4 and & 15. set
 * keeps a one-entry cache of the last section it touched, and putSection refreshes that cache when
 * it replaces the cached section.
 */
package com.brivezo.schematic.model;

import java.util.HashMap;
import java.util.Map;

public final class SchematicBlocks {
    public final int width, height, length;

    private final Map<Long, PalettedSection> sections = new HashMap<>();
    /**
     * -1 can never equal a real key, because sectionKey fills only the low 63 bits, so the cache
     * starts empty.
     */
    private long lastKey = -1L;
    private PalettedSection lastSection;

    public SchematicBlocks(int width, int height, int length) {
        if (width < 0 || height < 0 || length < 0)
            throw new IllegalArgumentException("dimensions must be non-negative");
        this.width = width; this.height = height; this.length = length;
    }

    public BlockStateRef get(int x, int y, int z) {
        checkBounds(x, y, z);
        // Reads the map directly and does not use set's cache.
        PalettedSection sec = sections.get(sectionKey(x >> 4, y >> 4, z >> 4));
        return sec == null ? BlockStateRef.AIR : sec.get(x & 15, y & 15, z & 15);
    }

    public void set(int x, int y, int z, BlockStateRef state) {
        checkBounds(x, y, z);
        long key = sectionKey(x >> 4, y >> 4, z >> 4);
        PalettedSection sec = (key == lastKey) ? lastSection : sections.get(key);
        if (sec == null) {
            // Writing air into an unallocated section does nothing, so clearing cells never
            // creates sections.
            if (state.isAir()) return;
            sec = new PalettedSection();
            sections.put(key, sec);
        }
        lastKey = key;
        lastSection = sec;
        sec.set(x & 15, y & 15, z & 15, state);
    }

    public void putSection(int sx, int sy, int sz, PalettedSection sec) {
        // Null or empty sections are not stored, and any section already at that key is then left
        // in place.
        if (sec == null || sec.isEmpty()) return;
        long key = sectionKey(sx, sy, sz);
        sections.put(key, sec);
        // Without this, set could keep writing into the section that was just replaced.
        if (key == lastKey) lastSection = sec;
    }

    public PalettedSection sectionAt(int sx, int sy, int sz) {
        return sections.get(sectionKey(sx, sy, sz));
    }

    @FunctionalInterface public interface SectionConsumer {
        void accept(int sx, int sy, int sz, PalettedSection section); }
    public void forEachSection(SectionConsumer cb) {
        for (Map.Entry<Long, PalettedSection> e : sections.entrySet()) {
            long k = e.getKey();
            // Decodes the key back into section coordinates; the masks make each value
            // non-negative.
            cb.accept((int) ((k >>> 42) & 0x1FFFFF), (int) ((k >>> 21) & 0x1FFFFF),
                    (int) (k & 0x1FFFFF), e.getValue());
        }
    }

    public int sectionCount() { return sections.size(); }

    public long blockCount() {
        long n = 0; for (PalettedSection s : sections.values()) n += s.nonAirCount(); return n;
    }

    /**
     * Widened to long first so that, e.g., 2000×2000×2000 = 8,000,000,000 does not overflow int.
     */
    public long volume() { return (long) width * height * length; }

    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ} with the max values exclusive, e.g. a lone
     * block at (5,3,7) gives {5,3,7,6,4,8}; returns null when no cell is non-air.
     */
    public int[] nonAirBounds() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Map.Entry<Long, PalettedSection> e : sections.entrySet()) {
            PalettedSection sec = e.getValue();
            if (sec.isEmpty()) continue;
            long k = e.getKey();
            int bx = (int) ((k >>> 42) & 0x1FFFFF) << 4;
            int by = (int) ((k >>> 21) & 0x1FFFFF) << 4;
            int bz = (int) (k & 0x1FFFFF) << 4;
            // The loops stop at the schematic's dimensions, so cells of an edge section beyond
            // width, height or length are never counted.
            for (int ly = 0, gy = by; ly < 16 && gy < height; ly++, gy++)
                for (int lz = 0, gz = bz; lz < 16 && gz < length; lz++, gz++)
                    for (int lx = 0, gx = bx; lx < 16 && gx < width; lx++, gx++) {
                        if (sec.get(lx, ly, lz).isAir()) continue;
                        if (gx < minX) minX = gx; if (gx + 1 > maxX) maxX = gx + 1;
                        if (gy < minY) minY = gy; if (gy + 1 > maxY) maxY = gy + 1;
                        if (gz < minZ) minZ = gz; if (gz + 1 > maxZ) maxZ = gz + 1;
                    }
        }
        if (maxX == Integer.MIN_VALUE) return null;
        return new int[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    // 21 bits per section coordinate: x in the high bits, then y, then z
    private static long sectionKey(int sx, int sy, int sz) {
        // Masking keeps each coordinate to 21 bits, so section indices 0 to 2,097,151 per axis
        // stay distinct.
        return ((long) (sx & 0x1FFFFF) << 42) | ((long) (sy & 0x1FFFFF) << 21) | (sz & 0x1FFFFF);
    }

    private void checkBounds(int x, int y, int z) {
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length)
            throw new IndexOutOfBoundsException(
                    "block out of schematic bounds: " + x + "," + y + "," + z);
    }
}
