package com.brivezo.client.net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.Level;

/**
 * Container clicks, each held back until the server has answered the
 * one before it.
 */
public final class InventoryClicks {

    private static final InventoryBarrier BARRIER = new InventoryBarrier();
    /** A probe could not be sent. */
    private static boolean probeFailed;

    private InventoryClicks() {}

    /**
     * Whether it is safe to inspect the inventory and click again.
     * Never blocks; spend a tick on something else when it answers
     * no.
     */
    public static boolean ready(LocalPlayer player) {
        Level level = player.level();
        // With no readable handler there is no barrier, so clicks always go.
        if (!ClickAnswers.readable(level)) return true;
        long newest = ClickAnswers.newest(level);
        // A probe makes the server answer when nothing else would; use
        // it only when that is safe, otherwise wait.
        boolean canProbe = !probeFailed
                && ClickAnswers.harmlessToUse(player.getMainHandItem());
        // Singleplayer or no connection gives ping 0, and so the 250 ms minimum.
        long patience = InventoryBarrier.fallback(pingMs(player));
        return switch (BARRIER.check(newest, ClickAnswers.isAnswered(level, newest),
                canProbe, System.nanoTime(), patience)) {
            case GO -> { probeFailed = false; yield true; }
            case WAIT -> false;
            case PROBE -> {
                // A negative click id means no probe went out.
                if (ClickAnswers.probe(player, player.getYRot(), player.getXRot()) < 0) {
                    probeFailed = true;
                }
                // The probe's answer is picked up by later calls; this call still answers no.
                yield false;
            }
        };
    }

    private static int pingMs(LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hasSingleplayerServer() || player.connection == null) return 0;
        PlayerInfo info = player.connection.getPlayerInfo(player.getUUID());
        return info == null ? 0 : Math.max(0, info.getLatency());
    }

    /**
     * Sends a container click and records it against the barrier.
     */
    public static void click(Minecraft mc, LocalPlayer player,
                             int containerId, int slot, int button, ContainerInput type) {
        mc.gameMode.handleContainerInput(containerId, slot, button, type, player);
        // The barrier marks the newest click id as of now. Until that changes, the next check sees
        // nothing new as sent.
        sent(player);
    }

    /**
     * Swaps an inventory slot with a hotbar slot, as a hotbar key press
     * would.
     */
    public static void swap(Minecraft mc, LocalPlayer player, int slot, int hotbar) {
        click(mc, player, player.inventoryMenu.containerId, slot, hotbar, ContainerInput.SWAP);
    }

    /** Records a click sent by any such path that cannot come through here. */
    public static void sent(LocalPlayer player) {
        Level level = player.level();
        // With no handler nothing is recorded, matching ready, which then always answers yes.
        if (ClickAnswers.readable(level)) {
            BARRIER.sent(ClickAnswers.newest(level), System.nanoTime());
        }
    }

    /** A run starts clean and carries nothing over. */
    public static void reset() {
        BARRIER.reset();
        probeFailed = false;
    }
}
