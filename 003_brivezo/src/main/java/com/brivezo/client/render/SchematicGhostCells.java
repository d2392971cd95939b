/*
 * Exposes one section snapshot as ghost cells for the ghost engine. state() returns the resolved
 * block state, or null for air and for cells that the slice, material focus or show mode hide.
 * flags() turns the cell's diff status into bits, and blockEntity() looks up NBT by packed
 * position. X and Z slices are tested against the placed coordinate, found by applying the view
 * mirror and then the rotation to the cell's x and z.
 */
package com.brivezo.client.render;

import com.brivezo.schematic.MaterialFocus;
import com.brivezo.schematic.ShowKinds;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.model.BlockStateRef;
import com.telrario.common.ghost.GhostCells;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

final class SchematicGhostCells implements GhostCells {
    private final SectionSnapshot snap;
    private final ShowKinds show;
    private final MaterialFocus focus;
    private final boolean applySlice;
    private final SliceAxis sliceAxis;
    private final int sliceLo;
    private final int sliceHi;
    private final Rotation vRot;
    private final Mirror vMir;
    private final Map<Long, CompoundTag> blockEntities;

    SchematicGhostCells(SectionSnapshot snap, ShowKinds show, MaterialFocus focus,
            boolean applySlice, SliceAxis sliceAxis, int sliceLo, int sliceHi,
            Rotation vRot, Mirror vMir, Map<Long, CompoundTag> blockEntities) {
        this.snap = snap; this.show = show; this.focus = focus;
        this.applySlice = applySlice; this.sliceAxis = sliceAxis;
        this.sliceLo = sliceLo; this.sliceHi = sliceHi;
        this.vRot = vRot; this.vMir = vMir; this.blockEntities = blockEntities;
    }

    @Override public int width() { return snap.width(); }
    @Override public int height() { return snap.height(); }
    @Override public int length() { return snap.length(); }

    @Override
    public CompoundTag blockEntity(int x, int y, int z) {
        // An empty map skips packing the position into a key.
        return blockEntities.isEmpty() ? null : blockEntities.get(BlockPos.asLong(x, y, z));
    }

    @Override
    public BlockState state(int x, int y, int z) {
        var ref = snap.block(x, y, z);
        if (ref.isAir() || absent(x, y, z, ref)) return null;
        return BlockStateResolver.resolve(ref);
    }

    @Override
    public int flags(int x, int y, int z) {
        var status = snap.status(x, y, z);
        // Bit 2 marks WRONG_BLOCK and bit 1 marks CORRECT, so any other status yields 0.
        int f = (status == CellStatus.WRONG_BLOCK) ? 2 : 0;
        if (status == CellStatus.CORRECT) f |= 1;
        return f;
    }

    /** Whether this cell should not render at all, for the focus / show-mode / slice settings. */
    private boolean absent(int x, int y, int z, BlockStateRef ref) {
        if (applySlice) {
            int c = switch (sliceAxis) {
                case Y -> y;
                case X -> computePlacedX(x, z);
                case Z -> computePlacedZ(x, z);
            };
            // The band is half-open: with lo 5 and hi 7, coordinates 5 and 6 stay and 7 is cut.
            if (c < sliceLo || c >= sliceHi) return true;
        }
        // A cell outside the material focus still renders when it is CORRECT, and the show mode is
        // not consulted for it.
        if (!focus.shows(ref.id())) {
            return snap.status(x, y, z) != CellStatus.CORRECT;
        }
        // EVERY keeps every focused cell; any other mode decides by the cell's diff status.
        return !show.equals(ShowKinds.EVERY) && !show.ghostShows(snap.status(x, y, z));
    }

    private int computePlacedX(int sx, int sz) {
        int w = snap.width(), d = snap.length();
        int mx = sx, mz = sz;
        // The mirror is applied before the rotation. LEFT_RIGHT flips z and FRONT_BACK flips x.
        if (vMir == Mirror.LEFT_RIGHT) mz = d - 1 - sz;
        else if (vMir == Mirror.FRONT_BACK) mx = w - 1 - sx;
        return switch (vRot) {
            // With length 3, CLOCKWISE_90 and no mirror, sz 0 gives placed x = 3 - 1 - 0 = 2.
            case CLOCKWISE_90 -> d - 1 - mz;
            case CLOCKWISE_180 -> w - 1 - mx;
            case COUNTERCLOCKWISE_90 -> mz;
            default -> mx;
        };
    }

    private int computePlacedZ(int sx, int sz) {
        int w = snap.width(), d = snap.length();
        int mx = sx, mz = sz;
        if (vMir == Mirror.LEFT_RIGHT) mz = d - 1 - sz;
        else if (vMir == Mirror.FRONT_BACK) mx = w - 1 - sx;
        return switch (vRot) {
            case CLOCKWISE_90 -> mx;
            case CLOCKWISE_180 -> d - 1 - mz;
            // With width 4 and sx 1, a counterclockwise turn gives placed z = 4 - 1 - 1 = 2.
            case COUNTERCLOCKWISE_90 -> w - 1 - mx;
            default -> mz;
        };
    }
}
