package com.brivezo.schematic.compare;

import com.brivezo.client.BuildRecords;
import com.brivezo.client.render.ModelSymmetry;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalPlan;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Judges schematic cells against the world, either one cell at a time or for every cell of a
 * chunk that the schematic covers.
 */
public final class DiffScanner {
    /**
     * Holds only static members; never instantiated.
     */
    private DiffScanner() {
    }

    /** The schematic footprint in world coordinates, rotation and mirror applied. */
    public record WorldBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * All six limits are inclusive.
         */
        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }

    public static WorldBounds worldBounds(LoadedSchematic loaded) {
        Schematic s = loaded.schematic();
        Placement p = loaded.placement();

        // A quarter turn swaps the horizontal extents, e.g. width 5 and length 3 at CW_90 cover 3
        // cells in X and 5 in Z.
        boolean swap = p.rotation == Placement.Rotation.CW_90
                || p.rotation == Placement.Rotation.CW_270;
        int worldW = swap ? s.length() : s.width();
        int worldL = swap ? s.width() : s.length();

        // Bounds are inclusive, so a 3-wide footprint at originX 10 ends at maxX 12.
        return new WorldBounds(p.originX, p.originY, p.originZ,
                p.originX + worldW - 1, p.originY + s.height() - 1, p.originZ + worldL - 1);
    }

    /** {@code true} when the world cell is covered by the schematic (loaded or not). */
    public static boolean scanCell(LoadedSchematic loaded, Level level, int wx, int wy, int wz) {
        Schematic schem = loaded.schematic();
        Placement p = loaded.placement();

        int lx = wx - p.originX;
        int lz = wz - p.originZ;
        int y = wy - p.originY;
        // Height is checked first since it needs no transform.
        if (y < 0 || y >= schem.height()) {
            return false;
        }

        FootprintTransform.XZ local = FootprintTransform.inverse(
                p.rotation, p.flipped, schem.width(), schem.length(), lx, lz);
        int x = local.x();
        int z = local.z();
        // A point inside the world bounds can still map outside the grid, so the local range is
        // checked again.
        if (x < 0 || x >= schem.width() || z < 0 || z >= schem.length()) {
            return false;
        }

        BlockPos pos = new BlockPos(wx, wy, wz);
        // Returns true before the diff is touched, so an unloaded covered cell keeps its previous
        // status.
        if (!level.isLoaded(pos)) {
            // Covered, but not loaded yet.
            return true;
        }

        SchematicDiff diff = DiffCache.get(loaded);
        net.minecraft.world.level.block.Rotation vRot = PlacementTransform.vanillaRotation(p.rotation);
        net.minecraft.world.level.block.Mirror vMir = PlacementTransform.vanillaMirror(p.flipped);

        BlockStateRef source = schem.blocks().get(x, y, z);
        // Ignored and loose air cells count as covered but are never judged.
        if (source.isAir() && (loaded.ignoresAir() || schem.loose(x, y, z))) {
            return true;
        }

        BlockState ws = level.getBlockState(pos);
        // scanCell passes no cache, so each call transforms the source state afresh.
        CellStatus st = classify(source, ws, vRot, vMir, null, loaded.survivalPlan().acceptsBase(x, y, z),
                loaded.survivalPlan().baseCover(x, y, z));
        CellStatus before = diff.status(x, y, z);
        // Sign and block-entity refinement runs before the in-use check, so a cell found wrong by
        // its data can still turn CORRECT while in use.
        CellStatus after = whileInUse(refineSign(st, schem, level, pos, ws, x, y, z, turned(p)), pos);
        diff.setStatus(x, y, z, after);

        // Record a placement when a cell that still owed material now holds the wanted block.
        if (before.owesMaterial() && (after == CellStatus.CORRECT || after == CellStatus.WRONG_STATE)) {
            BuildRecords.placed(loaded, pos, ws);
        }
        return true;
    }

    /** Full re-scan of one chunk. */
    public static void scanChunk(LoadedSchematic loaded, Level level, int chunkX, int chunkZ) {
        scanChunk(loaded, level, chunkX, chunkZ, false);
    }

    /**
     * @param onlyUnjudged skip cells that already hold a verdict.
     */
    public static void scanChunk(LoadedSchematic loaded, Level level, int chunkX, int chunkZ, boolean onlyUnjudged) {
        WorldBounds wb = worldBounds(loaded);
        // Chunks are 16 wide and the shift keeps negatives right, e.g. chunkX -1 gives cMinX -16
        // and cMaxX -1.
        int cMinX = chunkX << 4;
        int cMaxX = cMinX + 15;
        int cMinZ = chunkZ << 4;
        int cMaxZ = cMinZ + 15;

        // Clips the chunk to the footprint; Y always spans the full schematic height.
        int minX = Math.max(wb.minX(), cMinX);
        int maxX = Math.min(wb.maxX(), cMaxX);
        int minZ = Math.max(wb.minZ(), cMinZ);
        int maxZ = Math.min(wb.maxZ(), cMaxZ);
        // Empty when the chunk lies outside the footprint.
        if (minX > maxX || minZ > maxZ) {
            return;
        }

        scanBox(loaded, level, minX, wb.minY(), minZ, maxX, wb.maxY(), maxZ, onlyUnjudged);
    }

    /**
     * Judges every loaded schematic cell inside the given world-coordinate box.
     */
    private static void scanBox(LoadedSchematic loaded, Level level,
                                int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                boolean onlyUnjudged) {
        Schematic schem = loaded.schematic();
        Placement p = loaded.placement();
        SchematicDiff diff = DiffCache.get(loaded);

        net.minecraft.world.level.block.Rotation vRot = PlacementTransform.vanillaRotation(p.rotation);
        net.minecraft.world.level.block.Mirror vMir = PlacementTransform.vanillaMirror(p.flipped);
        // Transform each distinct source state only once per pass.
        Map<BlockStateRef, BlockStateRef> expectedCache = new HashMap<>();
        SurvivalPlan plan = loaded.survivalPlan();
        boolean ignoreAir = loaded.ignoresAir();
        boolean turned = turned(p);

        // Mutable, to avoid allocating a BlockPos per cell.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int wx = minX; wx <= maxX; wx++) {
            for (int wz = minZ; wz <= maxZ; wz++) {
                // The inverse transform depends only on x and z, so it runs once per column rather
                // than once per cell.
                FootprintTransform.XZ local = FootprintTransform.inverse(
                        p.rotation, p.flipped, schem.width(), schem.length(),
                        wx - p.originX, wz - p.originZ);
                int x = local.x();
                int z = local.z();
                if (x < 0 || x >= schem.width() || z < 0 || z >= schem.length()) {
                    continue;
                }
                for (int wy = minY; wy <= maxY; wy++) {
                    int y = wy - p.originY;
                    if (y < 0 || y >= schem.height()) {
                        continue;
                    }
                    BlockStateRef source = schem.blocks().get(x, y, z);
                    if (source.isAir() && (ignoreAir || schem.loose(x, y, z))) {
                        continue;
                    }
                    // Cheap checks on the schematic and the diff come before the world is queried.
                    if (onlyUnjudged && diff.status(x, y, z) != CellStatus.UNKNOWN) {
                        continue;
                    }
                    // In this loop pos is one mutable position reused for every cell, so inUse,
                    // dataJudge and contentsJudge must not keep it past the call.
                    pos.set(wx, wy, wz);
                    if (!level.isLoaded(pos)) {
                        continue;
                    }
                    BlockState ws = level.getBlockState(pos);
                    CellStatus st = classify(source, ws, vRot, vMir, expectedCache,
                            plan.acceptsBase(x, y, z), plan.baseCover(x, y, z));
                    diff.setStatus(x, y, z, whileInUse(refineSign(st, schem, level, pos, ws, x, y, z, turned), pos));
                }
            }
        }
    }

    /**
     * The verdict core without survival rules.
     *
     * <p>Air where something is demanded is MISSING, a different block is WRONG_BLOCK, and the
     * right block in the wrong state is WRONG_STATE.
     */
    public static CellStatus verdict(BlockStateRef source, BlockState worldState,
                                     net.minecraft.world.level.block.Rotation vRot,
                                     net.minecraft.world.level.block.Mirror vMir) {
        // False and 0 leave the survival rules out entirely.
        return classify(source, worldState, vRot, vMir, null, false, 0);
    }

    /**
     * Whether a placement simply replaces this state and it is not a liquid.
     */
    public static boolean clearable(BlockState state) {
        return placeableInto(state) && !(state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock);
    }

    /** Replaceable states; snow layers count only at a single layer. */
    public static boolean placeableInto(BlockState state) {
        if (!state.canBeReplaced()) {
            return false;
        }
        return !state.hasProperty(net.minecraft.world.level.block.SnowLayerBlock.LAYERS)
                || state.getValue(net.minecraft.world.level.block.SnowLayerBlock.LAYERS) == 1;
    }

    /**
     * {@link #verdict} with the loaded schematic's rules applied: ignored or loose air cells report
     * UNKNOWN, and the survival plan is folded in.
     */
    public static CellStatus verdict(LoadedSchematic loaded, BlockStateRef source, BlockState worldState,
                                     net.minecraft.world.level.block.Rotation vRot,
                                     net.minecraft.world.level.block.Mirror vMir,
                                     int x, int y, int z) {
        // Ignored and loose air cells report UNKNOWN without looking at the world.
        if (source.isAir() && (loaded.ignoresAir() || loaded.schematic().loose(x, y, z))) {
            return CellStatus.UNKNOWN;
        }
        SurvivalPlan plan = loaded.survivalPlan();
        return classify(source, worldState, vRot, vMir, null, plan.acceptsBase(x, y, z), plan.baseCover(x, y, z));
    }

    private static CellStatus classify(BlockStateRef source, BlockState worldState,
                                       net.minecraft.world.level.block.Rotation vRot,
                                       net.minecraft.world.level.block.Mirror vMir,
                                       Map<BlockStateRef, BlockStateRef> cache,
                                       boolean acceptsSubstitute,
                                       int baseCover) {
        boolean worldAir = worldState.isAir();

        // Wanted air: an empty world cell says nothing, anything else is extra.
        if (source.isAir()) {
            // A source of air can only be UNKNOWN or EXTRA, never MISSING.
            return worldAir ? CellStatus.UNKNOWN : CellStatus.EXTRA;
        }

        // A liquid verdict, when there is one, wins before the air test, so a liquid cell with air
        // in the world is judged by LiquidCells.
        CellStatus liquid = LiquidCells.verdict(source, worldState);
        if (liquid != null) {
            return liquid;
        }

        if (worldAir) {
            return CellStatus.MISSING;
        }

        // Survival scoring: an accepted substitute or base block counts as correct.
        if (acceptsSubstitute || baseCover != 0) {
            Block wanted = com.brivezo.client.render.BlockStateResolver.resolve(source).getBlock();
            if (acceptsSubstitute && worldState.is(com.brivezo.schematic.survival.SurvivalRules.substituteFor(wanted))) {
                return CellStatus.CORRECT;
            }
            if (com.brivezo.schematic.survival.SurvivalRules.becomesBase(worldState.getBlock(), wanted, baseCover)) {
                return CellStatus.CORRECT;
            }
        }

        // The cache is keyed on the source state alone, so it is only valid for one vRot and vMir;
        // scanBox builds a fresh map per pass.
        BlockStateRef expected = cache != null
                ? cache.computeIfAbsent(source, s -> PlacementTransform.expectedState(s, vRot, vMir))
                : PlacementTransform.expectedState(source, vRot, vMir);
        BlockStateRef actual = WorldBlockStateReader.toRef(worldState);
        if (actual.equals(expected)) {
            return CellStatus.CORRECT;
        }

        // Same block, so a clearable check is never reached for it.
        if (actual.id().equals(expected.id())) {
            // Same block, different properties. With the fast paths on, tolerate derived
            // properties and the gate and chest cases; otherwise compare the rendered models.
            if (com.brivezo.DebugFlags.useVanillaFastPaths()) {
                Block b = worldState.getBlock();
                if (onlyDerivedDiffer(expected, actual, b)) {
                    return CellStatus.CORRECT;
                }
                if (b instanceof net.minecraft.world.level.block.FenceGateBlock && gateEquivalent(expected, actual)) {
                    return CellStatus.CORRECT;
                }
                if (b instanceof net.minecraft.world.level.block.ChestBlock && chestEquivalent(expected, actual)) {
                    return CellStatus.CORRECT;
                }
                return CellStatus.WRONG_STATE;
            }
            // Without the fast paths, states that look the same count as CORRECT.
            return ModelSymmetry.visuallyEqual(worldState,
                    PlacementTransform.expectedBlockState(source, vRot, vMir))
                    ? CellStatus.CORRECT : CellStatus.WRONG_STATE;
        }

        // Something else stands there. A leftover that a placement simply replaces still counts
        // as missing; anything else is the wrong block.
        if (clearable(worldState)) {
            return CellStatus.MISSING;
        }
        return CellStatus.WRONG_BLOCK;
    }

    /**
     * Properties derived from neighbours or world updates on connecting blocks.
     */
    private static final java.util.Set<String> DERIVED_CONNECTIONS =
            java.util.Set.of("north", "south", "east", "west", "up", "down", "shape", "power", "attached", "snowy");

    /**
     * Properties that may differ on a correct block: the derived connections for connecting
     * blocks, plus whatever the survival rules tolerate.
     */
    private static java.util.Set<String> derivedProps(Block block) {
        java.util.Set<String> connections = block instanceof net.minecraft.world.level.block.CrossCollisionBlock
                || block instanceof net.minecraft.world.level.block.WallBlock
                || block instanceof net.minecraft.world.level.block.StairBlock
                || block == net.minecraft.world.level.block.Blocks.REDSTONE_WIRE
                || block instanceof net.minecraft.world.level.block.PipeBlock
                || block instanceof net.minecraft.world.level.block.MossyCarpetBlock
                || block instanceof net.minecraft.world.level.block.TripWireBlock
                || block instanceof net.minecraft.world.level.block.TripWireHookBlock
                || block instanceof net.minecraft.world.level.block.SnowyBlock
                ? DERIVED_CONNECTIONS : java.util.Set.of();
        java.util.Set<String> survival = com.brivezo.schematic.survival.SurvivalRules.tolerated(block);
        // An empty side returns the other set unchanged and shared, so callers must not modify the
        // result.
        if (survival.isEmpty()) {
            return connections;
        }
        if (connections.isEmpty()) {
            return survival;
        }
        java.util.Set<String> both = new java.util.HashSet<>(connections);
        both.addAll(survival);
        return both;
    }

    private static boolean onlyDerivedDiffer(BlockStateRef expected, BlockStateRef actual,
                                             net.minecraft.world.level.block.Block block) {
        java.util.Set<String> ignorable = derivedProps(block);
        if (ignorable.isEmpty()) {
            return false;
        }
        java.util.Map<String, String> ep = expected.properties();
        java.util.Map<String, String> ap = actual.properties();
        // Keys of expected that are not ignorable must match; a key absent from actual reads as
        // null and counts as a difference.
        for (String k : ep.keySet()) {
            if (ignorable.contains(k)) {
                continue;
            }
            if (!java.util.Objects.equals(ep.get(k), ap.get(k))) {
                return false;
            }
        }
        // Catches non-ignorable keys present only on the live block. Example: a fence with
        // north=true expected and north=false live still passes.
        for (String k : ap.keySet()) {
            if (!ignorable.contains(k) && !ep.containsKey(k)) {
                return false;
            }
        }
        return true;
    }

    private static boolean gateEquivalent(BlockStateRef expected, BlockStateRef actual) {
        java.util.Map<String, String> ep = expected.properties();
        java.util.Map<String, String> ap = actual.properties();
        // Only keys of expected are checked; a key present only on the live gate is not compared.
        for (String k : ep.keySet()) {
            String ev = ep.get(k);
            String av = ap.get(k);
            if (java.util.Objects.equals(ev, av)) {
                continue;
            }
            // in_wall may differ, and the facing may be reversed.
            if (k.equals("in_wall")) {
                continue;
            }
            // Reversed facing passes, e.g. north against south, but not north against east; open
            // must still match.
            if (k.equals("facing") && oppositeHorizontal(ev, av)) {
                continue;
            }
            return false; // any other difference is real
        }
        return true;
    }

    private static boolean chestEquivalent(BlockStateRef expected, BlockStateRef actual) {
        java.util.Map<String, String> ep = expected.properties();
        java.util.Map<String, String> ap = actual.properties();
        for (String k : ep.keySet()) {
            String ev = ep.get(k);
            String av = ap.get(k);
            if (java.util.Objects.equals(ev, av)) {
                continue;
            }
            // Left against right passes; single against either half does not.
            if (k.equals("type") && (!"single".equals(ev) && !"single".equals(av))) {
                continue; // left vs right half of a double chest
            }
            return false;
        }
        return true;
    }

    private static boolean oppositeHorizontal(String a, String b) {
        return (a.equals("north") && b.equals("south")) || (a.equals("south") && b.equals("north"))
                || (a.equals("east") && b.equals("west")) || (a.equals("west") && b.equals("east"));
    }

    /**
     * Turns a WRONG_STATE verdict into CORRECT while the position is reported in use by
     * {@link #inUse}.
     */
    public static CellStatus whileInUse(CellStatus st, BlockPos pos) {
        if (st != CellStatus.WRONG_STATE) {
            return st;
        }
        // The field is read once so the null check and the test use the same predicate.
        java.util.function.Predicate<BlockPos> using = inUse;
        // Only WRONG_STATE is softened; every other status passes through unchanged.
        return using != null && using.test(pos) ? CellStatus.CORRECT : st;
    }

    /** Positions currently in use; null keeps strict verdicts. */
    public static volatile java.util.function.Predicate<BlockPos> inUse;

    /**
     * Optional check of the block-entity contents on a correct block.
     */
    public static volatile ContentsJudge contentsJudge;

    /**
     * Optional check of a correct block's look data against the schematic's block-entity data.
     */
    public static volatile DataJudge dataJudge;

    public interface DataJudge {
        /** Does this live block carry comparable look data? */
        boolean carriesLook(BlockState state);

        /** Does {@code schematicTag} (null = none authored) differ from the look data of
         *  {@code live}'s block entity? Only called for a carrier. */
        boolean differs(net.minecraft.world.level.Level level, BlockPos pos,
                        BlockState live, net.minecraft.nbt.CompoundTag schematicTag);
    }

    @FunctionalInterface
    public interface ContentsJudge {
        /** {@code live} is the correct block sitting at {@code pos}: does the placed block entity
         *  differ from what the schematic records for this cell? */
        boolean differs(net.minecraft.world.level.Level level, BlockPos pos, BlockState live);
    }

    /**
     * Whether the placement is rotated or mirrored.
     */
    public static boolean turned(Placement p) {
        // Used by copycat comparison; any rotation or a mirror alone counts as turned.
        return p.rotation != Placement.Rotation.NONE || p.flipped;
    }

    /**
     * Whether the copycat materials the schematic records for this cell differ from those in the
     * world. False when either side is unknown.
     */
    public static boolean copycatDiffers(Schematic schem, Level level, BlockPos pos,
                                         int x, int y, int z, boolean turned) {
        Map<String, String> want = CopycatMaterials.filledAt(schem, x, y, z);
        if (want == null) {
            return false;
        }
        Map<String, String> have = copycatAt(level, pos);
        // Unknown materials on either side never count as a difference.
        return have != null && CopycatMaterials.differs(want, have, turned);
    }

    /**
     * The copycat materials of the block entity at {@code pos}, or null when it is absent or
     * cannot be read.
     */
    public static Map<String, String> copycatAt(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return null;
        }
        try {
            return CopycatMaterials.parts(be.saveWithFullMetadata(level.registryAccess()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Refines a CORRECT verdict by block-entity data: sign wax and text for signs, otherwise look
     * data, copycat materials and contents.
     */
    private static CellStatus refineSign(CellStatus st, Schematic schem, Level level, BlockPos pos,
                                         BlockState ws, int x, int y, int z, boolean turned) {
        if (st != CellStatus.CORRECT) {
            return st;
        }
        // Only CORRECT cells reach here; signs are judged by wax and text, every other block by
        // look data, then copycat materials, then contents, and the first difference wins.
        if (!(ws.getBlock() instanceof net.minecraft.world.level.block.SignBlock)) {
            // Each volatile judge is read once into a local so a concurrent change cannot pass the
            // null check and then be null.
            DataJudge data = dataJudge;
            if (data != null && data.carriesLook(ws)) {
                BlockEntityData be = schem.blockEntityAt(x, y, z);
                // A cell without schematic block-entity data passes null as the tag.
                if (data.differs(level, pos, ws, be == null ? null : be.nbt())) {
                    return CellStatus.WRONG_STATE;
                }
            }
            // Copycat data is only read when the live state has a block entity.
            if (ws.hasBlockEntity() && copycatDiffers(schem, level, pos, x, y, z, turned)) {
                return CellStatus.WRONG_STATE;
            }
            ContentsJudge j = contentsJudge;
            return (j != null && j.differs(level, pos, ws)) ? CellStatus.WRONG_STATE : st;
        }
        // A sign that should be waxed but is not is wrong.
        if (SignTextDiff.waxWanted(schem, x, y, z) && !SignTextDiff.waxed(level, pos)) {
            return CellStatus.WRONG_STATE;
        }
        SignTextDiff.Face[] want = SignTextDiff.desired(schem, x, y, z, level.registryAccess());
        // Unknown text on either side leaves the verdict CORRECT.
        if (want == null) {
            return st;
        }
        SignTextDiff.Face[] have = SignTextDiff.world(level, pos);
        if (have == null) {
            return st;
        }
        return SignTextDiff.equal(want, have) ? st : CellStatus.WRONG_STATE;
    }
}
