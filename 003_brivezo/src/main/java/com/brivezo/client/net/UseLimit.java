package com.brivezo.client.net;

import com.brivezo.Buildprint;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.ContainerInput;

public final class UseLimit {
    /** Clicks allowed per window on servers that drop fast clicks. */
    static final int LIMIT = 8;
    static final long WINDOW_MS = 350L;

    /** Ticks to wait after a drop before resyncing, so a burst of drops costs one resync. */
    private static final int RESYNC_AFTER = 10;

    /**
     * Allows LIMIT clicks per WINDOW_MS while active(). Where the limit is inactive, nothing is
     * counted against it.
     */
    private static final ClickRate RATE = new ClickRate(UseLimit.LIMIT, UseLimit.WINDOW_MS);

    /**
     * Set on the first unanswered batch. learnedFor holds the server brand it was seen on, which
     * may be null.
     */
    private static boolean learned;
    private static String learnedFor;

    /**
     * -1 means no resync is waiting. Any other value is the tick count at which to resync.
     */
    private static int resyncAt = -1;
    private static int ticks;

    private UseLimit() {
    }

    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hasSingleplayerServer()) {
            return false;
        }
        ClientPacketListener connection = mc.getConnection();
        String serverBrand = connection == null ? null : connection.serverBrand();
        // Learned behaviour follows the server brand: a new server might behave.
        if (learned && !Objects.equals(serverBrand, learnedFor)) {
            learned = false;
        }
        // Active when a drop was learned on this brand, or when the brand alone marks a server
        // that drops fast clicks.
        return learned || ClickRate.dropsFastClicks(serverBrand);
    }

    /** Whether `clicks` more clicks fit in the current window. */
    public static boolean room(int clicks) {
        // There is always room where the limit is not active.
        return !active() || RATE.room(System.currentTimeMillis()) >= clicks;
    }

    public static void sent() {
        RATE.sent(System.currentTimeMillis());
    }

    /** The server left clicks unanswered: keep to the limit on this server and schedule a resync. */
    public static void dropped(Minecraft mc, int batch) {
        if (mc.hasSingleplayerServer()) {
            return;
        }
        // Only the first drop on a server not already limited logs a message and records the
        // brand.
        if (!learned && !active()) {
            ClientPacketListener connection = mc.getConnection();
            learnedFor = connection == null ? null : connection.serverBrand();
            learned = true;
            Buildprint.LOGGER.info("BuildPrint: the server left {} click(s) unanswered; keeping to {} clicks in {} ms here", batch, LIMIT, WINDOW_MS);
        }
        resyncSoon();
    }

    /** The server refused a click; schedule a resync. */
    public static void refused() {
        resyncSoon();
    }

    private static void resyncSoon() {
        // Later requests keep the first deadline. Drops at ticks 100 and 105 both resync at tick
        // 110.
        if (resyncAt < 0) {
            resyncAt = ticks + RESYNC_AFTER;
        }
    }

    public static void tick(Minecraft mc) {
        ticks++;
        if (resyncAt >= 0 && ticks >= resyncAt) {
            if (resync(mc)) {
                resyncAt = -1;
            }
            // If the screen is open, retry on the next tick rather than erasing the need.
        }
    }

    /**
     * Sends a click outside the player inventory so the server's inventory state is resent;
     * returns false while that has to wait (another menu open or something carried).
     */
    private static boolean resync(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null) {
            // With no player or game mode there is nothing to resync, so the request counts as
            // done.
            return true;
        }
        if (player.containerMenu != player.inventoryMenu) {
            return false;
        }
        if (!player.inventoryMenu.getCarried().isEmpty()) {
            return false;
        }
        player.inventoryMenu.incrementStateId();
        // -999 is a click outside the inventory slots.
        mc.gameMode.handleContainerInput(player.inventoryMenu.containerId,
                -999, 0, ContainerInput.PICKUP, player);
        InventoryClicks.sent(player);
        return true;
    }

    /**
     * ticks keeps counting. Clearing resyncAt is enough to drop a pending resync.
     */
    public static void reset() {
        RATE.clear();
        learned = false;
        learnedFor = null;
        resyncAt = -1;
    }
}
