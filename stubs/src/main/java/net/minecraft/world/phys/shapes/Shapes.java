// Stand-in for the game's shape factory.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    /**
     * Whether the two shapes together close the face between two cells: the source's face on
     * dir and the target's opposite face cover the whole square (tested on a 1/16 grid).
     */
    public static boolean mergedFaceOccludes(VoxelShape source, VoxelShape target, net.minecraft.core.Direction dir) {
        // Samples the centres of a 16 by 16 grid, unlike the game's exact test, so a gap that
        // falls between sample points counts as closed.
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                double u = (a + 0.5) / 16, v = (b + 0.5) / 16;
                if (!touches(source, dir, u, v) && !touches(target, dir.getOpposite(), u, v)) return false;
            }
        }
        return true;
    }

    private static boolean touches(VoxelShape shape, net.minecraft.core.Direction face, double u, double v) {
        net.minecraft.core.Direction.Axis axis = face.getAxis();
        double plane = face.getAxisDirection() == net.minecraft.core.Direction.AxisDirection.POSITIVE ? 1 : 0;
        for (AABB b : shape.toAabbs()) {
            double lo = b.min(axis), hi = b.max(axis);
            if (plane == 1 ? hi < 1 : lo > 0) continue;
            double x = axis == net.minecraft.core.Direction.Axis.X ? plane : u;
            double y = axis == net.minecraft.core.Direction.Axis.Y ? plane : axis == net.minecraft.core.Direction.Axis.X ? u : v;
            double z = axis == net.minecraft.core.Direction.Axis.Z ? plane : v;
            boolean inX = axis == net.minecraft.core.Direction.Axis.X || x >= b.minX && x <= b.maxX;
            boolean inY = axis == net.minecraft.core.Direction.Axis.Y || y >= b.minY && y <= b.maxY;
            boolean inZ = axis == net.minecraft.core.Direction.Axis.Z || z >= b.minZ && z <= b.maxZ;
            if (inX && inY && inZ) return true;
        }
        return false;
    }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Inverted bounds give the empty shape here, while the game throws
        // IllegalArgumentException for them.
        return x0 >= x1 || y0 >= y1 || z0 >= z1 ? EMPTY : new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape create(AABB box) { return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        List<AABB> all = new ArrayList<>(a.toAabbs());
        for (VoxelShape s : more) all.addAll(s.toAabbs());
        return new VoxelShape(all);
    }

    /** Whether the operation holds anywhere inside the two shapes, tested on a 1/16 grid over their joint bounds. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Samples 4096 cell centres over the joint bounds instead of testing exactly as the game
        // does, so parts thinner than a cell can be missed.
        if (a.isEmpty() && b.isEmpty()) return false;
        AABB box = a.isEmpty() ? b.bounds() : b.isEmpty() ? a.bounds() : a.bounds().minmax(b.bounds());
        double sx = (box.maxX - box.minX) / 16, sy = (box.maxY - box.minY) / 16, sz = (box.maxZ - box.minZ) / 16;
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
            double x = box.minX + (i + 0.5) * sx, y = box.minY + (j + 0.5) * sy, z = box.minZ + (k + 0.5) * sz;
            if (op.apply(inside(a, x, y, z), inside(b, x, y, z))) return true;
        }
        return false;
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB b : s.toAabbs()) if (b.contains(x, y, z)) return true;
        return false;
    }
}
