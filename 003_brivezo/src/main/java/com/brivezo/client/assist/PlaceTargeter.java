package com.brivezo.client.assist;

import com.brivezo.DebugFlags;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.CopycatMaterials;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalRules;
import com.telrario.common.ui.BlockIcons;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves which schematic cell Assist acts on, from the crosshair, the reach ray and the world's
 * current blocks. It also decides when vanilla use on the crosshair target is held back.
 */
final class PlaceTargeter {
    /**
     * Caps how many cells the prerequisite search polls. Each poll checks up to six neighbours, so
     * at most 96 × 6 = 576 buildableAt lookups.
     */
    private static final int MAX_CHAIN = 96;

    private PlaceTargeter() {
    }

    /** The block Assist would place at a schematic cell. */
    record Target(LoadedSchematic loaded, BlockPos pos, BlockState desired, int lx, int ly, int lz) {
        /** Whether the survival plan accepts this cell as a base. */
        boolean acceptsBase() {
            return loaded.survivalPlan().acceptsBase(lx, ly, lz);
        }

        /** The schematic's block entity recorded at this cell, or null. */
        BlockEntityData blockEntity() {
            // Linear scan over every recorded block entity; if two share a cell, the first in list
            // order wins.
            for (BlockEntityData be : loaded.schematic().blockEntities()) {
                if (be.x() == lx && be.y() == ly && be.z() == lz) {
                    return be;
                }
            }
            return null;
        }
    }

    /**
     * The cell Assist targets from the crosshair: a state fix on the hit
     * block, else the first buildable cell along the reach ray, else the
     * cell against the hit face, else the hit block itself — or null.
     */
    static Target find(Minecraft mc) {
        return find(mc, false);
    }

    /**
     * With [throughPlayer] false, cells inside the player's own box are skipped, so Assist never
     * picks a spot the player is standing in.
     */
    static Target find(Minecraft mc, boolean throughPlayer) {
        LocalPlayer player = mc.player;
        Level level = mc.level;
        if (player == null || level == null) {
            return null;
        }
        // Entity hits and misses both count as no block hit.
        BlockHitResult hit = mc.hitResult instanceof BlockHitResult h && h.getType() == HitResult.Type.BLOCK
                ? h
                : null;

        // A state fix on the hit block itself outranks a ghost further
        // along the ray.
        Target onBlock = hit == null ? null : buildableAt(mc, hit.getBlockPos());
        if (onBlock != null && isStateFix(level, onBlock)) {
            return onBlock;
        }
        Target ghost = ghostTarget(mc, throughPlayer);
        if (ghost != null) {
            return ghost;
        }
        if (hit == null) {
            return null;
        }
        // The cell against the hit face, where a vanilla click would put a block.
        Target onFace = buildableAt(mc, hit.getBlockPos().relative(hit.getDirection()));
        if (onFace != null) {
            return onFace;
        }
        // Reached only when onBlock is null or is not a state fix, so this is the hit block as a
        // plain fallback target.
        return onBlock;
    }

