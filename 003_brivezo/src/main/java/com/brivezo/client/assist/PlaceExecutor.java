package com.brivezo.client.assist;

import com.brivezo.client.BuildEvents;
import com.brivezo.client.carried.CarriedPull;
import com.brivezo.client.net.ClickAnswers;
import com.brivezo.client.net.InventoryClicks;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.compat.SwingCompat;
import com.brivezo.schematic.survival.SurvivalRules;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/** Runs a placement decision: equip the item, pick the hit point, send it. */
final class PlaceExecutor {

    /** Ticks a used hotbar slot must have settled before a swap from the inventory may take it. */
    static final int SWAP_SETTLE_TICKS = 12;

    private PlaceExecutor() {
    }

    enum Result {
        /** Clicked and consumed. */
        PLACED,
        /** The item isn't available to the player. */
        MISSING_ITEM,
        /** The block has no item to place it with. */
        NO_ITEM,
        /** No usable click for this block right now. */
        NO_SPOT,
        /** Waiting on something already under way (a swap, a pull or a head turn); try again later. */
        NOT_YET,
        /** No hotbar slot can be freed for the item. */
        NO_SLOT
    }

    // A slot we clicked in settles at least this many ticks after the click, even once the server has answered it.
    private static final int MIN_SETTLE_TICKS = 2;

    /**
     * These three arrays are indexed by hotbar slot 0 to 8. slotUsedTick is only meaningful while
     * slotUsed is true, which is why onLeave does not clear it.
     */
    private static final int[] slotUsedTick = new int[9];
    /**
     * This holds ClickAnswers.latest as read right after the place. It is -1 after onLeave.
     */
    private static final long[] slotClick = new long[9];
    private static final boolean[] slotUsed = new boolean[9];

    private static boolean equipNotYet;
    private static boolean equipNoSlot;

    private static final Set<Item> buildItems = new HashSet<>();
    /**
     * A null entry means we never brought anything into that slot. AIR is recorded here but is
     * never added to buildItems.
     */
    private static final Item[] broughtUp = new Item[9];

    /** Records the item we brought up into a hotbar slot. */
    static void broughtUp(int slot, Item item) {
        if (slot < 0 || slot >= broughtUp.length) {
            return;
        }
        broughtUp[slot] = item;
        if (item != Items.AIR) {
            buildItems.add(item);
        }
    }

    /** Whether this slot still holds the item we brought up into it. */
    static boolean ours(int slot, ItemStack stack) {
        // This compares only the item, not the count or components, so a slot refilled with the
        // same item still counts as ours.
        return slot >= 0 && slot < broughtUp.length && broughtUp[slot] != null && stack.getItem() == broughtUp[slot];
    }

    static void onLeave() {
        buildItems.clear();
        Arrays.fill(broughtUp, null);
        Arrays.fill(slotUsed, false);
        Arrays.fill(slotClick, -1);
    }

    static void resetEquip() {
        equipNotYet = false;
        equipNoSlot = false;
    }

    /** The items the build has asked to equip. */
    static Set<Item> buildItems() {
        return buildItems;
    }

    /** Marks the current equip attempt as waiting. */
    static void equipWaiting() {
        equipNotYet = true;
    }

    /** Whether the last equip attempt has to wait for something already under way. */
    static boolean notYet() {
        return equipNotYet;
    }

    /** Whether the last equip attempt found no hotbar slot it may use. */
    static boolean noSlot() {
        return equipNoSlot;
    }

    static Result place(Minecraft mc, PlaceTargeter.Target target) {
        return place(mc, target, false);
    }

    /**
     * @param faceOnly passed on to {@link PlacementSolver#solve}.
     */
    static Result place(Minecraft mc, PlaceTargeter.Target target, boolean faceOnly) {
        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null) {
            return Result.NO_SPOT;
        }
        if (CarriedPull.busy()) {
            return Result.NOT_YET;
        }

