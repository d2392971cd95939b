package com.brivezo.client.contents;

import com.brivezo.client.render.LookAtInfoHud;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.ContainerContents;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

/**
 * Every wanted inventory of the loaded schematics that lies within reach of
 * the player, resolved in one place for the guide and the scan.
 *
 * <p>A world position is mapped to its schematic cell through
 * {@link LookAtInfoHud#locate}; what the cell wants comes from a per-schematic
 * index kept here.</p>
 */
public final class ContainerTargets {

    /**
     * Static only; never instantiated.
     */
    private ContainerTargets() {}

    /**
     * One wanted inventory: which world block it sits on and what the
     * schematic says belongs in it.
     *
     * @param first  world position of the (first) half.
     * @param second world position of the other half for double chests, or {@code null}.
     */
    public record Target(BlockPos first, BlockPos second, ContainerContents.Wanted wanted) {}

    /**
     * Resolves whether the container state {@code state} standing at
     * {@code pos} in {@code dim} is wanted by a schematic, and what it is
     * wanted to hold. {@code null} means no schematic wants contents there,
     * or the wanted contents are blank.
     */
    public static Target at(String dim, BlockPos pos, BlockState state, RegistryAccess registries) {
        // halves lists the RIGHT half first, so first is the same block whichever half was looked
        // at.
        BlockPos[] halves = halves(pos, state);
        BlockPos first = halves[0];
        BlockPos second = halves.length == 2 ? halves[1] : null;

        ContainerContents.Wanted wanted = wantedAt(dim, first, registries);
        // Each half is looked up on its own, since the two may lie in different schematic cells.
        if (second != null) wanted = ContainerContents.join(wanted, wantedAt(dim, second, registries));
        // null when no cell wants anything, or when the joined wants are blank.
        if (wanted == null || wanted.isBlank()) return null;
        return new Target(first, second, wanted);
    }

    /** What the single schematic cell behind {@code pos} wants, or {@code null}. */
    private static ContainerContents.Wanted wantedAt(String dim, BlockPos pos, RegistryAccess registries) {
        LookAtInfoHud.Located loc = LookAtInfoHud.locate(dim, pos);
        if (loc == null || loc.ref().isAir()) return null;
        // The schematic block itself must be a container.
        if (ContainerContents.layoutOf(loc.ref().id()) == null) return null;
        // The block id comes from the schematic cell, not from the world block.
        return index(loc.loaded().schematic()).wanted(loc.lx(), loc.ly(), loc.lz(), loc.ref().id(), registries);
    }

    /**
     * The state expected in the world for a schematic block under the given
     * placement: rotated and mirrored, with double chest halves swapped when
     * the placement is flipped.
     */
    public static BlockState expectedState(BlockStateRef source, Placement placement) {
        BlockState st = PlacementTransform.expectedBlockState(source,
                PlacementTransform.vanillaRotation(placement.rotation),
                PlacementTransform.vanillaMirror(placement.flipped));
        // A mirrored double chest swaps which half is which.
        if (placement.flipped && st.getBlock() instanceof ChestBlock
                && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            // getOpposite swaps LEFT and RIGHT and leaves SINGLE unchanged; SINGLE is already
            // excluded above.
            st = st.setValue(ChestBlock.TYPE, st.getValue(ChestBlock.TYPE).getOpposite());
        }
        return st;
    }