    /** The first buildable cell along the reach ray, or null. */
    static Target ghostAt(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return null;
        }
        return ghostTarget(mc, true);
    }

    /**
     * First buildable cell the ray passes inside reach, or null. Cells the
     * player's own bounding box covers are skipped unless [throughPlayer].
     */
    private static Target ghostTarget(Minecraft mc, boolean throughPlayer) {
        LocalPlayer player = mc.player;
        double reach = TweakerooBridge.blockReach(player);
        // A non-positive reported reach falls back to 4.5 blocks.
        if (reach <= 0.0) {
            reach = 4.5;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        // A crosshair hit inside the reach sphere ends the walk — nothing
        // behind it may place through it.
        double max = reach;
        // Measured to the exact hit point, so cells past the crosshair block are never walked.
        if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS) {
            max = Math.min(max, mc.hitResult.getLocation().distanceTo(eye));
        }
        BlockPos last = null;
        // Samples every 0.1 block. With a reach of 4.5 that is 46 samples, and most consecutive
        // samples fall in the same cell.
        for (double d = 0.0; d <= max; d += 0.1) {
            BlockPos cell = BlockPos.containing(eye.add(look.scale(d)));
            // A straight ray never re-enters a cell it left, so skipping only consecutive repeats
            // visits each cell once.
            if (cell.equals(last)) {
                continue;
            }
            last = cell;
            if (!throughPlayer && player.getBoundingBox().intersects(new AABB(cell))) {
                continue;
            }
            Target t = buildableAt(mc, cell);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** True when the world already holds [t]'s block, so only its state needs fixing. */
    private static boolean isStateFix(Level level, Target t) {
        // Compares blocks only, so the same block in any other state counts as a state fix.
        return level.getBlockState(t.pos()).getBlock() == t.desired().getBlock();
    }

    /** Reasons vanilla use on the crosshair target is held back. */
    enum Suppress {
        PROTECTED,
        WANTS_AIR,
        WANTS_OTHER,
        WANTS_FLOW
    }

    /**
     * Returns the reason vanilla use is held back, or null when vanilla use may go ahead.
     */
    static Suppress shouldSuppress(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return null;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockPos hitPos = hit.getBlockPos();
        BlockState here = wantAt(mc, hitPos);
        // A correct protected block outranks the no-extra-blocks checks.
        if (here != null && mc.level.getBlockState(hitPos).getBlock() == here.getBlock() && isProtected(here.getBlock())) {
            return Suppress.PROTECTED;
        }
        // Applies only when the held block item is not a configured air block and the click would
        // place rather than use the hit block. That is the case when sneaking or when the hit
        // block does not consume the use.
        if (ConfigManager.get().assistNoExtraBlocks
                && mc.player.getMainHandItem().getItem() instanceof BlockItem bi
                && !isAirBlock(bi.getBlock().defaultBlockState())
                && (mc.player.isShiftKeyDown() || !Interactions.consumesUse(mc.level, hitPos, mc.level.getBlockState(hitPos)))) {
            BlockState hitState = mc.level.getBlockState(hitPos);
            // A replaceable non-air block is overwritten in place; anything else places on the
            // adjacent face, matching where vanilla would put the block.
            BlockPos place = hitState.canBeReplaced() && !hitState.isAir() ? hitPos : hitPos.relative(hit.getDirection());
            // Wanted air is checked first, so it outranks a wrong or flowing want.
            if (coversAir(mc, place)) {
                return Suppress.WANTS_AIR;
            }
            BlockState want = wantAt(mc, place);
            if (want != null && flowOnly(want)) {
                return Suppress.WANTS_FLOW;
            }
            if (want != null && !buildsToward(want, bi)) {
                return Suppress.WANTS_OTHER;
            }
        }
        if (ConfigManager.get().assistNoExtraBlocks && pours(mc.player.getMainHandItem())
                && (mc.player.isShiftKeyDown() || !Interactions.consumesUse(mc.level, hitPos, mc.level.getBlockState(hitPos)))) {
            BlockState hitState = mc.level.getBlockState(hitPos);
            // A liquid container takes the poured fluid into itself; otherwise the fluid lands on
            // the face side.
            BlockPos place = hitState.getBlock() instanceof LiquidBlockContainer ? hitPos : hitPos.relative(hit.getDirection());
            if (coversAir(mc, place)) {
                return Suppress.WANTS_AIR;
            }
            BlockState want = wantAt(mc, place);
            if (want != null && flowOnly(want)) {
                return Suppress.WANTS_FLOW;
            }
            if (want != null && !takesLiquid(want)) {
                return Suppress.WANTS_OTHER;
            }
        }
        return null;
    }

    private static boolean pours(ItemStack stack) {
        // The empty bucket scoops rather than pours, so it is excluded.
        return stack.getItem() instanceof BucketItem && stack.getItem() != Items.BUCKET;
    }

    /** True when [want] holds liquid: a source block or a waterlogged state. */
    private static boolean takesLiquid(BlockState want) {
        if (want.getFluidState().isSource()) {
            return true;
        }
        // The hasProperty guard keeps getValue from being asked for a property the state lacks.
        return want.hasProperty(BlockStateProperties.WATERLOGGED)
                && want.getValue(BlockStateProperties.WATERLOGGED);
    }

    /**
     * True when [held] builds toward the schematic's [want]: the block
     * itself or its item, its survival substitute, a flower pot for any
     * potted block, or the item shown as the block's icon.
     */
    private static boolean buildsToward(BlockState want, BlockItem held) {
        Block w = want.getBlock();
        Block h = held.getBlock();
        // [held] is the item itself, so it can be compared with the block's item directly.
        if (h == w || held == w.asItem()) {
            return true;
        }
        if (SurvivalRules.decays(w) && h == SurvivalRules.substituteFor(w)) {
            return true;
        }
        // A potted cell accepts only an empty flower pot and skips the icon check.
        if (w instanceof FlowerPotBlock) {
            return h == Blocks.FLOWER_POT;
        }
        ItemStack icon = BlockIcons.stackFor(BuiltInRegistries.BLOCK.getKey(w).toString());
        return !icon.isEmpty() && icon.getItem() == held;
    }

    /** The hit block when it is a schematic-correct, vanilla-usable block, or null. */
    static BlockPos usableHit(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return null;
        }
        return mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && usableAt(mc, hit.getBlockPos())
                ? hit.getBlockPos()
                : null;
    }

    /** True when [pos] carries a schematic-correct, vanilla-usable block. */
    static boolean usableAt(Minecraft mc, BlockPos pos) {
        if (mc.level == null) {
            return false;
        }
        Block block = mc.level.getBlockState(pos).getBlock();
        if (!InUse.usable(block)) {
            return false;
        }
        BlockState want = wantAt(mc, pos);
        return want != null && want.getBlock() == block;
    }

    /** True when [want] is a flowing (non-source) liquid. */
    private static boolean flowOnly(BlockState want) {
        return want.getBlock() instanceof LiquidBlock && !want.getFluidState().isEmpty()
                && !want.getFluidState().isSource();
    }

    /**
     * Blocks whose state or count a vanilla right-click can change. Once they match the schematic,
     * use on them is held back.
     */
    private static boolean isProtected(Block b) {
        return b instanceof SignBlock || b instanceof RepeaterBlock
                || b instanceof ComparatorBlock || b instanceof LeverBlock
                || b instanceof DoorBlock || b instanceof TrapDoorBlock
                || b instanceof FenceGateBlock || b instanceof ButtonBlock
                || b instanceof CandleBlock || b instanceof SeaPickleBlock
                || b instanceof SnowLayerBlock || b instanceof SegmentableBlock;
    }

    /** Schematic-wanted block state at a world position, or null. */
    private static BlockState wantAt(Minecraft mc, BlockPos pos) {
        Located loc = locate(mc, pos);
        // Air cells give null, so callers never treat air as something to place.
        return loc == null || loc.ref().isAir() ? null : desiredState(loc);
    }

    /** True when the schematic wants air there and the cell isn't loose. */
    private static boolean coversAir(Minecraft mc, BlockPos pos) {
        Located loc = locate(mc, pos);
        // Loose cells accept anything, so they never block placement as wanted air.
        return loc != null && loc.ref().isAir() && !loc.loaded().schematic().loose(loc.x(), loc.y(), loc.z());
    }

    /** The placed-orientation block state for a located schematic cell. */
    private static BlockState desiredState(Located loc) {
        Placement p = loc.loaded().placement();
        return PlacementTransform.expectedBlockState(loc.ref(),
                PlacementTransform.vanillaRotation(p.rotation), PlacementTransform.vanillaMirror(p.flipped));
    }

    /**
     * The block state Assist would place at this position, or null when no
     * visible schematic covers it with a non-air block.
     */
    static BlockState desiredAt(Minecraft mc, BlockPos pos) {
        Located loc = locate(mc, pos);
        return loc == null || loc.ref().isAir() ? null : desiredState(loc);
    }

    private record Located(LoadedSchematic loaded, int x, int y, int z, BlockStateRef ref) {
    }

    /**
     * Finds the cell under a world position across all visible schematics
     * in the current dimension whose layer is shown there.
     */
    private static Located locate(Minecraft mc, BlockPos pos) {
        // A schematic with a null dimension is matched in every dimension.
        String dim = mc.level.dimension().identifier().toString();
        Located airCover = null;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) {
                continue;
            }
            String d = loaded.dimension();
            if (d != null && !d.equals(dim)) {
                continue;
            }
            Placement p = loaded.placement();
            // The layer filter works on world coordinates, before any transform.
            if (!loaded.layerShown(pos.getX(), pos.getY(), pos.getZ())) {
                continue;
            }
            Schematic s = loaded.schematic();
            int y = pos.getY() - p.originY;
            if (y < 0 || y >= s.height()) {
                continue;
            }
            // Undoes rotation and flip to map the world offset back to schematic x/z. The bounds
            // check below rejects offsets outside the footprint.
            FootprintTransform.XZ local = FootprintTransform.inverse(p.rotation, p.flipped,
                    s.width(), s.length(),
                    pos.getX() - p.originX, pos.getZ() - p.originZ);
            int x = local.x();
            int z = local.z();
            if (x < 0 || x >= s.width() || z < 0 || z >= s.length()) {
                continue;
            }
            Located here = new Located(loaded, x, y, z, s.blocks().get(x, y, z));
            // Non-air cells in hidden materials are skipped; air cells are
            // never filtered by material.
            if (!here.ref().isAir() && !loaded.materialShown(here.ref().id())) {
                continue;
            }
            // First non-air cover wins across overlaid schematics; an air
            // cover is returned only when nothing else covers the spot.
            if (!here.ref().isAir()) {
                return here;
            }
            // Only the first air cover is kept; a later non-air cover still replaces it.
            if (airCover == null) {
                airCover = here;
            }
        }
        return airCover;
    }

    /**
     * True when Remove mode would clear [pos]: some visible schematic marks
     * it EXTRA or WRONG_BLOCK, or MISSING while the world block is
     * clearable, and none marks it CORRECT or WRONG_STATE.
     */
    static boolean isRemovable(Minecraft mc, BlockPos pos) {
        if (mc.level == null) {
            return false;
        }
        String dim = mc.level.dimension().identifier().toString();
        boolean anyRemove = false;
        boolean anyKeep = false;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) {
                continue;
            }
            String d = loaded.dimension();
            if (d != null && !d.equals(dim)) {
                continue;
            }
            Placement p = loaded.placement();
            Schematic s = loaded.schematic();
            int y = pos.getY() - p.originY;
            if (y < 0 || y >= s.height()) {
                continue;
            }
            FootprintTransform.XZ local = FootprintTransform.inverse(p.rotation, p.flipped,
                    s.width(), s.length(),
                    pos.getX() - p.originX, pos.getZ() - p.originZ);
            int x = local.x();
            int z = local.z();
            if (x < 0 || x >= s.width() || z < 0 || z >= s.length()) {
                continue;
            }
            // A schematic that wants the block kept (CORRECT or WRONG_STATE) vetoes removal by any
            // overlapping schematic. Other statuses count for neither side.
            CellStatus st = DiffCache.get(loaded).status(x, y, z);
            if (st == CellStatus.EXTRA || st == CellStatus.WRONG_BLOCK) {
                anyRemove = true;
            } else if (st == CellStatus.MISSING && DiffScanner.clearable(mc.level.getBlockState(pos))) {
                anyRemove = true;
            } else if (st == CellStatus.CORRECT || st == CellStatus.WRONG_STATE) {
                anyKeep = true;
            }
        }
        // False when no visible schematic covers [pos].
        return anyRemove && !anyKeep;
    }

    /**
     * The cell Assist should actually act on: [aimed] when it can be built
     * now or is an air block, else the nearest buildable prerequisite found
     * through connected buildable cells (at most [MAX_CHAIN] explored), or
     * null.
     */
    static Target resolveBuildable(Minecraft mc, Target aimed) {
        Level level = mc.level;
        if (level == null) {
            return null;
        }
        BuildprintConfig cfg = ConfigManager.get();
        // Angel placement needs both the config option and the policy's permission.
        boolean angel = cfg.assistAngelPlacement
                && PolicyRules.allows(PolicyFeature.ANGEL_PLACEMENT);
        if (canBuild(level, aimed.desired(), aimed.pos(), angel)) {
            return aimed;
        }
        // Configured air blocks are returned as aimed and never start a prerequisite search.
        if (isAirBlock(aimed.desired())) {
            return aimed;
        }
        if (!cfg.assistBuildPrerequisites) {
            return null;
        }
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(aimed.pos());
        seen.add(aimed.pos());
        int explored = 0;
        // The post-increment allows exactly MAX_CHAIN polls before the search stops.
        while (!queue.isEmpty() && explored++ < MAX_CHAIN) {
            BlockPos cur = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = cur.relative(d);
                // seen.add is false for positions already queued, so each cell is checked once.
                if (!seen.add(n)) {
                    continue;
                }
                Target t = buildableAt(mc, n);
                if (t == null || LiquidPlacer.isLiquid(t.desired())) {
                    // Liquids never act as prerequisite steps.
                    continue;
                }
                // Breadth-first order returns the buildable cell fewest steps from the aimed cell.
                if (canBuild(level, t.desired(), n, angel)) {
                    return t;
                }
                // Only schematic cells that are wanted but not yet placeable extend the chain.
                // Non-schematic, finished or liquid cells end it.
                queue.add(n);
            }
        }
        return null;
    }

    /**
     * True when [desired] can be placed at [pos] against the world's current
     * state: it survives there, a falling block has support below, and the
     * cell has a solid neighbour unless angel or liquid placement applies.
     */
    static boolean canBuild(Level level, BlockState desired, BlockPos pos, boolean angel) {
        if (!desired.canSurvive(level, pos)) {
            return false;
        }
        // A falling block is rejected when the cell below is free or still has a pending
        // placement, since it would drop.
        if (desired.getBlock() instanceof FallingBlock
                && (FallingBlock.isFree(level.getBlockState(pos.below()))
                    || PendingBlocks.isPending(level, pos.below()))) {
            return false;
        }
        // A lantern needs a non-replaceable block to hang from or stand on.
        if (DebugFlags.useVanillaFastPaths()
                && desired.getBlock() instanceof LanternBlock && desired.hasProperty(LanternBlock.HANGING)) {
            BlockPos attach = desired.getValue(LanternBlock.HANGING)
                    ? pos.above() : pos.below();
            BlockState as = level.getBlockState(attach);
            if (as.isAir() || as.canBeReplaced()) {
                return false;
            }
        }
        // Angel placement skips the support requirement entirely.
        return angel || hasSolidNeighbour(level, pos) || liquidClick(level, pos);
    }

    /**
     * True when liquid placement is enabled and allowed, and [pos] holds a
     * replaceable liquid that can be clicked against.
     */
    static boolean liquidClick(Level level, BlockPos pos) {
        // Liquid clicking is also gated by the angel placement policy, not by a policy of its own.
        if (!ConfigManager.get().assistLiquidPlacement
                || !PolicyRules.allows(PolicyFeature.ANGEL_PLACEMENT)) {
            return false;
        }
        BlockState s = level.getBlockState(pos);
        return !s.getFluidState().isEmpty() && s.canBeReplaced();
    }

    /** True for the configured air blocks. */
    static boolean isAirBlock(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return ConfigManager.get().assistAirBlocks.contains(id.toString());
    }

    /**
     * True when at least one face-adjacent world position is not replaceable
     * — i.e. a normal (non-Angel) click could rest the block on something.
     */
    static boolean hasSolidNeighbour(Level level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockState s = level.getBlockState(pos.relative(d));
            // Air is excluded explicitly because the replaceable check alone does not decide it.
            if (!s.isAir() && !s.canBeReplaced()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The copycat materials wanted at a position, or null when no schematic
     * covers it.
     */
    static Map<String, String> copycatWantedAt(Minecraft mc, BlockPos pos) {
        if (mc.level == null) {
            return null;
        }
        Located loc = locate(mc, pos);
        // Air cells still yield a map here, since locate can return an air cover.
        return loc == null
                ? null
                : CopycatMaterials.filledAt(loc.loaded().schematic(), loc.x(), loc.y(), loc.z());
    }

    /** The target Assist can build at [pos], or null. */
    static Target buildableAt(Minecraft mc, BlockPos pos) {
        Located loc = locate(mc, pos);
        if (loc == null || loc.ref().isAir()) {
            return null;
        }
        BlockState world = mc.level.getBlockState(pos);
        BlockState desired = desiredState(loc);
        if (desired.getBlock() instanceof LiquidBlock) {
            // Liquid cells build only with the feature on and only as
            // source blocks; a matching source already in place is done.
            if (!LiquidPlacer.enabled() || !desired.getFluidState().isSource()) {
                return null;
            }
            FluidState fs = world.getFluidState();
            // Only a source of the same fluid held as a liquid block counts as done. A waterlogged
            // block holding a source stays a target.
            if (fs.isSource() && fs.getType().isSame(desired.getFluidState().getType())
                    && world.getBlock() instanceof LiquidBlock) {
                return null;
            }
        }
        // An occupied, non-replaceable world block stays a target only when AssistAdjust can turn
        // it into the wanted state and the cell is not in use.
        if (!world.isAir() && !DiffScanner.placeableInto(world)
                && (InUse.test(pos) || !AssistAdjust.canAdjust(world, desired, pos))) {
            // A matching sign stays a target while Assist still wants to
            // write its text.
            if (world.getBlock() == desired.getBlock() && world.getBlock() instanceof SignBlock
                    && ConfigManager.get().assistWriteSigns) {
                // The position is copied with immutable() because the caller may pass a mutable
                // position that changes later.
                Target t = new Target(loc.loaded(), pos.immutable(), desired, loc.x(), loc.y(), loc.z());
                if (SignFinish.wants(mc, pos, t)) {
                    return t;
                }
            }
            return null;
        }
        return new Target(loc.loaded(), pos.immutable(), desired, loc.x(), loc.y(), loc.z());
    }

}