        // Belts are laid by CreateBuilds rather than by an item click.
        BlockState desired = buildsAs(player, target);
        if (CreateBuilds.laidByBelt(desired)) {
            return CreateBuilds.layBelt(mc, target.pos(), desired);
        }
        BlockState wanted = desired;
        // wanted keeps the target state; desired may become the base block that is placed first.
        BlockState createBase = CreateBuilds.baseFor(player, desired);
        if (createBase != null) {
            desired = createBase;
        }
        Block desiredBlock = desired.getBlock();
        Item item = placedAs(desiredBlock).asItem();
        // The flags are cleared here so the ones read below reflect only this attempt, including
        // whatever DataBlocks.hold sets.
        resetEquip();
        // Blocks that need particular data get their own item held first.
        DataBlocks.Need data = DataBlocks.need(mc, target);
        if (data != null && !DataBlocks.hold(mc, player, data)) {
            // Here a NOT_YET set by the hold wins, then the NO_SLOT flag, then MISSING_ITEM.
            if (equipNotYet) {
                return Result.NOT_YET;
            }
            return equipNoSlot ? Result.NO_SLOT : Result.MISSING_ITEM;
        }
        // A potted plant is placed as a flower pot; the plant has to be available too.
        Item potted = AssistAdjust.potPlant(desired);
        if (potted != null) {
            if (!BlockAdjuster.canGetItem(player, potted)) {
                return Result.MISSING_ITEM;
            }
            item = Items.FLOWER_POT;
        }

        if (BoneMealSupport.isGrownUpperHalf(desired)) {
            return Result.NO_SPOT; // Grows from the lower half.
        }
        if (PortalIgniter.wants(desired)) {
            return PortalIgniter.light(mc, target.pos(), desired);
        }
        Block plant = BoneMealSupport.plantSource(desired);
        // The plant it grows from is already there: grow it instead of placing.
        if (plant != null && mc.level != null && mc.level.getBlockState(target.pos()).is(plant)) {
            if (!BoneMealSupport.hasRoomToGrow(mc.level, target.pos())) {
                return Result.NO_SPOT;
            }
            // Reports PLACED without sending a place click; the growing is left to AssistAdjust.
            AssistAdjust.adjust(mc, target.pos(), desired);
            return Result.PLACED;
        }

        // A block no item places may still come from placing a source block and working it with a tool.
        ToolKind toolAfter = null;
        int toolPasses = 1;
        // Fallback order: the block's own item, then something it grows from, then a source block
        // to work with a tool. An AIR item skips straight to the fallbacks.
        if (item == Items.AIR || !equip(mc, player, item)) {
            if (!equipGrowSource(mc, player, desired)) {
                BlockAdjuster.ToolStep step = BlockAdjuster.toolStepFor(player, desiredBlock);
                Block source = step == null ? null : equipAny(mc, player, step.sources());
                if (source != null) {
                    toolAfter = step.tool();
                    toolPasses = BlockAdjuster.toolPasses(source, desiredBlock);
                } else {
                    // NOT_YET is checked before NO_SLOT, so a slot that is merely busy is retried
                    // rather than given up on.
                    if (equipNotYet) {
                        return Result.NOT_YET;
                    }
                    if (equipNoSlot) {
                        return Result.NO_SLOT;
                    }
                    return item == Items.AIR ? Result.NO_ITEM : Result.MISSING_ITEM;
                }
            }
        }

        // This is read after equipping because equip may have changed the selected slot.
        ItemStack stack = player.getInventory().getSelectedItem();
        PlacementSolver.Solution sol = PlacementSolver.solve(mc, target.pos(), desired, stack, faceOnly);
        if (sol == null) {
            return Result.NO_SPOT;
        }

        float origYaw = player.getYRot();
        float origPitch = player.getXRot();
        // An exact float comparison: any difference at all means a turn.
        boolean rotate = sol.needRotate() && (sol.yaw() != origYaw || sol.pitch() != origPitch);
        // A hinted placement carries its orientation itself, so it doesn't depend on our look.
        boolean lookOriented = isLookOriented(desired) && !sol.hinted();
        boolean headLook = lookOriented && readsHead(desired);
        if (rotate && !LookTurn.allowed()) {
            return Result.NO_SPOT;
        }
        // Blocks that read the head wait until the head has settled on the look they will be read against.
        if (headLook) {
            // With no turn, the yaw is the current one snapped for FACING and ORIENTATION blocks.
            // For example, 133 becomes 90 and 136 becomes 180.
            float yaw = rotate ? sol.yaw() : facingYaw(origYaw, desired);
            float pitch = rotate ? sol.pitch() : origPitch;
            if (!LookTurn.ready(player, yaw, pitch, !rotate)) {
                return Result.NOT_YET;
            }
        }
        if (rotate) {
            applyLook(player, sol.yaw(), sol.pitch());
        } else if (isLookOriented(desired)) {
            // No turn needed, but the server must have the look the block will be read against.
            syncLook(player);
        }

