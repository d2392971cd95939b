// Stand-in for the game's inclusive integer box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {
    private int minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Inverted corners are reordered without any report here; the game's constructor also
        // reorders them, but first reports the inverted bounds as an error.
        minX = Math.min(x0, x1);
        minY = Math.min(y0, y1);
        minZ = Math.min(z0, z1);
        maxX = Math.max(x0, x1);
        maxY = Math.max(y0, y1);
        maxZ = Math.max(z0, z1);
    }

    public BoundingBox(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()); }

    public static BoundingBox fromCorners(Vec3i a, Vec3i b) { return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }

    public int minX() { return minX; }

    public int minY() { return minY; }

    public int minZ() { return minZ; }

    public int maxX() { return maxX; }

    public int maxY() { return maxY; }

    public int maxZ() { return maxZ; }

    public int getXSpan() { return maxX - minX + 1; }

    public int getYSpan() { return maxY - minY + 1; }

    public int getZSpan() { return maxZ - minZ + 1; }

    public boolean isInside(Vec3i p) { return isInside(p.getX(), p.getY(), p.getZ()); }

    public boolean isInside(int x, int y, int z) { return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ; }

    public boolean intersects(BoundingBox o) {
        return maxX >= o.minX && minX <= o.maxX && maxZ >= o.minZ && minZ <= o.maxZ && maxY >= o.minY && minY <= o.maxY;
    }

    public BoundingBox encapsulate(BlockPos p) {
        minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
        maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
        return this;
    }

    public BoundingBox inflatedBy(int n) { return new BoundingBox(minX - n, minY - n, minZ - n, maxX + n, maxY + n, maxZ + n); }

    public BlockPos getCenter() {
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
}
