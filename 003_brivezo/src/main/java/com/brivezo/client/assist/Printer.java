package com.brivezo.client.assist;

import com.brivezo.client.BuildRecords;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.carried.CarriedPull;
import com.brivezo.client.contents.ContainerChecks;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.entities.EntityStatus;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.net.ClickAnswers;
import com.brivezo.client.net.ServerLag;
import com.brivezo.client.net.UseLimit;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.Overlaps;
import com.brivezo.schematic.compare.SchematicDiff;
import com.telrario.common.compat.OpenScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Printer: places the blocks of visible schematics around the player by itself,
 * within range and click reach, at the configured pace.
 */
public final class Printer {

    /** The most targets kept from one scan, after sorting into print order. */
    private static final int SCAN_CAP = 256;
    /** The largest printer range allowed. */
    private static final int RANGE_MAX = 6;
    /** Positions already tried; cleared when the failsafe signature changes. */
    private static final Set<Long> attempted = new HashSet<>();
    /**
     * The signature the attempted set belongs to. Starting at Long.MIN_VALUE makes the first tick
     * clear the set, unless its signature happens to equal that value.
     */
    private static long lastSig = Long.MIN_VALUE;
    /** Ticks to leave a freshly placed position alone. */
    private static final int SETTLE_TICKS = 6;
    /** A placed position's hold: until which tick, and which click must be answered first. */
    private record Settle(int until, long click) {}

    /**
     * Keyed by BlockPos.asLong. An entry leaves only when its tick has passed and its click has
     * been answered, so a click that is never answered keeps the position held.
     */
    private static final Map<Long, Settle> settleUntil = new HashMap<>();
    /** Blocks the printer has no item for, tied to the inventory signature. */
    private static final MissingItems<Block> cantPlace = new MissingItems<>();

    /**
     * Static state only; never instantiated.
     */
    private Printer() {}

    /** Is it switched on and allowed. */
    public static boolean enabled() {
        return ConfigManager.get().printerMode && PolicyRules.allows(PolicyFeature.PRINTER);
    }

    /**
     * One pace for the whole printer. It only advances through acted(), so a tick that places
     * nothing does not use up the pace.
     */
    private static final PrintPace PACE = new PrintPace();

    public static int blocksPerTick() {
        // Forced to at least 1 before the server's rules can lower it further.
        return PolicyRules.printerBlocksPerTick(Math.max(1, ConfigManager.get().printerBlocksPerTick));
    }

    public static int ticksPerBlock() {
        // A setting of zero or less counts as 1, a block every tick.
        return Math.max(1, ConfigManager.get().printerTicksPerBlock);
    }

    /** Is this space close enough to click. */
    static boolean inRange(Minecraft mc, BlockPos pos) {
        // Compares squared distances to skip the root. For example, range 6 and reach 4.5 give a
        // limit of 5.5, compared against 30.25.
        double maxDist = Math.min(range(), PrintReach.clickReach(mc) + 1.0);
        return mc.player.getEyePosition()
                .distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                <= maxDist * maxDist;
    }

    /** The configured range, clamped and limited by the server's rules. */
    public static int range() {
        // Clamped to 1..RANGE_MAX before the server's limit applies. A setting of 10 becomes 6,
        // and 0 becomes 1.
        return PolicyRules.printerRange(Math.min(Math.max(1, ConfigManager.get().printerRange), RANGE_MAX));
    }

