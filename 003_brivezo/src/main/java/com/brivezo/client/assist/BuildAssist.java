package com.brivezo.client.assist;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.integration.TweakerooBridge;
import com.brivezo.client.net.ClickAnswers;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.ConfigManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class BuildAssist {
    /**
     * Counted in PlayerClock ticks. The missing, no-spot, can't and suppression lines share one
     * stamp, so any of them silences the others for 20 ticks.
     */
    private static final int MISSING_MSG_COOLDOWN = 20;
    /**
     * Marks "never shown". onCooldown must test it before subtracting: with now = 100, 100 -
     * Integer.MIN_VALUE overflows to a large negative number that would read as still cooling
     * down.
     */
    private static final int NEVER = Integer.MIN_VALUE;
    private static final PlaceThrottle THROTTLE = new PlaceThrottle();
    // Throttle key used for entity placements instead of a block position.
    private static final long ENTITY_CELL = Long.MIN_VALUE;
    private static int lastMissingTick = NEVER;
    /**
     * Set once the allow-extra offer has been sent. Only onLeave clears it, so the offer comes at
     * most once per world.
     */
    private static boolean airOffered;

    private BuildAssist() {
    }

    public static boolean enabled() {
        return ConfigManager.get().buildAssist && PolicyRules.allows(PolicyFeature.EASY_PLACE);
    }

    public static void toggle() {
        // A refused policy leaves the setting untouched. The new value flips enabled(), which
        // already folds in the policy.
        if (PolicyRules.refuse(PolicyFeature.EASY_PLACE)) return;
        boolean now = !enabled();
        ConfigManager.get().buildAssist = now;
        ConfigManager.save();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            BuildprintClient.VOICE.bar(Component.translatable(
                    now ? "buildprint.assist.on" : "buildprint.assist.off"));
        }
    }

    /**
     * Builds / corrects what the player is looking at as a fresh click.
     * Returns true when the click was used up.
     */
    public static boolean tryPlace(Minecraft mc) {
        return tryPlace(mc, true);
    }

    // The latest click answer recorded for each position that was placed or
    // adjusted; held clicks at that position wait until it is answered.
    private static final Map<Long, Long> ANSWERS = new HashMap<>();
    /**
     * System.nanoTime of the last letThrough call; 0 means no bypass is pending.
     */
    private static long letThroughAt;
    // The cell of the last completed placement and the block of the last
    // failed attempt.
    static BlockPos lastPlaced;
    static Block lastMissing;

    // Drops answered clicks; true while a click at this spot still awaits its answer.
    private static boolean awaitingAnswer(Minecraft mc, BlockPos pos) {
        // Every call prunes answered clicks at all positions, not just this one, so the map only
        // holds clicks that are still waiting.
        ANSWERS.values().removeIf(click -> ClickAnswers.isAnswered(mc.level, click));
        return ANSWERS.containsKey(pos.asLong());
    }

    /** Lets the next use (within half a second) through to vanilla. */
    public static void letThrough() {
        letThroughAt = System.nanoTime();
    }

    /**
     * Decides whether the assist takes over a use. With drag placing allowed
     * this places as a held click; otherwise it only checks whether a ghost
     * target or a suppression reason is aimed at. Returns true when the use
     * is claimed.
     */
    public static boolean claimsUse(Minecraft mc) {
        if (!enabled() || mc.player == null || EditorMode.isActive()) return false;
        // The bypass is consumed either way.
        long pressed = letThroughAt;
        letThroughAt = 0L;
        // 500_000_000 ns is the half-second window. An older stamp is dropped and the use is
        // judged normally.
        if (pressed != 0L && System.nanoTime() - pressed < 500_000_000L) return false;
        // Without drag placing nothing is placed here. The use is still claimed when a ghost
        // target or suppression reason is aimed at, so vanilla does not act on that cell.
        boolean claimed = dragAllowed() ? tryPlace(mc, false) : wouldClaim(mc);
        if (claimed) {
            // Drop the held key and any queued clicks so vanilla sees nothing pending.
            releaseHeldUse(mc);
        }
        return claimed;
    }

    private static boolean dragAllowed() {
        return ConfigManager.get().assistDragPlace && PolicyRules.allows(PolicyFeature.DRAG_PLACE);
    }

    private static boolean wouldClaim(Minecraft mc) {
        return PlaceTargeter.find(mc) != null
                || PlaceTargeter.shouldSuppress(mc) != null;
    }

    private static void releaseHeldUse(Minecraft mc) {
        mc.options.keyUse.setDown(false);
        // Drains every queued press; consumeClick returns false once none are left.
        while (mc.options.keyUse.consumeClick()) {
        }
    }

    /**
     * @param fresh false during a held (drag) click: it stays quiet, never
     *              interacts with usable blocks and waits for answers to
     *              earlier clicks at the same spot.
     */
    public static boolean tryPlace(Minecraft mc, boolean fresh) {
        if (!enabled() || mc.player == null || mc.level == null || mc.gameMode == null) {
            return false;
        }
        // Never places while gliding.
        if (mc.player.isFallFlying()) return false;
        // A conflicting Tweakeroo feature blocks the assist; only fresh clicks report it.
        String tweakeroo = TweakerooBridge.printerConflict(mc);
        if (tweakeroo != null) {
            if (fresh) TweakerooBridge.say(tweakeroo);
            return false;
        }
        int tick = PlayerClock.now(mc.player);

        // An aimed usable block without sneaking is left to vanilla on a
        // fresh click, and on a held click when it is in use.
        BlockPos usable = PlaceTargeter.usableHit(mc);
        // Sneaking skips this check, so the assist can place against usable blocks.
        if (usable != null && !mc.player.isShiftKeyDown()) {
            if (fresh) return false;
            if (InUse.test(usable)) return false;
        }

        // Aimed entity placements come before block ghosts.
        EntityPlacer.Aim entity = EntityPlacer.aimed(mc);
        if (entity != null) {
            // All entity placements share one throttle key. A throttled click is still claimed.
            if (!THROTTLE.tryPlace(ENTITY_CELL, tick, fresh)) return true;
            PlaceExecutor.resetEquip();
            EntityPlacer.Result res = EntityPlacer.act(mc, entity.build(), entity.checked(), true, p -> true);
            // The no-slot line has its own cooldown in sayNoSlot and leaves lastMissingTick alone.
            if (res == EntityPlacer.Result.MISSING_ITEM && PlaceExecutor.noSlot()) {
                sayNoSlot(mc);
            } else if (res == EntityPlacer.Result.MISSING_ITEM && !onCooldown(lastMissingTick, tick, MISSING_MSG_COOLDOWN)) {
                lastMissingTick = tick;
                sayMissing(EntityPlacer.lastMissing);
            } else if (res == EntityPlacer.Result.NO_SPOT && !onCooldown(lastMissingTick, tick, MISSING_MSG_COOLDOWN)) {
                lastMissingTick = tick;
                BuildprintClient.VOICE.bar(Component.translatable("buildprint.assist.nospot"));
            } else if (res == EntityPlacer.Result.CANT
                    && !onCooldown(lastMissingTick, tick, MISSING_MSG_COOLDOWN)) {
                lastMissingTick = tick;
                BuildprintClient.VOICE.bar(Component.translatable(
                        "buildprint.entity.cant." + EntityPlacer.lastCant));
            }
            // Only NOTHING falls through to block ghosts. Every other result claims the click,
            // even when its message is on cooldown.
            if (res != EntityPlacer.Result.NOTHING) {
                return true; // the entity placement took the click
            }
        }

        PlaceTargeter.Target aimed = PlaceTargeter.find(mc);
        if (aimed == null) {
            PlaceTargeter.Suppress why = PlaceTargeter.shouldSuppress(mc);
            if (why != null) {
                if (!onCooldown(lastMissingTick, tick, MISSING_MSG_COOLDOWN)) {
                    lastMissingTick = tick;
                    BuildprintClient.VOICE.bar(Component.translatable(switch (why) {
                        case WANTS_AIR -> "buildprint.assist.blocked_air";
                        case WANTS_OTHER -> "buildprint.assist.blocked_other";
                        case WANTS_FLOW -> "buildprint.assist.blocked_flow";
                        case PROTECTED -> "buildprint.assist.blocked_protected";
                    }));
                }
                // Offer once per world to allow extra blocks where the
                // blueprint wants air or flowing liquid.
                if ((why == PlaceTargeter.Suppress.WANTS_AIR
                        || why == PlaceTargeter.Suppress.WANTS_FLOW) && !airOffered) {
                    airOffered = true;
                    offerAllowExtra();
                }
                // A suppression reason claims the click whether or not its line was shown.
                return true;
            }
            // Nothing aimed and nothing suppressed: the use goes to vanilla.
            return false;
        }

        // Held clicks wait for the answer to an earlier click at this spot.
        if (!fresh && awaitingAnswer(mc, aimed.pos())) return true;
        // The answer wait comes first, so a waiting held click returns before it reaches the
        // throttle.
        if (!THROTTLE.tryPlace(aimed.pos().asLong(), tick, fresh)) return true;

        // A fresh click with a water bucket on a cell that only lacks
        // waterlogging is left to vanilla when the assist changed nothing.
        BlockState prev = mc.level.getBlockState(aimed.pos());
        boolean ownBucket = fresh
                && mc.player.getMainHandItem().getItem() == Items.WATER_BUCKET
                && onlyWaterDiffers(prev, aimed.desired());
        LiquidPlacer.freshClick = fresh;
        Outcome outcome;
        try {
            outcome = apply(mc, aimed);
        } finally {
            // Reset in finally so the flag never outlives this call, even when apply throws.
            LiquidPlacer.freshClick = false;
        }
        // Returning false hands the bucket click to vanilla.
        if (ownBucket && mc.level.getBlockState(aimed.pos()).equals(prev)) return false;

        if (outcome == Outcome.PLACED || outcome == Outcome.ADJUSTED) {
            // Stored per position. A later held click there waits in awaitingAnswer until this
            // answer arrives.
            ANSWERS.put(aimed.pos().asLong(), ClickAnswers.latest(mc.level));
        }

        if (outcome == Outcome.PLACED || outcome == Outcome.ADJUSTED
                || outcome == Outcome.NOT_YET || outcome == Outcome.SKIPPED) {
            return true;
        }
        // Only MISSING_ITEM, NO_ITEM, NO_SPOT and NO_SLOT get here. All of them still claim the
        // click, whether or not a message is shown.
        if (!onCooldown(lastMissingTick, tick, MISSING_MSG_COOLDOWN)) {
            lastMissingTick = tick;
            DataBlocks.Need data = outcome == Outcome.MISSING_ITEM
                    ? DataBlocks.need(mc, aimed) : null;
            if (outcome == Outcome.NO_SLOT) {
                sayNoSlot(mc);
            } else if (data != null && !DataBlocks.canHold(mc.player, data)) {
                BuildprintClient.VOICE.bar(Component.translatable(
                        "buildprint.assist.needs_" + data.what(),
                        new ItemStack(data.item()).getHoverName()));
            } else if (outcome == Outcome.MISSING_ITEM) {
                List<Item> want = BoneMealSupport.placementItems(aimed.desired());
                Item need = want.isEmpty()
                        ? PortalIgniter.requiredItem(aimed.desired())
                        : want.getLast();
                // The named item follows this priority: pot plant or pot, then bucket, then the
                // last placement item.
                Item bucket = LiquidPlacer.bucketFor(aimed.desired());
                if (bucket != null) need = bucket;
                Item plant = AssistAdjust.potPlant(aimed.desired());
                if (plant != null) {
                    // With the plant at hand the pot is what is missing.
                    need = BlockAdjuster.canGetItem(mc.player, plant) ? Items.FLOWER_POT : plant;
                }
                sayMissing(need);
            } else {
                // NO_ITEM and NO_SPOT both end with the no-spot line.
                BuildprintClient.VOICE.bar(Component.translatable("buildprint.assist.nospot"));
            }
        }
        return true;
    }

    /** Clears per-world state when leaving a world. */
    public static void onLeave() {
        // Resets only the answers, the air offer and these two helpers.
        BlockAdjuster.onLeave();
        PlaceExecutor.onLeave();
        ANSWERS.clear();
        airOffered = false;
    }

    private static void sayMissing(Item item) {
        Component name = new ItemStack(item).getHoverName();
        LocalPlayer player = Minecraft.getInstance().player;
        // An item reserved by a hotbar keeper gets a line naming the keeper.
        String keeper = player == null ? null : HotbarSlots.keeper(player.getInventory(), item);
        if (keeper != null) {
            // The keeper named "Sorted" gets the generic kept line, without a name.
            BuildprintClient.VOICE.bar(keeper.equals("Sorted")
                    ? Component.translatable("buildprint.assist.missing_kept", name)
                    : Component.translatable("buildprint.assist.missing_kept_by", name, keeper));
            return;
        }
        // Stored copies are counted and highlighted; otherwise the plain missing line.
        int stored = StoredItems.count(item);
        // Highlighting happens only when stored copies exist.
        if (stored > 0) StoredItems.light(item);
        BuildprintClient.VOICE.bar(stored > 0
                ? Component.translatable("buildprint.assist.missing_stored", name, stored)
                : Component.translatable("buildprint.assist.missing", name));
    }

    private static void offerAllowExtra() {
        BuildprintClient.VOICE.info("buildprint.assist.blocked_air.chat")
                .button("buildprint.assist.allow_extra", "buildprint.assist.allow_extra.tip",
                        () -> setNoExtra(false))
                .send();
    }

    private static void setNoExtra(boolean on) {
        // An unchanged value causes no save and no message.
        if (ConfigManager.get().assistNoExtraBlocks == on) return;
        ConfigManager.get().assistNoExtraBlocks = on;
        ConfigManager.save();
        if (on) {
            BuildprintClient.VOICE.info("buildprint.assist.extra_blocked").send();
        } else {
            BuildprintClient.VOICE.info("buildprint.assist.extra_allowed")
                    .danger("buildprint.assist.extra_undo", "buildprint.assist.extra_undo.tip",
                            () -> setNoExtra(true))
                    .send();
        }
    }

    enum Outcome { PLACED, ADJUSTED, MISSING_ITEM, NO_ITEM, NO_SPOT, NOT_YET, SKIPPED, NO_SLOT }

    static Outcome apply(Minecraft mc, PlaceTargeter.Target aimed) {
        return apply(mc, aimed, false);
    }

    /**
     * One cell, one action: liquids are poured, signs finished, blocks
     * adjusted in place, and everything else placed.
     */
    static Outcome apply(Minecraft mc, PlaceTargeter.Target aimed, boolean faceOnly) {
        return apply(mc, aimed, faceOnly, null);
    }

    /** {@code allowed} limits which resolved positions may be built; null
     *  means any resolved buildable target is accepted. */
    static Outcome apply(Minecraft mc, PlaceTargeter.Target aimed, boolean faceOnly, Predicate<BlockPos> allowed) {
        if (LiquidPlacer.isLiquid(aimed.desired())) {
            // The third argument is true only for filtered callers (allowed != null).
            Outcome poured = LiquidPlacer.place(mc, aimed, allowed != null);
            if (poured == Outcome.PLACED) lastPlaced = aimed.pos();
            if (poured == Outcome.MISSING_ITEM || poured == Outcome.NO_ITEM) lastMissing = aimed.desired().getBlock();
            // Filtered callers see a missing liquid item as NO_SPOT, although lastMissing is still
            // recorded above.
            if (allowed != null && poured == Outcome.MISSING_ITEM) return Outcome.NO_SPOT;
            return poured;
        }
        // A placed sign that still wants its text is written first.
        if (aimed.desired().getBlock() instanceof SignBlock
                && mc.level.getBlockState(aimed.pos()).getBlock() == aimed.desired().getBlock()
                && ConfigManager.get().assistWriteSigns
                && SignFinish.wants(mc, aimed.pos(), aimed)) {
            SignFinish.step(mc, aimed.pos(), aimed);
            return Outcome.NOT_YET;
        }
        // Adjusting the aimed cell comes before resolving another buildable cell.
        Outcome fixed = adjustInPlace(mc, aimed);
        if (fixed != null) return fixed;
        PlaceTargeter.Target target = PlaceTargeter.resolveBuildable(mc, aimed);
        // The filter is only consulted when resolution moved to a different cell. The aimed cell
        // itself is never filtered.
        if (target == null || (target != aimed && allowed != null && !allowed.test(target.pos()))) return Outcome.NO_SPOT;
        if (target != aimed) {
            // The resolved cell may itself only need adjusting.
            Outcome fixedFirst = adjustInPlace(mc, target);
            if (fixedFirst != null) return fixedFirst;
        }
        // These three waits apply only to filtered callers. Click paths with a null filter place
        // straight away.
        if (allowed != null && PendingBlocks.anyNeighbourPending(mc.level, target.pos())) return Outcome.NOT_YET;
        if (allowed != null && LiquidPlacer.washableWaits(mc, target)) return Outcome.NOT_YET;
        if (allowed != null && LiquidPlacer.coverWaits(mc, target)) return Outcome.NOT_YET;
        // A liquid that is needed first gets poured instead of placing. Any non-null result ends
        // this call.
        Outcome wet = LiquidPlacer.pourFirst(mc, target);
        if (wet != null) {
            if (wet == Outcome.PLACED) lastPlaced = target.pos();
            return wet;
        }
        PlaceExecutor.Result result = PlaceExecutor.place(mc, target, faceOnly);
        if (result == PlaceExecutor.Result.PLACED) {
            lastPlaced = target.pos();
            // The sign and crafter hooks run only after a real placement.
            SignSupport.onPlaced(mc, target);
            CrafterSupport.onPlaced(mc, target);
            return Outcome.PLACED;
        }
        // Recorded for every result that is not a placement, NOT_YET included.
        lastMissing = target.desired().getBlock();
        Outcome outcome;
        switch (result) {
            case MISSING_ITEM -> outcome = Outcome.MISSING_ITEM;
            case NO_ITEM -> outcome = Outcome.NO_ITEM;
            case NOT_YET -> outcome = Outcome.NOT_YET;
            case NO_SLOT -> outcome = Outcome.NO_SLOT;
            // Any other executor result becomes NO_SPOT.
            default -> outcome = Outcome.NO_SPOT;
        }
        return outcome;
    }

    /** Adjusts a block already in the world towards the desired state.
     *  Returns null when the block can't be adjusted, so the caller goes on
     *  to placement. */
    private static Outcome adjustInPlace(Minecraft mc, PlaceTargeter.Target target) {
        BlockState world = mc.level.getBlockState(target.pos());
        // Returns null for a different block that AssistAdjust can't convert; the caller then
        // places.
        if (world.getBlock() != target.desired().getBlock()
                && !AssistAdjust.canAdjust(world, target.desired(), target.pos())) return null;
        // Some adjustments need an item in hand first.
        Item need = StackClicks.item(world, target.desired());
        if (need != null) {
            PlaceExecutor.resetEquip();
            if (!PlaceExecutor.equip(mc, mc.player, need)) {
                // Equip failures are checked in this order: still in progress, then no free slot,
                // then missing.
                if (PlaceExecutor.notYet()) return Outcome.NOT_YET;
                if (PlaceExecutor.noSlot()) return Outcome.NO_SLOT;
                lastMissing = target.desired().getBlock();
                return Outcome.MISSING_ITEM;
            }
        }
        // Missing bone meal gives NO_SPOT, not MISSING_ITEM, so no item gets named.
        if (BoneMealSupport.mealsInPlace(world, target.desired()) > 0
                && !BoneMealSupport.canGetBoneMeal(mc.player)) {
            return Outcome.NO_SPOT;
        }
        // A waterlogging-only adjustment that changed nothing counts as no spot.
        boolean ownBucket = onlyWaterDiffers(world, target.desired());
        AssistAdjust.adjust(mc, target.pos(), target.desired());
        if (ownBucket && mc.level.getBlockState(target.pos()).equals(world)) return Outcome.NO_SPOT;
        // Sync is scheduled only for cells that were adjusted.
        AssistSync.schedule(mc, target.pos());
        return Outcome.ADJUSTED;
    }

    /** True when both states are the same block and the world state is
     *  exactly the desired one except for not being waterlogged. */
    private static boolean onlyWaterDiffers(BlockState world, BlockState desired) {
        final var W = BlockStateProperties.WATERLOGGED;
        // Example: the world has stairs that are not waterlogged and the desired state is the same
        // stairs waterlogged, giving true. If their facing also differs, setValue still leaves
        // them unequal, giving false.
        return world.getBlock() == desired.getBlock()
                && world.hasProperty(W) && desired.hasProperty(W) && desired.getValue(W)
                && !world.getValue(W)
                && world.setValue(W, true).equals(desired);
    }

    /**
     * Pick block for ghost cells: puts an item that places the targeted
     * ghost into the hand. Returns false to leave vanilla pick block alone.
     */
    public static boolean pickBlock(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.gameMode == null) return false;
        if (EditorMode.isActive()) return false;
        // With the assist off, pick block still works on a ghost cell through ghostAt.
        PlaceTargeter.Target target = enabled() ? PlaceTargeter.find(mc, true) : PlaceTargeter.ghostAt(mc);
        if (target == null) return false;
        List<Item> items = BoneMealSupport.placementItems(target.desired());
        if (items.isEmpty()) return false;
        PlaceExecutor.resetEquip();
        boolean held = false;
        // Items are tried in list order, and the first that equips wins.
        for (Item item : items) {
            if (PlaceExecutor.equip(mc, mc.player, item)) {
                held = true;
                break;
            }
        }
        if (!held && PlaceExecutor.noSlot()) sayNoSlot(mc);
        return true; // consumed even when nothing could be equipped
    }

    /** The no-free-slot line, at most once per cooldown. */
    static void sayNoSlot(Minecraft mc) {
        if (mc.player == null) return;
        int tick = PlayerClock.now(mc.player);
        // Uses its own stamp, separate from lastMissingTick.
        if (onCooldown(lastNoSlotTick, tick, MISSING_MSG_COOLDOWN)) return;
        lastNoSlotTick = tick;
        BuildprintClient.VOICE.bar(Component.translatable("buildprint.assist.no_slot"));
    }

    /**
     * Same value as NEVER, so the first no-slot line is never held back.
     */
    private static int lastNoSlotTick = Integer.MIN_VALUE;

    private static boolean onCooldown(int last, int now, int cooldown) {
        // Example: with last = 100, now = 115 gives 15 < 20, so it is still cooling; now = 120
        // lets the line through.
        return last != NEVER && now - last < cooldown;
    }
}
