/*
 * Remembers what a just-placed crafter should hold and, when the server next opens a 3x3 crafter
 * menu, sends that crafter its slot locks and items. onPlaced reads the wanted disabled slots and
 * contents from the schematic block entity. It queues them with the current player tick, then uses
 * the block without sneaking so the server opens its menu. handleMenuOpen pairs the first fresh
 * job, oldest first, with the opened container id and defers the work to the client thread. apply
 * drives a locally created CrafterMenu, then closes the container and puts the player's previous
 * menu back.
 */
package com.brivezo.client.assist;

import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.compare.CrafterContents;
import com.brivezo.schematic.model.BlockEntityData;
import com.telrario.common.compat.Nbt;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.CrafterBlock;

/**
 * Locks a placed crafter's disabled slots and fills its wanted contents once its menu
 * opens. A queued job stays valid for {@code WINDOW} player ticks after placing.
 */
public final class CrafterSupport {
    private static final int WINDOW = 60;

    /**
     * disabled holds distinct slot indexes 0 to 8 in ascending order; tick is the player tick when
     * the job was queued.
     */
    private record Pending(int[] disabled, List<CrafterContents.Entry> contents, int tick) {
    }

    /**
     * Jobs are matched to opened menus purely in queue order, since a job records no position.
     */
    private static final Queue<Pending> PENDING = new ConcurrentLinkedQueue<>();

    private CrafterSupport() {
    }

    static void onPlaced(Minecraft mc, PlaceTargeter.Target target) {
        if (mc.player == null || mc.level == null || mc.gameMode == null) return;
        BuildprintConfig cfg = ConfigManager.get();
        if (!cfg.assistLockCrafterSlots && !cfg.assistFillCrafters) return;
        if (!(target.desired().getBlock() instanceof CrafterBlock)) return;

        BlockEntityData data = target.blockEntity();
        if (data == null) return;
        int[] disabled = cfg.assistLockCrafterSlots ? validSlots(data.nbt()) : NO_SLOTS;
        List<CrafterContents.Entry> contents = cfg.assistFillCrafters
                ? CrafterContents.read(data.nbt(), mc.level.registryAccess())
                : List.of();
        // With nothing to lock or fill, no job is queued and the crafter is not opened.
        if (disabled.length == 0 && contents.isEmpty()) return;

        int now = PlayerClock.now(mc.player);
        // Pruning here keeps unanswered jobs from piling up when no menu ever opens.
        PENDING.removeIf(p -> stale(now, p));
        PENDING.add(new Pending(disabled, contents, now));
        Sneak.without(mc.player, () -> BlockAdjuster.interact(mc, target.pos()));
    }

    private static boolean stale(int now, Pending pending) {
        // Strictly greater: with WINDOW 60, a job queued at tick 100 is still usable at tick 160
        // and stale from tick 161.
        return now - pending.tick() > WINDOW;
    }

    /**
     * Keeps only in-range slots, once each, in ascending order; for example disabled_slots [4, 4,
     * 9, -1, 0] gives [0, 4]. A missing tag gives the shared empty array.
     */
    private static int[] validSlots(CompoundTag nbt) {
        int[] slots = Nbt.getIntArray(nbt, "disabled_slots").orElse(null);
        if (slots == null) return NO_SLOTS;
        boolean[] seen = new boolean[9];
        int n = 0;
        for (int slot : slots) {
            if (slot < 0 || slot >= seen.length || seen[slot]) continue;
            seen[slot] = true;
            n++;
        }
        int[] res = new int[n];
        int i = 0;
        for (int slot = 0; slot < seen.length; slot++) {
            if (seen[slot]) res[i++] = slot;
        }
        return res;
    }

    private static final int[] NO_SLOTS = new int[0];

    /** Takes over an opened crafter menu when a job is queued; true when handled. */
    public static boolean handleMenuOpen(ClientboundOpenScreenPacket packet) {
        if (packet.getType() != MenuType.CRAFTER_3x3) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null) return false;

        int now = PlayerClock.now(mc.player);
        Pending cur;
        // Each poll removes the job, so the first fresh job is consumed here as well, and stale
        // ones ahead of it are discarded.
        while ((cur = PENDING.poll()) != null && stale(now, cur)) {
            // drop crafters placed long enough ago that this isn't theirs
        }
        if (cur == null) return false;

        Pending job = cur;
        int containerId = packet.getContainerId();
        mc.execute(() -> apply(mc, containerId, job));
        return true;
    }

    private static void apply(Minecraft mc, int containerId, Pending job) {
        LocalPlayer player = mc.player;
        ClientPacketListener conn = mc.getConnection();
        if (player == null || conn == null || mc.gameMode == null) return;

        AbstractContainerMenu prev = player.containerMenu;
        // The menu is installed as the player's open menu so ContainerFiller's clicks address this
        // container id.
        CrafterMenu menu = MenuType.CRAFTER_3x3.create(containerId, player.getInventory());
        player.containerMenu = menu;
        try {
            for (int slot : job.disabled()) {
                // A false state disables the slot; locks are sent before any fill, and the fill
                // loop skips those slots.
                conn.send(new ServerboundContainerSlotStateChangedPacket(slot, containerId, false));
            }
            // fill returns what is left of this shared budget, so all entries together are capped
            // at 192, and the loop stops once it reaches zero.
            int budget = 192;
            for (CrafterContents.Entry entry : job.contents()) {
                if (budget <= 0) return;
                if (isDisabled(job.disabled(), entry.slot())) continue;
                budget = ContainerFiller.fill(mc, player, menu, entry.slot(), entry.stack(), budget);
            }
        } finally {
            // Runs even after the early budget return or an exception, so the container is closed
            // and the player's earlier menu is restored.
            conn.send(new ServerboundContainerClosePacket(containerId));
            player.containerMenu = prev;
        }
    }

    private static boolean isDisabled(int[] disabled, int slot) {
        for (int s : disabled) {
            if (s == slot) return true;
        }
        return false;
    }
}
