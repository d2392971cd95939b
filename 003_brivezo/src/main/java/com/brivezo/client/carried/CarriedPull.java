/*
 * Takes a wanted item out of a box carried in the player's inventory, or frees an inventory slot,
 * as one job stepped forward by tick(). pull() asks PullPlan for a box and a route, then sends the
 * route's packet or places the box (DROP). The job then moves through its phases until the item
 * count rises, a status arrives, or a tick limit runs out. A route that fails goes into refused
 * and is skipped until onLeave(). makeRoom() shares the same job slot, so while either job runs,
 * the other reports busy.
 */
package com.brivezo.client.carried;

import com.brivezo.client.net.InventoryClicks;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.ConfigManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Takes a wanted item out of a carried shulker box or backpack, and makes inventory room by
 * putting loose stacks away. One job runs at a time; {@link #tick} drives it.
 */
public final class CarriedPull {
    private CarriedPull() {}

    /** What a pull did: nothing holds the item, a take is under way, or no way is open. */
    public enum Result { NONE, PENDING, FAILED }

    /** What making room did: there is room, room is being made, or none can be made. */
    public enum Room { ROOM, MAKING, FULL }

    /** Ticks a sent take or put, or an opening box screen, is waited for. */
    static final int WAIT_TICKS = 40;

    /**
     * WAIT waits for the item count to rise, and ROOM waits for a free slot. OPENING waits for the
     * box screen, while SETTLE, BREAK and COLLECT handle a box placed in the world.
     */
    private enum Phase { WAIT, ROOM, OPENING, SETTLE, BREAK, COLLECT }

    /** The running job. {@code had} is the count of the item before it started. */
    private static final class Job {
        final PullPlan.Pick pick;
        final Item item;
        final int had;
        final int request;
        Phase phase;
        int ticks;
        BoxDrop.Placed placed;
        Job(PullPlan.Pick pick, Item item, int had, int request, Phase phase) {
            this.pick = pick; this.item = item; this.had = had; this.request = request; this.phase = phase;
        }
    }

    /**
     * Set by start() or makeRoom(). It is cleared on success, failure, timeout, leaving, or when
     * the player or level is gone.
     */
    private static Job job;
    /**
     * Counter for request ids. Each start or put gets a new one, so onStatus can ignore answers
     * meant for an earlier job.
     */
    private static int requests;
    /** Ways that failed on this server; not tried again until leaving. */
    private static final Set<PullPlan.Route> refused = EnumSet.noneOf(PullPlan.Route.class);

    public static void init() {
        CarriedNet.register(CarriedPull::onStatus);
    }

    /** Whether taking from carried boxes is switched on and the server allows it. */
    public static boolean enabled() {
        return ConfigManager.get().takeFromCarried && PolicyRules.allows(PolicyFeature.CARRIED_ITEMS);
    }

    public static boolean busy() {
        return job != null;
    }

    public static void onLeave() {
        job = null;
        refused.clear();
    }

    /** Adds a one-item stack for each item the carried boxes hold, while the feature is on. */
    public static void addContents(Inventory inv, Map<Item, ItemStack> from) {
        if (enabled()) CarriedStores.addContents(inv, from);
    }

    /** Starts taking the item out of a carried box. */
    public static Result pull(Minecraft mc, LocalPlayer player, Item item) {
        // The checks run in this order: off gives NONE, busy gives PENDING, no boxes gives NONE,
        // and no fitting route gives FAILED. Clicks that are not ready give PENDING, so the caller
        // can retry later.
        if (!enabled()) return Result.NONE;
        if (job != null) return Result.PENDING;
        List<PullPlan.Store> stores = CarriedStores.read(player.getInventory());
        if (stores.isEmpty()) return Result.NONE;
        PullPlan.Pick pick = PullPlan.choose(stores, BuiltInRegistries.ITEM.getKey(item).toString(), usable(mc));
        if (pick == null) return Result.FAILED;
        if (!InventoryClicks.ready(player)) return Result.PENDING;
        return start(mc, player, pick, item) ? Result.PENDING : Result.FAILED;
    }

    private static Set<PullPlan.Route> usable(Minecraft mc) {
        Set<PullPlan.Route> res = EnumSet.noneOf(PullPlan.Route.class);
        for (PullPlan.Route r : PullPlan.Route.values()) {
            if (refused.contains(r)) continue;
            boolean ok = switch (r) {
                case LOCAL -> LocalTake.available(mc);
                // POLICY is offered only when LOCAL is not, so no one call can choose both.
                case POLICY -> !LocalTake.available(mc);
                case DROP -> BoxDrop.allowed(mc);
                // Every other route is usable when CarriedNet can write its writer channel. For
                // routes whose writer is null, this is whatever canWrite(null) returns.
                default -> CarriedNet.canWrite(r.writer);
            };
            if (ok) res.add(r);
        }
        return res;
    }

    private static boolean start(Minecraft mc, LocalPlayer player, PullPlan.Pick pick, Item item) {
        int slot = pick.store().slot();
        int request = ++requests;
        // Counted before anything is sent, so that WAIT can tell when the count has gone up.
        int had = count(player.getInventory(), item);
        boolean sent = switch (pick.route()) {
            case LOCAL -> LocalTake.take(mc, slot, item);
            case POLICY -> CarriedNet.policyTake(request, slot, item, item.getDefaultMaxStackSize());
            case TAKE_IT_OUT -> CarriedNet.takeItOut(slot, pick.entry().index());
            case PICK_BLOCK -> CarriedNet.pickBlock(item, player.getInventory().getSelectedSlot());
            case QUICK_SHULKER -> CarriedNet.quickShulker(menuSlot(slot));
            case BUILDERS -> CarriedNet.builders(menuSlot(slot));
            case TRAVELERS -> CarriedNet.travelers(slot);
            case SOPHISTICATED_PICK -> CarriedNet.sophisticatedPick(item);
            case SOPHISTICATED_OPEN -> CarriedNet.sophisticatedOpen(slot);
            // DROP sends no packet here; it is handled by the block below, which places the box.
            case DROP -> false;
        };
        if (pick.route() == PullPlan.Route.DROP) {
            BoxDrop.Placed placed = BoxDrop.place(mc, player, slot);
            if (placed == null) return false;
            job = new Job(pick, item, had, request, Phase.SETTLE);
            job.placed = placed;
            return true;
        }
        // A route whose send fails is refused at once, so the next pull picks a lower route.
        if (!sent) {
            refused.add(pick.route());
            return false;
        }
        // Routes that open a screen wait in OPENING, where the stack is shift-clicked out; the
        // rest wait in WAIT.
        job = new Job(pick, item, had, request, pick.route().opens() ? Phase.OPENING : Phase.WAIT);
        return true;
    }

    /** Runs every client tick, also without a player or level. */
    public static void tick(Minecraft mc) {
        Job j = job;
        if (j == null) return;
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            job = null;
            return;
        }
        // This counter is reset by next() at each phase change, so every tick limit counts from
        // the start of its own phase.
        j.ticks++;
        switch (j.phase) {
            case WAIT -> {
                // Success means more of the item than before; for example, having 3 and now 5 ends
                // the job. After WAIT_TICKS (40) with no rise, the route is refused.
                if (count(player.getInventory(), j.item) > j.had) job = null;
                else if (j.ticks > WAIT_TICKS) fail(j);
            }
            case ROOM -> {
                // ROOM ends without refusing any route, whether a slot came free or the time ran
                // out.
                if (count(player.getInventory(), Items.AIR) > 0 || j.ticks > WAIT_TICKS) job = null;
            }
            case OPENING -> {
                AbstractContainerMenu menu = player.containerMenu;
                // A menu other than the inventory menu means a box screen has opened.
                if (menu != player.inventoryMenu) {
                    takeFrom(mc, player, menu, j.item);
                    player.closeContainer();
                    if (j.placed != null) {
                        BoxDrop.startBreaking(mc, player, j.placed);
                        next(j, Phase.BREAK);
                    } else {
                        next(j, Phase.WAIT);
                    }
                } else if (j.ticks > WAIT_TICKS) {
                    // A placed box is still broken when its screen never opened, so the box itself
                    // can be picked up again.
                    if (j.placed != null) {
                        BoxDrop.startBreaking(mc, player, j.placed);
                        next(j, Phase.BREAK);
                    } else fail(j);
                }
            }
            case SETTLE -> {
                if (j.ticks < BoxDrop.SETTLE_TICKS) return;
                // The box is no longer in the world. If it is already back in the inventory, the
                // route is refused; otherwise the dropped box is collected.
                if (!BoxDrop.isBox(mc, j.placed)) {
                    if (BoxDrop.backInInventory(player, j.placed)) fail(j);
                    else next(j, Phase.COLLECT);
                    return;
                }
                BoxDrop.open(mc, player, j.placed);
                next(j, Phase.OPENING);
            }
            case BREAK -> {
                // Keeps breaking until the block is gone or BREAK_TICKS runs out. In the second
                // case the box is left standing and the job ends.
                if (!BoxDrop.isBox(mc, j.placed)) next(j, Phase.COLLECT);
                else if (j.ticks > BoxDrop.BREAK_TICKS) {
                    BoxDrop.leftBehind(j.placed);
                    job = null;
                } else BoxDrop.keepBreaking(mc, player, j.placed);
            }
            case COLLECT -> {
                if (BoxDrop.backInInventory(player, j.placed)) job = null;
                else if (j.ticks > BoxDrop.PICKUP_TICKS) {
                    BoxDrop.droppedAway(j.placed);
                    job = null;
                } else if (j.ticks >= BoxDrop.COLLECT_AFTER) BoxDrop.collect(mc, player, j.placed);
            }
        }
    }

    private static void next(Job j, Phase phase) {
        j.phase = phase;
        j.ticks = 0;
    }

    private static void fail(Job j) {
        // A ROOM job has no pick, so when it fails no route is refused.
        if (j.pick != null) refused.add(j.pick.route());
        job = null;
    }

    /** Shift-clicks the first stack of the item out of the open box screen. */
    private static void takeFrom(Minecraft mc, LocalPlayer player, AbstractContainerMenu menu, Item item) {
        for (Slot slot : menu.slots) {
            // Player inventory slots are skipped, so the stack is moved out of the box part of the
            // screen.
            if (slot.container instanceof Inventory || slot.getItem().getItem() != item) continue;
            InventoryClicks.click(mc, player, menu.containerId, slot.index, 0, ContainerInput.QUICK_MOVE);
            return;
        }
    }

    /** The answer on {@code telrario:take_status}: a refusal closes that way for this server. */
    static void onStatus(byte[] data) {
        TakeWire.Status s = TakeWire.decode(data);
        Job j = job;
        // A status is ignored when it cannot be read, when no job is running, or when it answers
        // an older request id.
        if (s == null || j == null || s.request() != j.request) return;
        if (s.done()) job = null;
        else fail(j);
    }

    /** Makes inventory room when no slot is free: loose stacks into bundles, else into a carried box. */
    public static Room makeRoom(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) return Room.FULL;
        if (job != null) return Room.MAKING;
        Inventory inv = player.getInventory();
        int free = 0;
        List<PutPlan.Loose> loose = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        // Counts the empty slots and lists every stack that is not itself a carried box; boxes are
        // never put away.
        for (int i = 0; i < CarriedStores.SLOTS; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) free++;
            else if (CarriedStores.read(i, s) == null) {
                loose.add(new PutPlan.Loose(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), i, s.getCount()));
                slots.add(i);
            }
        }
        // This returns before the feature check, so a free slot is reported even when taking from
        // carried boxes is switched off.
        if (free > 0) return Room.ROOM;
        if (!enabled() || !InventoryClicks.ready(player)) return Room.FULL;
        if (BundlePut.putAway(mc, player, loose, free) > 0) return Room.MAKING;
        // Only shulker boxes are tried, in the order CarriedStores.read returns them. The first
        // box whose put is sent starts a ROOM job.
        for (PullPlan.Store box : CarriedStores.read(inv)) {
            if (box.kind() != PullPlan.Kind.SHULKER) continue;
            int request = ++requests;
            // The policy path puts only the first loose stack, whole. The local path is given
            // every loose slot.
            boolean sent = LocalTake.available(mc) ? LocalTake.put(mc, box.slot(), slots)
                    : CarriedNet.policyPuts() && !slots.isEmpty()
                    && CarriedNet.policyPut(request, box.slot(), slots.get(0), inv.getItem(slots.get(0)).getCount());
            if (sent) {
                job = new Job(null, Items.AIR, 0, request, Phase.ROOM);
                return Room.MAKING;
            }
        }
        return Room.FULL;
    }

    private static int count(Inventory inv, Item item) {
        int n = 0;
        for (int i = 0; i < CarriedStores.SLOTS; i++) {
            ItemStack s = inv.getItem(i);
            // Empty slots count one each toward AIR, and other stacks count their size; for
            // example, stacks of 64 and 3 give 67.
            if (s.isEmpty() ? item == Items.AIR : s.getItem() == item) n += Math.max(1, s.getCount());
        }
        return n;
    }

    /** Inventory index to player-menu slot id: the hotbar sits at 36-44. */
    private static int menuSlot(int index) {
        // For example, hotbar index 4 becomes slot 40. Indexes 9 to 35 keep the same number.
        return index < 9 ? 36 + index : index;
    }
}
