/*
 * Holds a schematic's block grid together with its metadata, block entities, entities and an
 * optional second grid of "loose" cells. liftVoids moves every void state out of the main grid
 * into that second grid and leaves air behind; forEachLoose and loose(...) later read those marks
 * back. settleLiquids sets partly filled liquid cells to level 0 when three things hold: a full
 * cell of the same liquid sits above, something non-air sits below, and computeEnclosed finds no
 * open side on that layer. The second grid is created lazily, so callers check hasLoose before
 * relying on it.
 */
package com.brivezo.schematic.model;

import com.brivezo.schematic.compare.LiquidCells;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Schematic {
    public String name = "";
    public String author = "";
    public String description = "";
    public long created = 0;
    public String ownerData = "";
    public final List<String> tags = new ArrayList<>();
    public final Map<String, Long> standInsBuilt = new TreeMap<>();

    private final SchematicBlocks blocks;
    private final List<BlockEntityData> blockEntities = new ArrayList<>();
    private final List<EntityData> entities = new ArrayList<>();
    /**
     * Null until liftVoids finds a void; a non-air cell here marks a position whose void was
     * lifted out of blocks.
     */
    private SchematicBlocks loose;

    public Schematic(int width, int height, int length) {
        this.blocks = new SchematicBlocks(width, height, length);
    }

    public SchematicBlocks blocks() { return blocks; }

    public List<BlockEntityData> blockEntities() { return blockEntities; }

    /**
     * Linear scan that returns the first entry at the position, or null if there is none.
     */
    public BlockEntityData blockEntityAt(int x, int y, int z) {
        for (BlockEntityData be : blockEntities)
            if (be.x() == x && be.y() == y && be.z() == z) return be;
        return null;
    }

    public List<EntityData>     entities()     { return entities; }

    public int width()  { return blocks.width; }
    public int height() { return blocks.height; }
    public int length() { return blocks.length; }

    /**
     * False when no void was ever lifted; when the grid exists, loose.get still bounds-checks the
     * coordinates and throws outside them.
     */
    public boolean loose(int x, int y, int z) {
        return loose != null && !loose.get(x, y, z).isAir();
    }

    public int settleLiquids() {
        int W = width(), H = height(), L = length();
        int settled = 0;
        // Skips the outer one-cell border on every axis so the cells above and below are always in
        // bounds, e.g. a 5×5×5 grid checks only y 3 down to 1 and x, z 1 to 3. Working downward
        // lets a cell settled at one height serve as the full cell above the one beneath it in the
        // same pass.
        for (int y = H - 2; y >= 1; y--) {
            for (int z = 1; z < L - 1; z++)
                for (int x = 1; x < W - 1; x++) {
                    BlockStateRef s = blocks.get(x, y, z);
                    String lv = s.properties().get("level");
                    // Non-liquids, cells with no level property and cells already at level 0 are
                    // left alone.
                    if (lv == null || lv.equals("0") || !isLiquid(s.id())) continue;
                    BlockStateRef above = blocks.get(x, y + 1, z);
                    // A missing level on the cell above counts as 0.
                    if (!above.id().equals(s.id())
                            || !"0".equals(above.properties().getOrDefault("level", "0"))) continue;
                    if (blocks.get(x, y - 1, z).isAir()) continue;
                    if (!computeEnclosed(s.id(), x, y, z)) continue;
                    Map<String, String> rp = new LinkedHashMap<>(s.properties());
                    rp.put("level", "0");
                    blocks.set(x, y, z, new BlockStateRef(s.id(), rp));
                    settled++;
                }
        }
        return settled;
    }

    public void liftVoids() {
        List<int[]> voids = new ArrayList<>();
        // A section with no void among its states is skipped after one forEachState pass; the rest
        // are scanned cell by cell.
        blocks.forEachSection((sx, sy, sz, sec) -> {
            final boolean[] hit = {false};
            sec.forEachState((s, n) -> { if (s.isVoid()) hit[0] = true; });
            if (!hit[0]) return;
            // Global coordinate is section origin plus local offset; OR works because the offset
            // is below 16, e.g. section 2 with local 5 gives 32|5 = 37.
            for (int ly = 0; ly < 16; ly++) for (int lz = 0; lz < 16; lz++)
                for (int lx = 0; lx < 16; lx++)
                    if (sec.get(lx, ly, lz).isVoid())
                        voids.add(new int[]{(sx << 4) | lx, (sy << 4) | ly, (sz << 4) | lz});
        });
        if (voids.isEmpty()) return;
        if (loose == null) loose = new SchematicBlocks(width(), height(), length());
        for (int[] c : voids) {
            // A 16-wide section can reach past the schematic's edge, so positions beyond width,
            // height or length are dropped.
            if (c[0] >= width() || c[1] >= height() || c[2] >= length()) continue;
            // Positions were gathered during the section walk and are written only here, so the
            // grid is not changed while its sections are being visited.
            blocks.set(c[0], c[1], c[2], BlockStateRef.AIR);
            loose.set(c[0], c[1], c[2], BlockStateRef.VOID);
        }
    }

    public boolean hasLoose() { return loose != null; }

    @FunctionalInterface
    public interface CellConsumer { void accept(int x, int y, int z); }

    public void forEachLoose(CellConsumer cb) {
        if (loose == null) return;
        // section-local index layout: y << 8 | z << 4 | x
        loose.forEachSection((sx, sy, sz, sec) -> sec.forEachNonAirIndex((idx, ref) -> {
                // For idx 0x123 in section (0,0,0) this gives x 3, z 2, y 1.
                int x = (sx << 4) + (idx & 15), y = (sy << 4) + (idx >> 8),
                        z = (sz << 4) + ((idx >> 4) & 15);
                // Only cells that are still air in blocks are reported, so a position filled again
                // after liftVoids is skipped.
                if (blocks.get(x, y, z).isAir()) cb.accept(x, y, z);
        }));
    }

    /**
     * Shares the other schematic's loose grid by reference, so later liftVoids calls on either one
     * write into the same grid.
     */
    public void looseFrom(Schematic other) { this.loose = other.loose; }

    public long volume() { return blocks.volume(); }

    public long blockCount() { return blocks.blockCount(); }

    /**
     * Limit on cells flooded by computeEnclosed; a layer that grows past it is treated as
     * enclosed.
     */
    private static final int ENCLOSED_CAP = 4096;

    // Floods the liquid's layer at height y; false as soon as a side opens onto air or another liquid.
    private boolean computeEnclosed(String id, int x0, int y, int z0) {
        int W = width(), L = length();
        ArrayDeque<int[]> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(new int[]{x0, z0});
        // Packs x into the high 32 bits and z into the low 32, masking z so its sign bit cannot
        // spill into x.
        seen.add((long) x0 << 32 | z0 & 0xffffffffL);
        while (!q.isEmpty()) {
            if (seen.size() > ENCLOSED_CAP) return true;
            int[] c = q.poll();
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = c[0] + d[0], nz = c[1] + d[1];
                // Neighbours outside the schematic are skipped, so the schematic edge acts as a
                // wall.
                if (nx < 0 || nz < 0 || nx >= W || nz >= L) continue;
                BlockStateRef s = blocks.get(nx, y, nz);
                // Any air or other liquid touching the flooded layer ends the search at once.
                if (!walledIn(id, s)) return false;
                if (s.id().equals(id) && seen.add((long) nx << 32 | nz & 0xffffffffL))
                    q.add(new int[]{nx, nz});
            }
        }
        return true;
    }

    /**
     * True for any non-air non-liquid block or the same liquid; air and other liquids count as
     * openings.
     */
    private static boolean walledIn(String id, BlockStateRef s) {
        return !s.isAir() && (s.id().equals(id) || !isLiquid(s.id()));
    }

    private static boolean isLiquid(String id) {
        return LiquidCells.liquidId(id);
    }

}
