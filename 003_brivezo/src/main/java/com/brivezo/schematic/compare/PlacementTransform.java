package com.brivezo.schematic.compare;

import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.model.BlockStateRef;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Maps schematic-space cells to world-space and computes what a correctly placed block should read
 * back as, using the vanilla {@link BlockState} mirror and rotate transforms.
 */
public final class PlacementTransform {

    private PlacementTransform() {
    }

    /** Placement Y rotation expressed as the vanilla {@link Rotation} transforms block states apply. */
    public static Rotation vanillaRotation(Placement.Rotation rotation) {
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CW_90 -> Rotation.CLOCKWISE_90;
            case CW_180 -> Rotation.CLOCKWISE_180;
            // Three clockwise quarter-turns equal one counter-clockwise quarter-turn.
            case CW_270 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Vanilla {@link Mirror} expressing the placement's flip. {@link #turn} applies it before the
     * rotation.
     */
    public static Mirror vanillaMirror(boolean flipped) {
        return flipped ? Mirror.LEFT_RIGHT : Mirror.NONE;
    }

    /**
     * Rotate the placement in place around the centre of its current world bounds, so the build keeps
     * its position and only changes its facing.
     */
    public static void rotateInPlace(LoadedSchematic loaded, Placement.Rotation next) {
        DiffScanner.WorldBounds now = DiffScanner.worldBounds(loaded);
        // min + max is the doubled centre, which stays an integer for even spans.
        rotateAround(loaded, next, now.minX() + now.maxX(), now.minZ() + now.maxZ());
    }

    /**
     * Apply {@code next}, then shift the origin so the new world bounds are centred on
     * {@code (centreX2/2, centreZ2/2)} ({@code centreX2}/{@code centreZ2} doubled, so a half-voxel
     * centre stays integer). A {@code null} rotation changes nothing.
     */
    public static void rotateAround(LoadedSchematic loaded, Placement.Rotation next, int centreX2, int centreZ2) {
        Placement p = loaded.placement();
        if (next == null) {
            return;
        }
        p.setRotation(next);
        DiffScanner.WorldBounds after = DiffScanner.worldBounds(loaded);
        // The shift is half of (target minus new doubled centre). For example, a target of 21 and
        // new bounds 14..15 give (21 − 29) / 2 = −4. An odd difference loses its half voxel toward
        // zero.
        p.setOrigin(
                p.originX + half(centreX2 - after.minX() - after.maxX()),
                p.originY,
                p.originZ + half(centreZ2 - after.minZ() - after.maxZ()));
    }

    /**
     * Where a centre lands once it is turned {@code quarters} quarter-turns about the pivot; all
     * coordinates doubled.
     */
    public static int[] centreAfterTurn(int centreX2, int centreZ2, int pivotX2, int pivotZ2, int quarters) {
        int dx = centreX2 - pivotX2;
        int dz = centreZ2 - pivotZ2;
        // floorMod maps negative counts onto 0..3, so −1 becomes 3. Each step maps (dx, dz) to
        // (−dz, dx); for example, (2, 0) becomes (0, 2).
        for (int i = 0; i < Math.floorMod(quarters, 4); i++) {
            int was = dx;
            dx = -dz;
            dz = was;
        }
        return new int[]{pivotX2 + dx, pivotZ2 + dz};
    }

    /** Halves a doubled coordinate, truncating toward zero. */
    private static int half(int doubled) {
        // Java integer division truncates toward zero, so −3 gives −1, not −2.
        return doubled / 2;
    }

    /** The bounds' centre on X, doubled so a half-voxel centre stays integer: {@code min + max}. */
    public static int centreX2(DiffScanner.WorldBounds bounds) {
        return bounds.minX() + bounds.maxX();
    }

    /** {@link #centreX2} for Z. */
    public static int centreZ2(DiffScanner.WorldBounds bounds) {
        return bounds.minZ() + bounds.maxZ();
    }

    /**
     * World position of the schematic cell {@code (sx, sy, sz)}: horizontal coords pass through the
     * placement's rotation + mirror ({@link FootprintTransform}) before the origin offset.
     */
    public static void worldPos(Placement p, int sx, int sy, int sz, int width, int length,
                                BlockPos.MutableBlockPos out) {
        FootprintTransform.XZ t = FootprintTransform.apply(p.rotation, p.flipped, width, length, sx, sz);
        // Y only takes the origin offset; rotation and mirror act on X/Z.
        out.set(p.originX + t.x(), p.originY + sy, p.originZ + t.z());
    }

    /**
     * The state the rotated+mirrored schematic dictates for a block: the source state mirrored, then
     * rotated. Air reads as air.
     */
    public static BlockStateRef expectedState(BlockStateRef source, Rotation vRot, Mirror vMir) {
        // Air returns before any state resolution.
        if (source.isAir()) {
            return BlockStateRef.AIR;
        }
        return WorldBlockStateReader.toRef(expectedBlockState(source, vRot, vMir));
    }

    /**
     * The world-space {@link BlockState} a placement of {@code source} must produce: the resolved
     * source state run through the placement's vanilla transforms.
     */
    public static BlockState expectedBlockState(BlockStateRef source, Rotation vRot, Mirror vMir) {
        return turn(BlockStateResolver.resolve(source), vRot, vMir);
    }

    /**
     * Apply the placement's vanilla transforms to an already-resolved state: mirror first, then
     * rotate. The identity transform returns the state unchanged.
     */
    public static BlockState turn(BlockState state, Rotation vRot, Mirror vMir) {
        // The identity transform skips both vanilla calls.
        if (vRot == Rotation.NONE && vMir == Mirror.NONE) {
            return state;
        }
        // The order matters: mirroring and then rotating differs from the reverse for
        // non-symmetric states.
        return state.mirror(vMir).rotate(vRot);
    }
}
