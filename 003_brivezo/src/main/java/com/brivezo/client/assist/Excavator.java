package com.brivezo.client.assist;

import com.brivezo.client.BuildEvents;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.carried.CarriedPull;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.net.InventoryClicks;
import com.brivezo.client.net.ServerLag;
import com.brivezo.client.net.UseLimit;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.compat.SwingCompat;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.SchematicDiff;
import com.telrario.common.compat.OpenScreen;
import com.telrario.common.feedback.Tone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Excavator — clears whatever is standing where the schematic expects something else.
 *
 * <p>Every block is judged by {@link DigSafety} against the world around it before it
 * is dug. What it leaves standing is counted by reason; {@link #lastLeftCount} says how much.
 * Ice is only dug with a silk-touch tool.
 */
public final class Excavator {
    private Excavator() {}

    private static final PrintPace PACE = new PrintPace();

    /** Most blocks kept from one scan. */
    private static final int SCAN_CAP = 256;
    /** If we get hurt, wait two seconds before we start digging again. */
    private static final int HURT_PAUSE = 20 * 2;

    /** The block we are mid-swing on. */
    private static BlockPos breaking;
    /** The face we are breaking it from. */
    private static Direction breakingFace;

    /** Don't dig while we're hurt. */
    private static int pausedUntil = Integer.MIN_VALUE / 2;

    private static final int SAY_EVERY = 20 * 5;
    private static DigSafety.Verdict said;
    /**
     * Starts half the int range back so the first explain() is not held back. It is only ever
     * compared by its difference from now.
     */
    private static int saidAt = Integer.MIN_VALUE / 2;
    /** What was standing where it shouldn't be on the last scan, by the reason it was left. */
    static final Map<DigSafety.Verdict, Integer> lastLeft = new EnumMap<>(DigSafety.Verdict.class);
    /**
     * Counts instant breaks, and multi-tick breaks once done() sees them finished.
     */
    public static int broken;
    /**
     * Counts every liquid cleared, whether by sponge, bucket or junk. soaked counts only the
     * sponge ones.
     */
    public static int filled;
    public static int soaked;
    public static int lastLeftCount(DigSafety.Verdict why) { return lastLeft.getOrDefault(why, 0); }

    public static boolean enabled() {
        return ConfigManager.get().excavatorMode && allowedHere();
    }

    /**
     * When the server says whether Excavator is allowed, that decides. Otherwise
     * the more conservative rule applies: both the printer and the easy-destroy
     * feature have to be allowed.
     */
    public static boolean allowedHere() {
        if (PolicyRules.knows(PolicyFeature.EXCAVATOR)) {
            return PolicyRules.allows(PolicyFeature.EXCAVATOR);
        }
        return PolicyRules.allows(PolicyFeature.PRINTER)
                && PolicyRules.allows(PolicyFeature.EASY_DESTROY);
    }

    /** True while we're mid-swing on a block. */
    public static boolean busy() { return breaking != null; }

    /** Turns Excavator on or off and saves the setting. */
    public static void toggle() {
        if (!allowedHere()) {
            BuildprintClient.VOICE.bar(Tone.WARNING, "buildprint.policy.blocked",
                    PolicyFeature.EXCAVATOR.displayName());
            return;
        }
        boolean now = !ConfigManager.get().excavatorMode;
        ConfigManager.get().excavatorMode = now;
        ConfigManager.save();
        Minecraft mc = Minecraft.getInstance();
        // Turning off aborts any break in progress.
        if (!now) {
            stop(mc);
        }
        if (mc.player != null) {
            BuildprintClient.VOICE.bar(Component.translatable(now ? "buildprint.excavator.on" : "buildprint.excavator.off"));
        }
    }

    public static void reset() {
        breaking = null;
        broken = 0;
        filled = 0;
        soaked = 0;
        lastLeft.clear();
        said = null;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        // Any of these stops an ongoing break, so a swing never carries on behind a screen, in the
        // editor or while the server is frozen.
        if (!enabled() || player == null || mc.level == null || mc.gameMode == null
                || EditorMode.isActive() || !mc.mouseHandler.isMouseGrabbed()
                || !OpenScreen.none(mc) || !player.isAlive() || ServerLag.frozen()) {
            stop(mc);
            return;
        }
        int now = PlayerClock.now(player);
        // Renewed on every tick that hurtTime is above zero, so the pause runs HURT_PAUSE = 40
        // ticks from the last hurt tick.
        if (player.hurtTime > 0) {
            pausedUntil = now + HURT_PAUSE;
        }
        // Compared by difference rather than with <, so the test still holds if the tick clock
        // wraps. pausedUntil starts at Integer.MIN_VALUE / 2, about -1.07 billion, so for any
        // clock value below 2^30 the first tick is not paused.
        if (now - pausedUntil < 0) {
            stop(mc);
            return;
        }

        TweakerooBridge.breaking();
        String tweakeroo = TweakerooBridge.breakConflict(mc);
        if (tweakeroo != null) {
            TweakerooBridge.say(tweakeroo);
            stop(mc);
            return;
        }

        BuildprintConfig cfg = ConfigManager.get();
        DigSafety.Keep keep = new DigSafety.Keep(cfg.excavatorLeaveOres, cfg.excavatorLeavePrecious);

        // The tighter of the printer's range and the player's own interaction range.
        double reach = Math.min(Printer.range(), player.blockInteractionRange());
        // A block already being broken is re-judged each tick. If it no longer qualifies, the
        // break is aborted and a fresh scan runs in the same tick.
        if (breaking != null) {
            if (stillToDig(mc, breaking, keep, reach)) {
                // Read before the break continues, so brokenIfGone can report what the block was.
                BlockState was = mc.level.getBlockState(breaking);
                if (AimedBreak.keep(mc, breaking, breakingFace)) SwingCompat.swing(player, InteractionHand.MAIN_HAND);
                BuildEvents.brokenIfGone(mc, breaking, was, "excavator");
                // The block is finished either when it is air or when the game mode has stopped
                // destroying.
                if (mc.level.getBlockState(breaking).isAir() || !mc.gameMode.isDestroying()) done();
                return;
            }
            stop(mc);
        }
        // Wait while the carried pull is still making room in the inventory.
        if (!player.isCreative() && CarriedPull.makeRoom(mc) == CarriedPull.Room.MAKING) return;

        Scan scan = scan(mc, reach, cfg);
        // Liquids first: left standing, they flood whatever we dig next.
        int budget = PACE.budget(now, Printer.blocksPerTick(), Printer.ticksPerBlock());
        if (budget == 0) return;
        int full = budget; // to know afterwards whether anything was done this tick.
        // Rebuilt from the scan's LISTED counts on each tick that may act. When the budget is 0
        // the tick returns before this, so the previous counts stay.
        lastLeft.clear();
        lastLeft.putAll(scan.left);

        for (BlockPos pos : scan.liquids) {
            // This returns rather than breaks. Once the budget runs out among liquids, no blocks
            // are dug and explain() is not reached this tick.
            if (budget <= 0) return;
            LiquidClear.Way way = LiquidClear.choose(source(mc, player, pos, scan, cfg));
            boolean done = switch (way) {
                case SPONGE -> placeInto(mc, player, pos, Items.SPONGE);
                case BUCKET -> LiquidPlacer.takeWithBucket(mc, pos);
                case JUNK -> placeInto(mc, player, pos, junk(player, cfg));
                // Choosing to leave a liquid is counted as NO_FILLER.
                case LEAVE -> { lastLeft.merge(DigSafety.Verdict.NO_FILLER, 1, Integer::sum); yield false; }
            };
            if (!done) continue;
            PACE.acted(now);
            budget--;
            filled++;
            // A sponge or a bucket ends the tick after one success. Only junk fills can follow one
            // another within the same tick.
            if (way == LiquidClear.Way.SPONGE) {
                soaked++;
                return;
            }
            if (way == LiquidClear.Way.BUCKET) return;
        }

        for (BlockPos pos : scan.blocks) {
            if (budget <= 0) break;
            BlockState state = mc.level.getBlockState(pos);
            DigSafety.Verdict v = DigSafety.judge(cell(mc, player, pos, state, scan), keep);
            if (v != DigSafety.Verdict.DIG) { lastLeft.merge(v, 1, Integer::sum); continue; }
            // A block for which no tool can be held is skipped without being counted as left.
            if (!hold(mc, player, state)) continue;
            Direction face = facing(player, pos);
            // Worked out before the break starts, while the block is still there. A progress of 1
            // or more per tick means it goes in one hit.
            boolean instant = player.isCreative() || state.getDestroyProgress(player, mc.level, pos) >= 1f;
            AimedBreak.start(mc, pos, face);
            PACE.acted(now);
            SwingCompat.swing(player, InteractionHand.MAIN_HAND);
            BuildEvents.brokenIfGone(mc, pos, state, "excavator");
            // A block that takes several ticks spends no budget and is not counted here. done()
            // counts it once it is gone.
            if (!instant) { breaking = pos.immutable(); breakingFace = face; return; }
            budget--;
            broken++;
        }
        if (scan.blocks.isEmpty() && scan.liquids.isEmpty()) {
            // Forgetting the last reason once nothing is left to clear lets the same reason be
            // named again after SAY_EVERY rather than six times that.
            said = null;
        } else if (!lastLeft.isEmpty() && budget == full) {
            explain(mc, now);
        }
    }

    // --- scan ---

    private record Scan(List<BlockPos> liquids, List<BlockPos> blocks,
                        Set<Long> going, Map<DigSafety.Verdict, Integer> left) {}

    /**
     * Everything in reach worth clearing, and what stayed because it is on the
     * never-break list.
     */
    private static Scan scan(Minecraft mc, double reach, BuildprintConfig cfg) {
        Level level = mc.level;
        LocalPlayer player = mc.player;
        String dim = level.dimension().identifier().toString();

        BlockPos pp = player.blockPosition();
        Vec3 eye = player.getEyePosition();
        // Reach is rounded up and one block added, so reach 4.5 gives r = 6. The box is centred on
        // the feet while distance is measured from the eye, and the sphere test below trims it.
        int r = (int) Math.ceil(reach) + 1;

        List<BlockPos> liquids = new ArrayList<>();
        List<BlockPos> blocks = new ArrayList<>();
        Set<Long> going = new HashSet<>();
        Map<DigSafety.Verdict, Integer> left = new EnumMap<>(DigSafety.Verdict.class);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            if (d != null && !d.equals(dim)) continue;
            SchematicDiff diff = DiffCache.get(loaded);
            Placement p = loaded.placement();
            DiffScanner.WorldBounds wb = DiffScanner.worldBounds(loaded);
            int w = loaded.schematic().width();
            int h = loaded.schematic().height();
            int l = loaded.schematic().length();
            for (int wx = Math.max(wb.minX(), pp.getX() - r); wx <= Math.min(wb.maxX(), pp.getX() + r); wx++) {
            for (int wz = Math.max(wb.minZ(), pp.getZ() - r); wz <= Math.min(wb.maxZ(), pp.getZ() + r); wz++) {
                FootprintTransform.XZ local = FootprintTransform.inverse(
                        p.rotation, p.flipped, w, l, wx - p.originX, wz - p.originZ);
                if (local.x() < 0 || local.x() >= w || local.z() < 0 || local.z() >= l) continue;
                for (int wy = Math.max(wb.minY(), pp.getY() - r); wy <= Math.min(wb.maxY(), pp.getY() + r); wy++) {
                    int y = wy - p.originY;
                    if (y < 0 || y >= h) continue;
                    CellStatus st = diff.status(local.x(), y, local.z());
                    if (st != CellStatus.EXTRA && st != CellStatus.WRONG_BLOCK) continue;
                    if (!loaded.layerShown(wx, wy, wz)) continue;
                    cursor.set(wx, wy, wz);
                    // Squared distance from the eye to the block centre is compared with reach
                    // squared, which avoids a square root.
                    if (eye.distanceToSqr(wx + 0.5, wy + 0.5, wz + 0.5) > reach * reach) continue;
                    BlockState state = level.getBlockState(cursor);
                    if (!PlaceTargeter.isRemovable(mc, cursor)) continue;

                    // Liquids are kept only when they are extra and a source. A flowing liquid, or
                    // a liquid in a wrong-block cell, is neither cleared nor counted as left.
                    if (state.getBlock() instanceof LiquidBlock) {
                        // Only extra source blocks the player isn't standing in.
                        if (st == CellStatus.EXTRA && state.getFluidState().isSource()
                                && !player.getBoundingBox().intersects(new AABB(cursor))) {
                            liquids.add(cursor.immutable());
                            // going holds every position this scan means to clear. cell() uses it
                            // so that a neighbour being cleared anyway does not hold the dig back.
                            going.add(cursor.asLong());
                        }
                    } else if (st == CellStatus.WRONG_BLOCK && DiffScanner.placeableInto(state)) {
                        // the right block can be placed into it as it is.
                    } else if (!state.isAir()) {
                        // Listed blocks are counted but kept out of going, so their neighbours
                        // treat them as staying.
                        if (listed(state, cfg)) left.merge(DigSafety.Verdict.LISTED, 1, Integer::sum);
                        else { blocks.add(cursor.immutable()); going.add(cursor.asLong()); }
                    }
                }
            }
            }
        }

        double px = player.getX(), py = player.getEyeY(), pz = player.getZ();
        liquids.sort(Comparator.comparingDouble(b -> b.distToCenterSqr(px, py, pz)));
        // Negating Y makes larger Y sort earlier: highest first, then nearest to the eye.
        blocks.sort(Comparator.comparingInt((BlockPos b) -> -b.getY())
                .thenComparingDouble(b -> b.distToCenterSqr(px, py, pz)));
        // Capped after sorting, so the 256 blocks kept are the highest first, then the nearest.
        if (blocks.size() > SCAN_CAP) blocks = blocks.subList(0, SCAN_CAP);
        return new Scan(liquids, blocks, going, left);
    }

    /** Blocks the user asked never to break. */
    private static boolean listed(BlockState state, BuildprintConfig cfg) {
        // A null or empty list never matches, and then no registry lookup is made.
        return cfg.excavatorNeverBreak != null && !cfg.excavatorNeverBreak.isEmpty()
                && DigRules.listed(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), cfg.excavatorNeverBreak);
    }

    private static DigSafety.Cell cell(Minecraft mc, LocalPlayer player, BlockPos pos, BlockState state, Scan scan) {
        Level level = mc.level;
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        // The ore tag is matched by its location string "c:ores".
        boolean oreTag = state.getBlock().builtInRegistryHolder().tags()
                .anyMatch(t -> t.location().toString().equals("c:ores"));

        AABB box = player.getBoundingBox();
        Vec3 motion = player.getDeltaMovement();
        // This box runs from 0.6 below the feet to just above their bottom. A block touching it is
        // treated as under the player.
        boolean underPlayer = new AABB(box.minX, box.minY - 0.6, box.minZ, box.maxX, box.minY + 0.01, box.maxZ)
                .intersects(new AABB(pos))
                // or the block he is about to stand on, given where his motion carries him.
                || Footing.carries(box.minX, box.minZ, box.maxX, box.maxZ, box.minY,
                        motion.x, motion.z, pos.getX(), pos.getY(), pos.getZ(),
                        (bx, by, bz) -> {
                            BlockPos c = new BlockPos(bx, by, bz);
                            // Anything with a non-empty collision shape counts as something to
                            // stand on.
                            return !level.getBlockState(c).getCollisionShape(level, c).isEmpty();
                        });

        boolean container = level.getBlockEntity(pos) instanceof Container;

        // The liquids and goes arrays are indexed in this order of sides.
        Direction[] sides = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.DOWN};
        DigSafety.Liquid[] liquids = new DigSafety.Liquid[6];
        boolean[] goes = new boolean[6];
        boolean keptFalls = false;
        for (int i = 0; i < 6; i++) {
            BlockPos n = pos.relative(sides[i]);
            BlockState ns = level.getBlockState(n);
            liquids[i] = liquid(ns.getFluidState());
            // True only for a neighbour that is both scheduled for clearing and a liquid block.
            goes[i] = scan.going.contains(n.asLong()) && ns.getBlock() instanceof LiquidBlock;
            // A neighbour that loses its support once this block is air; ones that
            // are being cleared anyway don't count.
            if (!keptFalls && !ns.isAir() && ns.getFluidState().isEmpty()
                    && !scan.going.contains(n.asLong())) {
                keptFalls = fallsWithout(level, pos, n, ns);
            }
        }

        // With no desired block here, the desired liquid is NONE.
        BlockState desired = PlaceTargeter.desiredAt(mc, pos);

        return new DigSafety.Cell(
                underPlayer,
                state.getDestroySpeed(level, pos) < 0,
                DigRules.precious(id),
                DigRules.ore(id, oreTag),
                container,
                liquids,
                goes,
                desired == null ? DigSafety.Liquid.NONE : liquid(desired.getFluidState()),
                level.getBlockState(pos.above()).getBlock() instanceof FallingBlock,
                keptFalls,
                state.getBlock() instanceof IceBlock,
                silkTool(mc, player.getInventory()) >= 0,
                state.requiresCorrectToolForDrops(),
                correctTool(player.getInventory(), state) >= 0,
                player.isCreative());
    }

    private static DigSafety.Liquid liquid(FluidState f) {
        if (f.isEmpty()) return DigSafety.Liquid.NONE;
        // Lava is tested before water. Any other fluid becomes OTHER.
        if (f.is(FluidTags.LAVA)) return DigSafety.Liquid.LAVA;
        if (f.is(FluidTags.WATER)) return DigSafety.Liquid.WATER;
        return DigSafety.Liquid.OTHER;
    }

    /**
     * Does this neighbour lose its support if {@code gone} stops being there?
     *
     * <p>{@link BlockState#canSurvive} is asked twice — once against the world as
     * it is, and once against the same world with {@code gone} turned into air.
     * A yes that turns into a no is a block that would come down.
     *
     * <p>The second question wants a {@link net.minecraft.world.level.LevelReader},
     * so it gets one that answers for a single position and forwards anything else
     * to the real level. If that throws, anything short of a full cube is taken to
     * depend on its neighbour.
     */
    static boolean fallsWithout(Level level, BlockPos gone, BlockPos n, BlockState ns) {
        try {
            if (!ns.canSurvive(level, n)) return false; // already unsupported; not down to us
            return !ns.canSurvive(without(level, gone), n);
        } catch (RuntimeException | LinkageError e) {
            return !ns.isCollisionShapeFullBlock(level, n);
        }
    }

    /** A read-only view of {@code level} in which {@code gone} has become air. */
    private static net.minecraft.world.level.LevelReader without(Level level, BlockPos gone) {
        return (net.minecraft.world.level.LevelReader) java.lang.reflect.Proxy.newProxyInstance(
                net.minecraft.world.level.LevelReader.class.getClassLoader(),
                new Class<?>[] { net.minecraft.world.level.LevelReader.class },
                (proxy, method, args) -> {
                    // Only single-argument calls on exactly the dug position are answered here.
                    // BlockPos equality is by coordinates, so a mutable position at the same spot
                    // matches too. Everything else goes to the real level.
                    if (args != null && args.length == 1 && gone.equals(args[0])) {
                        if (method.getName().equals("getBlockState"))
                            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
                        if (method.getName().equals("getFluidState"))
                            return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState();
                        if (method.getName().equals("getBlockEntity")) return null;
                    }
                    // Forwarded calls run on the real level, so any lookups it makes internally
                    // still see the block as it stands. Only calls made on this view see air.
                    try { return method.invoke(level, args); }
                    catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
                });
    }

    private static boolean stillToDig(Minecraft mc, BlockPos pos, DigSafety.Keep keep, double reach) {
        BlockState st = mc.level.getBlockState(pos);
        if (st.isAir() || !mc.gameMode.isDestroying()) return false;
        if (mc.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > reach * reach) return false;
        if (!PlaceTargeter.isRemovable(mc, pos)) return false;
        if (listed(st, ConfigManager.get())) return false;
        // Re-judged rather than cached: the world has been moving under us since scan().
        Scan none = new Scan(List.of(), List.of(), Set.of(), Map.of());
        return DigSafety.judge(cell(mc, mc.player, pos, st, none), keep) == DigSafety.Verdict.DIG;
    }

    private static void done() {
        breaking = null;
        broken++;
    }

    private static void stop(Minecraft mc) {
        // stopDestroyBlock is only sent when this class started a break and the game still reports
        // destroying.
        if (breaking != null && mc.gameMode != null && mc.gameMode.isDestroying()) {
            mc.gameMode.stopDestroyBlock();
        }
        breaking = null;
    }

    /** The face turned to us. */
    private static Direction facing(LocalPlayer player, BlockPos pos) {
        Vec3 d = player.getEyePosition().subtract(Vec3.atCenterOf(pos));
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ay >= ax && ay >= az) return d.y > 0 ? Direction.UP : Direction.DOWN;
        // Ties go to the vertical axis, then to X. For an eye offset of (2, 1, -3), Z is largest
        // and negative, which gives NORTH.
        if (ax >= az) return d.x > 0 ? Direction.EAST : Direction.WEST;
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Put the right tool in hand and hand over whether to carry on.
     * @return {@code true} if digging may start; {@code false} if the inventory is busy or nothing usable is around
     */
    private static boolean hold(Minecraft mc, LocalPlayer player, BlockState state) {
        if (player.isCreative()) return true;
        Inventory inv = player.getInventory();
        // Ice takes a silk-touch tool, anything else the fastest one.
        int slot = state.getBlock() instanceof IceBlock ? silkTool(mc, inv) : DestroyAssist.fastestTool(mc, inv, state);
        // A tool outside the hotbar needs inventory clicks, and those have to be ready.
        if (slot >= 9 && !InventoryClicks.ready(player)) return false;
        if (slot >= 0) {
            // A negative result from HotbarSlots.hold falls through to the fallbacks below.
            if (HotbarSlots.hold(mc, player, slot) >= 0) return true;
        }
        // Rather than wear down a damageable item in hand, switch to a hotbar
        // slot holding something that isn't.
        ItemStack held = inv.getSelectedItem();
        if (held.isDamageableItem()) {
            // The first hotbar slot whose item isn't damageable is selected.
            for (int s = 0; s < 9; s++) if (!inv.getItem(s).isDamageableItem()) { select(inv, s); return true; }
        }
        // Otherwise dig with what is in hand, unless it is about to break or its
        // slot isn't ours to use.
        return !DestroyAssist.aboutToBreak(held) && HotbarSlots.usable(inv, inv.getSelectedSlot());
    }

    private static int correctTool(Inventory inv, BlockState state) {
        // Slots 0 to 35 cover the hotbar and main inventory. -1 means no usable correct tool was
        // found.
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (!st.isEmpty() && !DestroyAssist.aboutToBreak(st) && HotbarSlots.usable(inv, i)
                    && st.isCorrectToolForDrops(state)) return i;
        }
        return -1;
    }

    private static int silkTool(Minecraft mc, Inventory inv) {
        Holder<Enchantment> silk;
        try {
            // Looked up through the level's registries. If silk touch is absent there the lookup
            // throws, and no slot is found.
            silk = mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
        } catch (RuntimeException e) {
            return -1; // silk touch not available
        }
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || DestroyAssist.aboutToBreak(st)) continue;
            if (!HotbarSlots.usable(inv, i)) continue;
            if (st.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(silk) > 0) return i;
        }
        return -1;
    }

    private static void select(Inventory inv, int slot) {
        inv.setSelectedSlot(slot);
    }

    // --- filling liquids ---

    /** Everything {@link LiquidClear#choose} is told, measured rather than handed in. */
    private static LiquidClear.Source source(Minecraft mc, LocalPlayer player, BlockPos pos, Scan scan, BuildprintConfig cfg) {
        Level level = mc.level;
        FluidState f = level.getBlockState(pos).getFluidState();
        boolean water = f.is(FluidTags.WATER);
        boolean lava = f.is(FluidTags.LAVA);

        // Water with two or more sources of the same fluid beside it refills
        // itself after a bucket takes it.
        int beside = 0;
        for (Direction d : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST }) {
            FluidState n = level.getFluidState(pos.relative(d));
            if (n.isSource() && n.getType().isSame(f.getType())) beside++;
        }
        // But only over a full block or another source of the same fluid.
        BlockState below = level.getBlockState(pos.below());
        boolean held = below.isCollisionShapeFullBlock(level, pos.below())
                || below.getFluidState().isSource() && below.getFluidState().getType().isSame(f.getType());
        // Lava never counts as refilling. Two water sources beside it over stone refill it; one
        // source beside it, or two over air, do not.
        boolean refills = !lava && beside >= 2 && held;
        int body = 0;
        // This includes pos itself at distance 0, so body is at least 1 for any position taken
        // from scan.liquids.
        for (BlockPos q : scan.liquids) if (q.distManhattan(pos) <= 6) body++;

        boolean spongesOn = cfg.excavatorSponges && water;
        boolean sponge = spongesOn && (player.isCreative() || BlockAdjuster.canGetItem(player, Items.SPONGE));

        return new LiquidClear.Source(water, refills, body, spongesOn, sponge,
                sponge && spongeSafe(mc, pos),
                cfg.excavatorFillLiquids, cfg.excavatorFillLiquids && junk(player, cfg) != null,
                BlockAdjuster.canGetItem(player, Items.BUCKET));
    }

    /**
     * Is it safe to soak the water around this block with a sponge?
     *
     * <p>Walks the connected water out to seven steps away. Water that is not a
     * liquid block, or that is not ours to remove, makes the answer no. The walk
     * stops once it has seen more than 66 blocks.
     */
    private static boolean spongeSafe(Minecraft mc, BlockPos pos) {
        Level level = mc.level;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Map<BlockPos, Integer> steps = new HashMap<>();
        queue.add(pos);
        steps.put(pos, 0);
        // 64 + 2 = 66 positions. Once more than that are recorded, the walk stops.
        while (!queue.isEmpty() && steps.size() <= 64 + 2) {
            BlockPos c = queue.poll();
            int at = steps.get(c);
            // All six directions are walked, so water above and below counts too. The start
            // position itself is never checked.
            for (Direction d : Direction.values()) {
                BlockPos n = c.relative(d);
                if (steps.containsKey(n)) continue;
                BlockState s = level.getBlockState(n);
                if (!s.getFluidState().is(FluidTags.WATER)) continue;
                if (!(s.getBlock() instanceof LiquidBlock)) return false; // waterlogged; the sponge would drain it
                if (!PlaceTargeter.isRemovable(mc, n)) return false;      // not ours to soak
                steps.put(n.immutable(), at + 1);
                // Water seven steps out is still checked, but the walk goes no further.
                if (at + 1 < 7) queue.add(n.immutable());
            }
        }
        // Reached both when the walk finishes and when the 66-position limit cuts it short.
        return true;
    }

    /**
     * A sponge or a throwaway block, through the same equipping and aiming the
     * printer uses. Solutions that need the player to turn are skipped.
     */
    private static boolean placeInto(Minecraft mc, LocalPlayer player, BlockPos pos, Item item) {
        // A null item (no junk available) or no room for one more use leaves the liquid for now.
        if (item == null || !UseLimit.room(1)) return false;
        if (!PlaceExecutor.equip(mc, player, item)) return false;
        // Both callers pass a BlockItem: Items.SPONGE, or whatever junk() returns, which is always
        // a BlockItem.
        BlockState as = ((net.minecraft.world.item.BlockItem) item).getBlock().defaultBlockState();
        PlacementSolver.Solution sol = PlacementSolver.solve(mc, pos, as, player.getInventory().getSelectedItem());
        if (sol == null || sol.needRotate()) return false;
        // Sneak so that clicking a support which uses clicks places instead.
        BlockPos support = sol.hit().getBlockPos();
        // Sneaking is only pushed when the player isn't already sneaking. The finally below pops
        // it even if the click throws.
        boolean sneak = !player.isShiftKeyDown() && Interactions.consumesUse(mc.level, support, mc.level.getBlockState(support));
        if (sneak) Sneak.push(player);
        try {
            var click = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, sol.hit());
            SwingCompat.afterClick(player, InteractionHand.MAIN_HAND, click);
            // The fill counts as done only when the click consumed the action.
            return click.consumesAction();
        } finally {
            if (sneak) Sneak.pop(player);
        }
    }

    /**
     * What to pour in, in the user's order: in creative the first listed block,
     * otherwise the best-ranked listed block in the inventory.
     */
    private static Item junk(LocalPlayer player, BuildprintConfig cfg) {
        List<String> list = cfg.excavatorJunkBlocks;
        if (list == null || list.isEmpty()) return null;
        if (player.isCreative()) {
            for (String id : list) {
                net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id);
                Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
                // In creative, the first listed id that parses and names a block item wins, and
                // nothing has to be carried.
                if (item instanceof net.minecraft.world.item.BlockItem) return item;
            }
            return null;
        }
        Inventory inv = player.getInventory();
        Item best = null;
        int bestRank = Integer.MAX_VALUE;
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !(st.getItem() instanceof net.minecraft.world.item.BlockItem)) continue;
            int rank = list.indexOf(BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
            // The lowest index in the list wins: with a list [a, b] and both held, a is chosen at
            // rank 0. Items not in the list give -1 and are skipped.
            if (rank >= 0 && rank < bestRank) { bestRank = rank; best = st.getItem(); }
        }
        return best;
    }

    /**
     * Names the most common reason blocks were left standing — at most once every
     * {@link #SAY_EVERY} ticks, and the same reason not again within six times that.
     */
    private static void explain(Minecraft mc, int now) {
        DigSafety.Verdict top = null;
        int most = 0;
        for (Map.Entry<DigSafety.Verdict, Integer> e : lastLeft.entrySet()) {
            // Strict > means a tie goes to the reason declared earlier in Verdict, which is the
            // order EnumMap iterates in.
            if (e.getValue() > most) { most = e.getValue(); top = e.getKey(); }
        }
        if (top == null) return;
        // The same reason waits SAY_EVERY * 6 = 600 ticks, and any reason waits at least 100.
        if (top == said && now - saidAt < SAY_EVERY * 6) return;
        if (now - saidAt < SAY_EVERY) return;
        said = top;
        saidAt = now;
        // The key is built from the enum name lowered with Locale.ROOT, so NO_FILLER becomes
        // buildprint.excavator.left.no_filler whatever the user's locale.
        BuildprintClient.VOICE.bar(Component.translatable(
                "buildprint.excavator.left." + top.name().toLowerCase(Locale.ROOT), most));
    }
}