    /** Switches it on or off, saves the setting, and says so. */
    public static void toggle() {
        // A refusal leaves the saved setting untouched.
        if (PolicyRules.refuse(PolicyFeature.PRINTER)) return;
        boolean now = !enabled();
        ConfigManager.get().printerMode = now;
        ConfigManager.save();
        // Lets blocks already named as missing be named again after switching.
        PrinterWaiting.switched();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            BuildprintClient.VOICE.bar(Component.translatable(
                    now ? "buildprint.printer.on" : "buildprint.printer.off"));
        }
    }

    /**
     * Runs once per client tick. The guards come first, in order, so nothing is clicked while
     * another feature owns the click or the server lags.
     */
    public static void tick(Minecraft mc) {
        // Off, or not in a world: say why when the log is on.
        if (!enabled() || mc.player == null || mc.level == null || mc.gameMode == null) {
            PrinterWaiting.clear();
            if (PrintLog.on()) PrintLog.idle(!ConfigManager.get().printerMode ? "turned off"
                    : !PolicyRules.allows(PolicyFeature.PRINTER) ? "the server turned the printer off"
                    : "not in a world");
            return;
        }
        // Get out of the way of the editor and of anything that would steal the click.
        if (EditorMode.isActive()) {
            PrinterWaiting.clear();
            PrintLog.idle("the editor is open");
            return;
        }
        if (!mc.mouseHandler.isMouseGrabbed() || !OpenScreen.none(mc) || !mc.player.isAlive()) {
            PrintLog.idle(!mc.player.isAlive() ? "dead" : "a screen is open or the mouse isn't grabbed");
            return;
        }
        // Hold off while the server isn't answering.
        if (ServerLag.frozen()) {
            PrintLog.idle("the server isn't answering");
            return;
        }
        // The excavator owns the click while a block is under it.
        if (Excavator.busy()) {
            PrintLog.idle("the excavator is breaking a block");
            return;
        }
        // Hold off while a Tweakeroo setting conflicts with the printer, and tell the player.
        String clash = TweakerooBridge.printerConflict(mc);
        if (clash != null) {
            PrintLog.idle("Tweakeroo: " + clash);
            TweakerooBridge.say(clash);
            return;
        }
        if (LiquidPlacer.busy()) {
            PrintLog.idle("making water from ice");
            return;
        }

        // How many blocks this tick allows, by the configured pace.
        int now = PlayerClock.now(mc.player);
        // Zero means the pace is not due yet this tick.
        int budget = PACE.budget(now, blocksPerTick(), ticksPerBlock());
        if (budget == 0) {
            PrintLog.idle("keeping to the printer's speed");
            return;
        }

        int range = range();

        // Targets must be within both the range and click reach.
        double clickReach = PrintReach.clickReach(mc);
        double maxDist = Math.min(range, clickReach + 1.0);

        // Forget failed positions whenever anything the scan depends on changes.
        long sig = failsafeSignature(mc);
        // The attempted set only holds failures for one exact signature. Any change gives every
        // position a new try.
        if (sig != lastSig) { attempted.clear(); lastSig = sig; }
        // Tell the missing-item memory the current inventory, and release held
        // positions whose settle time has passed and whose click was answered.
        cantPlace.inventory(inventorySignature(mc.player));
        // Written as a difference rather than now >= until so the test holds across int
        // wrap-around of the tick counter.
        settleUntil.values().removeIf(s -> now - s.until() >= 0
                && ClickAnswers.isAnswered(mc.level, s.click()));

        List<BlockPos> targets = findTargets(mc, range, maxDist);
        PrintLog.idle(targets.isEmpty() ? "nothing to do within " + range + " blocks" : null);
        int placed = 0, attempts = 0;
        Block waitingOn = null;
        for (BlockPos pos : targets) {
            // Placements count against the budget, and attempts are capped at four times it. A
            // budget of 2 stops after 8 tries, even if all fail.
            if (placed >= budget) break;
            // Cap the attempts too, so failures do not run through every target.
            if (attempts >= budget * 4) break;

            long key = pos.asLong();
            // The cheap map lookups come before PlaceTargeter resolves the position.
            if (attempted.contains(key)) { PrintLog.skip(PrintStall.Skip.TRIED); continue; }
            // Recently placed here; wait until it settles.
            if (settleUntil.containsKey(key)) { PrintLog.skip(PrintStall.Skip.SETTLING); continue; }
            if (PendingBlocks.isPending(mc.level, pos)) { PrintLog.skip(PrintStall.Skip.PENDING); continue; }
            // Re-resolve what is buildable here right now.
            PlaceTargeter.Target aimed = PlaceTargeter.buildableAt(mc, pos);
            // Null means nothing is left to build here.
            if (aimed == null) { PrintLog.skip(PrintStall.Skip.DONE); continue; }
            // Skip blocks already known to have no item.
            Block builds = PlaceExecutor.buildsAs(mc.player, aimed).getBlock();
            if (cantPlace.contains(builds)) {
                PrintLog.skip(PrintStall.Skip.NO_ITEM);
                // A block with no item form is never reported as the one being waited on.
                if (builds.asItem() != Items.AIR) waitingOn = builds;
                continue;
            }
            // A space that is not replaceable needs a click within reach.
            if (!mc.level.getBlockState(pos).canBeReplaced()
                    && PrintReach.distance(mc.player, pos) > PrintReach.clickReach(mc)) {
                PrintLog.skip(PrintStall.Skip.REACH);
                continue;
            }
            // An attempt may cost two clicks; stay within the server's limit.
            if (!UseLimit.room(2)) {
                PrintLog.idle("keeping to the server's limit on clicks");
                break;
            }
            attempts++;
            // Marked before the attempt, so a position stays marked whatever the outcome, unless
            // NOT_YET removes it below.
            attempted.add(key); // One attempt per target until the signature changes.
            // Switched off in finally, so the limit cannot stay on if apply throws.
            PrintReach.limit(true);
            BuildAssist.Outcome o;
            try {
                o = BuildAssist.apply(mc, aimed, ConfigManager.get().printerFaceDirectional,
                        support -> inReach(mc.player, support, maxDist));
            } finally {
                PrintReach.limit(false);
            }
            PrintLog.tried(mc, pos, aimed.desired(), o);
            // Both outcomes are treated alike. The block is remembered against the inventory as it
            // is after the attempt.
            if (o == BuildAssist.Outcome.MISSING_ITEM || o == BuildAssist.Outcome.NO_ITEM) {
                // Remember the missing block against this inventory.
                cantPlace.missing(BuildAssist.lastMissing, inventorySignature(mc.player));
                if (BuildAssist.lastMissing.asItem() != Items.AIR) waitingOn = BuildAssist.lastMissing;
            }
            // Not placeable yet: allow a retry.
            if (o == BuildAssist.Outcome.NOT_YET) attempted.remove(key);
            if (o == BuildAssist.Outcome.NO_SLOT) BuildAssist.sayNoSlot(mc);
            // Only these two outcomes use budget or hold the position.
            if (o != BuildAssist.Outcome.PLACED && o != BuildAssist.Outcome.ADJUSTED) continue;
            placed++;
            // PLACED records where the block actually went, which may differ from pos. ADJUSTED
            // records pos itself.
            BuildRecords.byPrinter(o == BuildAssist.Outcome.PLACED ? BuildAssist.lastPlaced : pos);
            // Hold the space until the settle time has passed and the click is answered.
            settleUntil.put(key, new Settle(now + SETTLE_TICKS, ClickAnswers.latest(mc.level)));
        }
        PrintLog.tick(mc, targets.size(), attempts, placed, budget, clickReach, maxDist);
        // Tell the player what is missing once the printer stalls on it.
        if (cantPlace.stalled(placed == 0 && waitingOn != null)) {
            PrinterWaiting.tick(mc, inventorySignature(mc.player), waitingOn);
        } else {
            PrinterWaiting.clear();
        }
        // Leftover budget goes to one schematic entity.
        if (placed < budget && entities(mc, maxDist)) placed++;
        // An entity action counts here as well, since it was added to placed above.
        if (placed > 0) PACE.acted(now);
    }

    /** Acts on one missing or wrong schematic entity in reach; true if it did. */
    private static boolean entities(Minecraft mc, double maxDist) {
        String dimension = mc.level.dimension().identifier().toString();
        for (LoadedSchematic build : SchematicManager.all()) {
            if (!build.isVisible()) continue;
            // A schematic with no dimension matches every dimension.
            if (build.dimension() != null && !build.dimension().equals(dimension)) continue;
            for (EntityStatus.Checked c : EntityStatus.of(build)) {
                EntityStatus.Verdict v = c.verdict();
                if (v != EntityStatus.Verdict.MISSING && v != EntityStatus.Verdict.WRONG) continue;
                // Measured from the feet, with one extra block of slack over the block limit.
                if (mc.player.position().distanceTo(c.target().pos()) > maxDist + 1.0) continue;
                // Stop when the click limit leaves no room.
                if (!UseLimit.room(2)) return false;
                EntityPlacer.Result r = EntityPlacer.act(mc, build, c, false,
                        support -> inReach(mc.player, support, maxDist));
                // At most one entity acts per tick.
                if (r == EntityPlacer.Result.ACTED) return true;
                // Waiting stops here rather than skipping ahead to the next entity.
                if (r == EntityPlacer.Result.WAIT) return false;
            }
        }
        return false;
    }

    /**
     * Everything that can make a failed position worth trying again, folded into one
     * number, so the failure memory is wiped when any of it changes.
     */
    private static long failsafeSignature(Minecraft mc) {
        LocalPlayer pl = mc.player;
        String dim = mc.level.dimension().identifier().toString();
        long sig = pl.blockPosition().asLong();
        // Folded in FNV style: multiply by the 64-bit FNV prime, then xor. Overflow wraps, and the
        // order of the steps matters.
        sig = sig * 1099511628211L ^ dim.hashCode();
        // A pending count that rises or falls retries failures.
        sig = sig * 1099511628211L ^ PendingBlocks.count(mc.level);
        // Liquid fills change what can be placed against.
        sig = sig * 1099511628211L ^ LiquidPlacer.fillEpoch();
        // Reach changes which positions can be clicked.
        sig = sig * 1099511628211L ^ Math.round(PrintReach.clickReach(mc) * 100.0);
        // Which way it is turned changes which support face is reachable, so it is
        // part of what a failed approach has to be retried for.
        int yawSector = Math.floorMod(Math.round(pl.getYRot() / 45.0f), 8);
        // floorMod keeps the yaw sector in 0..7 for negative yaw. For example, -100 rounds to -2
        // and becomes sector 6.
        int pitchSector = pl.getXRot() < -45.0f ? -1 : pl.getXRot() > 45.0f ? 1 : 0;
        // Distinct for every yaw and pitch pair, because pitch spans only three values and the
        // step is 31.
        sig = sig * 1099511628211L ^ (yawSector * 31 + pitchSector);
        // inventorySignature is 0 for creative. The xor keeps creative apart from a survival
        // inventory whose signature is also 0.
        sig = sig * 1099511628211L ^ inventorySignature(pl)
                ^ (pl.isCreative() ? 0x5bd1e995L : 0L);
        // Carried-item settings change which items count as available.
        sig = sig * 1099511628211L ^ (CarriedPull.enabled() ? 1 : 0)
                ^ (PolicyRules.allows(PolicyFeature.CARRIED_ITEMS) ? 2 : 0);
        for (LoadedSchematic l : SchematicManager.all()) {
            if (!l.isVisible()) continue;
            String d = l.dimension();
            if (d != null && !d.equals(dim)) continue;
            // Each visible schematic's id and diff generation. Editing or re-comparing one wipes
            // the failure memory.
            sig = sig * 1099511628211L ^ (l.id() * 2654435761L + DiffCache.get(l).generation());
        }
        return sig;
    }

    /** What the player carries, as one number. */
    static long inventorySignature(LocalPlayer player) {
        // Creative needs no items.
        if (player.isCreative()) return 0L;
        Inventory inv = player.getInventory();
        long sig = MissingItems.signature(inv.getContainerSize(),
                i -> { ItemStack st = inv.getItem(i); return st.isEmpty() ? null : st.getItem(); });
        // Carried-item settings change what is available, so they change the number too.
        if (CarriedPull.enabled()) sig = ~sig;
        // Each pairing of the two settings yields a different transform, so toggling either one
        // changes the number for the same items.
        return PolicyRules.allows(PolicyFeature.CARRIED_ITEMS) ? sig : sig * 31 + 7;
    }

    /** True if the block is within reach and not inside the player. */
    private static boolean inReach(LocalPlayer player, BlockPos pos, double maxDist) {
        // Measured from the eyes to the block centre, squared on both sides.
        return player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= maxDist * maxDist
                && !occupiesPlayer(player.getBoundingBox(), pos);
    }

    /** The positions to fill within range, in print order. */
    private static List<BlockPos> findTargets(Minecraft mc, int range, double maxDist) {
        Level level = mc.level;
        LocalPlayer player = mc.player;
        String dim = level.dimension().identifier().toString();

        BlockPos pp = player.blockPosition();
        AABB body = player.getBoundingBox(); // Spaces inside the player are skipped.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Vec3 eye = player.getEyePosition();
        double reach2 = maxDist * maxDist;
        double px = player.getX(), py = player.getEyeY(), pz = player.getZ();
        // Blocks of the held item rank first.
        int heldItem = player.getInventory().getSelectedItem().isEmpty()
                ? -1
                : BuiltInRegistries.ITEM.getId(player.getInventory().getSelectedItem().getItem());
        // Each target: position, tier, held-item rank and item id.
        List<int[]> found = new ArrayList<>();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            if (d != null && !d.equals(dim)) continue;

            SchematicDiff diff = DiffCache.get(loaded);
            Placement p = loaded.placement();
            DiffScanner.WorldBounds wb = DiffScanner.worldBounds(loaded);
            int w = loaded.schematic().width(),
                h = loaded.schematic().height(),
                l = loaded.schematic().length();

            // Clips the range cube to the schematic's world bounds. Where they do not overlap, min
            // exceeds max and the loops do not run.
            int minX = Math.max(wb.minX(), pp.getX() - range), maxX = Math.min(wb.maxX(), pp.getX() + range);
            int minY = Math.max(wb.minY(), pp.getY() - range), maxY = Math.min(wb.maxY(), pp.getY() + range);
            int minZ = Math.max(wb.minZ(), pp.getZ() - range), maxZ = Math.min(wb.maxZ(), pp.getZ() + range);

            // x and z are outer, so the footprint transform runs once per column. Only x and z are
            // rotated or flipped.
            for (int wx = minX; wx <= maxX; wx++)
            for (int wz = minZ; wz <= maxZ; wz++) {
                FootprintTransform.XZ local = FootprintTransform.inverse(
                        p.rotation, p.flipped, w, l, wx - p.originX, wz - p.originZ);
                int x = local.x(), z = local.z();
                if (x < 0 || x >= w || z < 0 || z >= l) continue;
                for (int wy = minY; wy <= maxY; wy++) {
                    // Height is never rotated; y is just the offset from the origin.
                    int y = wy - p.originY;
                    if (y < 0 || y >= h) continue;

                    CellStatus st = diff.status(x, y, z);
                    // Wrong states are only corrected when the option asks for it.
                    if (st == CellStatus.WRONG_STATE && !ConfigManager.get().printerCorrectState) continue;
                    // A wrong block that the wanted block fills, like a pot.
                    boolean emptyPot = st == CellStatus.WRONG_BLOCK
                            && AssistAdjust.fillsPot(level.getBlockState(cursor.set(wx, wy, wz)),
                                    PlaceTargeter.desiredAt(mc, cursor));
                    // Or a cauldron fill, or a Create block that can be finished into the wanted one.
                    if (st == CellStatus.WRONG_BLOCK && !emptyPot) {
                        BlockState wantHere = PlaceTargeter.desiredAt(mc, cursor.set(wx, wy, wz));
                        emptyPot = wantHere != null && (CauldronFill.can(mc, level.getBlockState(cursor), wantHere)
                                || CreateBuilds.canFinishAt(mc, cursor.immutable(), level.getBlockState(cursor), wantHere));
                    }
                    // A wrong block that can be placed into.
                    boolean replaceable = st == CellStatus.WRONG_BLOCK
                            && DiffScanner.placeableInto(level.getBlockState(cursor.set(wx, wy, wz)));
                    // MISSING and WRONG_STATE go on. WRONG_BLOCK goes on only if it can be filled,
                    // finished or placed into.
                    if (st != CellStatus.MISSING && st != CellStatus.WRONG_STATE && !emptyPot && !replaceable) continue;
                    // Containers whose contents differ are left alone.
                    if (st == CellStatus.WRONG_STATE && ContainerChecks.differsAt(level,
                            cursor.set(wx, wy, wz), level.getBlockState(cursor))) continue;
                    // Wrong states on blocks that carry a look are left alone.
                    if (st == CellStatus.WRONG_STATE
                            && DataBlocks.carriesLook(level.getBlockState(cursor.set(wx, wy, wz)))) continue;
                    // Checked before reach because it is cheaper than the later desiredAt lookups.
                    if (occupiesPlayer(body, wx, wy, wz)) continue;
                    if (eye.distanceToSqr(wx + 0.5, wy + 0.5, wz + 0.5) > reach2) continue;

                    // Skip blocks whose data the player cannot supply.
                    cursor.set(wx, wy, wz);
                    BlockState desired = PlaceTargeter.desiredAt(mc, cursor);
                    if (desired != null && carriesUnreproducibleData(mc, cursor, desired.getBlock())) continue;

                    // An observer goes in only once the space it watches is ready.
                    if (desired != null && desired.getBlock() instanceof ObserverBlock) {
                        // The space the observer's face points at, which must be ready before the
                        // observer goes in.
                        BlockPos watched = cursor.relative(desired.getValue(ObserverBlock.FACING));
                        BlockState wantedThere = PlaceTargeter.desiredAt(mc, watched);
                        if (!BuildOrder.observerReady(
                                Overlaps.statusAt(loaded, watched.getX(), watched.getY(), watched.getZ()),
                                wantedThere == null || wantedThere.isAir())) {
                            continue;
                        }
                    }

                    // With no wanted state known, tier 1 is used and the item id is 0.
                    int tier = desired == null ? 1 : BuildOrder.tier(desired, level, cursor);
                    int item = desired == null ? 0 : BuiltInRegistries.ITEM.getId(
                            PlaceExecutor.placedAs(desired.getBlock()).asItem());
                    found.add(new int[]{wx, wy, wz, tier, item == heldItem ? 0 : 1, item});
                }
            }
        }
        // Sorted with the eye position and the feet height, both taken once before the scan.
        found.sort(BuildOrder.printOrder(px, py, pz, player.getY()));
        // Capped after sorting, so the SCAN_CAP positions kept are the first in print order.
        return toPositions(found.subList(0, Math.min(found.size(), SCAN_CAP)));
    }

    /** Whether the block here needs data the player cannot hold. */
    private static boolean carriesUnreproducibleData(Minecraft mc, BlockPos pos, Block block) {
        // Resolves the buildable target again. A null target or a null need counts as
        // reproducible.
        PlaceTargeter.Target tgt = PlaceTargeter.buildableAt(mc, pos);
        DataBlocks.Need n = tgt == null ? null : DataBlocks.need(mc, tgt);
        return n != null && !DataBlocks.canHold(mc.player, n);
    }

    /** Strips the rank off, leaving the ordered positions. */
    private static List<BlockPos> toPositions(List<int[]> found) {
        List<BlockPos> res = new ArrayList<>(found.size());
        for (int[] c : found) res.add(new BlockPos(c[0], c[1], c[2]));
        return res;
    }

    private static boolean occupiesPlayer(AABB body, int x, int y, int z) {
        // AABB.intersects uses strict comparisons, so a block only touching the body, such as the
        // one stood on, does not count.
        return body.intersects(new AABB(x, y, z, x + 1, y + 1, z + 1));
    }

    private static boolean occupiesPlayer(AABB body, BlockPos pos) {
        return occupiesPlayer(body, pos.getX(), pos.getY(), pos.getZ());
    }
}
