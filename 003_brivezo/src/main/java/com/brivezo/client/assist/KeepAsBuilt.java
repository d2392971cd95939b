package com.brivezo.client.assist;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.swap.KeptCellService;
import com.brivezo.sync.SyncManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * "Keep As Built": marks the aimed-at schematic cell as accepted with
 * what is actually in the world now, or releases an existing mark.
 */
public final class KeepAsBuilt {

    private KeepAsBuilt() {}

    /** A schematic cell a world position falls into, with the state
     *  the schematic wants there. */
    private record Cell(LoadedSchematic loaded, int x, int y, int z,
                        BlockStateRef wanted) {
        boolean kept() {
            return loaded.keptCells().has(x, y, z);
        }
    }

    /** Toggles the mark on the aimed-at cell. Air along the view ray
     *  before the aimed block is checked first, so a missing block can
     *  be left out; otherwise the aimed block itself is kept. */
    public static void press(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        if (EditorMode.isActive()) return;
        BlockHitResult hit = mc.hitResult instanceof BlockHitResult h
                && h.getType() == HitResult.Type.BLOCK ? h : null;
        double reach = TweakerooBridge.blockReach(mc.player);
        // A non-positive reach from the bridge falls back to 4.5 blocks.
        if (reach <= 0.0) reach = 4.5;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1.0f);
        // With a hit, the march ends at the hit distance, so only air in front of the aimed block
        // is checked.
        double max = hit == null ? reach
                : Math.min(reach, hit.getLocation().distanceTo(eye));
        BlockPos last = null;
        // Steps of 0.1 visit each block several times; the last check skips repeats.
        for (double d = 0.0; d <= max; d += 0.1) {
            BlockPos pos = BlockPos.containing(eye.add(look.scale(d)));
            if (pos.equals(last)) continue;
            last = pos;
            // stop at the aimed block; it is handled below
            if (hit != null && pos.equals(hit.getBlockPos())) break;
            // Only air positions can be a left-out missing block.
            if (!mc.level.getBlockState(pos).isAir()) continue;
            Cell cell = locate(mc, pos);
            if (cell == null) continue;
            // The first kept cell along the ray is released, even when a block is aimed at beyond
            // it.
            if (cell.kept()) { release(cell); return; }
            // Cells that want air, or whose diff is not MISSING, are passed over and the march
            // goes on.
            if (cell.wanted().isAir()
                    || status(mc, cell, pos) != CellStatus.MISSING)
                continue;
            if (sharedRefused(cell)) return;
            // A missing block is kept as air: left out on purpose.
            KeptCellService.keep(cell.loaded(), cell.x(), cell.y(), cell.z(),
                    BlockStateRef.AIR);
            say("buildprint.keep.left_out", nameOf(cell.wanted()));
            return;
        }
        // No block was hit and no air cell along the ray qualified.
        if (hit == null) { say("buildprint.keep.aim"); return; }
        BlockPos pos = hit.getBlockPos();
        Cell cell = locate(mc, pos);
        if (cell == null) { say("buildprint.keep.aim"); return; }
        if (cell.kept()) { release(cell); return; }
        CellStatus st = status(mc, cell, pos);
        if (st == CellStatus.CORRECT) {
            say("buildprint.keep.already_right");
            return;
        }
        // Still UNKNOWN after the on-demand scan, so there is nothing to compare.
        if (st == CellStatus.UNKNOWN) {
            say("buildprint.keep.aim");
            return;
        }
        if (sharedRefused(cell)) return;
        // The accepted state is recorded in the schematic's own local
        // frame (the world block de-rotated and de-mirrored).
        BlockState world = mc.level.getBlockState(pos);
        Placement p = cell.loaded().placement();
        BlockState local = turnBack(world,
                PlacementTransform.vanillaRotation(p.rotation),
                PlacementTransform.vanillaMirror(p.flipped));
        KeptCellService.keep(cell.loaded(), cell.x(), cell.y(), cell.z(),
                WorldBlockStateReader.toRef(local));
        say("buildprint.keep.kept", world.getBlock().getName());
    }

    /** The cell a world position answers to among the visible
     *  schematics in this dimension and shown layer. A non-air or
     *  kept cell wins at once; otherwise the first unkept air cell. */
    private static Cell locate(Minecraft mc, BlockPos pos) {
        String dim = mc.level.dimension().identifier().toString();
        Cell airCover = null;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            // A schematic with no dimension matches every dimension.
            if (d != null && !d.equals(dim)) continue;
            if (!loaded.layerShown(pos.getX(), pos.getY(), pos.getZ()))
                continue;
            Placement p = loaded.placement();
            Schematic s = loaded.schematic();
            int y = pos.getY() - p.originY;
            // Rows outside the schematic's height never answer.
            if (y < 0 || y >= s.height()) continue;
            FootprintTransform.XZ local = FootprintTransform.inverse(
                    p.rotation, p.flipped, s.width(), s.length(),
                    pos.getX() - p.originX, pos.getZ() - p.originZ);
            int x = local.x();
            int z = local.z();
            if (x < 0 || x >= s.width() || z < 0 || z >= s.length()) continue;
            BlockStateRef wanted = s.blocks().get(x, y, z);
            // Void cells are not part of the schematic and never answer.
            if (wanted.isVoid()) continue;
            Cell cur = new Cell(loaded, x, y, z, wanted);
            // skip materials hidden by the material filter
            if (!wanted.isAir()
                    && !loaded.materialShown(wanted.id())) continue;
            if (!wanted.isAir() || cur.kept())
                return cur;
            // Only the first air cell is kept, and a later schematic's non-air or kept cell still
            // wins. Example: schematic A wants air and B wants stone at the same spot, so B's cell
            // is returned.
            if (airCover == null) airCover = cur;
        }
        return airCover;
    }

    private static void release(Cell cell) {
        if (sharedRefused(cell)) return;
        KeptCellService.release(cell.loaded(), cell.x(), cell.y(), cell.z());
        // Read after release so the message names the schematic's own block.
        BlockStateRef back = cell.loaded().schematic()
                .blocks().get(cell.x(), cell.y(), cell.z());
        say("buildprint.keep.released",
                back.isAir() ? Component.translatable("buildprint.keep.nothing")
                        : nameOf(back));
    }

    /** Shared schematics refuse marks from this client. */
    private static boolean sharedRefused(Cell cell) {
        if (!SyncManager.isShared(cell.loaded())) return false;
        say("buildprint.keep.shared");
        return true;
    }

    private static CellStatus status(Minecraft mc, Cell cell, BlockPos pos) {
        SchematicDiff diff = DiffCache.get(cell.loaded());
        CellStatus st = diff.status(cell.x(), cell.y(), cell.z());
        if (st != CellStatus.UNKNOWN) return st;
        // Not scanned yet: scan this cell on demand.
        DiffScanner.scanCell(cell.loaded(), mc.level, pos.getX(), pos.getY(), pos.getZ());
        // Read again after the scan. It may still be UNKNOWN, which press treats as not aimed.
        return DiffCache.get(cell.loaded()).status(cell.x(), cell.y(), cell.z());
    }

    /** De-rotate a world block state into the schematic's own local
     *  frame. */
    static BlockState turnBack(BlockState world, Rotation rotation, Mirror mirror) {
        // Returns the same state untouched when the placement is untransformed.
        if (rotation == Rotation.NONE && mirror == Mirror.NONE) return world;
        // A mirror is its own inverse, so only the rotation needs inverting.
        return world.rotate(inverse(rotation)).mirror(mirror);
    }

    static Rotation inverse(Rotation r) {
        return switch (r) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            // A half turn is its own inverse.
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case NONE -> Rotation.NONE;
        };
    }

    private static Component nameOf(BlockStateRef ref) {
        return BlockStateResolver.resolve(ref).getBlock().getName();
    }

    private static void say(String key, Object... args) {
        BuildprintClient.VOICE.bar(Component.translatable(key, args));
    }
}
