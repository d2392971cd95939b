package com.brivezo.client.render;

import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.LiquidCells;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.SchematicBlocks;

/**
 * Snapshot of one section plus copies of its neighbours. By default only the six
 * face neighbours are copied; when the centre section holds liquid or waterlogged
 * blocks, every non-empty neighbour of the surrounding 3x3x3 block is copied too.
 */
public final class SectionSnapshot {

    private final int width;
    private final int height;
    private final int length;
    private final int secX;
    private final int secY;
    private final int secZ;

    /** Copies for secX-1..secX+1, secY-1..secY+1, secZ-1..secZ+1; null means air. */
    private final PalettedSection[] sections = new PalettedSection[27];
    private final SchematicDiff diff;

    public SectionSnapshot(SchematicBlocks source, SchematicDiff diff, int secX, int secY, int secZ) {
        this.width = source.width;
        this.height = source.height;
        this.length = source.length;
        this.secX = secX;
        this.secY = secY;
        this.secZ = secZ;
        this.diff = diff;

        // The centre is copied first because whether the diagonal neighbours get copied depends on
        // its palette.
        PalettedSection center = copyOf(source, secX, secY, secZ);
        sections[slot(0, 0, 0)] = center;
        boolean fluidCenter = center != null && holdsLiquid(center);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    // Distance 1 selects the six face neighbours. Edge neighbours (distance 2) and
                    // corner neighbours (distance 3) are copied only around a liquid centre.
                    // Distance 0 is the centre, which is already set above.
                    if (distance == 1 || (distance > 1 && fluidCenter)) {
                        sections[slot(dx, dy, dz)] = copyOf(source, secX + dx, secY + dy, secZ + dz);
                    }
                }
            }
        }
    }

    /**
     * Maps offsets -1..1 per axis to 0..26. For example, (-1,-1,-1) gives 0, (0,0,0) gives 13 and
     * (1,1,1) gives 26.
     */
    private static int slot(int dx, int dy, int dz) {
        return (dx + 1) * 9 + (dy + 1) * 3 + (dz + 1);
    }

    private static boolean holdsLiquid(PalettedSection section) {
        // Scans palette entries rather than cells. A single liquid or waterlogged entry is enough
        // to widen the copy.
        for (BlockStateRef ref : section.paletteView()) {
            if (ref != null && !ref.isAir()
                    && (LiquidCells.liquidId(ref.id())
                    || "true".equals(ref.properties().get("waterlogged")))) {
                return true;
            }
        }
        return false;
    }

    private static PalettedSection copyOf(SchematicBlocks source, int sx, int sy, int sz) {
        // Negative section coordinates yield null without consulting the source, so they read as
        // air.
        if (sx < 0 || sy < 0 || sz < 0) return null;
        PalettedSection section = source.sectionAt(sx, sy, sz);
        // Empty sections are stored as null, so block() returns AIR for them without a lookup.
        return section == null || section.isEmpty() ? null : section.copy();
    }

    /** Returns the copied center section, or null for an absent or empty section. */
    public PalettedSection centre() { return sections[slot(0, 0, 0)]; }

    public int sectionX() { return secX; }
    public int sectionY() { return secY; }
    public int sectionZ() { return secZ; }

    /** Dimensions of the whole schematic. */
    public int width() { return width; }
    public int height() { return height; }
    public int length() { return length; }

    /**
     * Returns the copied block, or AIR outside the snapshot/schematic or in a
     * neighbour that was not copied.
     */
    public BlockStateRef block(int x, int y, int z) {
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length) return BlockStateRef.AIR;
        // Sections are 16 blocks wide. For example, x = 37 lies in section 2 at local x 5, so dx =
        // 2 - secX.
        int dx = (x >> 4) - secX;
        int dy = (y >> 4) - secY;
        int dz = (z >> 4) - secZ;
        // Sections beyond the 3x3x3 ring are never copied and always read as air.
        if (dx < -1 || dx > 1 || dy < -1 || dy > 1 || dz < -1 || dz > 1) return BlockStateRef.AIR;
        PalettedSection section = sections[slot(dx, dy, dz)];
        return section == null ? BlockStateRef.AIR : section.get(x & 15, y & 15, z & 15);
    }

    /** Status from the diff given at construction, or UNKNOWN without one or outside the schematic. */
    public CellStatus status(int x, int y, int z) {
        if (diff == null || x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length) {
            return CellStatus.UNKNOWN;
        }
        return diff.status(x, y, z);
    }
}
