package com.brivezo.client.edit;

import com.telrario.common.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Picks the block under the crosshair during an editing session.
 *
 * <p>On request the beam reads through ground cover: when the block it hits is
 * non-colliding vegetation or a replaceable block, the ray is re-cast from just
 * past that block. A miss falls back to a point in the air along the beam.</p>
 *
 * <p>The ray maths itself lives in {@code com.telrario.common.gizmo.Ray};
 * this class builds the beam and runs the vanilla block clip.</p>
 */
public final class EditorRaycaster {
    /** A world ray: where it starts and the unit direction it travels. */
    public record Ray(Vec3 origin, Vec3 dir) {
        /** The same ray as a gizmo geometry ray. */
        public com.telrario.common.gizmo.Ray gizmo() {
            return new com.telrario.common.gizmo.Ray(origin, dir);
        }
    }

    private EditorRaycaster() {}

    /** Straight down the crosshair: camera position and the player's view vector. */
    public static Ray crosshair(Minecraft mc) {
        Vec3 o = WorldRender.camera().position();
        // Without a player the beam looks along +z.
        Vec3 d = mc.player != null ? mc.player.getViewVector(1.0f) : new Vec3(0, 0, 1);
        return new Ray(o, d.normalize());
    }

    /** The ray cast out to {@code maxDist}, stopping at the first block it hits. */
    public static BlockPos pickBlock(Minecraft mc, Ray ray, double maxDist) {
        return pickBlock(mc, ray, maxDist, false);
    }

    /**
     * Like {@link #pickBlock(Minecraft, Ray, double)}; with {@code passCover} the
     * ray is re-cast past ground cover (see {@link #isCover}) up to
     * {@code GRASS_PASSES} times.
     */
    public static BlockPos pickBlock(Minecraft mc, Ray ray, double maxDist, boolean passCover) {
        Vec3 from = ray.origin;
        // The end point is maxDist blocks out only when dir is a unit vector.
        Vec3 to = ray.origin.add(ray.dir.scale(maxDist));
        // The loop runs GRASS_PASSES + 1 times, but the last pass returns whatever it hits, so
        // there are at most GRASS_PASSES re-casts.
        for (int pass = 0; pass <= GRASS_PASSES; pass++) {
            BlockHitResult hit = mc.level.clip(new ClipContext(
                    from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() != HitResult.Type.BLOCK) break;
            BlockPos pos = hit.getBlockPos();
            // Return the first hit when cover passing is off, on the final pass, or when the hit
            // block is not cover.
            if (!passCover || pass == GRASS_PASSES || !isCover(mc.level, pos)) return pos;
            double tExit = computeExit(ray, new AABB(pos));
            if (tExit < 0) return pos; // no exit point — stop here
            // Restart a hair (1e-4) past the exit so the next clip starts outside the cover block
            // and cannot hit it again.
            from = ray.origin.add(ray.dir.scale(tExit + 1.0e-4));
            // A restart point at or beyond maxDist leaves nothing to clip, so fall back to the air
            // point.
            if (from.distanceToSqr(ray.origin) >= maxDist * maxDist) break;
        }
        /* Nothing to build on was hit: fall back to a point in the air along the
           beam, at most 8 blocks out. */
        return BlockPos.containing(ray.origin.add(ray.dir.scale(Math.min(8.0, maxDist))));
    }

    /** Ground cover the editor can read through: non-air, no collision, and vegetation or replaceable. */
    public static boolean isCover(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A block with any collision shape is never read through, even when it is replaceable.
        return !state.isAir() && state.getCollisionShape(level, pos).isEmpty()
                && (state.getBlock() instanceof VegetationBlock
                    || state.canBeReplaced());
    }

    /** The ray parameter where it leaves the box; negative when there is none. */
    private static double computeExit(Ray ray, AABB box) {
        return ray.gizmo().exitBox(box);
    }

    /** The ray's closest approach to the axis through {@code axisPoint} along {@code axisUnit}. */
    public static double closestOnAxis(Ray ray, Vec3 axisPoint, Vec3 axisUnit) {
        return ray.gizmo().closestOnAxis(axisPoint, axisUnit);
    }

    /** Where the ray meets the plane through {@code planePoint} with normal {@code normal}. */
    public static Vec3 rayPlane(Ray ray, Vec3 planePoint, Vec3 normal) {
        return ray.gizmo().hitPlane(planePoint, normal);
    }

    /** Entry distance of the ray into a box. */
    public static double rayAabb(Ray ray, AABB box) {
        return ray.gizmo().hitBox(box);
    }

    /**
     * Caps re-casts through a run of stacked or adjacent cover blocks.
     */
    private static final int GRASS_PASSES = 32;
}
