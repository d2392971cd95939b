/*
 * Pours buckets so that cells a visible schematic wants as liquid sources actually hold that
 * liquid. place and pourFirst first decide whether a cell may be poured now: it must be contained,
 * it must not be waiting on other cells, and it must not be left for the game to fill. Probe
 * answers LiquidPlan's questions about the world and records a ray-checked aim point on a solid
 * face. A bucket is equipped or refilled, and the use goes out with the view turned only for that
 * call. Each pour sits in POURS until tick checks it a few ticks later, parks missed cells and
 * scoops stray sources back. When no face is in sight, an IceJob or a StepJob carries the pour
 * over later ticks, and busy() holds other work back meanwhile.
 */
package com.brivezo.client.assist;

import com.brivezo.Buildprint;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.net.InventoryClicks;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.compat.SwingCompat;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pours buckets to put liquid where the build wants it. The ray is aimed at the face of a solid
 * block next to the cell, checked with the same clip the game uses, and accepted only when it
 * hits that block and face within reach.
 */
public final class LiquidPlacer {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private LiquidPlacer() {}

    /**
     * One pour waiting to be checked: the cell, the fluid, the tick it went out, and the sources
     * of that fluid within STRAY_RADIUS just before it, so tick can tell new sources from old
     * ones.
     */
    private record Pour(BlockPos cell, net.minecraft.world.level.material.Fluid fluid, int at,
                        java.util.Set<BlockPos> before) {}

    /** How far around a pour to look for sources it may have made elsewhere. */
    private static final int STRAY_RADIUS = 2;
    /** Ticks before a pour is checked. */
    private static final int CHECK_AFTER = 4;
    /** Longest a pour still pending on the server is left unchecked. */
    private static final int CHECK_GIVE_UP = 60;
    /**
     * After the last pour, washableWaits keeps holding back nearby non-solid blocks for this many
     * ticks.
     */
    private static final int SETTLE_TICKS = 60;
    /**
     * The cast ray runs this far past reach, and a hit only counts when it lands this far inside
     * reach. With reach 4.5, for example, rays are 4.8 long and hits are accepted up to 4.2.
     */
    private static final double REACH_MARGIN = 0.3;
    /**
     * Distance of the six shifted eyes in rayHits. A point counts only when all seven rays agree,
     * so points where a slight shift of the eye changes the hit are rejected.
     */
    private static final double EYE_JITTER = 0.06;

    /**
     * Every path into pour first checks usedThisTick, which refuses while this list is non-empty,
     * so the list holds at most one pour at a time.
     */
    private static final List<Pour> POURS = new ArrayList<>();
    /**
     * Cells given up on after a miss or a failed job. place, pourFirst, mayWaterlog, stillToPour,
     * seedFirst and the step checks all skip them until reset.
     */
    private static final java.util.Set<BlockPos> PARKED = new java.util.HashSet<>();
    /**
     * Remembers where empty buckets were filled. watching excludes those spots, refills says per
     * fluid whether refilling is allowed at all, and tick checks the spots through its Look
     * callbacks.
     */
    private static final LiquidPlan.RefillMemory REFILLS = new LiquidPlan.RefillMemory();
    /**
     * Last cell poured or handed to a job. washableWaits uses it to hold back blocks close to a
     * fresh pour.
     */
    private static BlockPos lastPour;
    /**
     * Starts half of Integer.MIN_VALUE in the past, so now minus this value does not overflow and
     * reads as long ago. With now at 100 the difference is 1073741924, far above any threshold.
     */
    private static int lastPourAt = Integer.MIN_VALUE / 2;
    /**
     * Same far-past start as lastPourAt. It throttles the out-of-sight message to once every 600
     * ticks.
     */
    private static int saidUnseenAt = Integer.MIN_VALUE / 2;
    /**
     * Makes the missed message go out only once until reset.
     */
    private static boolean saidMissed;
    /**
     * Not set in this class. Lava is poured only while it is true.
     */
    static boolean freshClick;
    /**
     * At most one ice job runs. While it is set, busy() is true and place answers NOT_YET.
     */
    private static IceJob ice;
    /**
     * At most one step job runs, with the same effect on busy() as ice.
     */
    private static StepJob step;
    /** How many pours missed this session. */
    private static int misses;
    /** How many pours went down this session. */
    private static int pours;

    /**
     * Counts each call to pour, including those made by a step job. reset does not clear it.
     */
    public static int pours() {
        return pours;
    }

    /**
     * Adds the give-ups from FILL_WAIT to the refill memory's own counter. A caller that sees the
     * value change knows one of those happened since it last looked.
     */
    public static int fillEpoch() {
        return fillEpoch + REFILLS.checked();
    }

    /** How many pours missed. */
    public static int misses() {
        return misses;
    }

    /** Cells left for the game to fill, with the tick the wait (re)started. */
    private static final Map<Long, Integer> FILL_WAIT = new java.util.HashMap<>();
    /**
     * Cells whose wait for the game ran past FILL_GIVE_UP. leftToTheGame returns false for them,
     * so place pours them like any other cell.
     */
    private static final java.util.Set<Long> FILL_GAVE_UP = new java.util.HashSet<>();
    /**
     * Ticks a cell may wait for the game to fill it before it is poured.
     */
    private static final int FILL_GIVE_UP = 100;
    /**
     * Increased once for each cell added to FILL_GAVE_UP.
     */
    private static int fillEpoch;

    /** A pool's infill, reused for {@link #INFILL_FOR} ticks. */
    private record Infill(int at, java.util.Set<Long> pour) {}

    /**
     * Infill results keyed by 8-column area, height and fluid. The whole map is dropped once it
     * holds more than 64 entries.
     */
    private static final java.util.Map<Long, Infill> INFILLS = new java.util.HashMap<>();
    /**
     * Ticks a cached infill result stays valid.
     */
    private static final int INFILL_FOR = 40;
    /**
     * Half-width of the infill scan around an area's centre: 25 by 25 columns.
     */
    private static final int INFILL_R = 12;

    /**
     * Minimum ticks between two uses sent by this class.
     */
    private static final int USE_GAP = 4;
    /**
     * Tick of the last use. It uses the same far-past start as lastPourAt.
     */
    private static int lastUseAt = Integer.MIN_VALUE / 2;
    /**
     * Spot of the last refill. Further uses wait while the server has not answered for it.
     */
    private static BlockPos lastRefill;

    /**
     * Reads the config option that turns bucket pouring on.
     */
    static boolean enabled() {
        return ConfigManager.get().assistUseWaterBucket;
    }

    /**
     * Bubble columns count as liquid here. Waterlogged blocks do not, since their block is neither
     * class.
     */
    static boolean isLiquid(BlockState desired) {
        return desired != null
                && (desired.getBlock() instanceof LiquidBlock
                || desired.getBlock() instanceof net.minecraft.world.level.block.BubbleColumnBlock);
    }

    /** The bucket that holds this fluid, or null when there is none. */
    static Item bucketFor(BlockState desired) {
        // Returns null straight away for non-liquid states, before the fluid is looked up.
        if (!isLiquid(desired)) return null;
        Item bucket = desired.getFluidState().getType().getBucket();
        // A fluid with no bucket reports air, which is turned into null here.
        return bucket == null || bucket == Items.AIR ? null : bucket;
    }

    /**
     * Needs both the config option and the server policy to allow it.
     */
    private static boolean angelPlacement() {
        return ConfigManager.get().assistAngelPlacement && PolicyRules.allows(PolicyFeature.ANGEL_PLACEMENT);
    }

    /** Something is in flight that the rest of it is waiting on. */
    static boolean busy() {
        // ice and step are the two multi-tick jobs. While either runs, no new pour or use is
        // started.
        return ice != null || step != null;
    }

