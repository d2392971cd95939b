/*
 * Holds an axis-aligned box of block cells given by two corners in any order, plus an optional set
 * of positions that restricts it. The min and max corners are worked out per axis on every call,
 * so sizes, volume, keeps and aabb all hold whichever way round the corners are. Moving a corner
 * through a setter re-checks the restriction and may drop it, while setOnly stores a set without
 * any check.
 */
package com.brivezo.schematic.selection;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class RegionSelection {

    private BlockPos cornerA;
    private BlockPos cornerB;
    /** package restriction; null = none */
    private Set<MagicSelect.Pos> only;

    /**
     * The constructor skips checkOnly, and the restriction starts null.
     */
    public RegionSelection(BlockPos a, BlockPos b) {
        this.cornerA = a;
        this.cornerB = b;
    }

    /**
     * Both corners are the same cell, so each size is 1 and the volume is 1.
     */
    public static RegionSelection single(BlockPos p) {
        return new RegionSelection(p, p);
    }

    public BlockPos cornerA() { return cornerA; }
    public BlockPos cornerB() { return cornerB; }

    /**
     * checkOnly runs after the assignment, so the fit test sees the new corner.
     */
    public void setCornerA(BlockPos p) { cornerA = p; checkOnly(); }
    public void setCornerB(BlockPos p) { cornerB = p; checkOnly(); }

    public Set<MagicSelect.Pos> only() { return only; }
    public void setOnly(Set<MagicSelect.Pos> only) { this.only = only; }

    /** is this grid cell inside the region's box? */
    public boolean keeps(int x, int y, int z) {
        // Bounds are inclusive on both ends, and the restriction set is not consulted.
        BlockPos min = min();
        BlockPos max = max();
        if (x < min.getX() || x > max.getX()) return false;
        if (y < min.getY() || y > max.getY()) return false;
        if (z < min.getZ() || z > max.getZ()) return false;
        return true;
    }

    public BlockPos min() {
        return new BlockPos(Math.min(cornerA.getX(), cornerB.getX()),
            Math.min(cornerA.getY(), cornerB.getY()), Math.min(cornerA.getZ(), cornerB.getZ()));
    }

    public BlockPos max() {
        return new BlockPos(Math.max(cornerA.getX(), cornerB.getX()),
            Math.max(cornerA.getY(), cornerB.getY()), Math.max(cornerA.getZ(), cornerB.getZ()));
    }

    /**
     * Corners at x=5 and x=2 give |5-2|+1 = 4 cells: 2, 3, 4 and 5.
     */
    public int sizeX() { return Math.abs(cornerA.getX() - cornerB.getX()) + 1; }
    public int sizeY() { return Math.abs(cornerA.getY() - cornerB.getY()) + 1; }
    public int sizeZ() { return Math.abs(cornerA.getZ() - cornerB.getZ()) + 1; }

    /**
     * The cast to long comes before the multiplication, so three large int sizes do not overflow
     * int.
     */
    public long volume() { return (long) sizeX() * sizeY() * sizeZ(); }

    public AABB aabb() {
        BlockPos min = min();
        BlockPos max = max();
        // Adding 1 to the max makes the box reach the far face of the last block; the single cell
        // (0,0,0) gives 0..1 on each axis.
        return new AABB(min.getX(), min.getY(), min.getZ(),
            max.getX() + 1.0D, max.getY() + 1.0D, max.getZ() + 1.0D);
    }

    /**
     * Growing a region past the bounds of its package releases the package restriction;
     * a box that still fits inside those bounds keeps it.
     */
    private void checkOnly() {
        // A null or empty set means there is no restriction to release.
        if (only == null || only.isEmpty()) return;
        int[] suggested = MagicSelect.bounds(only);
        BlockPos min = min();
        BlockPos max = max();
        // The array is read as min/max pairs for X, Y and Z; a box from x=3 to 5 fits bounds [2,6]
        // but not [4,6].
        boolean fits = min.getX() >= suggested[0] && max.getX() <= suggested[1]
            && min.getY() >= suggested[2] && max.getY() <= suggested[3]
            && min.getZ() >= suggested[4] && max.getZ() <= suggested[5];
        if (!fits) only = null;
    }
}