        BlockPos support = sol.hit().getBlockPos();
        // Captured before the click so PrintReach sees what was there before the place.
        BlockState before = mc.level == null ? null : mc.level.getBlockState(target.pos());
        // Sneak when clicking the support would use it instead of placing against it.
        boolean sneak = !player.isShiftKeyDown() && mc.level != null
                && Interactions.consumesUse(mc.level, support, mc.level.getBlockState(support));
        BlockHitResult hit = sol.hinted()
                ? PlaceHints.send(mc, target.pos(), desired, sol.hit())
                : sol.hit();
        if (sneak) {
            Sneak.push(player);
        }
        try {
            InteractionResult click = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
            SwingCompat.afterClick(player, InteractionHand.MAIN_HAND, click);
            boolean placed = click.consumesAction();
            // Read straight after the click, so this is the client's predicted state, not the
            // server's.
            BlockState predicted = placed && mc.level != null ? mc.level.getBlockState(target.pos()) : null;
            if (placed) {
                BuildEvents.placed(mc, target.pos(), predicted != null ? predicted : desired,
                        PrintReach.printing() ? "printer" : "easy_place");
                int sel = player.getInventory().getSelectedSlot();
                // sel is the slot the click was made from, which equip selected above.
                slotUsed[sel] = true;
                slotUsedTick[sel] = PlayerClock.now(player);
                if (before != null) {
                    PrintReach.placed(mc, target.pos(), before, support);
                }
                if (toolAfter != null) {
                    BlockAdjuster.applyTool(mc, target.pos(), toolAfter, toolPasses);
                }
                AssistAdjust.adjust(mc, target.pos(), desired);
                CreateBuilds.afterPlace(mc, target, wanted);
                PlacementDebug.record(mc, target.pos(), desired, sol, rotate);
                // The turn is only recorded when the prediction shows the desired block, so a
                // click that produced something else leaves LookTurn untouched.
                if ((rotate || lookOriented) && predicted != null && predicted.getBlock() == desired.getBlock()) {
                    LookTurn.placed(mc, target.pos(), predicted);
                }
                AssistSync.schedule(mc, target.pos());
                // Taken after the tool and adjust steps, so it reflects any clicks those sent.
                slotClick[sel] = ClickAnswers.latest(mc.level);
            }
            return placed ? Result.PLACED : Result.NO_SPOT;
        } finally {
            if (sneak) {
                Sneak.pop(player);
            }
            // This runs even if the click throws, so the view is never left turned. The server
            // keeps the turned look until ServerLookSync resyncs it.
            if (rotate) {
                // Put the view back; the server's copy of the look is resynced later.
                player.setYRot(origYaw);
                player.setXRot(origPitch);
                ServerLookSync.arm(mc);
            }
        }
    }

    /** The state actually placed: the survival substitute when the target accepts a base and the player can get it, otherwise the target. */
    static BlockState buildsAs(LocalPlayer player, PlaceTargeter.Target target) {
        Block dirt = SurvivalRules.substituteFor(target.desired().getBlock());
        // The substitute is used only when the target accepts a base, the player isn't in
        // creative, and its item can be had.
        return target.acceptsBase() && !player.isCreative() && BlockAdjuster.canGetItem(player, dirt.asItem())
                ? dirt.defaultBlockState() : target.desired();
    }

    /** The block whose item places this one: plant bodies place as their tip, filled cauldrons as a cauldron. */
    static Block placedAs(Block block) {
        if (block == Blocks.CAVE_VINES_PLANT) {
            return Blocks.CAVE_VINES;
        }
        if (block == Blocks.KELP_PLANT) {
            return Blocks.KELP;
        }
        if (block == Blocks.WEEPING_VINES_PLANT) {
            return Blocks.WEEPING_VINES;
        }
        if (block == Blocks.TWISTING_VINES_PLANT) {
            return Blocks.TWISTING_VINES;
        }
        if (block instanceof AbstractCauldronBlock) {
            return Blocks.CAULDRON;
        }
        return block;
    }

    private static void applyLook(LocalPlayer player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        syncLook(player);
    }

    /** Sends the look we currently hold to the server. */
    private static void syncLook(LocalPlayer player) {
        LookPackets.sendCurrentLook(player);
    }

    /** Whether this block reads the player's head when it is placed: recognized by its properties and wall/attached classes, else by id. */
    static boolean readsHead(BlockState desired) {
        Block b = desired.getBlock();
        return desired.hasProperty(BlockStateProperties.FACING)
                || desired.hasProperty(BlockStateProperties.ORIENTATION)
                || b instanceof WallSignBlock || b instanceof WallHangingSignBlock
                || b instanceof WallBannerBlock || b instanceof WallSkullBlock
                || b instanceof WallTorchBlock || b instanceof RedstoneWallTorchBlock
                || b instanceof TripWireHookBlock
                || b instanceof FaceAttachedHorizontalDirectionalBlock
                || HEAD_LOOK_IDS.contains(BuiltInRegistries.BLOCK.getKey(b).toString());
    }

    /** Block ids that read the head without any of the shapes checked above. */
    private static final Set<String> HEAD_LOOK_IDS = Set.of(
            "minecraft:shelf_mushroom");

    /** The yaw the block is read against: snapped to the nearest 90 degrees for FACING and ORIENTATION blocks, otherwise unchanged. */
    static float facingYaw(float yaw, BlockState desired) {
        if (!desired.hasProperty(BlockStateProperties.FACING) && !desired.hasProperty(BlockStateProperties.ORIENTATION)) {
            return yaw;
        }
        // Math.round on yaw/90. For example, -44 gives 0, -46 gives -90 and 225 gives 270. The
        // result is not normalised to a range.
        return Math.round(yaw / 90f) * 90f;
    }

    /** Whether the placed state depends on where the player looks. */
    private static boolean isLookOriented(BlockState desired) {
        return desired.hasProperty(BlockStateProperties.FACING)
                || desired.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                || desired.hasProperty(BlockStateProperties.ORIENTATION)
                || desired.hasProperty(BlockStateProperties.ROTATION_16);
    }

    /** Equips something the block can be grown from: the plant it grows from (when bone meal can be had) or its seed. */
    private static boolean equipGrowSource(Minecraft mc, LocalPlayer player, BlockState desired) {
        Block plant = BoneMealSupport.plantSource(desired);
        if (plant != null && BoneMealSupport.canGetBoneMeal(player) && equipAny(mc, player, List.of(plant)) != null) {
            return true;
        }
        Item seed = BoneMealSupport.seedItem(desired);
        return seed != null && equip(mc, player, seed);
    }

    /** Equips the first of the blocks' items the player can get and returns that block, or null. */
    private static Block equipAny(Minecraft mc, LocalPlayer player, List<Block> blocks) {
        for (Block b : blocks) {
            Item it = b.asItem();
            if (it != Items.AIR && equip(mc, player, it)) {
                return b;
            }
        }
        return null;
    }

    static boolean equip(Minecraft mc, LocalPlayer player, Item item) {
        Inventory inv = player.getInventory();
        if (item != Items.AIR) {
            buildItems.add(item);
        }
        // The held slot is checked first so no slot change is sent when the item is already in
        // hand.
        if (inv.getSelectedItem().getItem() == item && HotbarSlots.usable(inv, inv.getSelectedSlot())) {
            return true;
        }
        // Search order: hotbar slots 0-8, then creative spawning, then main inventory slots 9-35.
        for (int slot = 0; slot < 9; slot++) {
            if (inv.getItem(slot).getItem() == item && HotbarSlots.usable(inv, slot)) {
                inv.setSelectedSlot(slot);
                return true;
            }
        }
        if (player.isCreative()) {
            // A settle of 0 turns the answer check in takeSlot off, so in creative any slot
            // HotbarPick accepts is taken at once.
            int slot = takeSlot(player, 0);
            if (slot < 0) {
                return false;
            }
            ItemStack stack = new ItemStack(item);
            inv.setItem(slot, stack);
            // Hotbar slot n is slot 36 + n in the player's inventory menu.
            mc.gameMode.handleCreativeModeItemAdd(stack, 36 + slot);
            broughtUp(slot, item);
            select(inv, slot);
            return true;
        }
        // Only the first usable matching stack is tried; the method returns from inside the loop
        // either way.
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).getItem() == item && HotbarSlots.usable(inv, i)) {
                boolean tool = HotbarSlots.isTool(inv.getItem(i));
                // Tools go to the tool slot; anything else to a hotbar slot that has settled.
                int target = tool ? HotbarSlots.forTool(player) : takeSlot(player, SWAP_SETTLE_TICKS);
                if (target < 0) {
                    // For non-tools, takeSlot has already set notYet or noSlot itself.
                    if (tool) {
                        equipNoSlot = true;
                    }
                    return false;
                }
                if (!InventoryClicks.ready(player)) {
                    equipNotYet = true;
                    return false;
                }
                InventoryClicks.swap(mc, player, i, target);
                broughtUp(target, item);
                select(inv, target);
                // False when the swap has not shown up in the selected slot yet.
                return inv.getSelectedItem().getItem() == item;
            }
        }

        boolean carriedAllowed = PolicyRules.allows(PolicyFeature.CARRIED_ITEMS);
        if (carriedAllowed && BundlePull.pull(mc, player, item)) {
            // Tries again now that the bundle pull may have put the item in the inventory.
            return equip(mc, player, item);
        }
        // This runs whether or not CARRIED_ITEMS is allowed.
        if (CarriedPull.pull(mc, player, item) == CarriedPull.Result.PENDING) {
            equipNotYet = true;
        }
        return false;
    }

    /**
     * Picks a hotbar slot to put an item in, or -1. When no slot is free yet {@link #notYet} is set; when none can be freed {@link #noSlot}
     * is set. A slot we clicked in counts as idle for {@code settle} ticks only once its click is answered and {@link #MIN_SETTLE_TICKS}
     * have passed; where answers can't be read, time since the click decides alone.
     */
    static int takeSlot(LocalPlayer player, int settle) {
        Inventory inv = player.getInventory();
        int now = PlayerClock.now(player);
        HotbarPick.Kind[] kinds = new HotbarPick.Kind[9];
        long[] idle = new long[9];
        // The answer check applies only when a settle time is asked for and answers can be read.
        boolean answers = settle > 0 && ClickAnswers.readable(player.level());
        for (int s = 0; s < kinds.length; s++) {
            kinds[s] = HotbarSlots.kind(inv.getItem(s), s, buildItems);
            // A slot never used since leaving counts as idle forever.
            idle[s] = slotUsed[s] ? (long) now - slotUsedTick[s] : Long.MAX_VALUE;
            if (answers && slotUsed[s]) {
                boolean settled = ClickAnswers.isAnswered(player.level(), slotClick[s]) && idle[s] >= MIN_SETTLE_TICKS;
                // With a settle of 12, a slot clicked 3 ticks ago and answered becomes 12 and
                // counts as settled. One clicked 20 ticks ago and still unanswered becomes 11 and
                // does not.
                idle[s] = settled ? Math.max(idle[s], settle) : Math.min(idle[s], settle - 1);
            }
        }
        // choose returns a slot, -1 to wait or -2 when none can be freed.
        int slot = HotbarPick.choose(kinds, idle, settle);
        if (slot == -1) {
            equipNotYet = true;
        }
        if (slot == -2) {
            equipNoSlot = true;
        }
        // Callers only ever see -1; the wait-or-none distinction lives in the flags set above.
        return Math.max(slot, -1);
    }

    private static void select(Inventory inv, int slot) {
        inv.setSelectedSlot(slot);
    }

}