    /**
     * Try to place this liquid square. SKIPPED when the option is off, the square is not a
     * source, or lava is asked for without a fresh click.
     */
    static BuildAssist.Outcome place(Minecraft mc, PlaceTargeter.Target t, boolean printer) {
        LocalPlayer player = mc.player;
        Level level = mc.level;
        BlockState desired = t.desired();

        // The printer argument is true for automatic calls. Bar messages below are shown only on a
        // player's own attempt, except the lava ones.
        if (!enabled()) {
            if (!printer) say("buildprint.liquid.off");
            return BuildAssist.Outcome.SKIPPED;
        }
        Fluid fluid = desired.getFluidState().getType();
        // Flowing liquid is never poured. Only source cells are placed.
        if (!desired.getFluidState().isSource()) return BuildAssist.Outcome.SKIPPED;
        Item bucket = bucketFor(desired);
        // NO_ITEM means the fluid has no bucket at all. A bucket that is merely missing from the
        // inventory shows up later as MISSING_ITEM from holdBucket.
        if (bucket == null) return BuildAssist.Outcome.NO_ITEM;

        boolean lava = lava(fluid);
        if (lava) {
            // Lava only on a fresh click, with its bucket already in the main hand.
            if (printer || !freshClick) return BuildAssist.Outcome.SKIPPED;
            // Lava is never swapped into the hand. The player must already hold its bucket.
            if (player.getMainHandItem().getItem() != bucket) {
                say("buildprint.liquid.lava.hold");
                return BuildAssist.Outcome.SKIPPED;
            }
        }

        BlockPos pos = t.pos();
        // Parked cells are never retried until reset.
        if (PARKED.contains(pos)) {
            if (!printer) say("buildprint.liquid.parked");
            return BuildAssist.Outcome.SKIPPED;
        }
        // NOT_YET means try again later: a job is running, this cell's pour is still being
        // checked, a use went out too recently, or the cell is being watched after a refill.
        if (busy() || waitingOn(pos) || usedThisTick(player)) return BuildAssist.Outcome.NOT_YET;
        if (REFILLS.watching(pos.asLong())) return BuildAssist.Outcome.NOT_YET;
        // The cell must be air or flowing liquid of the same fluid. Anything else is NO_SPOT,
        // logged through why.
        if (!pourable(level.getBlockState(pos), fluid)) return why(pos, "something else is in the cell");
        // Refused while the player's bounding box overlaps the cell.
        if (occupied(player, pos)) return why(pos, "the player is in it");

        // The cell is probed as air, like the cell a pour fills.
        Probe probe = new Probe(mc, fluid, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        // LiquidPlan walks outward through probe.out. If the liquid could run off where nothing
        // holds it, the pour is refused.
        if (!LiquidPlan.contained(probe, pos.getX(), pos.getY(), pos.getZ())) {
            if (!printer) say("buildprint.liquid.flood");
            return why(pos, "it would run out");
        }
        if (lava) {
            // LavaProbe tells the plan about flammable blocks, the player, water and wanted lava
            // around the cell.
            LiquidPlan.LavaRefusal why = LiquidPlan.lavaRefusal(new LavaProbe(mc), pos.getX(), pos.getY(), pos.getZ());
            if (why != null) {
                // The message key ends in the refusal's enum name, lower-cased with Locale.ROOT so
                // the key does not depend on the system locale.
                say("buildprint.liquid.lava." + why.name().toLowerCase(java.util.Locale.ROOT));
                return BuildAssist.Outcome.SKIPPED;
            }
        }
        // These three ordering checks apply only to the printer and never to lava. They run in
        // order: the cell below, then the pool's seed, then cells left for the game to fill.
        if (printer && !lava && waterBelowMissing(mc, fluid, pos)) return why(pos, "the water under it goes first");
        if (printer && !lava && seedFirst(mc, probe, fluid, pos)) return why(pos, "the pool's core goes first");
        if (printer && !lava && leftToTheGame(mc, probe, fluid, pos)) return why(pos, "the game fills it from the water around");
        // aim calls back into probe.aimable, which ray-tests each candidate face and stores the
        // point it found. aimPoint only works on the same probe, after this call.
        LiquidPlan.Aim aim = LiquidPlan.aim(probe, pos.getX(), pos.getY(), pos.getZ());
        if (aim == null) {
            // Ice is tried first. start returns null when it does not apply here, and then the
            // step is tried.
            BuildAssist.Outcome viaIce = IceJob.start(mc, t, probe);
            if (viaIce != null) return viaIce;

            // No face to pour against: place a step block to pour against, then break it.
            if ((printer || angelPlacement()) && StepJob.possible(mc, pos)) {
                // A full bucket has to be in hand before the step goes down. holdBucket may spend
                // this call on a refill and then answers NOT_YET.
                BuildAssist.Outcome got = holdBucket(mc, fluid, bucket);
                if (got != null) return got;
                BuildAssist.Outcome viaStep = StepJob.start(mc, pos, fluid, bucket);
                if (viaStep != null) return viaStep;
            }
            // Suggests ice when the fluid is water and the player is not in creative.
            if (!printer) say(IceJob.couldWith(mc, fluid)
                    ? "buildprint.liquid.ice"
                    : "buildprint.liquid.no_face");
            // now is taken from PlayerClock, the same clock as lastPourAt.
            int now = PlayerClock.now(player);
            // The printer tells the player when it has not poured for a while because it can't aim.
            if (printer && now - lastPourAt > 100 && now - saidUnseenAt > 600) {
                saidUnseenAt = now;
                say("buildprint.liquid.out_of_sight");
            }
            // With print logging on, the ray toward each neighbour face is written to the log.
            if (PrintLog.on()) explainAim(mc, pos);
            return why(pos, "no face to pour against in sight");
        }

        // Non-null here, because aim only returns faces for which aimable stored a point.
        Vec3 point = probe.aimPoint(aim);

        // A null answer means the bucket is in hand. NOT_YET (a failed equip or a refill sent) and
        // MISSING_ITEM are passed on unchanged.
        BuildAssist.Outcome got = holdBucket(mc, fluid, bucket);
        if (got != null) return got;

        pour(mc, pos, fluid, point);
        return BuildAssist.Outcome.PLACED;
    }

    /**
     * Pours water into an empty cell that wants a waterlogged block, before the block goes in.
     * Null when that is not wanted or not possible here.
     */
    static BuildAssist.Outcome pourFirst(Minecraft mc, PlaceTargeter.Target t) {
        // Only for desired states whose waterlogged property is true.
        if (!enabled() || !wantsWaterlogged(t.desired())) return null;
        BlockPos pos = t.pos();
        // Only an empty air cell qualifies. A parked cell, or one the player stands in, returns
        // null so the block is placed dry.
        if (!mc.level.getBlockState(pos).isAir() || PARKED.contains(pos) || occupied(mc.player, pos)) return null;
        if (busy() || waitingOn(pos) || usedThisTick(mc.player)) return BuildAssist.Outcome.NOT_YET;
        Probe probe = new Probe(mc, Fluids.WATER, Blocks.AIR.defaultBlockState());
        // If the water would not stay in, the answer is null and the block goes in without it.
        if (!LiquidPlan.contained(probe, pos.getX(), pos.getY(), pos.getZ())) return null;
        LiquidPlan.Aim aim = LiquidPlan.aim(probe, pos.getX(), pos.getY(), pos.getZ());
        if (aim == null) return null;
        // Needs a water bucket, or an empty bucket together with an endless spot in reach.
        if (!BlockAdjuster.canGetItem(mc.player, Items.WATER_BUCKET) && !canRefill(mc, Fluids.WATER)) return null;
        Vec3 point = probe.aimPoint(aim);
        BuildAssist.Outcome got = holdBucket(mc, Fluids.WATER, Items.WATER_BUCKET);
        // A missing bucket becomes null, so the caller carries on as if no pour were wanted. A
        // pending refill or equip stays NOT_YET.
        if (got != null) return got == BuildAssist.Outcome.MISSING_ITEM ? null : got;
        pour(mc, pos, Fluids.WATER, point);
        return BuildAssist.Outcome.PLACED;
    }

    /**
     * Here the probe's start state is the desired block itself, so passes uses that block's
     * collision shape for faces leaving the cell. The result says whether its water would stay
     * contained.
     */
    static boolean mayWaterlog(Minecraft mc, BlockPos pos, BlockState desired) {
        if (PARKED.contains(pos)) return false;
        Probe probe = new Probe(mc, Fluids.WATER, desired);
        return LiquidPlan.contained(probe, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * A non-solid block beside wanted liquid waits until that liquid is in, and for a while
     * after a pour close by.
     */
    static boolean washableWaits(Minecraft mc, PlaceTargeter.Target t) {
        if (!enabled()) return false;
        BlockState d = t.desired();
        Level level = mc.level;
        BlockPos pos = t.pos();
        // Air, solid blocks, liquids and blocks that can hold liquid never wait.
        if (d.isAir() || firm(level, pos, d) || isLiquid(d) || d.getBlock() instanceof LiquidBlockContainer) return false;
        boolean nearWater = false;
        // For each side that wants fluid, the block waits while that side lacks the fluid, or
        // holds it flowing where a source is wanted.
        for (Direction side : Direction.values()) {
            BlockPos n = pos.relative(side);
            BlockState want = desiredAny(mc, n);
            if (want == null || want.getFluidState().isEmpty()) continue;
            nearWater = true;
            FluidState have = level.getBlockState(n).getFluidState();
            if (have.isEmpty() || !have.getType().isSame(want.getFluidState().getType())) return true;
            if (want.getFluidState().isSource() && !have.isSource()) return true;
        }
        // Once every wanted side is filled, the block still waits SETTLE_TICKS after a pour within
        // 16 Manhattan blocks. For example, a pour at 0,64,0 holds back a block at 3,64,5, which
        // is 8 away.
        return nearWater && lastPour != null && PlayerClock.now(mc.player) - lastPourAt < SETTLE_TICKS
                && lastPour.distManhattan(pos) <= 16;
    }

    /** A block waits while liquid still has to be poured in the cells under it. */
    static boolean coverWaits(Minecraft mc, PlaceTargeter.Target t) {
        if (!enabled()) return false;
        BlockState d = t.desired();
        if (d.isAir() || isLiquid(d)) return false;
        // Looks at the 3 by 3 cells in the layer just below the block.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (stillToPour(mc, q.set(t.pos().getX() + dx, t.pos().getY() - 1, t.pos().getZ() + dz).immutable())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean stillToPour(Minecraft mc, BlockPos cell) {
        BlockState want = desiredAny(mc, cell);
        // Only wanted source liquid counts. Flowing cells are left to the game.
        if (want == null || !isLiquid(want) || !want.getFluidState().isSource()) return false;
        Fluid fluid = want.getFluidState().getType();
        Item bucket = bucketFor(want);
        // Lava and parked cells never hold a block back.
        if (bucket == null || lava(fluid) || PARKED.contains(cell)) return false;
        BlockState there = mc.level.getBlockState(cell);
        // A cell that already holds a source of that fluid is done.
        if (there.getFluidState().isSource() && there.getFluidState().getType().isSame(fluid)) return false;
        if (!pourable(there, fluid)) return false;
        // Only the inventory is checked. An empty bucket counts without looking for a spot to
        // refill it from.
        return BlockAdjuster.canGetItem(mc.player, bucket) || BlockAdjuster.canGetItem(mc.player, Items.BUCKET);
    }

    private static boolean waterBelowMissing(Minecraft mc, Fluid fluid, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState want = desiredAny(mc, below);
        // Only when the cell below wants a source of the same fluid.
        if (want == null || !isLiquid(want) || !want.getFluidState().isSource()
                || !want.getFluidState().getType().isSame(fluid)) return false;
        FluidState have = mc.level.getBlockState(below).getFluidState();
        // A parked cell below does not hold this one back, because it will never be poured.
        return (!have.isSource() || !have.getType().isSame(fluid)) && !PARKED.contains(below);
    }

    /** Puts the full bucket in hand, refilling an empty one if it can. Null once it is held. */
    private static BuildAssist.Outcome holdBucket(Minecraft mc, Fluid fluid, Item bucket) {
        LocalPlayer player = mc.player;
        // With a full bucket available, equipping it is all that remains. A failed equip is
        // retried on a later call as NOT_YET.
        if (BlockAdjuster.canGetItem(player, bucket)) {
            if (PlaceExecutor.equip(mc, player, bucket)) return null;
            return BuildAssist.Outcome.NOT_YET;
        }
        // A refill sends a use this call. The full bucket is equipped on a later call.
        if (refill(mc, fluid)) return BuildAssist.Outcome.NOT_YET;
        // An empty bucket with a pour still being checked is worth waiting for.
        if (!POURS.isEmpty() && BlockAdjuster.canGetItem(player, Items.BUCKET) && !player.isCreative()) {
            return BuildAssist.Outcome.NOT_YET;
        }
        // lastMissing is set to air before MISSING_ITEM goes out.
        BuildAssist.lastMissing = net.minecraft.world.level.block.Blocks.AIR;
        return BuildAssist.Outcome.MISSING_ITEM;
    }

    private static void pour(Minecraft mc, BlockPos cell, Fluid fluid, Vec3 point) {
        LocalPlayer player = mc.player;
        pours++;
        // The snapshot is taken before the use, so strays can later tell which sources this pour
        // made.
        java.util.Set<BlockPos> before = sourcesAround(mc.level, cell, fluid);
        if (PrintLog.on()) com.brivezo.Buildprint.LOGGER.info(
                "[print] pour {} @{} aimed {} from {} holding {} in slot {}",
                id(fluid), cell.toShortString(), point, player.getEyePosition(), player.getMainHandItem(),
                player.getInventory().getSelectedSlot());
        // use turns the view to the point, clicks, and restores the view.
        use(mc, point);
        int now = PlayerClock.now(player);
        // The cell is copied with immutable, since callers may pass a mutable position.
        POURS.add(new Pour(cell.immutable(), fluid, now, before));
        lastPour = cell.immutable();
        lastPourAt = now;
        AssistSync.schedule(mc, cell);
    }

    /**
     * True when no use may go out now: within {@link #USE_GAP} ticks of the last one, while a
     * pour is still being checked, when the use limit is full, or while the last refill is
     * still pending.
     */
    private static boolean usedThisTick(LocalPlayer player) {
        if (PlayerClock.now(player) - lastUseAt < USE_GAP || !POURS.isEmpty()) return true;
        if (!com.brivezo.client.net.UseLimit.room(1)) return true;
        // Until the server answers for the spot last scooped from, no new use goes out.
        return lastRefill != null && PendingBlocks.isPending(player.level(), lastRefill);
    }

    /** Aim at the point, use the held item, then put the aim back. */
    private static void use(Minecraft mc, Vec3 point) {
        LocalPlayer player = mc.player;
        // Set before the click, so the USE_GAP wait starts from this use.
        lastUseAt = PlayerClock.now(player);
        float[] look = lookAt(player.getEyePosition(), point);
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        // useItem casts from the player's rotation, so the rotation is set to look at the point
        // for the duration of the call.
        player.setYRot(look[0]);
        player.setXRot(look[1]);
        // The real view is put back in finally, so it is restored even if the use throws.
        try {
            SwingCompat.afterClick(player, InteractionHand.MAIN_HAND,
                    mc.gameMode.useItem(player, InteractionHand.MAIN_HAND));
        } finally {
            player.setYRot(yaw);
            player.setXRot(pitch);
            ServerLookSync.arm(mc);
        }
    }

    private static boolean canRefill(Minecraft mc, Fluid fluid) {
        // Needs an empty bucket and a spot to fill it from.
        return BlockAdjuster.canGetItem(mc.player, Items.BUCKET) && refillSpot(mc, fluid) != null;
    }

    /** Fills an empty bucket from an endless source in reach. Never in creative. */
    private static boolean refill(Minecraft mc, Fluid fluid) {
        LocalPlayer player = mc.player;
        // Creative players are never refilled. The call also does nothing without an empty bucket.
        if (player.isCreative() || !BlockAdjuster.canGetItem(player, Items.BUCKET)) return false;
        Spot spot = refillSpot(mc, fluid);
        if (spot == null) return false;
        // If the empty bucket cannot be equipped, no use goes out and false is returned.
        if (!PlaceExecutor.equip(mc, player, Items.BUCKET)) return false;
        use(mc, spot.point());
        // usedThisTick waits on this spot until the server has answered for it.
        lastRefill = spot.pos();
        // Records the fluid id, spot and tick. tick later checks through REFILLS.check whether the
        // spot filled again.
        REFILLS.took(id(fluid), spot.pos().asLong(), PlayerClock.now(player));
        AssistSync.schedule(mc, spot.pos());
        if (PrintLog.on()) com.brivezo.Buildprint.LOGGER.info("[print] refill from @{}", spot.pos().toShortString());
        return true;
    }

    private record Spot(BlockPos pos, Vec3 point) {}

    /** The nearest endless source to draw from, and where to click it, or null when there is none within reach. */
    private static Spot refillSpot(Minecraft mc, Fluid fluid) {
        // The refill memory can forbid refilling this fluid. Its default comes from
        // refillsByDefault.
        if (!REFILLS.refills(id(fluid), refillsByDefault(mc, fluid))) return null;
        LocalPlayer player = mc.player;
        Level level = mc.level;
        Probe probe = new Probe(mc, fluid, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        double reach = reach(player);
        // Scans a cube around the eye. With reach 4.5, r is 5 and the cube holds 11 by 11 by 11 =
        // 1331 cells.
        int r = (int) Math.ceil(reach);
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        Spot best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(eye.offset(-r, -r, -r), eye.offset(r, r, r))) {
            FluidState fs = level.getBlockState(p).getFluidState();
            if (!fs.isSource() || !fs.getType().isSame(fluid)) continue;
            // The distance is measured to the cell centre. Cells no nearer than the current best,
            // or beyond reach, are dropped before the costlier checks.
            double d = player.getEyePosition().distanceToSqr(Vec3.atCenterOf(p));
            if (d >= bestD || d > reach * reach) continue;
            if (REFILLS.watching(p.asLong())) continue;
            if (PendingBlocks.isPending(level, p)) continue;
            // LiquidPlan decides whether the spot refills itself when taken, asked through the
            // probe.
            if (!LiquidPlan.endless(probe, p.getX(), p.getY(), p.getZ())) continue;
            // A spot counts only when a real ray can reach the source.
            Vec3 point = scoopPoint(mc, p);
            if (point == null) continue;
            best = new Spot(p.immutable(), point);
            bestD = d;
        }
        return best;
    }

    /**
     * Whether this liquid makes new sources on its own. Water does, lava doesn't; for other
     * fluids the integrated server is asked, and without one the answer is no.
     */
    private static boolean refillsByDefault(Minecraft mc, Fluid fluid) {
        if (fluid.isSame(Fluids.WATER)) return true;
        if (fluid.isSame(Fluids.LAVA)) return false;
        // canConvertToSource isn't public, so it is read by reflection.
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null && fluid instanceof net.minecraft.world.level.material.FlowingFluid) {
            try {
                java.lang.reflect.Method m = net.minecraft.world.level.material.FlowingFluid.class
                        .getDeclaredMethod("canConvertToSource", ServerLevel.class);
                m.setAccessible(true);
                ServerLevel sl = server.getLevel(mc.level.dimension());
                // With no server level for this dimension the answer is false.
                return sl != null && (Boolean) m.invoke(fluid, sl);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // Any reflective or runtime failure is taken as no.
                return false;
            }
        }
        return false;
    }

    /** A point on a source the real ray reaches, or null. The clip only stops at sources. */
    private static Vec3 scoopPoint(Minecraft mc, BlockPos spot) {
        LocalPlayer player = mc.player;
        // Near the top of the source first, then its centre.
        Vec3 eye = player.getEyePosition();
        for (Vec3 p : new Vec3[] {
                new Vec3(spot.getX() + 0.5, spot.getY() + 0.8, spot.getZ() + 0.5),
                Vec3.atCenterOf(spot)}) {
            // SOURCE_ONLY makes the clip stop at source liquid, so rays pass through flowing
            // liquid on the way to the spot.
            if (rayHits(mc, eye, p, spot, null, ClipContext.Fluid.SOURCE_ONLY)) return p;
        }
        return null;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        // Without a player, level or game mode, pending pours and jobs are dropped unchecked.
        // Parked cells and waits survive until reset.
        if (player == null || mc.level == null || mc.gameMode == null) {
            POURS.clear();
            ice = null;
            step = null;
            return;
        }
        int now = PlayerClock.now(player);

        // A job whose tick returns false has ended, either done or failed.
        if (ice != null && !ice.tick(mc, now)) ice = null;
        if (step != null && !step.tick(mc, now)) step = null;

        Iterator<Pour> it = POURS.iterator();
        while (it.hasNext()) {
            Pour p = it.next();
            // A pour is checked no sooner than CHECK_AFTER ticks after it went out.
            if (now - p.at() < CHECK_AFTER) continue;
            // A pour the server hasn't answered yet gets some more time.
            if (PendingBlocks.isPending(mc.level, p.cell())
                    && now - p.at() < CHECK_GIVE_UP) continue;
            // Removed before the check, so each pour is judged once.
            it.remove();

            BlockState want = desiredAny(mc, p.cell());
            // A cell whose build no longer wants any fluid is dropped without a verdict.
            if (want == null || want.getFluidState().isEmpty()) continue;
            FluidState fs = mc.level.getBlockState(p.cell()).getFluidState();

            // A pour that left no source in its cell, or new sources nearby that nothing wants, missed.
            boolean landed = fs.getType().isSame(p.fluid()) && (fs.isSource() || wantsWaterlogged(want));
            List<BlockPos> strays = strays(mc, p);
            if (landed && strays.isEmpty()) continue;

            // Strays are scooped straight away. scoop sends its use without the usedThisTick gate.
            for (BlockPos s : strays) scoop(mc, s);
            // The missed cell is parked, so place will not try it again until reset.
            PARKED.add(p.cell());
            misses++;
            com.brivezo.Buildprint.LOGGER.warn(
                    "BuildPrint poured {} for {} but it {}; leaving that spot (the cell holds {})",
                    id(p.fluid()), p.cell().toShortString(),
                    strays.isEmpty() ? "didn't land" : "landed at " + strays,
                    mc.level.getBlockState(p.cell()));
            if (!saidMissed) {
                saidMissed = true;
                com.brivezo.client.BuildprintClient.VOICE
                        .warn("buildprint.liquid.missed").send();
            }
        }

        // Cells that filled by themselves stop waiting; those that didn't in time get poured.
        Iterator<Map.Entry<Long, Integer>> fillIt = FILL_WAIT.entrySet().iterator();
        while (fillIt.hasNext()) {
            Map.Entry<Long, Integer> e = fillIt.next();
            BlockPos at = BlockPos.of(e.getKey());
            // A source of any fluid in the cell ends its wait.
            if (mc.level.getBlockState(at).getFluidState().isSource()) {
                fillIt.remove();
                continue;
            }
            // With FILL_GIVE_UP at 100, a wait last restarted at tick 200 gives up at tick 301 if
            // no source has appeared. The cell is then poured.
            if (now - e.getValue() > FILL_GIVE_UP) {
                fillIt.remove();
                FILL_GAVE_UP.add(e.getKey());
                fillEpoch++;
                if (PrintLog.on()) com.brivezo.Buildprint.LOGGER
                        .info("[print] liquid @{}: didn't fill by itself, pouring it", at.toShortString());
            }
        }

        // check returns a string naming a refill that did not fill again, or null. The string is
        // logged and the player is told.
        String noRefill = REFILLS.check(now, new LiquidPlan.RefillMemory.Look() {
            @Override public boolean source(String liquid, long pos) {
                FluidState fs = mc.level.getBlockState(BlockPos.of(pos)).getFluidState();
                // Fluids are compared by their registry id string, the form the refill memory
                // stores.
                return fs.isSource() && id(fs.getType()).equals(liquid);
            }

            /* At least two sources beside the spot, and a full block or a source under it. */
            @Override public boolean fair(String liquid, long pos) {
                BlockPos p = BlockPos.of(pos);
                int beside = 0;
                for (Direction d : new Direction[] {
                        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
                    FluidState fs = mc.level.getBlockState(p.relative(d)).getFluidState();
                    if (fs.isSource() && id(fs.getType()).equals(liquid)) beside++;
                }
                BlockState below = mc.level.getBlockState(p.below());
                FluidState bf = below.getFluidState();
                // Full means a full collision shape under the spot, or a source of the same liquid
                // there.
                boolean held = net.minecraft.world.level.block.Block.isShapeFullBlock(
                        below.getCollisionShape(mc.level, p.below()))
                        || bf.isSource() && id(bf.getType()).equals(liquid);
                // Both conditions must hold: at least two same-liquid sources on the four
                // horizontal sides, and support below.
                return beside >= 2 && held;
            }
        });
        if (noRefill != null) {
            com.brivezo.Buildprint.LOGGER.info(
                    "BuildPrint took {} from an endless spot and it didn't fill again; "
                            + "not refilling from it here", noRefill);
            com.brivezo.client.BuildprintClient.VOICE
                    .info("buildprint.liquid.no_refill").send();
        }
    }

    /** New sources around a pour in cells that don't want that fluid. */
    private static List<BlockPos> strays(Minecraft mc, Pour p) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos q : sourcesAround(mc.level, p.cell(), p.fluid())) {
            // Sources that were already there before the pour are not strays.
            if (p.before().contains(q)) continue;
            BlockState want = desiredAny(mc, q);
            // A cell counts as wanted when its desired state carries the same fluid, which
            // includes waterlogged blocks.
            boolean wanted = want != null && want.getFluidState().getType().isSame(p.fluid());
            if (!wanted) out.add(q);
        }
        return out;
    }

    /** Takes one source back with an empty bucket, when a use may go out now. */
    static boolean takeWithBucket(Minecraft mc, BlockPos s) {
        // Unlike scoop, this respects busy and usedThisTick and returns false when it cannot go
        // now.
        if (mc.player == null || busy() || usedThisTick(mc.player)) return false;
        Vec3 point = scoopPoint(mc, s);
        // Returns false without a reachable point on the source or without an equipped empty
        // bucket.
        if (point == null || !PlaceExecutor.equip(mc, mc.player, Items.BUCKET)) return false;
        use(mc, point);
        AssistSync.schedule(mc, s);
        return true;
    }

    /** Takes back a stray source a pour made. */
    private static void scoop(Minecraft mc, BlockPos s) {
        // Only warns when it cannot reach the source or equip an empty bucket. The miss is still
        // recorded by tick.
        Vec3 point = scoopPoint(mc, s);
        if (point == null || !PlaceExecutor.equip(mc, mc.player, Items.BUCKET)) {
            com.brivezo.Buildprint.LOGGER.warn("BuildPrint couldn't take back the stray liquid at {}", s.toShortString());
            return;
        }
        use(mc, point);
        AssistSync.schedule(mc, s);
    }

    private static java.util.Set<BlockPos> sourcesAround(Level level, BlockPos cell, Fluid fluid) {
        java.util.Set<BlockPos> out = new java.util.HashSet<>();
        // With STRAY_RADIUS 2 this scans 5 by 5 by 5 = 125 cells around the pour.
        for (BlockPos q : BlockPos.betweenClosed(
                cell.offset(-STRAY_RADIUS, -STRAY_RADIUS, -STRAY_RADIUS),
                cell.offset(STRAY_RADIUS, STRAY_RADIUS, STRAY_RADIUS))) {
            FluidState fs = level.getBlockState(q).getFluidState();
            if (!(fs.isSource() && fs.getType().isSame(fluid))) continue;
            // Waterlogged blocks hold their own water and are not counted.
            if (level.getBlockState(q).getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) {
                out.add(q.immutable());
            }
        }
        return out;
    }

    /**
     * True while a pour into this cell is still waiting in POURS.
     */
    private static boolean waitingOn(BlockPos pos) {
        for (Pour p : POURS) {
            if (p.cell().equals(pos)) return true;
        }
        return false;
    }

    /**
     * Counters, lastPourAt, lastUseAt and lastRefill are kept. Only queues, parked cells, waits,
     * caches and jobs are cleared.
     */
    public static void reset() {
        POURS.clear();
        PARKED.clear();
        REFILLS.clear();
        FILL_WAIT.clear();
        FILL_GAVE_UP.clear();
        INFILLS.clear();
        lastPour = null;
        saidMissed = false;
        ice = null;
        step = null;
    }

    /** The world as the liquid plan sees it for one fluid, read from the level at the time it is asked. */
    private static final class Probe implements LiquidPlan.World {
        /**
         * Each probe is built for one question and one fluid. Its points map fills as aimable is
         * called.
         */
        private final Minecraft mc;
        private final Level level;
        private final Fluid fluid;
        /** The state the start cell is taken to hold. */
        private final net.minecraft.world.level.block.state.BlockState startState;
        /** Aim points found by {@link #aimable}, keyed by block and face. */
        private final Map<Long, Vec3> points = new java.util.HashMap<>();

        Probe(Minecraft mc, Fluid fluid, net.minecraft.world.level.block.state.BlockState startState) {
            this.mc = mc;
            this.level = mc.level;
            this.fluid = fluid;
            this.startState = startState;
        }

        @Override
        public LiquidPlan.Around out(int x, int y, int z, LiquidPlan.Side side, boolean start) {
            BlockPos c = new BlockPos(x, y, z);
            BlockPos n = c.offset(side.dx, side.dy, side.dz);
            // The build's wish for the same fluid comes first, so a planned neighbour counts as
            // part of the pool even while it is still air.
            if (wants(desiredAny(mc, n))) return LiquidPlan.Around.BUILD;
            // A neighbour the server has not answered for yet counts as open.
            if (PendingBlocks.isPending(level, n)) return LiquidPlan.Around.OPEN;
            BlockState there = level.getBlockState(n);
            if (!there.getFluidState().isEmpty() && there.getFluidState().getType().isSame(fluid)) {
                // Liquid already of this fluid is WET, whether it is a source or flowing.
                return LiquidPlan.Around.WET;
            }
            // For the start cell the assumed startState is used instead of what the world holds.
            // This way mayWaterlog tests its desired block's shape.
            BlockState from = start ? startState : level.getBlockState(c);
            // When the shared face blocks flow between the two shapes, the neighbour holds.
            if (!passes(from, c, there, n, dir(side))) return LiquidPlan.Around.HOLDS;
            if (there.isAir()) return LiquidPlan.Around.OPEN;
            // Blocks that can take liquid in count as holding.
            if (there.getBlock() instanceof LiquidBlockContainer) return LiquidPlan.Around.HOLDS;
            return firm(level, n, there) ? LiquidPlan.Around.HOLDS : LiquidPlan.Around.OPEN;
        }

        /** The build wants a full solid block here. */
        boolean buildWantsFirm(int x, int y, int z) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState want = desiredAny(mc, p);
            return want != null && !want.isAir() && want.getFluidState().isEmpty()
                    && want.isCollisionShapeFullBlock(level, p);
        }

        @Override
        public boolean wantsSource(int x, int y, int z) {
            BlockState want = desiredAny(mc, new BlockPos(x, y, z));
            // True unless the build wants flowing liquid here. Cells wanting nothing, or a
            // non-liquid state, also count as wanting a source.
            return want == null || !isLiquid(want) || want.getFluidState().isSource();
        }

        private boolean wants(BlockState want) {
            if (want == null) return false;
            FluidState fs = want.getFluidState();
            return !fs.isEmpty() && fs.getType().isSame(fluid);
        }

        @Override
        public boolean aimable(int x, int y, int z, LiquidPlan.Side face) {
            BlockPos n = new BlockPos(x, y, z);
            BlockState s = level.getBlockState(n);
            // Only blocks that are neither air nor liquid, with a settled server state, can be
            // aimed at.
            if (!(s.isAir() || s.getBlock() instanceof LiquidBlock) && !PendingBlocks.isPending(level, n)) {
                // Water is never aimed at a block that can take liquid.
                if (fluid.isSame(Fluids.WATER) && s.getBlock() instanceof LiquidBlockContainer) return false;
                // The block must be firm and have an outline to hit.
                if (!firm(level, n, s) || s.getShape(level, n).isEmpty()) return false;
                Vec3 p = facePoint(mc, n, dir(face));
                if (p == null) return false;
                // The key is multiplied by 7 and the face ordinal (0 to 5) added, so each block
                // and face pair gets its own entry. Key 10 with ordinal 3, for example, gives 73.
                points.put(LiquidPlan.key(x, y, z) * 7L + face.ordinal(), p);
                return true;
            }
            return false;
        }

        Vec3 aimPoint(LiquidPlan.Aim aim) {
            // Returns null for an aim that this probe's aimable did not record.
            return points.get(LiquidPlan.key(aim.x(), aim.y(), aim.z()) * 7L + aim.face().ordinal());
        }

        @Override
        public boolean source(int x, int y, int z) {
            FluidState fs = level.getBlockState(new BlockPos(x, y, z)).getFluidState();
            return fs.isSource() && fs.getType().isSame(fluid);
        }

        @Override
        public boolean restsOn(int x, int y, int z) {
            BlockState s = level.getBlockState(new BlockPos(x, y, z));
            // A cell counts as resting on something when it has a full collision shape or holds a
            // source of this fluid.
            return net.minecraft.world.level.block.Block.isShapeFullBlock(
                    s.getCollisionShape(level, new BlockPos(x, y, z)))
                    || s.getFluidState().isSource() && s.getFluidState().getType().isSame(fluid);
        }
    }

