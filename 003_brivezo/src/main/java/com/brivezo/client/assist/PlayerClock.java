package com.brivezo.client.assist;

import net.minecraft.world.entity.player.Player;

/**
 * A clock in player ticks, meant for measuring the interval between two readings rather than the
 * time at which one happened.
 */
public final class PlayerClock {
    /**
     * Shared by every caller of now; read is synchronized because it updates offset and last
     * together.
     */
    private static final PlayerClock CLIENT = new PlayerClock();

    private int offset;
    private int last;
    private boolean started;

    PlayerClock() {}

    /** Reads the client clock from the player's tick count. */
    public static int now(Player player) {
        return CLIENT.read(player.tickCount);
    }

    /**
     * Never returns less than the previous reading: if the player's tick count goes back (for
     * example a fresh player entity), the offset is moved so the clock continues one tick later.
     */
    synchronized int read(int playerTicks) {
        int now = offset + playerTicks;
        // Compared by difference so wrap-around is not mistaken for going back. With last = 500
        // and the tick count reset to 3, offset becomes 498 and the clock reads 501.
        if (started && now - last < 0) {
            offset = last + 1 - playerTicks;
            now = last + 1;
        }
        started = true;
        last = now;
        return now;
    }
}