    /**
     * The world positions of a container block's halves, for double chests;
     * the block's own position for everything else. The half of type
     * {@code RIGHT} is always listed first.
     */
    public static BlockPos[] halves(BlockPos pos, BlockState state) {
        // Only chests of type LEFT or RIGHT have a second half.
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
            // RIGHT first keeps slot order the same for the live read and for Sorted fills.
            return state.getValue(ChestBlock.TYPE) == ChestType.RIGHT
                    ? new BlockPos[]{pos.immutable(), other}
                    : new BlockPos[]{other, pos.immutable()};
        }
        return new BlockPos[]{pos.immutable()};
    }

    /**
     * Every wanted inventory within {@code radius} of {@code eye}, each at
     * most once (both halves of a double chest map to the same target).
     *
     * @param level the loaded client level.
     */
    public static List<Target> nearby(Level level, String dim, Vec3 eye, double radius) {
        // Keyed by the first half, so a double chest met from either half is kept once, in
        // discovery order.
        Map<Long, Target> res = new LinkedHashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double radiusSq = radius * radius;

        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            // A schematic with no dimension is shown in every dimension.
            if (d != null && !d.equals(dim)) continue;

            // Whole-schematic reject when its bounds are out of reach.
            DiffScanner.WorldBounds wb = DiffScanner.worldBounds(loaded);
            // The max coordinates are block corners, and a block spans to max + 1. This cheap box
            // test skips whole schematics before any per-cell distance is computed.
            if (eye.x < wb.minX() - radius || eye.x > wb.maxX() + 1 + radius
                    || eye.y < wb.minY() - radius || eye.y > wb.maxY() + 1 + radius
                    || eye.z < wb.minZ() - radius || eye.z > wb.maxZ() + 1 + radius) {
                continue;
            }

            Schematic schematic = loaded.schematic();
            for (int[] cell : index(schematic).containerCells) {
                // Writes into the shared mutable pos; nothing below keeps it without making a
                // copy.
                PlacementTransform.worldPos(loaded.placement(), cell[0], cell[1], cell[2],
                        schematic.width(), schematic.length(), pos);
                if (pos.distToCenterSqr(eye) > radiusSq) continue;

                BlockState st = level.getBlockState(pos);
                ContainerContents.Layout layout = ContainerContents.layoutOf(
                        BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString());
                // The world block may differ from the schematic's; only a real container there is
                // checked.
                if (layout == null) continue;
                Target tgt = at(dim, pos, st, level.registryAccess());
                if (tgt == null || res.containsKey(tgt.first().asLong())) continue;
                // Skip containers placed with a different shape than wanted
                // (a single where a double is wanted): their slots cannot
                // match the wanted size.
                if (tgt.wanted().size() == layout.size() * (tgt.second() == null ? 1 : 2)) {
                    res.put(tgt.first().asLong(), tgt);
                }
            }
        }
        return new ArrayList<>(res.values());
    }

    // ── Shared per-cell index ───────────────────────────────────────────────

    /** The cells of ONE schematic that hold a container block entity. */
    public static List<int[]> containerCells(Schematic schematic) {
        return index(schematic).containerCells;
    }

    /**
     * What the schematic wants in the cell {@code x y z}, decoded once and
     * remembered against the block-entity data's identity.
     */
    public static ContainerContents.Wanted wantedInCell(Schematic schematic, int x, int y, int z,
                                                        RegistryAccess registries) {
        return index(schematic).wanted(x, y, z, schematic.blocks().get(x, y, z).id(), registries);
    }

    /**
     * Weak keys let an index go once its schematic is no longer referenced.
     */
    private static final Map<Schematic, Index> INDEXES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static Index index(Schematic schematic) {
        Index ix = INDEXES.get(schematic);
        // Rebuilt when the block-entity count or the storage-order setting differs from when it
        // was built.
        if (ix == null || ix.count != schematic.blockEntities().size()
                || ix.storageOrdered != ConfigManager.get().containerStorageOrder) {
            ix = new Index(schematic);
            INDEXES.put(schematic, ix);
        }
        return ix;
    }

    private static final class Index {
        /**
         * Stored for cells whose decode gave null, so read is not retried on every lookup.
         */
        private static final ContainerContents.Wanted NONE =
                ContainerContents.join(null, null); // The "decoded: nothing" marker.

        final int count;
        /**
         * Captured when the index is built and compared in index() to spot a setting change.
         */
        final boolean storageOrdered = ConfigManager.get().containerStorageOrder;
        final List<int[]> containerCells = new ArrayList<>();
        private final Map<Long, BlockEntityData> byCell = new HashMap<>();
        /**
         * Keyed by object identity, so a replaced BlockEntityData is decoded afresh even if it is
         * equal to the old one.
         */
        private final Map<BlockEntityData, ContainerContents.Wanted> decoded =
                new IdentityHashMap<>();

        Index(Schematic schematic) {
            count = schematic.blockEntities().size();
            for (BlockEntityData be : schematic.blockEntities()) {
                // Every block entity is indexed by cell, even out-of-bounds ones; with duplicate
                // positions, the last one wins.
                byCell.put(key(be.x(), be.y(), be.z()), be);
                // Out-of-bounds entries are kept out of containerCells, so blocks().get is only
                // called inside the grid.
                if (be.x() < 0 || be.y() < 0 || be.z() < 0
                        || be.x() >= schematic.width() || be.y() >= schematic.height() || be.z() >= schematic.length()) {
                    continue;
                }
                if (ContainerContents.layoutOf(schematic.blocks().get(be.x(), be.y(), be.z()).id()) != null) {
                    containerCells.add(new int[]{be.x(), be.y(), be.z()});
                }
            }
        }

        /**
         * Synchronized because the decode cache is a plain IdentityHashMap.
         */
        synchronized ContainerContents.Wanted wanted(int x, int y, int z, String blockId, RegistryAccess registries) {
            BlockEntityData be = byCell.get(key(x, y, z));
            if (be == null) return null;
            ContainerContents.Wanted wanted = decoded.get(be);
            if (wanted == null) {
                wanted = ContainerContents.read(blockId, be.nbt(), registries, storageOrdered);
                decoded.put(be, wanted == null ? NONE : wanted);
            }
            return wanted == NONE ? null : wanted;
        }

        private static long key(int x, int y, int z) {
            return BlockPos.asLong(x, y, z);
        }
    }
}