    /** What lava would touch: flammable blocks, the player, water, and wanted lava. */
    private static final class LavaProbe implements LiquidPlan.LavaWorld {
        private final Minecraft mc;
        private final AABB body;

        LavaProbe(Minecraft mc) {
            this.mc = mc;
            // The player's box is taken once, when the probe is made.
            this.body = mc.player.getBoundingBox();
        }

        @Override
        public boolean flammable(int x, int y, int z) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState want = desiredAny(mc, p);
            return mc.level.getBlockState(p).ignitedByLava()
                    || want != null && want.ignitedByLava();
        }

        @Override
        public boolean player(int x, int y, int z) {
            // The cell's unit cube is tested against that box.
            return body.intersects(new AABB(x, y, z, x + 1, y + 1, z + 1));
        }

        @Override
        public boolean water(int x, int y, int z) {
            BlockPos p = new BlockPos(x, y, z);
            // Water in the world, or water the build wants.
            if (mc.level.getBlockState(p).getFluidState().is(FluidTags.WATER)) return true;
            BlockState want = desiredAny(mc, p);
            return want != null && want.getFluidState().is(FluidTags.WATER);
        }

        @Override
        public boolean lava(int x, int y, int z) {
            BlockState want = desiredAny(mc, new BlockPos(x, y, z));
            // Only the build's wish counts here, not lava already in the world.
            return want != null && want.getFluidState().is(FluidTags.LAVA);
        }
    }

    /** Whether liquid can pass from one cell to the next across their shared face. */
    private static boolean passes(net.minecraft.world.level.block.state.BlockState from, BlockPos fromPos,
                                  net.minecraft.world.level.block.state.BlockState to, BlockPos toPos,
                                  net.minecraft.core.Direction dir) {
        // The shapes are read from the client level, whatever level the caller holds.
        Level level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.world.phys.shapes.VoxelShape target = to.getCollisionShape(level, toPos);
        // A full collision block on either side stops flow across the face.
        if (net.minecraft.world.level.block.Block.isShapeFullBlock(target)) return false;
        net.minecraft.world.phys.shapes.VoxelShape source = from.getCollisionShape(level, fromPos);
        if (net.minecraft.world.level.block.Block.isShapeFullBlock(source)) return false;
        // Two empty shapes always let liquid pass.
        if (source.isEmpty() && target.isEmpty()) return true;
        // Otherwise the two faces together must fully cover the side to stop flow. An air cell
        // beside a bottom slab, whose side covers only the lower half, still lets liquid through.
        return !net.minecraft.world.phys.shapes.Shapes.mergedFaceOccludes(source, target, dir);
    }

    /**
     * A point on {@code face} of {@code block} that the real ray lands on, or null. The centre
     * of the face is tried first, then points further out across it.
     */
    private static Vec3 facePoint(Minecraft mc, BlockPos block, net.minecraft.core.Direction face) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 c = Vec3.atCenterOf(block);
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // The point sits 0.499 out from the centre, just inside the block's own face.
        Vec3 onFace = c.add(normal.scale(0.499));
        // u and v span the face: y and z on X faces, x and y on Z faces, x and z on Y faces.
        Vec3 u = face.getAxis() == Direction.Axis.X ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 v = face.getAxis() == Direction.Axis.Z ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
        if (face.getAxis() == Direction.Axis.Y) v = new Vec3(0, 0, 1);
        // Thirteen tries: the centre, eight points 0.25 out, and four points 0.4 out along the
        // axes.
        double[][] offsets = {
                {0, 0}, {0.25, 0}, {-0.25, 0}, {0, 0.25}, {0, -0.25},
                {0.25, 0.25}, {-0.25, 0.25}, {0.25, -0.25}, {-0.25, -0.25},
                {0, 0.4}, {0, -0.4}, {0.4, 0}, {-0.4, 0}};
        for (double[] o : offsets) {
            Vec3 p = onFace.add(u.scale(o[0])).add(v.scale(o[1]));
            // Skip points on a face turned away from the eye.
            if (p.subtract(eye).dot(normal) >= 0) continue;
            // NONE lets the clip pass through liquid, so water in front of the face does not stop
            // the ray.
            if (rayHits(mc, eye, p, block, face, ClipContext.Fluid.NONE)) return p;
        }
        return null;
    }

    /**
     * Whether the ray toward {@code point}, cast from the eye and from six eyes shifted by
     * {@link #EYE_JITTER}, hits {@code block} (on {@code face}, unless null) within reach less
     * {@link #REACH_MARGIN}.
     */
    private static boolean rayHits(Minecraft mc, Vec3 eye, Vec3 point, BlockPos block,
                                   net.minecraft.core.Direction face, ClipContext.Fluid fluids) {
        // The ray follows the direction rebuilt from float yaw and pitch, the same conversion a
        // turned view goes through. The test therefore matches what the sent rotation will hit,
        // not the exact line to the point.
        float[] look = lookAt(eye, point);
        Vec3 view = viewVector(look[0], look[1]);
        double reach = reach(mc.player);
        double jitter = EYE_JITTER;
        java.util.ArrayList<Vec3> eyes = new java.util.ArrayList<>(List.of(eye,
                eye.add(jitter, 0, 0), eye.add(-jitter, 0, 0),
                eye.add(0, jitter, 0), eye.add(0, -jitter, 0),
                eye.add(0, 0, jitter), eye.add(0, 0, -jitter)));
        for (Vec3 from : eyes) {
            // OUTLINE clips against block outline shapes.
            BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(from,
                    from.add(view.scale(reach + REACH_MARGIN)), net.minecraft.world.level.ClipContext.Block.OUTLINE,
                    fluids, mc.player));
            // Any single ray that misses, hits another block or face, or lands too far away
            // rejects the point.
            if (hit.getType() != HitResult.Type.BLOCK) return false;
            if (!hit.getBlockPos().equals(block)) return false;
            if (face != null && hit.getDirection() != face) return false;
            // With reach 4.5, for example, a hit at 4.3 is rejected because the limit is 4.2.
            if (hit.getLocation().distanceTo(from) > reach - REACH_MARGIN) return false;
        }
        return true;
    }

    /** Yaw and pitch that look from {@code eye} at {@code point}. */
    private static float[] lookAt(Vec3 eye, Vec3 point) {
        Vec3 d = point.subtract(eye);
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        // Yaw 0 looks toward positive z. A point due east, with dx 1 and dz 0, gives -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Pitch is negative when the point is above the eye.
        float pitch = (float) Math.toDegrees(-Math.atan2(d.y, horiz));
        return new float[] {Mth.wrapDegrees(yaw), pitch};
    }

    /** The unit vector the camera looks along. */
    private static Vec3 viewVector(float yaw, float pitch) {
        float pitchRad = pitch * Mth.DEG_TO_RAD;
        // Inverse of lookAt. Yaw -90 with pitch 0 gives the vector 1, 0, 0, due east.
        float negYawRad = -yaw * Mth.DEG_TO_RAD;
        float cosYaw = Mth.cos(negYawRad);
        float sinYaw = Mth.sin(negYawRad);
        float cosPitch = Mth.cos(pitchRad);
        float sinPitch = Mth.sin(pitchRad);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    private static double reach(LocalPlayer player) {
        // Block reach is taken from the integration bridge.
        return TweakerooBridge.blockReach(player);
    }

    /** Air, or flowing liquid of the same fluid. */
    private static boolean pourable(BlockState here, Fluid fluid) {
        if (here.isAir()) return true;
        FluidState fs = here.getFluidState();
        // Flowing liquid of the same fluid may be poured over. Sources and other fluids may not.
        return here.getBlock() instanceof LiquidBlock
                && fs.getType().isSame(fluid)
                && !fs.isSource();
    }

    /** Not replaceable and with a collision shape. */
    private static boolean firm(Level level, BlockPos pos, BlockState s) {
        // Replaceable blocks, such as plants the liquid would wash over, are not firm.
        return !s.canBeReplaced() && !s.getCollisionShape(level, pos).isEmpty();
    }

    private static boolean lava(Fluid fluid) {
        // The lava tag also catches flowing lava and other fluids tagged as lava.
        return fluid.isSame(Fluids.LAVA) || fluid.defaultFluidState().is(FluidTags.LAVA);
    }

    private static boolean occupied(LocalPlayer player, BlockPos pos) {
        // Compares the cell's unit box with the player's bounding box.
        return player.getBoundingBox().intersects(new AABB(pos));
    }

    /** The desired state has the waterlogged property set. */
    static boolean wantsWaterlogged(BlockState desired) {
        // True only for states that have the property and have it set.
        return desired != null && desired.hasProperty(BlockStateProperties.WATERLOGGED)
                && desired.getValue(BlockStateProperties.WATERLOGGED);
    }

    private static net.minecraft.core.Direction dir(LiquidPlan.Side s) {
        // One-to-one mapping from the plan's sides to the game's directions.
        return switch (s) {
            case DOWN -> net.minecraft.core.Direction.DOWN;
            case UP -> net.minecraft.core.Direction.UP;
            case NORTH -> net.minecraft.core.Direction.NORTH;
            case SOUTH -> net.minecraft.core.Direction.SOUTH;
            case WEST -> net.minecraft.core.Direction.WEST;
            case EAST -> net.minecraft.core.Direction.EAST;
        };
    }

    private static String id(Fluid f) {
        // The fluid's registry key as text, such as minecraft:water.
        return net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(f).toString();
    }

    /** Logs, for each face the cell could be poured against, what the ray toward it hits. */
    private static void explainAim(Minecraft mc, BlockPos cell) {
        Vec3 eye = mc.player.getEyePosition();
        // Walks the neighbours in the plan's AIM_ORDER. face is each neighbour's side toward the
        // cell.
        for (LiquidPlan.Side toward : LiquidPlan.AIM_ORDER) {
            BlockPos n = cell.offset(toward.dx, toward.dy, toward.dz);
            Direction face = dir(toward.opposite());
            Vec3 p = Vec3.atCenterOf(n).add(new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()).scale(0.499));
            float[] look = lookAt(eye, p);
            Vec3 view = viewVector(look[0], look[1]);
            // Only the centre ray, with no shifted eyes, cast 0.3 past reach. These lines are for
            // the log only.
            BlockHitResult hit = mc.level.clip(new ClipContext(eye, eye.add(view.scale(reach(mc.player) + 0.3)),
                    net.minecraft.world.level.ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE, mc.player));
            com.brivezo.Buildprint.LOGGER.info(
                    "[print]   {} {} face {}: ray hits {} {} at {} (reach {})",
                    toward, mc.level.getBlockState(n).getBlock(), face,
                    hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos().toShortString() : "nothing",
                    hit.getDirection(), String.format("%.2f", hit.getLocation().distanceTo(eye)),
                    String.format("%.2f", reach(mc.player)));
        }
    }

    /**
     * Every refusal reported this way returns NO_SPOT, and the reason is logged when print logging
     * is on.
     */
    private static BuildAssist.Outcome why(BlockPos pos, String reason) {
        if (PrintLog.on()) com.brivezo.Buildprint.LOGGER.info("[print] liquid @{}: {}", pos.toShortString(), reason);
        return BuildAssist.Outcome.NO_SPOT;
    }

    private static void say(String key) {
        // Shows a translated message on the action bar.
        com.brivezo.client.BuildprintClient.VOICE.bar(net.minecraft.network.chat.Component.translatable(key));
    }

    /** The state the first visible schematic in this dimension wants at pos, or null when none wants anything there. */
    static BlockState desiredAny(Minecraft mc, BlockPos pos) {
        // Schematics are tried in SchematicManager order. The first one that wants a non-air state
        // here wins.
        String dim = mc.level.dimension().identifier().toString();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            // A schematic with no dimension set matches any dimension.
            if (d != null && !d.equals(dim)) continue;
            Placement p = loaded.placement();
            Schematic s = loaded.schematic();
            int y = pos.getY() - p.originY;
            if (y < 0 || y >= s.height()) continue;
            // Undoes the placement's rotation and flip to find the schematic's own x and z.
            FootprintTransform.XZ local = FootprintTransform.inverse(p.rotation, p.flipped, s.width(), s.length(),
                    pos.getX() - p.originX, pos.getZ() - p.originZ);
            if (local.x() < 0 || local.x() >= s.width() || local.z() < 0 || local.z() >= s.length()) continue;
            BlockStateRef ref = s.blocks().get(local.x(), y, local.z());
            // Air in one schematic means it wants nothing here, so the next schematic is asked.
            if (ref.isAir()) continue;
            // The stored state is turned and mirrored the way the placement shows it.
            return PlacementTransform.expectedBlockState(ref, PlacementTransform.vanillaRotation(p.rotation),
                    PlacementTransform.vanillaMirror(p.flipped));
        }
        return null;
    }

    /**
     * Whether this cell is left for the game to fill from the sources around it. The wait
     * restarts while cells of the infill nearby are still being poured.
     */
    private static boolean leftToTheGame(Minecraft mc, Probe probe, Fluid fluid, BlockPos pos) {
        // Only fluids that refill themselves are left to the game.
        if (!REFILLS.refills(id(fluid), refillsByDefault(mc, fluid))) return false;
        long k = pos.asLong();
        // A cell whose wait has run out is poured.
        if (FILL_GAVE_UP.contains(k)) return false;
        Set<Long> pour = infillFor(mc, probe, fluid, pos);
        // Cells in the pool's infill set have to be poured and are never left to the game.
        if (pour.contains(LiquidPlan.key(pos.getX(), pos.getY(), pos.getZ()))) return false;
        int now = PlayerClock.now(mc.player);
        boolean pending = false;
        // Looks at 5 by 5 columns, in this layer and the one below, for infill cells that are not
        // sources yet.
        for (int dx = -2; dx <= 2 && !pending; dx++) {
            for (int dz = -2; dz <= 2 && !pending; dz++) {
                for (int dy = -1; dy <= 0; dy++) {
                    int x = pos.getX() + dx;
                    int y = pos.getY() + dy;
                    int z = pos.getZ() + dz;
                    if (pour.contains(LiquidPlan.key(x, y, z)) && !probe.source(x, y, z)) {
                        pending = true;
                        break;
                    }
                }
            }
        }
        // While such cells remain, the wait start is reset to now. Otherwise putIfAbsent keeps the
        // earlier start, so FILL_GIVE_UP counts from the last reset.
        if (pending) {
            FILL_WAIT.put(k, now);
        } else {
            FILL_WAIT.putIfAbsent(k, now);
        }
        return true;
    }

    /** A full block the build still wants under or beside this cell will give a face to pour against. */
    private static boolean aimsLater(Probe probe, int x, int y, int z) {
        // Below and the four horizontal sides are checked. Above is not.
        return probe.buildWantsFirm(x, y - 1, z) || probe.buildWantsFirm(x + 1, y, z)
                || probe.buildWantsFirm(x - 1, y, z) || probe.buildWantsFirm(x, y, z + 1)
                || probe.buildWantsFirm(x, y, z - 1);
    }

    /** The cells of the pool around pos that have to be poured rather than left to the game. */
    private static Set<Long> infillFor(Minecraft mc, Probe probe, Fluid fluid, BlockPos pos) {
        // Centres the area on its 8-column group. The arithmetic shift floors negatives, so x -3
        // gives -4 and x 13 gives 12.
        int ax = (pos.getX() >> 3) * 8 + 4;
        int az = (pos.getZ() >> 3) * 8 + 4;
        // The key mixes the area centre, the exact height and the fluid id's hash.
        long area = LiquidPlan.key(ax, pos.getY(), az) * 31L + id(fluid).hashCode();
        int now = PlayerClock.now(mc.player);
        Infill cached = INFILLS.get(area);
        // A cached result younger than INFILL_FOR ticks is reused without rescanning.
        if (cached != null && now - cached.at() < INFILL_FOR) return cached.pour();
        List<int[]> wanted = new ArrayList<>();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        // Scans 7 layers of 25 by 25 columns, 4375 cells, for wanted sources of this fluid.
        for (int y = pos.getY() - 4; y <= pos.getY() + 2; y++) {
            for (int x = ax - INFILL_R; x <= ax + INFILL_R; x++) {
                for (int z = az - INFILL_R; z <= az + INFILL_R; z++) {
                    BlockState want = desiredAny(mc, q.set(x, y, z));
                    if (want != null && isLiquid(want) && want.getFluidState().isSource()
                            && want.getFluidState().getType().isSame(fluid)) {
                        wanted.add(new int[] {x, y, z});
                    }
                }
            }
        }
        // infill gets the wanted cells and their seed, plus three tests: a cell is supported by a
        // full block, same-fluid source or wanted solid; it can be aimed at now or after a wanted
        // block; or a step could be placed beside it.
        Set<Long> pour = LiquidPlan.infill(wanted, LiquidPlan.seed(wanted),
                (x1, y1, z1) -> probe.restsOn(x1, y1, z1) || probe.buildWantsFirm(x1, y1, z1),
                (x1, y1, z1) -> LiquidPlan.aim(probe, x1, y1, z1) != null || aimsLater(probe, x1, y1, z1),
                (x1, y1, z1) -> StepJob.could(mc, new BlockPos(x1, y1, z1)));
        // Past 64 entries the whole cache is dropped before the new one goes in.
        if (INFILLS.size() > 64) INFILLS.clear();
        INFILLS.put(area, new Infill(now, pour));
        if (PrintLog.on()) Buildprint.LOGGER.info("[print] liquid infill near {}: pour {} of {}",
                pos.toShortString(), pour.size(), wanted.size());
        return pour;
    }

    /** Whether a cell of the pool's seed that isn't this one can be poured first. */
    private static boolean seedFirst(Minecraft mc, Probe probe, Fluid fluid, BlockPos pos) {
        List<int[]> wanted = new ArrayList<>();
        // Scans 13 by 13 columns over three layers around pos.
        int r = 6;
        for (BlockPos q : BlockPos.betweenClosed(pos.offset(-r, -1, -r), pos.offset(r, 1, r))) {
            BlockState want = desiredAny(mc, q);
            if (want != null && isLiquid(want) && want.getFluidState().isSource()
                    && want.getFluidState().getType().isSame(fluid)) {
                wanted.add(new int[] {q.getX(), q.getY(), q.getZ()});
            }
        }
        List<int[]> seed = LiquidPlan.seed(wanted);
        if (seed.isEmpty()) return false;
        boolean inSeed = false;
        BlockPos ready = null;
        for (int[] c : seed) {
            BlockPos q = new BlockPos(c[0], c[1], c[2]);
            if (q.equals(pos)) inSeed = true;
            // ready becomes the first seed cell that can be poured right now: not yet a source,
            // not parked or watched, pourable, in printer range, contained and aimable.
            if (!probe.source(c[0], c[1], c[2]) && !PARKED.contains(q) && !REFILLS.watching(q.asLong())
                    && ready == null && pourable(mc.level.getBlockState(q), fluid) && Printer.inRange(mc, q)
                    && LiquidPlan.contained(probe, c[0], c[1], c[2])
                    && LiquidPlan.aim(probe, c[0], c[1], c[2]) != null) {
                ready = q;
            }
        }
        // True only when pos is outside the seed and some seed cell is ready, so that cell is
        // poured first.
        return !inSeed && ready != null;
    }

    /** Places a junk block beside the cell, pours against it, then breaks it again. */
    private static final class StepJob {
        /** Ticks before the job gives up; breaking gets twice as long. */
        private static final int GIVE_UP = 160;
        /**
         * The four horizontal sides and the cell above. Below is never used for a step.
         */
        private static final Direction[] STEP_SIDES = {
                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP};

        private final BlockPos cell;
        /**
         * Where the step block goes.
         */
        private final BlockPos stone;
        /**
         * The step's face toward the cell, which the pour aims at.
         */
        private final Direction face;
        private final Fluid fluid;
        private final Item bucket;
        private final int started;

        private enum Phase { PLACED, POURED, BREAKING }

        private Phase phase = Phase.PLACED;
        private static final int QUICK_BREAK = 60;

        private StepJob(BlockPos cell, BlockPos stone, Direction face, Fluid fluid, Item bucket,
                        int started) {
            this.cell = cell;
            this.stone = stone;
            this.face = face;
            this.fluid = fluid;
            this.bucket = bucket;
            this.started = started;
        }

        /** Air or flowing liquid. */
        private static boolean steppable(BlockState s) {
            if (s.isAir()) return true;
            // Flowing liquid counts as room for the step, a source does not.
            return s.getBlock() instanceof LiquidBlock && !s.getFluidState().isSource();
        }

        static boolean possible(Minecraft mc, BlockPos cell) {
            if (junk(mc.player) == null || mc.player.isSpectator()) return false;
            for (Direction d : STEP_SIDES) {
                BlockPos n = cell.relative(d);
                // A side qualifies when the step cell is free and the step's face toward the cell
                // faces the eye and is in sight.
                if (steppable(mc.level.getBlockState(n)) && !LiquidPlacer.PARKED.contains(n)
                        && !LiquidPlacer.occupied(mc.player, n)
                        && facesEye(mc.player, n, d.getOpposite())
                        && faceInSight(mc, n, d.getOpposite())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Like {@link #possible}, but the step cell must not be wanted as a solid block, and
         * without angel placement the step needs a firm block beside it to be placed against.
         */
        static boolean could(Minecraft mc, BlockPos cell) {
            if (mc.player == null || mc.player.isSpectator() || junk(mc.player) == null) return false;
            boolean angel = angelPlacement();
            for (Direction d : STEP_SIDES) {
                BlockPos n = cell.relative(d);
                // Same side tests as possible. A cell the build wants solid is never used as a
                // step.
                if (!steppable(mc.level.getBlockState(n)) || LiquidPlacer.PARKED.contains(n)
                        || LiquidPlacer.occupied(mc.player, n)
                        || !facesEye(mc.player, n, d.getOpposite())
                        || !faceInSight(mc, n, d.getOpposite())) continue;
                BlockState want = desiredAny(mc, n);
                if (want != null && !want.isAir() && want.getFluidState().isEmpty()) continue;
                if (angel) return true;
                // Without angel placement, the step needs a firm, dry neighbour other than the
                // cell to be placed against.
                for (Direction e : Direction.values()) {
                    BlockPos m = n.relative(e);
                    if (m.equals(cell)) continue;
                    BlockState s = mc.level.getBlockState(m);
                    if (!s.isAir() && s.getFluidState().isEmpty()
                            && LiquidPlacer.firm(mc.level, m, s)) return true;
                }
            }
            return false;
        }

        /** The eye is in front of this face of the block. */
        private static boolean facesEye(LocalPlayer player, BlockPos block, Direction face) {
            Vec3 eye = player.getEyePosition();
            Vec3 centre = Vec3.atCenterOf(block).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
            Vec3 to = eye.subtract(centre);
            // The eye must be more than 0.05 in front of the face plane. An eye 0.02 above an UP
            // face does not count.
            return to.x * face.getStepX() + to.y * face.getStepY() + to.z * face.getStepZ() > 0.05;
        }

        /** The centre of the face is within reach and nothing blocks the ray to it. */
        private static boolean faceInSight(Minecraft mc, BlockPos block, Direction face) {
            Vec3 eye = mc.player.getEyePosition();
            Vec3 point = Vec3.atCenterOf(block).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
            double dist = point.distanceTo(eye);
            // The face centre must be within reach less 0.3.
            if (dist > reach(mc.player) - 0.3) return false;
            // The ray stops 0.05 short of the face, so any block it hits lies strictly between the
            // eye and the face.
            Vec3 nearEnd = eye.add(point.subtract(eye).scale((dist - 0.05) / dist));
            BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                    eye, nearEnd, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
            return hit.getType() != HitResult.Type.BLOCK;
        }

        static BuildAssist.Outcome start(Minecraft mc, BlockPos cell, Fluid fluid, Item bucket) {
            LocalPlayer player = mc.player;
            Level level = mc.level;
            // Only water is poured against a step.
            if (!fluid.isSame(Fluids.WATER) || player.isSpectator()) return null;
            if (!BlockAdjuster.canGetItem(player, bucket)) return null;
            Item junk = junk(player);
            if (junk == null) return null;
            // junk only returns block items, so the cast holds.
            BlockState as = ((BlockItem) junk).getBlock().defaultBlockState();

            for (Direction d : STEP_SIDES) {
                BlockPos n = cell.relative(d);
                if (!steppable(level.getBlockState(n))) continue;
                if (LiquidPlacer.PARKED.contains(n)) continue;
                if (LiquidPlacer.occupied(player, n)) continue;
                if (!facesEye(player, n, d.getOpposite())) continue;
                if (!faceInSight(mc, n, d.getOpposite())) continue;
                // Not where the build wants a solid block.
                BlockState want = desiredAny(mc, n);
                if (want != null && !want.isAir() && want.getFluidState().isEmpty()) continue;
                // The junk is equipped before solving each side. If the equip fails, the call ends
                // with NOT_YET.
                if (!PlaceExecutor.equip(mc, player, junk)) return BuildAssist.Outcome.NOT_YET;
                PlacementSolver.Solution sol =
                        PlacementSolver.solve(mc, n, as, player.getInventory().getSelectedItem());
                // Sides that need no clickable support, or need a rotation first, are skipped.
                if (sol == null || sol.needRotate()) continue;
                BlockPos support = sol.hit().getBlockPos();
                // Sneak so the click places rather than uses the support block.
                boolean sneak = !player.isShiftKeyDown()
                        && Interactions.consumesUse(level, support, level.getBlockState(support));
                if (sneak) Sneak.push(player);
                InteractionResult r;
                try {
                    r = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, sol.hit());
                    SwingCompat.afterClick(player, InteractionHand.MAIN_HAND, r);
                } finally {
                    if (sneak) Sneak.pop(player);
                }
                // A click that does not consume the action moves on to the next side.
                if (!r.consumesAction()) continue;
                step = new StepJob(cell.immutable(), n.immutable(), d.getOpposite(), fluid, bucket,
                        PlayerClock.now(player));
                // Set as for a real pour, so washableWaits holds nearby blocks back.
                lastPour = cell.immutable();
                lastPourAt = PlayerClock.now(player);
                if (PrintLog.on()) com.brivezo.Buildprint.LOGGER.info(
                        "[print] a step at {} to pour into {}", n.toShortString(), cell.toShortString());
                return BuildAssist.Outcome.PLACED;
            }
            // No side worked. place falls through to its messages.
            return null;
        }

        /** Returns false when the job is finished, one way or the other. */
        boolean tick(Minecraft mc, int now) {
            Level level = mc.level;
            LocalPlayer player = mc.player;
            // Timed from the start: 160 ticks, or 320 once the job is breaking.
            if (now - started > (phase == Phase.BREAKING ? GIVE_UP * 2 : GIVE_UP)) return fail(mc, "took too long");

            BlockState here = level.getBlockState(stone);
            switch (phase) {
                case PLACED -> {
                    // The placed step is not judged until the server has answered.
                    if (PendingBlocks.isPending(level, stone)) return true;
                    if (here.isAir()) return fail(mc, "the step didn't stay");
                    if (LiquidPlacer.usedThisTick(player)) return true;
                    // The pour aims at the step's face toward the cell.
                    Vec3 point = LiquidPlacer.facePoint(mc, stone, face);
                    if (point == null) {
                        // Nothing to aim at on the step: give up on the cell and take the step away.
                        phase = Phase.BREAKING;
                        LiquidPlacer.PARKED.add(cell);
                        return true;
                    }
                    // Waits here until holdBucket has a full bucket in hand, equipping or
                    // refilling as needed.
                    if (LiquidPlacer.holdBucket(mc, fluid, bucket) != null) return true;
                    // After pour the job moves to POURED and returns true at the end.
                    LiquidPlacer.pour(mc, cell, fluid, point);
                    phase = Phase.POURED;
                }
                case POURED -> {
                    // Break the step once the pour has been checked.
                    if (!LiquidPlacer.POURS.isEmpty()) return true;
                    phase = Phase.BREAKING;
                }
                default -> {
                    // Done once the step's cell is air or holds liquid.
                    if (here.isAir() || !here.getFluidState().isEmpty()) {
                        AssistSync.schedule(mc, stone);
                        return false;
                    }
                    // fastestTool gives an inventory slot index. Values of 9 and above are outside
                    // the hotbar, and -1 means no tool is needed.
                    int tool = DestroyAssist.fastestTool(mc, player.getInventory(), here);
                    // A tool outside the hotbar needs an inventory click first.
                    if (tool >= 9 && !InventoryClicks.ready(player)) return true;
                    if (tool >= 0) HotbarSlots.hold(mc, player, tool);
                    // Keeps mining the step from the side away from the cell, swinging when keep
                    // says to.
                    if (AimedBreak.keep(mc, stone, face.getOpposite())) SwingCompat.swing(player, InteractionHand.MAIN_HAND);
                }
            }
            return true;
        }

        private boolean fail(Minecraft mc, String why) {
            LiquidPlacer.PARKED.add(cell);
            com.brivezo.Buildprint.LOGGER.warn(
                    "BuildPrint's step to pour water at {} didn't work: {}; leaving that spot",
                    cell.toShortString(), why);
            // A step still standing is broken before the job ends.
            BlockState here = mc.level.getBlockState(stone);
            // A step still standing switches the job to BREAKING and keeps it alive. When it later
            // times out at 320 ticks it ends here, after any block break in progress is stopped.
            if (phase != Phase.BREAKING && !here.isAir() && here.getFluidState().isEmpty()) {
                phase = Phase.BREAKING;
                return true;
            }
            if (mc.gameMode.isDestroying()) mc.gameMode.stopDestroyBlock();
            return false;
        }

        /**
         * The configured junk block that breaks fastest with the tools at hand, if under 60
         * ticks; in creative the first junk block listed.
         */
        private static Item junk(LocalPlayer player) {
            // A missing list means no junk item.
            List<String> list = ConfigManager.get().excavatorJunkBlocks;
            if (list == null) return null;
            Inventory inv = player.getInventory();
            Item best = null;
            // Only blocks that break in under 60 ticks are taken.
            double bestTicks = 60;
            for (String id : list) {
                Identifier key = Identifier.tryParse(id);
                Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
                if (!(item instanceof BlockItem bi)) continue;
                // In creative the first block item listed is taken without checking the inventory
                // or break time.
                if (player.isCreative()) return item;
                if (!BlockAdjuster.canGetItem(player, item)) continue;
                BlockState state = bi.getBlock().defaultBlockState();
                float hardness = state.getBlock().defaultDestroyTime();
                // Negative hardness marks an unbreakable block.
                if (hardness < 0) continue;
                int tool = DestroyAssist.fastestTool(Minecraft.getInstance(), inv, state);
                ItemStack held = tool >= 0 ? inv.getItem(tool) : ItemStack.EMPTY;
                float speed = tool >= 0 ? held.getDestroySpeed(state) : 1f;
                boolean drops = !state.requiresCorrectToolForDrops()
                        || !held.isEmpty() && held.isCorrectToolForDrops(state);
                // Hardness times 30 with a tool that drops it, or 100 without, divided by speed.
                // Hardness 2 at speed 4 gives 15 ticks, while bare hands at speed 1 with no drop
                // give 200 ticks and are skipped.
                double ticks = hardness * (drops ? 30 : 100) / Math.max(speed, 0.01f);
                if (ticks < bestTicks) {
                    bestTicks = ticks;
                    best = item;
                }
            }
            return best;
        }
    }

    /** Places ice in the cell and mines it without Silk Touch, so it melts into a water source. */
    private static final class IceJob {
        /** Ticks before the job gives up. */
        private static final int GIVE_UP = 120;

        private final BlockPos cell;
        private final int started;
        /** True once the ice has been seen in the cell. */
        private boolean mining;

        private IceJob(BlockPos cell, int started) {
            this.cell = cell;
            this.started = started;
        }

        static boolean couldWith(Minecraft mc, Fluid fluid) {
            // Only decides whether the no-face message suggests ice.
            return fluid.isSame(Fluids.WATER) && !mc.player.isCreative();
        }

        /** Null when this is not for ice. */
        static BuildAssist.Outcome start(Minecraft mc, PlaceTargeter.Target t, Probe probe) {
            LocalPlayer player = mc.player;
            Level level = mc.level;
            BlockPos pos = t.pos();
            // Ice only stands in for water.
            if (!t.desired().getFluidState().getType().isSame(Fluids.WATER)) return null;
            if (player.isCreative() || player.isSpectator()) return null;
            // Ice broken in the Nether leaves no water.
            if (level.dimension() == Level.NETHER) return null;
            // The cell must be empty air for the ice.
            if (!level.getBlockState(pos).isAir()) return null;

            // Broken ice only turns to water over a full block or liquid.
            BlockState below = level.getBlockState(pos.below());
            boolean melts = net.minecraft.world.level.block.Block.isShapeFullBlock(
                    below.getCollisionShape(level, pos.below()))
                    || !below.getFluidState().isEmpty();
            // Below must be settled on the server and be a full block or liquid.
            if (PendingBlocks.isPending(level, pos.below()) || !melts) return null;

            if (!BlockAdjuster.canGetItem(player, Items.ICE)) return null;
            // A hotbar tool without Silk Touch must be there before the ice goes in.
            if (toolSlot(mc) < 0) return null;

            boolean angel = ConfigManager.get().assistAngelPlacement
                    && PolicyRules.allows(PolicyFeature.ANGEL_PLACEMENT);
            if (!PlaceTargeter.canBuild(level, Blocks.ICE.defaultBlockState(), pos, angel)) return null;

            // The same schematic and local coordinates, with ice as the desired state.
            PlaceTargeter.Target iceAt = new PlaceTargeter.Target(
                    t.loaded(), pos, Blocks.ICE.defaultBlockState(), t.lx(), t.ly(), t.lz());
            PlaceExecutor.Result r = PlaceExecutor.place(mc, iceAt, false);
            if (r == PlaceExecutor.Result.NOT_YET) return BuildAssist.Outcome.NOT_YET;
            // Any other result returns null, and place tries a step next.
            if (r != PlaceExecutor.Result.PLACED) return null;

            // Set as for a pour, so washableWaits holds nearby blocks back.
            ice = new IceJob(pos.immutable(), PlayerClock.now(player));
            lastPour = pos.immutable();
            lastPourAt = PlayerClock.now(player);
            if (PrintLog.on()) com.brivezo.Buildprint.LOGGER.info(
                    "[print] ice for water @{}", pos.toShortString());
            return BuildAssist.Outcome.PLACED;
        }

        /** Returns false when the job is finished, one way or the other. */
        boolean tick(Minecraft mc, int now) {
            Level level = mc.level;
            BlockState here = level.getBlockState(cell);

            if (now - started > GIVE_UP) return fail(mc, "took too long");

            // The ice must first be seen in the cell, after the server has answered.
            if (!mining) {
                if (PendingBlocks.isPending(level, cell)) return true;
                if (!here.is(Blocks.ICE)) return fail(mc, "the ice didn't stay");
                mining = true;
            }

            // While the ice stands it is mined from above with the Silk Touch-free tool, switching
            // the hotbar slot when needed.
            if (here.is(Blocks.ICE)) {
                int slot = toolSlot(mc);
                if (slot < 0) return fail(mc, "no tool without Silk Touch");
                Inventory inv = mc.player.getInventory();
                if (inv.getSelectedSlot() != slot) select(inv, slot);
                if (AimedBreak.keep(mc, cell, Direction.UP)) SwingCompat.swing(mc.player, InteractionHand.MAIN_HAND);
                return true;
            }

            // Once the ice is gone, the cell is judged after the server has answered.
            if (PendingBlocks.isPending(level, cell)) return true;
            FluidState fs = here.getFluidState();
            // Success means a water source in the cell.
            if (fs.isSource() && fs.getType().isSame(Fluids.WATER)) {
                AssistSync.schedule(mc, cell);
                return false;
            }
            return fail(mc, "the ice left no water");
        }

        private boolean fail(Minecraft mc, String why) {
            // Stops any block break in progress before parking the cell.
            if (mc.gameMode.isDestroying()) mc.gameMode.stopDestroyBlock();
            LiquidPlacer.PARKED.add(cell);
            com.brivezo.Buildprint.LOGGER.warn(
                    "BuildPrint's ice trick at {} didn't work: {}; leaving that spot",
                    cell.toShortString(), why);
            return false;
        }

        static void select(Inventory inv, int slot) {
            inv.setSelectedSlot(slot);
        }

        /** A hotbar tool that mines ice faster than a hand, isn't about to break, and has no Silk Touch. */
        static int toolSlot(Minecraft mc) {
            Inventory inv = mc.player.getInventory();
            Holder<Enchantment> silk = silkTouch(mc);
            BlockState iceState = Blocks.ICE.defaultBlockState();
            for (int s = 0; s < 9; s++) {
                ItemStack stack = inv.getItem(s);
                // Skips stacks that mine ice no faster than a hand.
                if (stack.isEmpty() || stack.getDestroySpeed(iceState) <= 1f) continue;
                // Skips damageable tools with one or fewer uses left. A tool with max damage 250
                // and 249 damage taken, for example, is skipped.
                if (stack.isDamageableItem() && stack.getMaxDamage() - stack.getDamageValue() <= 1) continue;
                // If Silk Touch cannot be looked up, every stack is skipped and -1 is returned.
                if (silk == null || stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY)
                        .getLevel(silk) > 0) continue;
                return s;
            }
            return -1;
        }

        private static Holder<Enchantment> silkTouch(Minecraft mc) {
            // Any lookup failure gives null.
            try {
                return mc.level.registryAccess()
                        .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
