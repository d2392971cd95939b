package com.brivezo.client.assist;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Sends the player's real look again after a spoofed look, so the server's
 * recorded rotation matches the client once more. The restore is delayed to a
 * later tick, never sent inline with the spoofed packet.
 */
public final class ServerLookSync {

    private ServerLookSync() {
    }

    /** Client tick at which a spoofed look was sent, or
     *  {@code Integer.MIN_VALUE} when no restore is pending. */
    private static int lastRotatedTick = Integer.MIN_VALUE;

    /** A spoofed look was just sent: arm the delayed restoring packet. */
    static void arm(Minecraft mc) {
        if (mc.player != null) {
            lastRotatedTick = PlayerClock.now(mc.player);
        }
    }

    /**
     * Fires the restoring look on the first tick after the one it was armed
     * in.
     */
    public static void tick(Minecraft mc) {
        if (lastRotatedTick == Integer.MIN_VALUE) {
            return;
        }
        LocalPlayer p = mc.player;
        if (p == null) {
            lastRotatedTick = Integer.MIN_VALUE;
            return;
        }
        if (PlayerClock.now(p) <= lastRotatedTick) {
            return;             // still the arming tick
        }
        lastRotatedTick = Integer.MIN_VALUE;
        LookPackets.sendCurrentLook(p);
    }
}
